/*
 * Runs the final step of linking a scanned account code to the logged-in user and shows whether it
 * worked. The code arrives in the "content" extra and is posted to the bind endpoint with the
 * saved token. A token-related error fetches a new token from the stored credentials, and that
 * request re-runs the bind using the shared `code` field. Results reach the views through
 * `handler` as success or failure messages. The button label those messages set decides what the
 * next click does: go on to the main tabs, finish back, or open the scanner, whose result feeds a
 * new bind request.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.activity.CaptureActivity;
import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.permissions.PermissionsTool;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.Map;

public class BindFinshActivity  extends BaseActivity implements View.OnClickListener{
    private ImageView mainImg,statuImg;
    private TextView resultTV;
    private Button nextBtn;
    /**
     * Private request and message codes. They only have to differ from one another within this
     * activity's `onActivityResult` and `handler`.
     */
    private static final int REQUEST_CODE_SCAN = 0x0011;
    private static final int SCAN_SUCCESS = 0x0021;
    private static final int BIND_SUCCESS = 0x00c8;
    private static final int BIND_FAILD = 0x01f4;
    private LoadingDialog loadingDialog;
    private AlertDialog myDialog;
    /**
     * Set to 1 by the scan screen and 0 when the extra is absent. It only chooses which retry
     * label a failed bind shows.
     */
    private int type;
    /**
     * Last code sent for binding. `getToken` reads it so that a token refresh retries the same
     * code.
     */
    private String code;
    /**
     * Every view change for a bind result goes through this handler. A Handler built without a
     * Looper takes the looper of the creating thread, which here is the main thread, since field
     * initialisers run as the activity is constructed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A new scan replaces the stored code before rebinding, so a later token refresh
                // retries the new code rather than the first one.
                case SCAN_SUCCESS: {
                    code = msg.obj.toString();
                    bindAccoutWithCode(code);
                } break;
                case BIND_SUCCESS: {
                    mainImg.setImageResource(R.drawable.bind_chenggong);
                    statuImg.setImageResource(R.drawable.finsh_setting);
                    resultTV.setText("已成功绑定机顶盒");
                    nextBtn.setText("下一步");
                } break;
                // The label set here drives `onClick`. For example, type 1 gives the rescan text,
                // which falls through to the camera branch, while type 0 gives the rebind text,
                // which finishes the activity.
                case BIND_FAILD: {
                    mainImg.setImageResource(R.drawable.bind_shibai);
                    statuImg.setImageResource(R.drawable.tanhao);
                    resultTV.setText("绑定机顶盒失败，请重试");
                    if (type == 1) {
                        nextBtn.setText("重新扫码");
                    } else {
                        nextBtn.setText("重新绑定");
                    }
                } break;
                default:break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bind_finsh);
        setDarkTextBar();
        loadingDialog = new LoadingDialog(this,R.style.CustomDialog);
        myDialog = new AlertDialog(this).builder();
        mainImg = findViewById(R.id.main_img);
        statuImg = findViewById(R.id.statu);
        nextBtn = findViewById(R.id.next_btn);
        resultTV = findViewById(R.id.result);

        findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);
        nextBtn.setOnClickListener(this);
        // The failure state is queued before any request is made, so the screen opens showing
        // failure and a retry label until a success message replaces it. Being queued, it runs
        // only after `onCreate` returns.
        Message mes = new Message();
        mes.what = BIND_FAILD;
        handler.sendMessage(mes);

        // Both extras are read before the first bind. A missing "content" leaves `code` null and
        // it is posted as is.
        code = getIntent().getStringExtra("content");
        type = getIntent().getIntExtra("type", 0);
        bindAccoutWithCode(code);
    }

    /**
     * Posts the code as a form-encoded "account" field, with the Authorization header taken from
     * the "user" preferences (an empty string if no token is saved). On failure the error text is
     * checked for substrings in a fixed order. "token" refreshes the token and retries. "IPTV" or
     * the QR-code word shows failure with the server text. A missing-user message wipes the saved
     * login and opens `SelectActivity`. Anything else shows failure with a network hint.
     */
    private void bindAccoutWithCode(String code) {
        loadingDialog.show();
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        RequestAction requestAction = new RequestAction(NetUrl.bindIptv);
        requestAction.putBody("account",code);
        requestAction.putHeader("Authorization", sp.getString("token",""));
        requestAction.contentType = "application/x-www-form-urlencoded";
        NetWorkUtils netWorkUtils = new NetWorkUtils(BindFinshActivity.this);
        netWorkUtils.post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String msg) throws Exception {
                Log.d("data","成功");
                loadingDialog.dismiss();
                Message mes = new Message();
                mes.what = BIND_SUCCESS;
                handler.sendMessage(mes);
            }

            @Override
            public void failed(Object error) {
                Log.d("data","失败");

                loadingDialog.dismiss();
                String result = error.toString();

                // The order decides overlapping texts: an error that mentions both "token" and
                // "IPTV" is treated as a token problem and retried, not shown as a failure.
                if (result.contains("token")) {
                    getToken();
                } else if (result.contains("IPTV") || result.contains("二维码")) {
                    Message mes = new Message();
                    mes.what = BIND_FAILD;
                    handler.sendMessage(mes);
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                } else if (error.toString().contains("用户不存在")){
                    // Clearing the whole "user" file drops the token, username and password
                    // together, so `getToken` cannot silently log back in afterwards.
                    SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.clear();
                    editor.commit();
                    Intent intent = new Intent(BindFinshActivity.this, SelectActivity.class);
                    startActivity(intent);
                } else {
                    Message mes = new Message();
                    mes.what = BIND_FAILD;
                    handler.sendMessage(mes);
                    Toast.makeText(getApplicationContext(),"请检查网络", Toast.LENGTH_SHORT).show();
                }


            }
        });

    }

    /**
     * Logs in again with the saved username, password and this device's ID to get a new token. On
     * success it saves the token and calls `bindAccoutWithCode` with the `code` field, which shows
     * the loading dialog again. If the response has no "token" key, `String.valueOf` stores the
     * text "null".
     */
    private void getToken() {
        loadingDialog.show();
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        RequestAction requestAction = new RequestAction(NetUrl.gainToken);
        requestAction.putBody("username", sp.getString("username",""));
        requestAction.putBody("password",sp.getString("password",""));
        requestAction.putBody("devicecode",KeyUtils.getDeviceID());
        requestAction.contentType = "application/x-www-form-urlencoded";
        NetWorkUtils netWorkUtils = new NetWorkUtils(BindFinshActivity.this);
        netWorkUtils.post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String msg) {
                loadingDialog.show();

                SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("token", String.valueOf(data.get("token")));
                editor.commit();
                bindAccoutWithCode(code);
            }

            @Override
            public void failed(Object error) {
                // None of the failure branches here posts `BIND_FAILD`, so the screen keeps
                // whatever state and button label it already had.
                loadingDialog.dismiss();

                String result = error.toString();
                if (result.contains("其他设备登录")) {
                    showAlertT("该账号已在其他设备登录，请重新登录！");
                } else if (result.contains("密码")) {
                    Intent intent = new Intent(BindFinshActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else if (error.toString().contains("用户不存在")){
                    SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.clear();
                    editor.commit();
                    Intent intent = new Intent(BindFinshActivity.this, SelectActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds a new dialog on each call. Cancelable is false, so the only way out is the single
     * button, which opens `LoginActivity`.
     */
    private void showAlertT(String msg) {
        AlertDialog alertDialog = new AlertDialog(BindFinshActivity.this).builder();
        alertDialog.setCancelable(false).setGone().setMsg(msg)
                .setNegativeButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(BindFinshActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }).show();

    }

    /**
     * Branches on the current button text rather than on a stored state, so the labels in
     * `handler` and these comparisons must stay identical. Any text that is neither "next" nor
     * "rebind", including the rescan label, takes the camera branch.
     */
    @Override
    public void onClick(View view) {
        if (nextBtn.getText().equals("下一步")) {
            Intent intent = new Intent(this, TabbarActivity.class);
            startActivity(intent);
        } else if (nextBtn.getText().equals("重新绑定")) {
            finish();
        } else {
            PermissionsTool.requestPermiss(new String[]{Manifest.permission.CAMERA,Manifest.permission.VIBRATE}, new PermissionsTool.PerMissionCallBack() {
                @Override
                public void permissIsPass(String[] permissions, boolean granted) {
                    if (granted) {
                        Intent intent = new Intent(BindFinshActivity.this, CaptureActivity.class);
                        // The scanner's answer comes back through `onActivityResult` with this
                        // request code.
                        startActivityForResult(intent, REQUEST_CODE_SCAN);
                    } else {
                        showAlert("提示", "检测到您未授权相机服务，APP将无法正常使用");
                    }
                }
            }, this);
        }

    }

    /**
     * Reuses the single `myDialog` built in `onCreate` instead of creating a new one. The positive
     * button opens this app's system settings page so camera access can be granted.
     */
    private void showAlert(String title, String msg) {
        myDialog.setCancelable(false).setGone().setTitle(title).setMsg(msg)
                .setNegativeButton("取消", null).setPositiveButton("去开启", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转到手机原生设置页面
                getAppDetailSettingIntent(BindFinshActivity.this);
            }
        }).show();
    }

    /**
     * On API 9 and above, the standard app-details action is used, with a "package:" URI naming
     * this app. Older versions address the settings app's details screen by class name and pass
     * the package as an extra. The new-task flag is added in both cases.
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
        // Only a successful return from this activity's own scan request is handled. A cancelled
        // scan or null data leaves the screen as it was. The "qr_scan_result" extra is handed to
        // `handler`, which stores it and rebinds.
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
