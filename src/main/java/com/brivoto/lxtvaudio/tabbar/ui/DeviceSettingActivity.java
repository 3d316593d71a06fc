/*
 * Drives a device settings screen for a paired speaker: it reads the speaker's status and firmware
 * version, unbinds the speaker from the account, and starts a firmware upgrade and checks its
 * result. On creation a status request fills `online` and `currentVer`, and the `SUCCESS` message
 * then refreshes the list. Tapping row 0 runs the unbind chain: confirm, unbind (re-fetching a
 * token first if needed), then a follow-up request that clears the stored device keys and closes
 * the screen. Tapping row 3 runs the upgrade chain: version check, two confirmations, upgrade
 * request, then one status read for the acknowledgement. Network callbacks hand their results to
 * `handler` through message codes, and the shared fields carry values from one step to the next.
 */
package com.brivoto.lxtvaudio.tabbar.ui;

import android.content.Context;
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
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.tabbar.ui.adapter.SettingAdapter;
import com.brivoto.lxtvaudio.utils.KeyUtils;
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

public class DeviceSettingActivity extends BaseActivity {
    private ListView listView;
    private LoadingDialog loadingDialog;
    /**
     * `otaDesc` starts as "" in `onCreate`. `url` and `otaDesc` hold the latest version-check
     * reply. `online` stays null until a status reply contains an online or offline entry.
     */
    private String url, otaDesc,online;
    /**
     * `currentVer` is 0 until the first successful status reply, which resets it to 1 and then to
     * any reported ver. After an OTAACK with errcode 0 it is overwritten with `updateVer`.
     * `updateVer` is set only by the version check and is sent as ver by `deviceOTA`.
     */
    private int currentVer = 0,updateVer = 0;

    private SettingAdapter adapter;

    /**
     * These are the `Message.what` codes that `handler` switches on. A message left at the default
     * what of 0 matches no case and is ignored.
     */
    private static final int SUCCESS = 200;
    private static final int UPDATE_SUCCESS = 600;
    private static final int UPDATE_FAILD = -200;
    private static final int CHECK_SUCCESS = 100;
    private static final int OTA_SUCCESS = 500;
    private static final int TOKEN_FAILD = 501;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_setting);
        setDarkTextBar();

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        otaDesc = "";
        loadingDialog = new LoadingDialog(DeviceSettingActivity.this, R.style.CustomDialog);

        adapter = new SettingAdapter(DeviceSettingActivity.this);
        listView = (ListView) findViewById(R.id.list_device_setting);
        listView.setAdapter(adapter);
        // Only positions 0 (unbind) and 3 (firmware check) react here. Taps on other rows do
        // nothing in this listener.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    showAlert("提示", "您确定要解绑音箱吗？");
                }  else if (i == 3) {
                    getOtaVersion();
                }
            }
        });
        // The initial status fetch is what fills `online` and `currentVer`, so the list shows
        // defaults until its `SUCCESS` message arrives.
        getYXStatus();
    }

    /**
     * A `Handler` built with no looper argument binds to the looper of the thread that creates the
     * activity instance, which is the main thread, so the cases below run there in the order
     * messages are sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    adapter.notifyDataSetChanged();
                    break;
                case CHECK_SUCCESS:
                    // The dialog needs a newer server version and a reported version above 1. For
                    // example, current 3 and update 4 shows the dialog. Current 1 (no status entry
                    // seen) or 0 (no status reply yet) with update 5 shows the "already latest"
                    // toast instead.
                    if (updateVer > currentVer && currentVer > 1) {
                        AlertDialog dialog = new AlertDialog(DeviceSettingActivity.this).builder()
                                .setGone()
                                .setTitle("发现新版本")
                                .setMsg(otaDesc)
                                .setNegativeButton("取消", null)
                                .setPositiveButton("升级", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // This second confirmation is the only path to
                                        // `deviceOTA`, so the upgrade needs two positive taps.
                                        showAlertOTA("提示", "固件升级时请保持音箱连接充电器，如出现升级失败提示，再次尝试即可，请勿重启设备。", "马上升级");
                                    }
                                });
                        dialog.show();
                    } else {
                        Toast.makeText(getApplicationContext(), "固件版本已最新", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // currentVer was already set to updateVer when the acknowledgement was read.
                case UPDATE_SUCCESS:
                    adapter.notifyDataSetChanged();
                    break;
                case UPDATE_FAILD:
                    Toast.makeText(getApplicationContext(), "升级失败", Toast.LENGTH_SHORT).show();
                    break;
                // The status is read once, not polled. The loading dialog shown by `deviceOTA`
                // stays up until that read finishes.
                case OTA_SUCCESS:
                    getOTAUpdateStatus();
                    break;
                case TOKEN_FAILD:
                    // The login screen is started without finishing this activity, so back returns
                    // here.
                    Intent intent = new Intent(DeviceSettingActivity.this, LoginActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Cancel takes no action. The positive button calls `deviceOTA`, which sends the already
     * stored `updateVer`.
     */
    private void showAlertOTA(String title, String msg, String buttonText) {
        AlertDialog dialog = new AlertDialog(DeviceSettingActivity.this).builder()
                .setGone()
                .setTitle(title)
                .setMsg(msg)
                .setNegativeButton("取消", null)
                .setPositiveButton(buttonText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deviceOTA();
                    }
                });
        dialog.show();
    }

    /**
     * With a non-empty title this is the unbind confirmation, whose positive button calls
     * `deleteDevice`. With an empty title it shows only the message and one button that closes the
     * dialog with no action. Both dialogs are non-cancelable, so a button must be tapped.
     */
    private void showAlert(String title, String msg) {
        if (title.length() > 0) {
            AlertDialog dialog = new AlertDialog(DeviceSettingActivity.this).builder()
                    .setCancelable(false)
                    .setGone()
                    .setTitle(title)
                    .setMsg(msg)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteDevice();
                        }
                    });
            dialog.show();
        } else {
            AlertDialog dialog = new AlertDialog(DeviceSettingActivity.this).builder()
                    .setCancelable(false)
                    .setGone()
                    .setMsg(msg)
                    .setNegativeButton("确定", null);
            dialog.show();
        }
    }

    /**
     * Non-cancelable notice whose only button opens the login screen. This activity is not
     * finished, so it stays in the back stack.
     */
    private void showAlertT(String msg) {
        new AlertDialog(DeviceSettingActivity.this).builder()
                .setCancelable(false)
                .setGone()
                .setMsg(msg)
                .setNegativeButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(DeviceSettingActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Logs in again with the stored username and password plus the device ID to get a fresh token,
     * then retries the unbind. It is reached only from `deleteDevice` when the failure text
     * mentions "token".
     */
    private void getToken() {
        loadingDialog.show();

        SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);

        RequestAction requestAction = new RequestAction(NetUrl.gainToken);
        // Missing credentials are sent as empty strings, and the server reply then decides which
        // failure branch runs.
        requestAction.putBody("username", sharedPreferences.getString("username", ""));
        requestAction.putBody("password", sharedPreferences.getString("password", ""));
        requestAction.putBody("devicecode", KeyUtils.getDeviceID());

        requestAction.contentType = "application/x-www-form-urlencoded";

        NetWorkUtils networkUtils = new NetWorkUtils(this);
        networkUtils.post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String original) {
                // The dialog stays shown because `deleteDevice` runs next and dismisses it from
                // its own callback.
                loadingDialog.show();
                SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // `String.valueOf` turns a missing token into the text "null" rather than
                // throwing. The token is saved before the retry because `deleteDevice` reads it
                // back from preferences.
                editor.putString("token", String.valueOf(data.get("token")));
                editor.commit();

                // Retrying here completes the original unbind tap without asking the user again.
                deleteDevice();

            }

            @Override
            public void failed(Object errorData) {
                loadingDialog.dismiss();
                String info = errorData.toString();
                // Checked in this order. A message matching none of the three is taken for a
                // network fault.
                if (info.contains("其他设备登录")) {
                    showAlertT("该账号已在其他设备登录，请重新登录！");
                } else if (info.contains("密码")) {
                    Intent intent = new Intent(DeviceSettingActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else if (errorData.toString().contains("用户不存在")) {
                    SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(DeviceSettingActivity.this, SelectActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Unbinds the stored sn using the saved token as the Authorization header. On success it calls
     * `getUserGuide`, which removes the device keys and finishes the screen.
     */
    private void deleteDevice() {
        loadingDialog.show();
        SharedPreferences sharedPreferences = getSharedPreferences("device", MODE_PRIVATE);
        SharedPreferences userPreferences = getSharedPreferences("user", MODE_PRIVATE);
        RequestAction requestAction = new RequestAction(NetUrl.unboundSn);
        // With no stored sn the request carries an empty string, and the server's failure text
        // then picks the branch below.
        requestAction.putBody("sn", sharedPreferences.getString("sn", ""));
        requestAction.putHeader("Authorization", userPreferences.getString("token", ""));

        requestAction.contentType = "application/x-www-form-urlencoded";

        NetWorkUtils networkUtils = new NetWorkUtils(this);
        networkUtils.post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String original) {
                Log.d("data", "成功");
                loadingDialog.dismiss();
                getUserGuide();
                Toast.makeText(getApplicationContext(), "解绑成功", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void failed(Object errorData) {
                Log.d("data", "失败");
                loadingDialog.dismiss();
                // The match is a plain substring test on the error text. Any message containing
                // "token" leads to one `getToken`, and on success that calls this method again.
                if (errorData.toString().contains("token")) {
                    getToken();
                } else if (errorData.toString().contains("用户不存在")) {
                    SharedPreferences sharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.clear();
                    editor.commit();

                    Intent intent = new Intent(DeviceSettingActivity.this, SelectActivity.class);
                    startActivity(intent);
                }
                else {
                    // Any other failure shows the raw error text as the toast.
                    Toast.makeText(getApplicationContext(), errorData.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Sends one more encrypted request for the unbound device with fixed step and tts values. Only
     * its success reply removes the local device keys and closes the screen.
     */
    private void getUserGuide() {
        SharedPreferences sharedPreferences = getSharedPreferences("device", MODE_PRIVATE);
        Map<String, Object> param = new HashMap<>();
        param.put("fc", sharedPreferences.getString("fc", ""));
        param.put("pk", sharedPreferences.getString("pk", ""));
        param.put("ak", sharedPreferences.getString("sn", ""));
        param.put("step", "5");
        param.put("tts", "小度和账号分手啦");
        // Each encrypted call in this class follows the same pattern: build a map, turn it into
        // JSON, encode it with `KeyUtils`, and post it as the single form field "data". The
        // reply's raw text is decoded and parsed, and its "done" field selects error or success.
        String jsonStr = Json.getJsonStr(param);
        // json数据加密
        KeyUtils keyUtils = new KeyUtils();
        String encryptedData = null;
        try {
            // If encoding throws, the trace is only printed and the request is still posted with
            // whatever `encryptedData` holds.
            encryptedData = keyUtils.EncodeHttpDate(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestAction requestAction = new RequestAction(NetUrl.userGuide);
        requestAction.putBody("data", encryptedData);

        requestAction.contentType = "application/x-www-form-urlencoded";
        EncodeNetWorkUtils networkUtils = new EncodeNetWorkUtils(this);
        networkUtils.post(requestAction, new NetworkResult() {
                    @Override
                    public void sucess(Map<String, Object> data, String original) throws JSONException {
                        // 数据解密
                        KeyUtils keyUtils = new KeyUtils();
                        String jsonStr = null;
                        try {
                            jsonStr = keyUtils.DecodeHttpData(original);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        JSONObject jsonObject = new JSONObject(jsonStr);

                        // An error reply, or any other "done" value, does nothing. The keys stay
                        // stored and the screen stays open, although the server-side unbind
                        // already succeeded.
                        if (jsonObject.get("done").equals("error")) {
                        } else if (jsonObject.get("done").equals("success")) {
                            SharedPreferences sharedPreferences = getSharedPreferences("device", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // "sk" is removed alongside the three keys read here. `commit` runs
                            // before `finish` so the keys are gone by the time the next screen
                            // reads them.
                            editor.remove("sn");
                            editor.remove("fc");
                            editor.remove("sk");
                            editor.remove("pk");
                            editor.commit();
                            finish();
                        }
                    }

                    @Override
                    public void failed(Object errorData) {

                    }
                }

        );
    }

    //获取音箱状态
    private void getYXStatus() {

        // Reads the speaker status (online state and firmware version) for the stored device. It
        // runs once from `onCreate`, and its `SUCCESS` message refreshes the list.
        SharedPreferences sharedPreferences = getSharedPreferences("device", MODE_PRIVATE);
        Map<String, Object> param = new HashMap<>();
        param.put("fc", sharedPreferences.getString("fc", ""));
        param.put("pk", sharedPreferences.getString("pk", ""));
        param.put("ak", sharedPreferences.getString("sn", ""));
        String jsonStr = Json.getJsonStr(param);
        // json数据加密
        KeyUtils keyUtils = new KeyUtils();
        String encryptedData = null;
        try {
            encryptedData = keyUtils.EncodeHttpDate(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestAction requestAction = new RequestAction(NetUrl.getTVSpiritStatus);
        requestAction.putBody("data", encryptedData);
        requestAction.contentType = "application/x-www-form-urlencoded";
        EncodeNetWorkUtils networkUtils = new EncodeNetWorkUtils(this);

        networkUtils.post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String original) throws JSONException {
                // 数据解密
                KeyUtils keyUtils = new KeyUtils();
                String jsonStr = null;
                try {
                    jsonStr = keyUtils.DecodeHttpData(original);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSONObject jsonObject2 = new JSONObject(jsonStr);
                if (jsonObject2.get("done").equals("error")) {
                    // The server's msg is shown as is, and the fields keep their previous values.
                    Toast.makeText(getApplicationContext(), jsonObject2.get("msg").toString(), Toast.LENGTH_SHORT).show();
                } else if (jsonObject2.get("done").equals("success")) {
                    Message msg = new Message();
                    msg.what = SUCCESS;
                    // The reply holds an array whose first element is itself the array of status
                    // entries, and each entry has a "type". An empty outer array makes
                    // `getJSONArray(0)` throw.
                    JSONArray array = (JSONArray) jsonObject2.get("data");
                    JSONArray jsonArray = array.getJSONArray(0);
                    // Reset once per reply. Only a "status" entry replaces it with the reported
                    // ver, in whatever order the entries come.
                    currentVer = 1;
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(k);

                        // Later entries overwrite earlier ones. For example, [online, status ver
                        // 7, offline] leaves `online` as offline text and `currentVer` at 7.
                        if (jsonObject.getString("type").equals("online")) {
                            online = "在线";
                        } else if (jsonObject.getString("type").equals("offline")) {
                            online = "离线";
                        } else if (jsonObject.getString("type").equals("status")) {
                            JSONObject body = jsonObject.getJSONObject("body");
                            currentVer = body.getInt("ver");
                        }
                    }
                    // The message is sent only after every entry has been read, so the refresh
                    // sees the final values.
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void failed(Object errorData) {
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns null before any status reply with an online or offline entry, otherwise the display
     * text set during parsing.
     */
    public String getOnline() {
        return online;
    }

    /**
     * Follows the value rules of the field: 0, then 1 or the reported ver, then `updateVer` after
     * a confirmed upgrade.
     */
    public int getCurrentVer() {
        return currentVer;
    }

    //获取版本
    private void getOtaVersion() {
        // Asks the server for the newest firmware of the stored device. Its reply feeds
        // `updateVer` and `otaDesc` into the `CHECK_SUCCESS` decision.
        SharedPreferences sharedPreferences = getSharedPreferences("device", MODE_PRIVATE);
        Map<String, Object> param = new HashMap<>();
        param.put("fc", sharedPreferences.getString("fc", ""));
        param.put("pk", sharedPreferences.getString("pk", ""));
        param.put("ak", sharedPreferences.getString("sn", ""));
        String jsonStr = Json.getJsonStr(param);
        // json数据加密
        KeyUtils keyUtils = new KeyUtils();
        String encryptedData = null;
        try {
            encryptedData = keyUtils.EncodeHttpDate(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestAction requestAction = new RequestAction(NetUrl.getOtaVersion);
        requestAction.putBody("data", encryptedData);
        requestAction.contentType = "application/x-www-form-urlencoded";
        EncodeNetWorkUtils networkUtils = new EncodeNetWorkUtils(DeviceSettingActivity.this);

        networkUtils.post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String original) throws JSONException {
                // 数据解密
                KeyUtils keyUtils = new KeyUtils();
                String jsonStr = null;
                try {
                    jsonStr = keyUtils.DecodeHttpData(original);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                JSONObject jsonObject2 = new JSONObject(jsonStr);
                if (jsonObject2.get("done").equals("error")) {
                    Toast.makeText(getApplicationContext(), jsonObject2.get("msg").toString(), Toast.LENGTH_SHORT).show();
                } else if (jsonObject2.get("done").equals("success")) {

                    Message msg = new Message();
                    msg.what = CHECK_SUCCESS;
                    JSONArray array = (JSONArray) jsonObject2.get("data");

                    // Only the first element of "data" is read. A reply missing url, ver or
                    // otaDesc throws before the message is sent, so no dialog or toast appears.
                    JSONObject jsonObject = array.getJSONObject(0);
                    url = jsonObject.getString("url");
                    updateVer = jsonObject.getInt("ver");
                    otaDesc = jsonObject.getString("otaDesc");
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void failed(Object errorData) {
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //发起固件升级
    private void deviceOTA() {
        // Starts the upgrade to `updateVer`. The loading dialog shown here is dismissed on failure
        // or an error reply, or, on success, by the follow-up status read.
        loadingDialog.show();
        SharedPreferences sharedPreferences = getSharedPreferences("device", MODE_PRIVATE);
        Map<String, Object> param = new HashMap<>();
        param.put("fc", sharedPreferences.getString("fc", ""));
        param.put("pk", sharedPreferences.getString("pk", ""));
        param.put("ak", sharedPreferences.getString("sn", ""));
        // The version is sent as a string, for example 4 becomes "4".
        param.put("ver", String.valueOf(updateVer));
        // This same literal is what `getOTAUpdateStatus` matches against each acknowledgement's
        // trannum, so both must stay equal for the result to be recognised.
        param.put("trannum", "321");
        String jsonStr = Json.getJsonStr(param);
        // json数据加密
        KeyUtils keyUtils = new KeyUtils();
        String encryptedData = null;
        try {
            encryptedData = keyUtils.EncodeHttpDate(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestAction requestAction = new RequestAction(NetUrl.deviceOTA);
        requestAction.putBody("data", encryptedData);
        requestAction.contentType = "application/x-www-form-urlencoded";
        EncodeNetWorkUtils networkUtils = new EncodeNetWorkUtils(DeviceSettingActivity.this);

        networkUtils.post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String original) throws JSONException {
                // 数据解密
                KeyUtils keyUtils = new KeyUtils();
                String jsonStr = null;
                try {
                    jsonStr = keyUtils.DecodeHttpData(original);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                JSONObject jsonObject2 = new JSONObject(jsonStr);
                if (jsonObject2.get("done").equals("error")) {
                    loadingDialog.dismiss();
                    Toast.makeText(getApplicationContext(), jsonObject2.get("msg").toString(), Toast.LENGTH_SHORT).show();
                } else if (jsonObject2.get("done").equals("success")) {
                    Message msg = new Message();
                    // The success reply only means the request was accepted. The result is read
                    // afterwards through `OTA_SUCCESS` and `getOTAUpdateStatus`.
                    msg.what = OTA_SUCCESS;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void failed(Object errorData) {
                loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //验证升级结果
    private void getOTAUpdateStatus() {

        // Reads the same status endpoint as `getYXStatus`, but looks only for the acknowledgement
        // of the upgrade request. It leaves `online` alone and does not reset `currentVer`.
        SharedPreferences sharedPreferences = getSharedPreferences("device", MODE_PRIVATE);
        Map<String, Object> param = new HashMap<>();
        param.put("fc", sharedPreferences.getString("fc", ""));
        param.put("pk", sharedPreferences.getString("pk", ""));
        param.put("ak", sharedPreferences.getString("sn", ""));
        String jsonStr = Json.getJsonStr(param);
        // json数据加密
        KeyUtils keyUtils = new KeyUtils();
        String encryptedData = null;
        try {
            encryptedData = keyUtils.EncodeHttpDate(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestAction requestAction = new RequestAction(NetUrl.getTVSpiritStatus);
        requestAction.putBody("data", encryptedData);
        requestAction.contentType = "application/x-www-form-urlencoded";
        EncodeNetWorkUtils networkUtils = new EncodeNetWorkUtils(DeviceSettingActivity.this);

        networkUtils.post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String original) throws JSONException {
                loadingDialog.dismiss();
                // 数据解密
                KeyUtils keyUtils = new KeyUtils();
                String jsonStr = null;
                try {
                    jsonStr = keyUtils.DecodeHttpData(original);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSONObject jsonObject2 = new JSONObject(jsonStr);
                if (jsonObject2.get("done").equals("error")) {
                    Toast.makeText(getApplicationContext(), jsonObject2.get("msg").toString(), Toast.LENGTH_SHORT).show();
                } else if (jsonObject2.get("done").equals("success")) {
                    // `what` stays 0 unless a matching acknowledgement sets it, so with no match
                    // the message sent below is ignored by `handler`.
                    Message msg = new Message();
                    JSONArray array = (JSONArray) jsonObject2.get("data");
                    JSONArray jsonArray = array.getJSONArray(0);
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(k);
                        // Both the type and the same trannum literal sent by `deviceOTA` must
                        // match, so acknowledgements carrying another trannum are skipped.
                        if (jsonObject.getString("type").equals("OTAACK") && jsonObject.getString("trannum").equals("321")) {
                            if (jsonObject.getInt("errcode") == 0) {
                                msg.what = UPDATE_SUCCESS;
                                // Set here so the list refresh triggered by `UPDATE_SUCCESS` shows
                                // the new version.
                                currentVer = updateVer;
                            } else if (jsonObject.getInt("errcode") == -1){
                                msg.what = UPDATE_FAILD;
                            }
                            else if (jsonObject.getInt("errcode") == -2){
                                // For -2 only a toast appears and `what` stays unset. Any other
                                // errcode sets nothing and shows nothing.
                                Toast.makeText(getApplicationContext(), "固件版本已最新", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // One message is sent per reply. If several entries match, the last one that
                    // sets a code wins.
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void failed(Object errorData) {
                loadingDialog.dismiss();
                Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
