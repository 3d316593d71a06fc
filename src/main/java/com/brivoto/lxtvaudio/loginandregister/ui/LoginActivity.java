/*
 * Signs a user in with a username and password and opens TabbarActivity on success. Both text
 * fields use this activity as their TextWatcher, which restyles the login button whenever the
 * input meets the same rules the click handler enforces. The request callbacks post to handler,
 * which opens the main screen, offers registration for an unknown user, or toasts any other error.
 * The "noBack" extra decides whether back navigation only closes this screen or finishes every
 * activity through AppManager.
 */
package com.brivoto.lxtvaudio.loginandregister.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.manager.AppManager;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.Map;

public class LoginActivity extends BaseActivity implements TextWatcher {
    private EditText phoneET,psdET;
    private Button loginBtn;
    private LoadingDialog loadingDialog;

    /**
     * Login outcome codes posted to handler: success opens TabbarActivity, and failure means an
     * unknown user. The literal 500 carries any other error text.
     */
    private static final int GET_CODE_SUCCESS = 100;
    private static final int GET_CODE_FAILD = -100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setDarkTextBar();
        phoneET = (EditText)findViewById(R.id.phone_et);
        phoneET.addTextChangedListener(this);
        psdET = (EditText)findViewById(R.id.psd_et);
        psdET.addTextChangedListener(this);
        loadingDialog = new LoadingDialog(this,R.style.CustomDialog);
        // A missing or zero "noBack" hides the back button; onKeyDown uses the same test to finish
        // all activities instead.
        if (getIntent().getIntExtra("noBack",0) == 0) {
            findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);
        }else {
            findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        findViewById(R.id.regist_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
                startActivity(intent);
            }
        });

        loginBtn = (Button)findViewById(R.id.get_code_btn);
        if (!TextUtils.isEmpty(getIntent().getStringExtra("username"))){
            String username = getIntent().getStringExtra("username");
            phoneET.setText(username);
        }
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Usernames of 2 to 30 characters pass, and the password must then satisfy
                // isPsdDigit before loginRequst runs; otherwise a toast states the rule.
                String phone = phoneET.getText().toString();
                String psd = psdET.getText().toString();
                if (phone.length()<2 || phone.length()>30){
                    Toast.makeText(getApplicationContext(),"用户名必须为2-30位！",Toast.LENGTH_SHORT).show();
                }else {
                    if (isPsdDigit(psd)){
                        loginRequst();
                    }else {
                        Toast.makeText(getApplicationContext(),"密码必须为8-16位数字、字母组合！",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * GET_CODE_FAILD opens the register-or-retry dialog, and 500 toasts msg.obj, which must be
     * non-null.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case GET_CODE_FAILD:
                    showAlert("","该用户尚未注册,请先去注册！");
                    break;
                case GET_CODE_SUCCESS:
                    Intent tabIntent = new Intent(LoginActivity.this,TabbarActivity.class);
                    startActivity(tabIntent);
                    break;
                case 500:
                    Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * 登录
     */
    private void loginRequst(){
        // Both callbacks dismiss this dialog first, so it closes whatever the outcome.
        loadingDialog.show();
        RequestAction action=new RequestAction(NetUrl.login);
        action.putBody("username",phoneET.getText().toString());
        action.putBody("pass",psdET.getText().toString());
        action.putBody("devicecode",KeyUtils.getDeviceID());
        action.contentType="application/x-www-form-urlencoded";
        NetWorkUtils netWorkUtils=new NetWorkUtils(LoginActivity.this);
        netWorkUtils.post(action, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String info) {
                loadingDialog.dismiss();
                Log.d("data",info);
                // Stores the server's token and password and the typed username in the "user"
                // preferences, with a synchronous commit before success is posted.
                SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);		// 实例化SharedPreferences对象
                SharedPreferences.Editor editor = sharedPreferences.edit();	// 实例化SharedPreferences.Editor对象
                editor.putString("token", String.valueOf(data.get("token")));
                editor.putString("password", String.valueOf(data.get("password")));
                editor.putString("username", phoneET.getText().toString());
                editor.commit();						// 提交修改
                Message msg = new Message();
                msg.what = GET_CODE_SUCCESS;
                msg.obj = "";
                handler.sendMessage(msg);
            }

            @Override
            public void failed(Object data) {
                loadingDialog.dismiss();
                // Failure text containing "not yet registered" or "does not exist" is treated as
                // an unknown user. Anything else goes unchanged to the 500 case for a toast.
                if (data.toString().contains("尚未注册")||data.toString().contains("不存在")) {
                    Message msg = new Message();
                    msg.what = GET_CODE_FAILD;
                    handler.sendMessage(msg);
                }else {
                    Message msg = new Message();
                    msg.what = 500;
                    msg.obj = data;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of two buttons. Register opens
     * RegisterActivity with the typed username, and retry clears the username field.
     */
    private void showAlert(String title , String msg){
        new AlertDialog(this).builder().setCancelable(false).setGone().setMsg(msg)
                .setNegativeButton("注册",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
                                intent.putExtra("username",phoneET.getText().toString());
                                startActivity(intent);
                            }
                        })
                .setPositiveButton("重新输入", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        phoneET.setText("");
                    }
                }).show();
    }

    /**
     * 判断密码是否为8-16位的字母数字组合
     */
    public static boolean isPsdDigit(String str){
        // Accepts 8 to 16 ASCII letters and digits with at least one of each, since the lookaheads
        // reject all-digit and all-letter strings. "abc12345" passes, while "12345678", "abcdefgh"
        // and "abc_1234" fail, and a null str throws.
        String reg = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,16}$";
        return str.matches(reg);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs for edits in either field, so it rereads both. The button is styled active only when
     * the password passes isPsdDigit and the username has 2 to 30 characters, the same bounds as
     * the click check. Styling does not disable the button, so the click handler still validates.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String phone = phoneET.getText().toString();
        String psd = psdET.getText().toString();
        if (!isPsdDigit(psd)){
            loginBtn.setTextColor(Color.parseColor("#666666"));
            loginBtn.setBackground(getResources().getDrawable(R.drawable.shape_btn_circle_gray));
            return;
        }
        if (phone.length()>1 && phone.length()<31) {
            loginBtn.setTextColor(Color.parseColor("#ffffff"));
            loginBtn.setBackground(getResources().getDrawable(R.drawable.shape_btn_circle));
        }else {
            loginBtn.setTextColor(Color.parseColor("#666666"));
            loginBtn.setBackground(getResources().getDrawable(R.drawable.shape_btn_circle_gray));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a "noBack" flag, back finishes every activity tracked by AppManager and returns
        // false instead of using the default back behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (getIntent().getIntExtra("noBack",0) == 0){
                AppManager.getAppManager().finishAllActivity();
                return false;
            }else {
                return super.onKeyDown(keyCode,event);
            }
        }else {
            return super.onKeyDown(keyCode,event);
        }
    }
}
