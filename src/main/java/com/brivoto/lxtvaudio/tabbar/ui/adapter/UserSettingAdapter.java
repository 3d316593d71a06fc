package com.brivoto.lxtvaudio.tabbar.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.tabbar.ui.UserActivity;

/**
 * User info rows: the nickname row only. Its value is read from the activity on every getView, so
 * notifyDataSetChanged shows a fetched or edited name.
 */
public class UserSettingAdapter extends BaseAdapter {
    private UserActivity activity;

    public UserSettingAdapter(UserActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return "昵称";
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView value;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_setting, parent, false);
            ((TextView) convertView.findViewById(R.id.title_tv)).setText("昵称");
            value = convertView.findViewById(R.id.value_tv);
            convertView.setTag(value);
        } else {
            value = (TextView) convertView.getTag();
        }
        value.setText(activity.getName() == null ? "" : activity.getName());
        return convertView;
    }
}
