/*
 * Offers two settings rows, unbinding the set-top box account and family member management, and
 * only the first does more than show a notice. Tapping the first row checks the account saved in
 * the "device" preferences and opens either a confirm dialog or a go-bind dialog through
 * showAlert. Confirming runs unbindAccout, which posts the account with the token stored in the
 * "user" preferences. A token failure sends control to getToken, which logs in again with the
 * saved username and password, stores the new token and calls unbindAccout once more. Results
 * reach the screen through the handler.
 */
package com.brivoto.lxtvaudio.tabbar.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.binddevice.ui.OptionSelActivity;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.tabbar.ui.adapter.IPTVSettingAdapter;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.Map;

public class IPTVSettingActivity extends BaseActivity {
    private ListView listView;
    private IPTVSettingAdapter adapter;
    private LoadingDialog loadingDialog;
    /**
     * Built once in onCreate and reused by every showAlert call, so each call sets cancelable,
     * message and buttons again before showing it.
     */
    private AlertDialog myDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iptv_setting);
        setDarkTextBar();
        loadingDialog = new LoadingDialog(this,R.style.CustomDialog);
        myDialog = new AlertDialog(IPTVSettingActivity.this).builder();
        // Row labels; the click listener relies on index 0 being the unbind row, so reordering
        // this array changes which row unbinds.
        String[] strArray = new String[] {"解绑机顶盒账户","家庭成员管理"};
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new IPTVSettingAdapter(IPTVSettingActivity.this,strArray);
        listView = (ListView) findViewById(R.id.list_iptv_setting);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position==0){
                    // The getString default of "" means a missing account and an empty saved
                    // account both fall into the else branch as not bound.
                    SharedPreferences saveSharedPreferences = getSharedPreferences("device",MODE_PRIVATE);
                    String str =saveSharedPreferences.getString("account","");
                    if(str.length()>0){
                        showAlert("提示","您确定要解绑IPTV吗？");
                    }else{
                        showAlert("","您还未绑定IPTV账号，立即去绑定！");
                    }
                }else{
                    showAlert("","暂未开放此功能，敬请期待！");
                }
            }
        });
    }

    /**
     * Picks the dialog shape from its arguments: a non-empty title gives cancel/confirm, where
     * confirm unbinds; an empty title with "IPTV" in the text gives a go-bind prompt; anything
     * else gives a single OK button. For example, the row-1 notice has an empty title and no
     * "IPTV", so it takes the last branch.
     */
    private void showAlert(String title,String content) {
        if(title.length()>0){
            myDialog.setCancelable(false).setGone().setTitle(title).setMsg(content).
                    setNegativeButton("取消", null).setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unbindAccout();
                }
            }).show();
        }else{
            if(content.contains("IPTV")){
                myDialog.setCancelable(false).setGone().setMsg(content).setPositiveButton("去绑定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IPTVSettingActivity.this, OptionSelActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton("暂不绑定", null).
                        show();
            }else{
                myDialog.setCancelable(false).setGone().setMsg(content).setNegativeButton("确定",null).show();
            }
        }

    }

    /**
     * Receives codes posted by the network callbacks, so the toasts and finish run on the thread
     * that created the activity. Code 200 means the unbind succeeded and closes the screen; any
     * other code shows msg.obj, so senders must set obj.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==200){
                Toast.makeText(getApplicationContext(),"解绑成功",Toast.LENGTH_SHORT).show();
                finish();
            }else{
                Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Reads the account and the token when it is called, not earlier, so a retry after getToken
     * sends the fresh token.
     */
    private void unbindAccout(){
        loadingDialog.show();
        final SharedPreferences preferences =getSharedPreferences("device",MODE_PRIVATE);
        SharedPreferences shared = getSharedPreferences("user", MODE_PRIVATE);
        RequestAction request = new RequestAction(NetUrl.unboundIptv);
        request.putBody("account",preferences.getString("account",""));
        request.putHeader("Authorization",shared.getString("token", ""));
        request.contentType = "application/x-www-form-urlencoded";
        new NetWorkUtils(this).post(request, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> datas, String original) throws Exception {
                Log.d("data","成功");
                loadingDialog.dismiss();
                SharedPreferences.Editor editor = preferences.edit();
                // Clears the whole "device" file, not only the account, so fc, pk and sn, which
                // the remote-control screen reads, are gone after unbinding.
                editor.clear();
                editor.commit();
                Message msg = new Message();
                msg.what = 200;
                handler.sendMessage(msg);
            }

            @Override
            public void failed(Object msg) {
                Log.d("data","失败");
                loadingDialog.dismiss();
                // Tested in this order: a token error triggers a re-login and retry, an unknown
                // user wipes the login data and opens the selection screen, and any other message
                // goes to the handler as code 300 for a toast.
                if( msg.toString().contains("token")){
                    getToken();
                }else if(msg.toString().contains("用户不存在")) {
                    SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
                    editor.clear();
                    editor.commit();
                    Intent intent = new Intent(IPTVSettingActivity.this, SelectActivity.class);
                    startActivity(intent);
                }else{
                    Message message = new Message();
                    message.what = 300;
                    message.obj = msg;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Logs in again with the username, password and device id, keeping the loading dialog up while
     * the request runs.
     */
    private void getToken(){
        loadingDialog.show();
        SharedPreferences preferences = getSharedPreferences("user",MODE_PRIVATE);

        RequestAction request = new RequestAction(NetUrl.gainToken);
        request.putBody("username",preferences.getString("username",""));
        request.putBody("password",preferences.getString("password",""));
        request.putBody("devicecode",KeyUtils.getDeviceID());
        request.contentType = "application/x-www-form-urlencoded";
        new NetWorkUtils(this).post(request, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> datas, String original) {
                loadingDialog.show();
                SharedPreferences sharedPreferences = getSharedPreferences("user",MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // If datas has no "token", String.valueOf stores the text "null" rather than
                // nothing.
                editor.putString("token",String.valueOf(datas.get("token")));
                editor.commit();
                // Retries the unbind with the token just committed; commit writes synchronously,
                // so the retry reads the new value.
                unbindAccout();
            }

            @Override
            public void failed(Object msg) {
                loadingDialog.dismiss();
                // Failures that match none of the three messages are taken for a network fault.
                String str = msg.toString();
                // The another-device message is tested before the password one, so a message that
                // contains both shows the re-login dialog instead of opening the login screen
                // directly.
                if(str.contains("其他设备登录")){
                    showAlertT("该账号已在其他设备登录，请重新登录！");
                }else if(str.contains("密码")){
                    Intent intent = new Intent(IPTVSettingActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else if( msg.toString().contains("用户不存在")){
                    SharedPreferences.Editor editor = getSharedPreferences("user",MODE_PRIVATE).edit();
                    editor.clear();
                    editor.commit();
                    Intent intent = new Intent(IPTVSettingActivity.this, SelectActivity.class);
                    startActivity(intent);
                }else {
                    Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds a fresh dialog instead of reusing myDialog; its only button opens the login screen.
     */
    private void showAlertT(String content){
        new AlertDialog(IPTVSettingActivity.this).builder().
                setGone().setMsg(content).
                setNegativeButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IPTVSettingActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }).
                show();
    }
}
