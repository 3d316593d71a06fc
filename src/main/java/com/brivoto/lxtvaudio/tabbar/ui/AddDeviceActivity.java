/*
 * Shows two tappable rows under the shared title bar. Each row is inflated from list_item_setting
 * with its title set. Tapping a row starts its own screen: ConfirRedyActivity for the speaker,
 * KeysControllActivity for the remote. This page stays open beneath the started screen.
 */
package com.brivoto.lxtvaudio.tabbar.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
        // Inflating with a null parent drops the layout's root parameters, so new ones are set
        // below. The layout must contain a TextView with the id title_tv.
        View row = LayoutInflater.from(this).inflate(R.layout.list_item_setting, null);
        row.setBackgroundColor(Color.WHITE);
        ((TextView) row.findViewById(R.id.title_tv)).setText(title);
        row.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 1dp top margin lets the page background show between the white rows as a divider.
        params.topMargin = DensityUtil.dp2px(this, 1);
        row.setLayoutParams(params);
        return row;
    }
}
