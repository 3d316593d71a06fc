/*
 * Banner image loader: each page is a RoundImageView whose corner radius, in dp, comes from the
 * constructor. Each image is loaded into it with Glide, center-cropped, and a placeholder shows
 * until the image arrives.
 */
package com.brivoto.lxtvaudio.tabbar.banner;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brivoto.lxtvaudio.R;
import com.youth.banner.loader.ImageLoader;

public class GlideImageLoader extends ImageLoader {
    private float radius = 0;

    public GlideImageLoader(float radius) {
        this.radius = radius;
    }

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        Glide.with(context).load(path).placeholder(R.drawable.bannerjiazai).centerCrop().into(imageView);
    }
    @Override
    public ImageView createImageView(Context context) {
        RoundImageView imageView = new RoundImageView(context);
        imageView.setImageViewRadius(context, radius);
        return imageView;
    }
}
