/*
 * Builds each guide page on demand in instantiateItem: a vertical column whose picture fills the
 * height left above its progress image. The column is added to the container and returned as the
 * page key. isViewFromObject therefore compares view and key directly, and destroyItem removes
 * that same column. The page count follows pictures alone, so progress needs at least as many
 * entries.
 */
package com.brivoto.lxtvaudio.tabbar.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.brivoto.lxtvaudio.configure.utils.DensityUtil;

/**
 * Guide pager: page i shows pictures[i] above its progress image progress[i].
 */
public class GuideAdapter extends PagerAdapter {
    private Context context;
    private int[] pictures;
    private int[] progress;

    public GuideAdapter(Context context, int[] pictures, int[] progress) {
        this.context = context;
        this.pictures = pictures;
        this.progress = progress;
    }

    @Override
    public int getCount() {
        return pictures.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);

        ImageView picture = new ImageView(context);
        picture.setImageResource(pictures[position]);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Height 0 with weight 1 gives the picture the rest of the column after the progress
        // image, and FIT_CENTER keeps its aspect ratio within that space.
        page.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        ImageView jindu = new ImageView(context);
        jindu.setImageResource(progress[position]);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 10dp above and below separate the progress image from the picture and from the bottom of
        // the page.
        params.topMargin = DensityUtil.dp2px(context, 10);
        params.bottomMargin = DensityUtil.dp2px(context, 10);
        page.addView(jindu, params);

        // The page has to be added to the container here, because the pager shows only what the
        // adapter adds and tracks it by the returned object.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
