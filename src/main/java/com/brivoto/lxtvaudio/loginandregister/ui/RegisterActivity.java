/*
 * Collects a username, password and confirmation, checks them locally and posts a registration
 * request. The three text fields share one TextWatcher that recolours the register button as input
 * changes. The button's click handler repeats the checks and only then calls checkUserName. The
 * network callbacks save credentials to the "user" preferences on success and pass an outcome code
 * to handler, which opens the tab screen, shows a toast, or offers login for a taken name.
 */
package com.brivoto.lxtvaudio.loginandregister.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.Map;

public class RegisterActivity extends BaseActivity implements TextWatcher {

    /**
     * Codes sent from the network callbacks to handler. A literal 500 is used beside them for any
     * other failure, and its obj carries the error text.
     */
    private static final int GET_CODE_SUCCESS = 100;
    private static final int GET_CODE_FAILD = -100;

    private EditText phoneET;
    private EditText psdET;
    private EditText sureET;
    private Button regBtn;
    private LoadingDialog loadingDialog;


    private AlertDialog myDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setDarkTextBar();

        myDialog = new AlertDialog(this).builder();

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        phoneET = (EditText) findViewById(R.id.phone_et);
        phoneET.addTextChangedListener(this);
        psdET = (EditText) findViewById(R.id.psd_et);
        sureET = (EditText) findViewById(R.id.psd_sure_et);
        psdET.addTextChangedListener(this);
        sureET.addTextChangedListener(this);
        regBtn = (Button) findViewById(R.id.regist_btn);
        loadingDialog = new LoadingDialog(this, R.style.CustomDialog);

        // Pre-fills the username only when the launching intent carries a non-empty "username"
        // extra.
        if(!TextUtils.isEmpty(getIntent().getStringExtra("username"))) {
            String username = getIntent().getStringExtra("username");
            phoneET.setText(username);
        }

        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = phoneET.getText().toString();
                String psd = psdET.getText().toString();
                String surePsd = sureET.getText().toString();
                // Checks run in order, and the first failure shows its toast and stops: username
                // length 2 to 30, then the password pattern, then equality with the confirmation.
                // "a" fails first even with valid passwords, while "ab" with "abc12345" twice
                // reaches checkUserName.
                if(username.length() < 2 || username.length() > 30) {
                    Toast.makeText(getApplicationContext(),"用户名必须为2-30位！",Toast.LENGTH_SHORT).show();
                } else if(!isPsdDigit(psd)) {
                    Toast.makeText(getApplicationContext(),"密码必须为8-16位数字、字母组合！",Toast.LENGTH_SHORT).show();
                } else if(!psd.equals(surePsd)) {
                    Toast.makeText(getApplicationContext(),"确认密码与密码不一致！",Toast.LENGTH_SHORT).show();
                } else {
                    checkUserName();
                }
            }
        });
    }

    private void showAlert(String title, String msg) {
        // Not cancelable, so the dialog closes only through a button. "登录" (log in) opens
        // LoginActivity with noBack 200 and the typed username, and "重新输入" (re-enter) clears the
        // username field.
        myDialog.setCancelable(false)
                .setGone()
                .setMsg(msg)
                .setNegativeButton("登录",new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                        intent.putExtra("noBack", 200);
                        intent.putExtra("username", phoneET.getText().toString());
                        startActivity(intent);
                    }
                })
                .setPositiveButton("重新输入",new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        phoneET.setText("");
                    }
                }).show();

    }
    //只支持数字、字母大小写8-16位
    public static boolean isPsdDigit(String password) {
        // The two lookaheads reject strings made only of digits or only of letters, and the class
        // then allows 8 to 16 ASCII letters or digits. "abc12345" matches, but "12345678",
        // "abcdefgh", the 7-character "abc1234" and anything with a symbol do not.
        String regForm = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,16}$";
        return password.matches(regForm);
    }

    /**
     * Posts the full registration as a form-encoded body: username, password, empty nick, area and
     * birth, and the device ID. Both callbacks dismiss the loading dialog shown here.
     */
    private void checkUserName() {
        loadingDialog.show();

        RequestAction action = new RequestAction(NetUrl.register);
        action.putBody("username", phoneET.getText().toString());
        action.putBody("pass", psdET.getText().toString());
        action.putBody("nick", "");
        action.putBody("area", "");
        action.putBody("birth", "");
        action.putBody("devicecode", KeyUtils.getDeviceID());
        action.contentType = "application/x-www-form-urlencoded";
        NetWorkUtils utils = new NetWorkUtils(this);
        utils.post(action, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String back) {
                loadingDialog.dismiss();
                // String.valueOf turns a key missing from the response into the text "null" rather
                // than throwing. commit writes synchronously before the success message is posted.
                SharedPreferences listShare = getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor edit = listShare.edit();
                edit.putString("token",String.valueOf(data.get("token")));
                edit.putString("password",String.valueOf(data.get("password")));
                edit.putString("username",phoneET.getText().toString());
                edit.commit();
                Message msg = new Message();
                msg.what = GET_CODE_SUCCESS;
                msg.obj = "";
                handler.sendMessage(msg);
            }

            @Override
            public void failed(Object error) {
                loadingDialog.dismiss();
                // Error text containing "已注册" (already registered) or "存在" (exists) is treated as
                // a taken username and leads to the login-or-retry dialog. Every other error
                // becomes a toast through code 500.
                if(error.toString().contains("已注册") || error.toString().contains("存在") ) {
                    Message msg = new Message();
                    msg.what = GET_CODE_FAILD;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 500;
                    msg.obj = error;
                    handler.sendMessage(msg);
                }
            }
        });
    }




    /**
     * The no-argument constructor runs while the activity is built on the main thread, so messages
     * are handled on the UI thread.
     */
    private Handler handler = new Handler () {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case GET_CODE_SUCCESS :
                    Intent intent = new Intent(RegisterActivity.this, TabbarActivity.class);
                    startActivity(intent);
                    break;
                case 500 :
                    Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                case GET_CODE_FAILD :
                    showAlert("", "该用户已注册,是否直接登录");
                    break;
            }
        }
    };

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the button's look changes here, and clicks are still validated by the click
        // listener. Both password fields must match the pattern, but they are not compared. A
        // length of at most 1 or at least 31 is the same 2 to 30 range as the click check.
        String username = phoneET.getText().toString();
        String psd = psdET.getText().toString();
        String surePsd = sureET.getText().toString();
        if(!isPsdDigit(psd) || !isPsdDigit(surePsd)) {
            regBtn.setTextColor(Color.parseColor("#666666"));
            regBtn.setBackground(getResources().getDrawable(R.drawable.shape_btn_circle_gray));
        } else if(username.length() <= 1 || username.length() >= 31) {
            regBtn.setTextColor(Color.parseColor("#666666"));
            regBtn.setBackground(getResources().getDrawable(R.drawable.shape_btn_circle_gray));
        } else {
            regBtn.setTextColor(Color.parseColor("#ffffff"));
            regBtn.setBackground(getResources().getDrawable(R.drawable.shape_btn_circle));
        }
    }

    /**
     * Required by TextWatcher, and all work happens in onTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
