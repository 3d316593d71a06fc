/*
 * Shows the bound device on a tab. It reads the device identifiers saved in the "device"
 * preferences, asks the server whether the device is online, and lets the user unbind it or go
 * bind an IPTV account. Status and unbind results reach the views through messages with the codes
 * OFFLINE, ONLINE, DELETE_DEVICE or TOKEN_FAILD, posted to the shared handler. isViliableAboutYK
 * fills serialNumber, familyCode and productKey, and getYXStatus and getUserGuide then read them.
 * Unbinding takes a long press on the device tile, a tap on the unbind label, then a confirm in
 * the dialog.
 */
package com.brivoto.lxtvaudio.tabbar.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.binddevice.ui.OptionSelActivity;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.tabbar.ui.AddDeviceActivity;
import com.brivoto.lxtvaudio.tabbar.ui.DeviceSettingActivity;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.StatusBarUtil;
import com.brivoto.lxtvaudio.utils.network.EncodeNetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.Json;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CleverFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    private TextView jbImg;
    private ImageView yxImg;
    private ImageView nothingImg;
    private LinearLayout yxll,linearLayout;
    private TextView stuTV;
    private ImageView yxStuImg;
    private static final int OFFLINE = 100;
    //    在线
    private static final int ONLINE = 200;
    private static final int DELETE_DEVICE = 600;
    private static final int TOKEN_FAILD = 50;
    private String serialNumber,familyCode,productKey;
    /**
     * Bound to the looper of the thread that constructs the fragment, so network results are
     * handled there; each what code maps to one UI action, and any other code, including the
     * default 0, is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TOKEN_FAILD:
                    // A rejected token sends the user to the login screen.
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                    break;
                case OFFLINE:
                    stuTV.setText("已断开");
                    yxStuImg.setImageResource(R.drawable.grey);
                    break;
                case ONLINE:
                    stuTV.setText("已连接");
                    yxStuImg.setImageResource(R.drawable.green);
                    break;
                case DELETE_DEVICE:
                    // getUserGuide runs first because it still needs the old serialNumber,
                    // familyCode and productKey; isViliableAboutYK then reloads serialNumber from
                    // preferences, which deleteDevice has just cleared, and hides the device tile.
                    getUserGuide();//获取用户引导信息
                    isViliableAboutYK();
                    break;
            }
        }
    };

    private static final int REQUEST_CODE_SCAN_C = 0;
    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String DECODED_BITMAP_KEY = "codedBitmap";
    private static final int SCAN_SUCCESS = 90;
    private AlertDialog myDialog;

    private Button questionBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clever, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets the decor view's system UI flags to 0 before the translucent blue status bar is
        // applied.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
        StatusBarUtil.setTranslucentStatus(getActivity());
        StatusBarUtil.setStatusBarColor(getActivity(), Color.parseColor("#559BFF"));
        // The dialog is built once here, before initView, and showAlert reuses it for both
        // prompts.
        myDialog = new AlertDialog(getContext()).builder();
        initView();
    }
    private void initView() {

        questionBtn = (Button) getView().findViewById(R.id.question_btn);
        questionBtn.setOnClickListener(this);
        getView().findViewById(R.id.big_bg).setOnClickListener(this);
        getView().findViewById(R.id.add_device).setOnClickListener(this);
        // The device tile answers a long press (unbind mode) as well as a tap (settings).
        getView().findViewById(R.id.yx_bg).setOnLongClickListener(this);
        jbImg = (TextView) getView().findViewById(R.id.jb_img);
        jbImg.setOnClickListener(this);
        nothingImg = (ImageView) getView().findViewById(R.id.nothing_img);
        yxImg = (ImageView) getView().findViewById(R.id.yx_bg);
        yxImg.setOnClickListener(this);
        yxll = (LinearLayout) getView().findViewById(R.id.yx_layout);

        stuTV = (TextView) getView().findViewById(R.id.yx_statu_tv);
        yxStuImg = (ImageView) getView().findViewById(R.id.yx_statu_img);
        // Runs last because it uses yxImg, yxll, nothingImg and questionBtn, which must all be
        // looked up first.
        isViliableAboutYK();
    }

    /**
     * Asks the server for the device's online state. The identifiers are packed into JSON, encoded
     * with KeyUtils and sent as the single form field data, and the reply is decoded the same way.
     */
    private void getYXStatus(){
        Map<String, String> param = new HashMap<>();
        param.put("fc", familyCode);
        param.put("pk", productKey);
        param.put("ak", serialNumber);
        String jsonStr = Json.getJsonStr(param);
        KeyUtils keyUtils = new KeyUtils();
        String encode = null;
        try {
            // If encoding throws, the trace is printed, encode stays null, and the request is
            // still sent.
            encode = keyUtils.EncodeHttpDate(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestAction requestAction = new RequestAction(NetUrl.getTVSpiritStatus);
        requestAction.putBody("data", encode);
        requestAction.contentType = "application/x-www-form-urlencoded";
        EncodeNetWorkUtils encodeNetWorkUtils = new EncodeNetWorkUtils(getActivity());
        encodeNetWorkUtils.post(requestAction, new NetworkResult<String>() {

            @Override
            public void sucess(Map<String, Object> headers, String s) throws JSONException {
                KeyUtils keyUtils = new KeyUtils();
                String decodeStr = null;
                try {
                    decodeStr = keyUtils.DecodeHttpData(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JSONObject json = new JSONObject(decodeStr);

                // Only a done value of success is acted on; anything else, including error, leaves
                // the status unchanged.
                if (!json.get("done").equals("error")) {
                    if (json.get("done").equals("success")) {
                        Message msg = new Message();
                        JSONArray jsonArray0 = (JSONArray) json.get("data");
                        // Only the first inner array of data is scanned, and the last entry typed
                        // online or offline decides the message: [[{online},{offline}]] yields
                        // OFFLINE. If none matches, what stays 0 and the handler does nothing.
                        JSONArray jsonArray1 = jsonArray0.getJSONArray(0);
                        for (int j = 0; j < jsonArray1.length(); j++) {
                            JSONObject jsonObject = jsonArray1.getJSONObject(j);
                            if (jsonObject.getString("type").equals("online")) {
                                msg.what = ONLINE;
                            } else if (jsonObject.getString("type").equals("offline")) {
                                msg.what = OFFLINE;
                            }
                        }
                        handler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void failed(Object s) {
                // A failed request only shows a network-check toast; the status view keeps its
                // previous text.
                Toast.makeText(getActivity().getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();

            }
        });
    }
    /**
     * Loads the saved serial number into serialNumber. When there is one, it also loads familyCode
     * and productKey, shows the device tile and fetches its status; otherwise it hides the tile.
     */
    public void isViliableAboutYK() {
        SharedPreferences sp = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE);
        serialNumber =  sp.getString("sn", "");
        if (serialNumber.length() > 0) {

            yxImg.setVisibility(View.VISIBLE);
            yxll.setVisibility(View.VISIBLE);
            familyCode =  sp.getString("fc", "");
            productKey = sp.getString("pk", "");

            getYXStatus();
        } else {
            yxImg.setVisibility(View.GONE);
            yxll.setVisibility(View.GONE);
        }

        // With no serial number, the my-device heading is hidden and the placeholder image and
        // help button are shown.
        if (serialNumber.length() == 0) {
            getView().findViewById(R.id.my_device_tv).setVisibility(View.GONE);
            nothingImg.setVisibility(View.VISIBLE);
            questionBtn.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yx_bg:
                startActivity(new Intent(getActivity(), DeviceSettingActivity.class));
                break;
            case R.id.add_device:
                SharedPreferences sp = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE);
                // Adding a device needs a saved IPTV account; without one, the bind prompt opens
                // instead.
                if (sp.getString("account", "").length()>0) {
                    startActivity(new Intent(getActivity(), AddDeviceActivity.class));
                } else {
                    showAlert("","您还未绑定IPTV账号，立即去绑定！");
                }
                break;
            case R.id.jb_img:
                // The confirm dialog opens and the unbind label and overlay are hidden at once,
                // whatever the user then chooses.
                showAlert("","是否要解绑灵犀音箱");
                hideTip();
                break;
            case R.id.big_bg:
                hideTip();

                break;
            case R.id.question_btn:
                Intent intent = new Intent(getActivity(), NewsActivity.class);
                // Opens the FAQ page in NewsActivity, passing its address and title as extras.
                intent.putExtra("url", "http://faq.example/v1/questions.html");
                intent.putExtra("title", "常见问题");
                startActivity(intent);


                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.yx_bg:
                yxImg.setImageResource(R.drawable.bg_jj_gray);
                jbImg.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.big_bg).setVisibility(View.VISIBLE);
                break;
        }
        return true;
    }

    /**
     * Undoes onLongClick: hides the unbind label and overlay and restores the normal tile image.
     */
    private void hideTip() {
        jbImg.setVisibility(View.GONE);
        yxImg.setImageResource(R.drawable.bg_jj);
        getView().findViewById(R.id.big_bg).setVisibility(View.GONE);
    }



    private void showAlert(String title,String msg) {
        // The message text chooses the dialog: one that mentions IPTV offers to go bind an
        // account, and any other asks the user to confirm unbinding.
        if (msg.contains("IPTV")) {
            myDialog.setCancelable(false)
                    .setGone()
                    .setMsg(msg)
                    .setPositiveButton("去绑定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), OptionSelActivity.class);
                            startActivity(intent);
                        }
                    }).setNegativeButton("暂不绑定", null).show();
        } else {
        myDialog.setCancelable(false)
                .setGone()
                .setMsg(msg)
                .setNegativeButton("取消", null)
                .setPositiveButton("解绑", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDevice();
                    }
                }).show();
        }


    }
    /**
     * Unbinds the device on the server with the saved username and serial number, and the token as
     * the Authorization header, through the plain NetWorkUtils rather than the encoded client.
     */
    private void deleteDevice(){
        SharedPreferences sp = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE);
        SharedPreferences sp2 = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        RequestAction requestAction = new RequestAction(NetUrl.unboundSn);
        requestAction.putBody("username", sp2.getString("username",""));
        requestAction.putBody("sn", sp.getString("sn", ""));
            requestAction.putHeader("Authorization", sp2.getString("token", ""));
        requestAction.contentType = "application/x-www-form-urlencoded";
        NetWorkUtils netWorkUtils = new NetWorkUtils(getActivity());
        netWorkUtils.post(requestAction, new NetworkResult<String>() {

            @Override
            public void sucess(Map<String, Object> headers, String s){
                Log.d("data","成功");
                SharedPreferences sp = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Removes every saved identifier of the device; commit writes synchronously, so
                // the refresh triggered next already reads an empty serial number.
                editor.remove("sn");
                editor.remove("fc");
                editor.remove("sk");
                editor.remove("pk");
                editor.commit();
                Message message = new Message();
                message.what = DELETE_DEVICE;
                handler.sendMessage(message);
                }

            @Override
            public void failed(Object s) {
                Log.d("data","成功");
                // Failures are sorted by their text: one that mentions token goes to login through
                // the handler, a missing-user message wipes the user preferences and returns to
                // SelectActivity, and anything else is shown as a toast.
                if (s.toString().contains("token")){
                    Message message = new Message();
                    message.what = TOKEN_FAILD;
                    handler.sendMessage(message);

                } else if (s.toString().contains("用户不存在")) {
                    SharedPreferences sp2 = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor2 = sp2.edit();
                    editor2.clear();
                    editor2.commit();
                    Intent intent = new Intent(getActivity(), SelectActivity.class);
                    startActivity(intent);
                }else {
                    Toast.makeText(getActivity().getApplicationContext(), s.toString(), Toast.LENGTH_SHORT).show();
                }


            }
        });

    }
    /**
     * Posts guide step 5 with a spoken text for the device, using the same JSON, KeyUtils and
     * data-field scheme as getYXStatus; it reads the identifier fields, so it must run before they
     * are reloaded.
     */
    private void getUserGuide() {

        SharedPreferences sp = getActivity().getSharedPreferences("device", Context.MODE_PRIVATE);
        Map<String, String> param = new HashMap<String, String>();
        param.put("fc", familyCode);
        param.put("pk", productKey);
        param.put("ak", serialNumber);
        param.put("step", "5");
        param.put("tts", "小度和账号分手啦");
        String jsonStr = Json.getJsonStr(param);
        KeyUtils keyUtils = new KeyUtils();
        String encode = null;
        try {
            encode = keyUtils.EncodeHttpDate(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestAction requestAction = new RequestAction(NetUrl.userGuide);

        requestAction.putBody("data", encode);
        requestAction.contentType = "application/x-www-form-urlencoded";
        EncodeNetWorkUtils encodeNetWorkUtils = new EncodeNetWorkUtils(getActivity());
        encodeNetWorkUtils.post(requestAction, new NetworkResult<String>() {

            @Override
            public void sucess(Map<String, Object> headers, String s) throws JSONException {
                KeyUtils keyUtils = new KeyUtils();
                String decodeStr = null;
                try {
                    decodeStr = keyUtils.DecodeHttpData(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                JSONObject json = new JSONObject(decodeStr);

                if (!json.get("done").equals("error")) {
                    if (json.get("done").equals("success")) {
                    }
                }
            }

            @Override
            public void failed(Object s) {
            }
        });
    }
}
