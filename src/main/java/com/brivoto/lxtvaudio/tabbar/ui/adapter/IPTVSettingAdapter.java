package com.brivoto.lxtvaudio.tabbar.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.configure.utils.DensityUtil;

/**
 * IPTV settings rows: one title per row with a right arrow.
 */
public class IPTVSettingAdapter extends BaseAdapter {
    private Context context;
    private String[] titles;

    public IPTVSettingAdapter(Context context, String[] titles) {
        this.context = context;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView title;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = DensityUtil.dp2px(context, 16);
            row.setPadding(pad, pad, pad, pad);
            title = new TextView(context);
            title.setTextSize(16);
            title.setTextColor(Color.parseColor("#333333"));
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView arrow = new ImageView(context);
            arrow.setImageResource(R.drawable.xiangqian);
            int size = DensityUtil.dp2px(context, 16);
            row.addView(arrow, new LinearLayout.LayoutParams(size, size));
            convertView = row;
            convertView.setTag(title);
        } else {
            title = (TextView) convertView.getTag();
        }
        title.setText(titles[position]);
        return convertView;
    }
}
