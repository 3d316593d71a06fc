/*
 * Serves as the parent of the app's screens. Each instance adds itself to AppManager's list in
 * onCreate and removes itself in onDestroy. It offers helpers that style the status bar through
 * StatusBarUtil and that build a page in code under a title bar. It also holds one optional
 * listener for permission results and one for activity results. Both result hooks run the base
 * implementation first, then hand the same arguments to whichever listener was set last, so a
 * helper must register before its result arrives.
 */
package com.brivoto.lxtvaudio;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivoto.lxtvaudio.configure.utils.DensityUtil;
import com.brivoto.lxtvaudio.manager.AppManager;
import com.brivoto.lxtvaudio.utils.StatusBarUtil;

/**
 * Parent of the app's screens: status bar styles, the open-screen list, and the hooks that pass
 * permission and activity results on to PermissionsTool.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Receives exactly the arguments the system passed to onRequestPermissionsResult.
     */
    public interface OnRequestPermissionsResultCallBack {
        void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface OnActivityResultCallBack {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Only one listener of each kind is held. A later setter call replaces the earlier one, and
     * null turns forwarding off.
     */
    private OnRequestPermissionsResultCallBack permissionsResultCallBack;
    private OnActivityResultCallBack activityResultCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps AppManager's list to screens not
        // yet destroyed, so finishAllActivity can reach them.
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivity(this);
    }

    /**
     * 设置状态栏字体为黑色（白色背景）
     */
    public void setDarkTextBar() {
        // The two bar helpers differ only in the immersive flag and the colour passed. Both call
        // the same three StatusBarUtil steps in the same order.
        StatusBarUtil.setImmersiveStatusBar(this, true);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarColor(this, Color.parseColor("#FFFFFF"));
    }

    /**
     * 设置状态栏字体为白色（蓝色背景）
     */
    public void setWhiteTextBar() {
        StatusBarUtil.setImmersiveStatusBar(this, false);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarColor(this, Color.parseColor("#559BFF"));
    }

    /**
     * 显示状态栏
     */
    public void showStatusBar() {
        // Only clears the full-screen flag. The bar colour and text style set by the helpers above
        // are left as they are.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The page of the screens built in code: a column under a title bar whose back arrow closes
     * the screen.
     */
    protected LinearLayout titledPage(String title) {
        // Returns the column holding only the title bar. Callers add their content below it and
        // pass the result to setContentView themselves.
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.parseColor("#F5F5F5"));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        // The bar gets 12dp of padding on every side. The arrow and the trailing spacer share the
        // same 24dp square.
        int pad = DensityUtil.dp2px(this, 12);
        bar.setPadding(pad, pad, pad, pad);
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.xiangqian);
        // The right-arrow icon turned around serves as the back arrow.
        back.setRotation(180);
        int size = DensityUtil.dp2px(this, 24);
        bar.addView(back, new LinearLayout.LayoutParams(size, size));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTv = new TextView(this);
        titleTv.setText(title);
        titleTv.setTextSize(18);
        titleTv.setTextColor(Color.parseColor("#333333"));
        titleTv.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 lets the title take all the space left between the arrow and the
        // spacer.
        bar.addView(titleTv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Keeps the title centred against the back arrow.
        bar.addView(new View(this), new LinearLayout.LayoutParams(size, size));
        page.addView(bar);
        return page;
    }

    public void setOnPermissionsResultCallBack(OnRequestPermissionsResultCallBack callBack) {
        this.permissionsResultCallBack = callBack;
    }

    public void setOnActivityResultCallBack(OnActivityResultCallBack callBack) {
        this.activityResultCallBack = callBack;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first so the framework's own handling still happens. The listener is only an
        // extra receiver.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionsResultCallBack != null) {
            permissionsResultCallBack.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultCallBack != null) {
            activityResultCallBack.onResult(requestCode, resultCode, data);
        }
    }
}
