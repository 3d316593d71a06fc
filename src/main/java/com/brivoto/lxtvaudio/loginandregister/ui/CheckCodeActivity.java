/*
 * Shows the SMS code screen for the phone number in the intent and submits the code once the
 * PhoneCode view reports a complete entry. The expected code, from the "code" extra, is compared
 * with the clipboard when the clipboard changes and on layout passes that suggest the soft
 * keyboard is open. A match puts the code on codeBtn, and tapping that button feeds the digits
 * into phoneCode. On completion the "isLogin" extra chooses between a code check that leads to
 * UserActivity and a login that stores credentials and opens TabbarActivity. Both network
 * callbacks post to handler, which applies the result and navigates.
 */
package com.brivoto.lxtvaudio.loginandregister.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.customview.PhoneCode;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.tabbar.ui.UserActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckCodeActivity extends BaseActivity {

    private PhoneCode phoneCode;
    private Button codeBtn;
    /**
     * Expected code from the "code" extra; clipboard text is offered only when it equals this
     * string exactly, so a null extra means nothing ever matches.
     */
    private String tureCode;
    private boolean isKeyBoardOpen = false;

    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener;
    private ClipboardManager mClipboardManager;

    /**
     * CODE_SUCCESS means different things on the two handlers: on codeHandler it shows a clipboard
     * match on codeBtn, on handler it means the server accepted the code. Which one runs depends
     * only on the handler the message is sent to.
     */
    private final static int CODE_SUCCESS = 1;
    private final static int CODE_FAIL = 2;

    private final static int LOGIN_SUCCESS = 3;

    private TextView errorTV;

    private String phoneStr;
    private boolean isLogin;

    /**
     * Handles only clipboard matches; msg.obj must be non-null because its text becomes the button
     * label, and other what values are ignored.
     */
    Handler codeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CODE_SUCCESS:
                    String code = msg.obj.toString();
                    codeBtn.setText(code);
                    codeBtn.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Fires on every primary clip change. The first item is read through coerceToText, so non-text
     * clips are turned into text before the check. A message goes to codeHandler only when that
     * text is all digits and equals tureCode, for example "482913" copied while tureCode is
     * "482913".
     */
    private void registerClipEvents() {
        mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mOnPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {

            @Override
            public void onPrimaryClipChanged() {
                if (mClipboardManager.hasPrimaryClip() && mClipboardManager.getPrimaryClip().getItemCount() > 0) {
                    CharSequence addedText = mClipboardManager.getPrimaryClip().getItemAt(0).coerceToText(CheckCodeActivity.this);
                    Log.d("TAG", "复制、剪切的内容为：" + addedText);
                    if (isNumeric(addedText.toString()) && addedText.toString().equals(tureCode)){
                        Message msg = new Message();
                        msg.what = CODE_SUCCESS;
                        msg.obj = addedText;
                        codeHandler.sendMessage(msg);
                    }
                }
            }
        };
        mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
    }

    /**
     * True only for a non-empty string made entirely of ASCII digits: "0123" passes, while "12a",
     * "" and null fail. The empty check matters because the starred pattern would otherwise match
     * an empty string.
     */
    private boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher match = pattern.matcher(str);
        if (!match.matches()) {
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both fields stay null until the delayed registerClipEvents runnable from onCreate has
        // run, so removal is skipped if the activity is destroyed before then.
        if (mClipboardManager != null && mOnPrimaryClipChangedListener != null) {
            mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);
        }
    }

    /**
     * Counts the keyboard as open when the visible frame is under 80% of the decor view's height:
     * 1400 of 2000 pixels gives 0.7 and counts as open, while 1900 of 2000 gives 0.95 and does
     * not. While it is open, every layout pass rechecks the clipboard. This also catches text that
     * was on the clipboard before, since the clip-change listener only sees later changes.
     */
    private void addOnSoftKeyBoardVisibleListener(){
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                //获取当前窗口可视区域的大小
                int visibleHeight = r.bottom - r.top;
                //整个窗口的实际高度
                int decorHeight = decorView.getHeight();
                double proportion = (double) visibleHeight / decorHeight;
                //比例小于0.8，证明软键盘弹出
                isKeyBoardOpen = proportion < 0.8;
                if (isKeyBoardOpen){
                    String addedText = getClipboardString();
                    // getClipboardString can return null; isNumeric rejects that first, so
                    // toString and equals are reached only with a non-empty digit string.
                    if (isNumeric(addedText) && addedText.toString().equals(tureCode)){
                        Message msg = new Message();
                        msg.what = CODE_SUCCESS;
                        msg.obj = addedText;
                        codeHandler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * Returns the first item's text only when the clip description lists plain text; otherwise, or
     * when that text is empty, it returns null.
     */
    private String getClipboardString(){
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String data = null;
        if (clipboardManager != null && clipboardManager.hasPrimaryClip() &&
                clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = clipboardManager.getPrimaryClip().getItemAt(0);
            if (item != null && !TextUtils.isEmpty(item.getText()))
                data = item.getText().toString();
        }
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_code);
        setDarkTextBar();
        errorTV = findViewById(R.id.error_tv);
        tureCode = getIntent().getStringExtra("code");
        isLogin = getIntent().getBooleanExtra("isLogin",false);
        setUpUI();
        addOnSoftKeyBoardVisibleListener();
        // Registration is queued 100 ms later on the main thread, so mClipboardManager stays null
        // until the runnable runs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                registerClipEvents();
            }
        },100);
    }

    public void setUpUI(){
        codeBtn = findViewById(R.id.code_btn);
        // Splits the button text into one-character strings, turning "4829" into "4","8","2","9",
        // and hands them to phoneCode.showSMSCode.
        codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text=codeBtn.getText().toString();
                char [] chars = text.toCharArray();
                List<String> codes = new ArrayList<>();
                for (int i = 0;i<chars.length;i++){
                    codes.add(String.valueOf(chars[i]));
                }
                phoneCode.showSMSCode(codes);
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Groups the number 3-4-4, so "13812345678" becomes "138 1234 5678"; the second insert at
        // index 8 counts the first space. phoneNum must be non-null and at least seven characters
        // long, or the StringBuilder or insert call throws.
        phoneStr = getIntent().getStringExtra("phoneNum");
        StringBuilder str = new StringBuilder(phoneStr);
        str.insert(3, " ");
        str.insert(8, " ");
        ((TextView)findViewById(R.id.number_tv)).append(str);
        phoneCode = (PhoneCode)findViewById(R.id.phone_code);
        phoneCode.setOnInputListener(new PhoneCode.OnInputListener() {
            @Override
            public void onSucess(String code) {
                // Both branches read the entered code through phoneCode.getPhoneCode() rather than
                // the callback argument.
                if (!isLogin) {
                    try {
                        requstToCheck();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    login();
                }
            }

            @Override
            public void onInput() {
                Log.d("shibai","ddd");
            }
        });
    }

    /**
     * 验证短信验证码
     */
    private void requstToCheck(){
        // Sends the phone and the entered code as form fields. The failed callback calls
        // data.toString(), so it depends on the failure data being non-null.
        RequestAction action=new RequestAction(NetUrl.judgeSmsCode);
        action.putBody("phone",phoneStr);
        action.putBody("code",phoneCode.getPhoneCode());
        action.contentType= "application/x-www-form-urlencoded";
        NetWorkUtils netWorkUtils=new NetWorkUtils(CheckCodeActivity.this);
        netWorkUtils.post(action, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String info) {
                Message msg = new Message();
                msg.what = CODE_SUCCESS;
                handler.sendMessage(msg);
            }

            @Override
            public void failed(Object data) {
                Log.d("data","失败");
                Message msg = new Message();
                msg.what = CODE_FAIL;
                msg.obj = data.toString();
                handler.sendMessage(msg);
            }
        });
    }


    /**
     * CODE_SUCCESS opens UserActivity with the "phone" extra, LOGIN_SUCCESS opens TabbarActivity,
     * and CODE_FAIL sorts the server message by substring.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case CODE_SUCCESS:
                    Intent intent = new Intent(CheckCodeActivity.this,UserActivity.class);
                    intent.putExtra("phone",phoneStr);
                    startActivity(intent);
                    break;
                case CODE_FAIL:
                    // The two recognised messages, wrong code and expired code, are shown inline
                    // in errorTV. Any other text hides errorTV and appears as a toast, so an
                    // earlier inline error does not remain next to an unrelated failure.
                    if (msg.obj.toString().contains("验证码错误")) {
                        errorTV.setVisibility(View.VISIBLE);
                        errorTV.setText("验证码错误!");
                    } else if (msg.obj.toString().contains("验证码已失效")) {
                        errorTV.setVisibility(View.VISIBLE);
                        errorTV.setText("验证码已失效!");
                    } else {
                        errorTV.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case LOGIN_SUCCESS:
                    Intent loginIntent = new Intent(CheckCodeActivity.this, TabbarActivity.class);
                    startActivity(loginIntent);
                    break;
            }
        }
    };

    /**
     * 登录
     */
    public void login() {
        // Logs in with the phone, code and device ID. On success the token, password and
        // phone-as-username go to the "user" preferences, and commit writes them synchronously
        // before LOGIN_SUCCESS is posted. String.valueOf turns a missing token or password into
        // the text "null".
        RequestAction action = new RequestAction(NetUrl.login);
        action.putBody("phone", phoneStr);
        action.putBody("code", phoneCode.getPhoneCode());
        action.putBody("devicecode", KeyUtils.getDeviceID());
        action.contentType = "application/x-www-form-urlencoded";
        NetWorkUtils netWorkUtils = new NetWorkUtils(this);
        netWorkUtils.post(action, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String info) {
                SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);		// 实例化SharedPreferences对象
                SharedPreferences.Editor editor = sharedPreferences.edit();	// 实例化SharedPreferences.Editor对象
                editor.putString("token", String.valueOf(data.get("token")));
                editor.putString("password", String.valueOf(data.get("password")));
                editor.putString("username", phoneStr);
                editor.commit();						// 提交修改
                Message msg = new Message();
                msg.what = LOGIN_SUCCESS;
                handler.sendMessage(msg);
            }

            @Override
            public void failed(Object data) {
                Log.d("data", "失败");
                Message msg = new Message();
                msg.what = CODE_FAIL;
                msg.obj = data.toString();
                handler.sendMessage(msg);
            }
        });
    }
}
