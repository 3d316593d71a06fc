package com.brivoto.lxtvaudio.tabbar.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.tabbar.ui.DeviceSettingActivity;

/**
 * Speaker settings rows, in the order DeviceSettingActivity's click handler counts on: 0 unbind,
 * 1 online status, 2 firmware version, 3 firmware check. Status and version are read from the
 * activity on every getView, so notifyDataSetChanged shows the latest reply.
 */
public class SettingAdapter extends BaseAdapter {
    private static final String[] TITLES = {"解绑音箱", "在线状态", "固件版本", "检查固件更新"};
    private DeviceSettingActivity activity;

    public SettingAdapter(DeviceSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Object getItem(int position) {
        return TITLES[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder h;
        if (convertView == null) {
            h = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_setting, parent, false);
            h.title = convertView.findViewById(R.id.title_tv);
            h.value = convertView.findViewById(R.id.value_tv);
            h.arrow = convertView.findViewById(R.id.right_icon);
            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }
        h.title.setText(TITLES[position]);
        String value = "";
        if (position == 1) {
            // Null until a status reply with an online or offline entry has arrived.
            value = activity.getOnline() == null ? "-" : activity.getOnline();
        } else if (position == 2) {
            // 0 means no status reply yet and 1 is what the status loop writes before any
            // version is read, so neither is a real version.
            int ver = activity.getCurrentVer();
            value = ver > 1 ? String.valueOf(ver) : "-";
        }
        h.value.setText(value);
        // Only the rows that react to taps (unbind, firmware check) show the arrow.
        h.arrow.setVisibility(position == 0 || position == 3 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        TextView value;
        ImageView arrow;
    }
}
