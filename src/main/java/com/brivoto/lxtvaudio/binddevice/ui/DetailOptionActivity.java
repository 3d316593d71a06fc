/*
 * Shows the setup picture chosen by the previous screen and a button that starts a QR scan. The
 * first press shows a one-time explanation of camera use, remembered by an "isCamera" entry in the
 * "data" preferences. Later presses ask for the camera and vibrate permissions directly. A
 * successful scan passes its text through `handler` to `BindFinshActivity`, tagged with type 1.
 */
package com.brivoto.lxtvaudio.binddevice.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.activity.CaptureActivity;
import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.permissions.PermissionsTool;

public class DetailOptionActivity extends BaseActivity {
    private ImageView conImg;
    private Button btn;
    private static final int REQUEST_CODE_SCAN = 0x0011;
    private static final int SCAN_SUCCESS = 0x0021;
    /**
     * Forwards the scanned text with type 1, which makes a failed bind on the next screen offer a
     * rescan rather than a plain return.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCAN_SUCCESS: {
                    Intent intent = new Intent(DetailOptionActivity.this, BindFinshActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("content", msg.obj.toString());
                    startActivity(intent);
                } break;

                default:break;
            }
        }
    };
    private Button writh_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail_option);
        setWhiteTextBar();
        showStatusBar();

        btn = (Button) findViewById(R.id.scan_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or missing "isCamera" value means the explanation has not been shown
                // yet. The flag is saved before the dialog appears, so every later press goes
                // straight to the permission request, whatever the user does in the dialog.
                String str = getSharedPreferences("data", MODE_PRIVATE).getString("isCamera", "");
                if (TextUtils.isEmpty(str)) {
                    SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("isCamera", "true");
                    editor.commit();
                    String title = "\"灵犀时光\"想要访问您的相机";
                    String msg = "用于扫描二维码。为实现绑定IPTV账号的功能，灵犀时光会在扫码时使用相机权限，若您拒绝，将影响上述功能的使用，但不会影响其它基本功能。";
                    showCameraIntro(title, msg);
                } else {
                    // Requests the camera and vibrate permissions together. The callback opens the
                    // scanner when they are granted, or otherwise offers a shortcut to the app's
                    // settings.
                    PermissionsTool.requestPermiss(new String[]{Manifest.permission.CAMERA, Manifest.permission.VIBRATE}, new PermissionsTool.PerMissionCallBack() {
                        @Override
                        public void permissIsPass(String[] permissions, boolean granted) {
                            if (granted) {
                                Intent intent = new Intent(DetailOptionActivity.this, CaptureActivity.class);
                                startActivityForResult(intent, REQUEST_CODE_SCAN);
                            } else {
                                showAlert("提示", "检测到您未授权相机服务，APP将无法正常使用");
                            }
                        }
                    }, DetailOptionActivity.this);
                }
            }

        });



        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        conImg = (ImageView) findViewById(R.id.img_con);

        // This is a drawable resource ID picked by `OptionSelActivity`. If the extra is absent it
        // defaults to 0.
        int pic = getIntent().getIntExtra("pic", 0);
        conImg.setImageResource(pic);


    }

    /**
     * The dialog cannot be cancelled and has only one button, so the user must pass through it.
     * That button runs the same permission-then-scan flow as a later button press.
     */
    private void showCameraIntro(String title, String msg) {
        new AlertDialog(this).builder().setCancelable(false).setGone().setTitle(title).setMsg(msg)
                .setPositiveButton("我知道了，去设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PermissionsTool.requestPermiss(new String[]{Manifest.permission.CAMERA, Manifest.permission.VIBRATE}, new PermissionsTool.PerMissionCallBack() {
                            @Override
                            public void permissIsPass(String[] permissions, boolean granted) {
                                if (granted) {
                                    Intent intent = new Intent(DetailOptionActivity.this, CaptureActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE_SCAN);
                                } else {
                                    showAlert("提示", "检测到您未授权相机服务，APP将无法正常使用");
                                }
                            }
                        }, DetailOptionActivity.this);
                    }
                }).show();
    }

    /**
     * Creates a new dialog on every call. "Cancel" just closes it, and the positive button opens
     * this app's system settings page.
     */
    private void showAlert(String title, String msg) {
        new AlertDialog(this).builder().setCancelable(false).setGone().setTitle(title).setMsg(msg)
                .setNegativeButton("取消", null).setPositiveButton("去开启", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转到手机原生设置页面
                getAppDetailSettingIntent(DetailOptionActivity.this);
            }
        }).show();
    }

    /**
     * Same intent as on the bind screen. API 9+ uses the app-details action with a "package:" URI;
     * older versions name the settings class directly.
     */
    private void getAppDetailSettingIntent(Context context) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", this.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction("android.intent.action.VIEW");
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", this.getPackageName());
        }
        startActivity(localIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 扫描二维码/条码回传
        Message mes = new Message();
        // Handles only a successful result of this activity's own scan request with non-null data.
        // The "qr_scan_result" text is passed to `handler`, which opens the bind screen.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            if (data != null) {
                String content = data.getExtras().getString("qr_scan_result");
                mes.what = SCAN_SUCCESS;
                mes.obj = content;
                handler.sendMessage(mes);
            }
        }

    }

}
