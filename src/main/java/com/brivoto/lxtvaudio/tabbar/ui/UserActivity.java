/*
 * Profile screen that loads the user's nickname from the server, lets the user replace it through
 * NickNameActivity, and posts it back when the finish button is tapped. The nickname is held in
 * the name field, exposed by getName, and the list adapter is refreshed whenever it changes. All
 * requests share the "user" SharedPreferences, which hold the token, username, password and nick.
 * When getUserInfo fails with a message mentioning "token", getToken logs in again with the stored
 * credentials, saves the new token and calls getUserInfo again. Any request failing with "用户不存在"
 * wipes the preferences and opens SelectActivity. The agreement links at the bottom open
 * NewsActivity.
 */
package com.brivoto.lxtvaudio.tabbar.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.loginandregister.userinfo.NickNameActivity;
import com.brivoto.lxtvaudio.tabbar.ui.adapter.UserSettingAdapter;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.Map;

public class UserActivity extends BaseActivity {

    /**
     * Serves both as the request code for NickNameActivity and as the Message.what value passed to
     * the handler.
     */
    private final static int NICK_NAME = 0x11;

    private ListView listView;
    private UserSettingAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Null until getUserInfo succeeds or NickNameActivity returns a name; changeUserInfo sends
     * whatever it holds at that moment.
     */
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setDarkTextBar();

        setUpComment(); //服务协议

        loadingDialog = new LoadingDialog(UserActivity.this,R.style.CustomDialog);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.finsh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeUserInfo();
            }
        });

        adapter = new UserSettingAdapter(this);
        listView = findViewById(R.id.list_user_setting);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first row reacts to a click; every other position is ignored.
                if (position == 0){
                    Intent intent = new Intent(UserActivity.this, NickNameActivity.class);
                    startActivityForResult(intent,NICK_NAME);
                }
            }
        });

        getUserInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Message msg = new Message();
        // The Message is built on every result but sent only for a successful nickname result that
        // has data.
        if (requestCode == NICK_NAME && resultCode == RESULT_OK && data != null) {
            String name = data.getExtras().getString("name");

            msg.what = NICK_NAME;
            msg.obj = name;
            // The update is queued on the handler rather than applied directly, so the field and
            // list refresh happen on a later pass of the main message loop.
            handler.sendMessage(msg);
        }

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, which
     * is the main thread, so adapter updates run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only onActivityResult sends messages here, so obj is the nickname returned by
            // NickNameActivity.
            String info = msg.obj.toString();

            if (msg.what == NICK_NAME) {

                name = info;
                adapter.notifyDataSetChanged();

            }

        }
    };

    private void getUserInfo(){
        loadingDialog.show();
        SharedPreferences sp= getSharedPreferences("user", MODE_PRIVATE);

        RequestAction action = new RequestAction(NetUrl.getUserInfo);
        // A missing token is sent as an empty Authorization header; the server's "token" error
        // then triggers getToken.
        action.putHeader("Authorization",sp.getString("token", ""));
        NetWorkUtils netWorkUtils = new NetWorkUtils(UserActivity.this);
        netWorkUtils.getRequest(action, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> responseMap, String responseString) throws Exception {

                Log.d("data", "成功");

                loadingDialog.dismiss();

                // String.valueOf turns a missing "nick" key into the text "null", which is then
                // both shown and saved.
                name = String.valueOf(responseMap.get("nick"));

                SharedPreferences sp = getSharedPreferences("user",MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("nick",name);
                // commit writes synchronously, so the saved nick is on disk before the list
                // refreshes.
                editor.commit();

                adapter.notifyDataSetChanged();

            }
            @Override
            public void failed(Object data) {
                Log.d("data", "失败");

                loadingDialog.dismiss();

                // Failures are routed by substrings of the error text, checked in order: "token"
                // first, then a missing user, otherwise a network toast.
                if (data.toString().contains("token")){

                    // Starts the re-login cycle: getToken saves a fresh token and calls
                    // getUserInfo again.
                    getToken();
                }else if (data.toString().contains("用户不存在")){

                    SharedPreferences sp= getSharedPreferences("user",MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // clear removes every key in "user", including token and stored credentials,
                    // before returning to SelectActivity.
                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(UserActivity.this, SelectActivity.class);
                    startActivity(intent);

                }else {
                    Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
    private void getToken(){
        loadingDialog.show();

        SharedPreferences sp= getSharedPreferences("user", MODE_PRIVATE);

        RequestAction action = new RequestAction(NetUrl.gainToken);
        action.putBody("username",sp.getString("username", ""));
        action.putBody("password",sp.getString("password",""));
        action.putBody("devicecode",KeyUtils.getDeviceID());

        // These credentials go as form fields, whereas the profile requests authenticate with the
        // token header.
        action.contentType = "application/x-www-form-urlencoded";
        NetWorkUtils netWorkUtils = new NetWorkUtils(UserActivity.this);
        netWorkUtils.post(action, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> responseMap, String responseString) {

                loadingDialog.show();

                SharedPreferences sp= getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("token",String.valueOf(responseMap.get("token")));
                edit.commit();

                // Retries the profile fetch, which now sends the token saved just above.
                getUserInfo();

            }
            @Override
            public void failed(Object data) {
                loadingDialog.dismiss();
                String message = data.toString();
                // The other-device check runs before the "密码" check, so a message containing both
                // shows the alert instead of opening LoginActivity directly.
                if (message.contains("其他设备登录")) {
                    showAlert("该账号已在其他设备登录，请重新登录！");
                }else if (message.contains("密码")){
                    Intent intent = new Intent(UserActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else if (data.toString().contains("用户不存在")){

                    SharedPreferences sp= getSharedPreferences("user",MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(UserActivity.this, SelectActivity.class);
                    startActivity(intent);

                } else {
                    Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void showAlert(String message){
        // Not cancelable, so the only way out is the button, which opens LoginActivity.
        new AlertDialog(UserActivity.this).builder()
                .setCancelable(false)
                .setGone()
                .setMsg(message)
                .setNegativeButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(UserActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }).show();
    }

    private void changeUserInfo(){
        loadingDialog.show();
        SharedPreferences sp= getSharedPreferences("user", MODE_PRIVATE);

        RequestAction action = new RequestAction(NetUrl.editUserInfo);
        // Only the nickname carries a value; area and birth are always sent as empty strings.
        action.putBody("nick",name);
        action.putBody("area","");
        action.putBody("birth","");
        action.putHeader("Authorization",sp.getString("token",""));

        action.contentType = "application/x-www-form-urlencoded";
        NetWorkUtils netWorkUtils = new NetWorkUtils(UserActivity.this);
        netWorkUtils.post(action, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> responseMap, String responseString) throws Exception {

                Log.d("data", "成功");

                loadingDialog.dismiss();

                SharedPreferences sp= getSharedPreferences("user", MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                // The local nick is updated only after the server accepts the change, then the
                // screen closes.
                edit.putString("nick",name);
                edit.commit();

                finish();

            }

            @Override
            public void failed(Object data) {
                Log.d("data", "失败");
                loadingDialog.dismiss();
                if (data.toString().contains("用户不存在")){

                    SharedPreferences sp= getSharedPreferences("user",MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(UserActivity.this, SelectActivity.class);
                    startActivity(intent);

                }else {
                    Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    /**
     * Public accessor for the current nickname held by this screen.
     */
    public String getName() {
        return name;
    }

    //服务协议详情
    public void setUpComment() {
        TextView tv = (TextView) findViewById(R.id.comment_tv);

        // Each clickable span covers its whole four-character label.
        SpannableString sbs1 = new SpannableString("用户协议");
        SpannableString sbs2 = new SpannableString("隐私协议");
        //设置clickableSpan
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(UserActivity.this, NewsActivity.class);
                // NewsActivity reads these "url" and "title" extras to probe and show the page.
                intent.putExtra("url","http://files.example/v1/app-terms/userAgreement.html");
                intent.putExtra("title","用户协议");
                startActivity(intent);

                System.out.print("用户协议");
            }
        };
        sbs1.setSpan(clickableSpan1, 0, sbs1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(UserActivity.this, NewsActivity.class);
                intent.putExtra("url","http://files.example/v1/app-terms/privacyPolicy.html");
                intent.putExtra("title","隐私协议");
                startActivity(intent);

                System.out.print("隐私协议");
            }
        };
        sbs2.setSpan(clickableSpan2, 0, sbs2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The range 0 to 4 matches the four-character labels exactly; a longer label would be only
        // partly coloured.
        sbs1.setSpan(new ForegroundColorSpan(Color.parseColor("#559BFF")),
                0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sbs2.setSpan(new ForegroundColorSpan(Color.parseColor("#559BFF")),
                0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置添加clickableSpan的TextView可点击
        tv.append(sbs1);
        // The separator is appended as plain text, so only the two labels respond to clicks.
        tv.append("  |  ");
        tv.append(sbs2);
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan
        // handlers.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
