/*
 * Sets up a banner to load the given images through GlideImageLoader with rounded corners, calls
 * start only after the loader and images are set, and returns the same banner.
 */
package com.brivoto.lxtvaudio.tabbar.banner;

import android.content.Context;

import com.youth.banner.Banner;

import java.util.List;

public class BannerUtils {
    public static Banner initBanner(Context context, Banner banner, List<String> list, float radius) {
        //设置图片加载器
        banner.setImageLoader(new GlideImageLoader(radius));
        //设置图片集合
        banner.setImages(list);
        //banner设置方法全部调用完毕时最后调用
        banner.start();
        return banner;
    }
}
