/*
 * Builds one row per permission from three parallel arrays and keeps each row's state label so it
 * can be refreshed later. Tapping any row opens the app's details page in system settings; nothing
 * here requests a permission directly.
 */
package com.brivoto.lxtvaudio.tabbar.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.configure.utils.DensityUtil;

/**
 * System permissions: the permissions the app asks for at run time, each with its current state.
 * The states are read again in onResume, so a change made on the settings page shows on return.
 */
public class SystemAuthorityActivity extends BaseActivity {
    /**
     * PERMISSIONS, NAMES and USES must keep the same length and order, because row(i) indexes all
     * three with the same i and states is sized from PERMISSIONS.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] NAMES = {"相机", "位置信息"};
    private static final String[] USES = {"用于扫描IPTV二维码", "用于查找音箱和Wi-Fi"};
    /**
     * row(i) fills these labels during onCreate. onResume always runs after onCreate, so no label
     * is null when it is updated.
     */
    private TextView[] states = new TextView[PERMISSIONS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = titledPage("系统权限管理");
        for (int i = 0; i < PERMISSIONS.length; i++) {
            root.addView(row(i));
        }
        setContentView(root);
        setDarkTextBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            // checkSelfPermission reports the current grant, so a permission revoked in settings
            // shows as not allowed when the screen returns.
            boolean granted = ContextCompat.checkSelfPermission(this, PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED;
            states[i].setText(granted ? "已允许" : "未允许");
        }
    }

    private View row(int i) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(Color.WHITE);
        int pad = DensityUtil.dp2px(this, 16);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(NAMES[i]);
        name.setTextSize(16);
        name.setTextColor(Color.parseColor("#333333"));
        texts.addView(name);
        TextView use = new TextView(this);
        use.setText(USES[i]);
        use.setTextSize(13);
        use.setTextColor(Color.parseColor("#999999"));
        texts.addView(use);
        // Width 0 and weight 1 give the name and use texts whatever space is left after the state
        // label and the 16dp arrow.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        states[i] = new TextView(this);
        states[i].setTextSize(15);
        states[i].setTextColor(Color.parseColor("#999999"));
        row.addView(states[i]);
        ImageView arrow = new ImageView(this);
        arrow.setImageResource(R.drawable.xiangqian);
        int size = DensityUtil.dp2px(this, 16);
        row.addView(arrow, new LinearLayout.LayoutParams(size, size));
        // Every row opens the same settings page; the index only selects the texts shown.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAppDetailSettingIntent();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DensityUtil.dp2px(this, 1);
        row.setLayoutParams(params);
        return row;
    }

    // The app's page in the system settings, where its permissions are granted or revoked.
    private void getAppDetailSettingIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This action string is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS, and the
        // package URI selects this app's page.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }
}
