package com.brivoto.lxtvaudio.tabbar.ui.adapter;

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
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = DensityUtil.dp2px(activity, 16);
            row.setPadding(pad, pad, pad, pad);
            TextView title = new TextView(activity);
            title.setText("昵称");
            title.setTextSize(16);
            title.setTextColor(Color.parseColor("#333333"));
            row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            value = new TextView(activity);
            value.setTextSize(15);
            value.setTextColor(Color.parseColor("#999999"));
            row.addView(value);
            ImageView arrow = new ImageView(activity);
            arrow.setImageResource(R.drawable.xiangqian);
            int size = DensityUtil.dp2px(activity, 16);
            row.addView(arrow, new LinearLayout.LayoutParams(size, size));
            convertView = row;
            convertView.setTag(value);
        } else {
            value = (TextView) convertView.getTag();
        }
        value.setText(activity.getName() == null ? "" : activity.getName());
        return convertView;
    }
}
