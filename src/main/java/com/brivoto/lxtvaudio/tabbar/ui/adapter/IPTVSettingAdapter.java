package com.brivoto.lxtvaudio.tabbar.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoto.lxtvaudio.R;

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
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_setting, parent, false);
            title = convertView.findViewById(R.id.title_tv);
            convertView.setTag(title);
        } else {
            title = (TextView) convertView.getTag();
        }
        title.setText(titles[position]);
        return convertView;
    }
}
