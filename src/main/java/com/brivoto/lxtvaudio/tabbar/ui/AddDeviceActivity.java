package com.brivoto.lxtvaudio.tabbar.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.configure.ui.ConfirRedyActivity;
import com.brivoto.lxtvaudio.configure.utils.DensityUtil;

/**
 * Add device: the ways to add a device to the bound IPTV account, the speaker (its Wi-Fi setup)
 * and the TV remote for the bound box. CleverFragment opens it only once an IPTV account is bound.
 */
public class AddDeviceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = titledPage("添加设备");
        root.addView(row("灵犀音箱", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddDeviceActivity.this, ConfirRedyActivity.class));
            }
        }));
        root.addView(row("电视遥控器", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AddDeviceActivity.this, KeysControllActivity.class));
            }
        }));
        setContentView(root);
        setDarkTextBar();
    }

    private View row(String title, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Color.WHITE);
        int pad = DensityUtil.dp2px(this, 16);
        row.setPadding(pad, pad, pad, pad);
        TextView titleTv = new TextView(this);
        titleTv.setText(title);
        titleTv.setTextSize(16);
        titleTv.setTextColor(Color.parseColor("#333333"));
        row.addView(titleTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView arrow = new ImageView(this);
        arrow.setImageResource(R.drawable.xiangqian);
        int size = DensityUtil.dp2px(this, 16);
        row.addView(arrow, new LinearLayout.LayoutParams(size, size));
        row.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DensityUtil.dp2px(this, 1);
        row.setLayoutParams(params);
        return row;
    }
}
