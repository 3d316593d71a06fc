/*
 * Lets the user pick a nearby Wi-Fi network, type its password in a bottom dialog, and returns the
 * choice to the caller as a BlufiConfigureParams in station mode (op mode 1) under the extra
 * "configure_param". onCreate loads saved passwords, fills the list from cached scan results and
 * starts a fresh scan; scanning runs on an io thread, and list changes are applied on the main
 * thread. Tapping a network sets selWifi, shows any band or name warnings, then opens the password
 * dialog. The connect button checks the password length, builds the params, stores the password in
 * two preference files and finishes with RESULT_OK.
 */
package com.brivoto.lxtvaudio.configure.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.configure.adapters.WifiAdater;
import com.brivoto.lxtvaudio.configure.blufi.BlufiLog;
import com.brivoto.lxtvaudio.configure.utils.DensityUtil;
import com.brivoto.lxtvaudio.customview.AlertDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiActivity extends BaseActivity implements View.OnClickListener {
    private BlufiLog mLog = new BlufiLog(getClass());

    /**
     * Preference file whose keys are SSIDs and whose values are passwords; saveAP writes it and
     * loadAPs reads it.
     */
    private static final String PREF_AP = "blufi_conf_aps";
    private static final int[] OP_MODE_VALUES = new int[]{1, 2, 3};
    /**
     * Rebuilt on each updateWifi: saved SSIDs come first, then scanned SSIDs that are not already
     * saved.
     */
    private List<String> mAutoCompleteSSIDs;
    private WifiAdater mAutoCompleteSSIDAdapter;
    /**
     * Set to true in onCreate and flipped by the remember button; finishWithParams uses it to
     * decide whether the "wifi" preferences keep the password.
     */
    private Boolean isRemSelected;
    private ImageButton remmberBtn;
    private Button connectBtn;
    private EditText psdET;
    private ImageButton eyeBtn;
    private ImageView mainImg;
    private Dialog bottomDialog;
    private String psdStr;
    private BlufiClient mBlufiClient;
    private SharedPreferences mApPref;
    private HashMap<String, String> mApMap;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place, on the main
     * thread only, rather than replaced.
     */
    private List<ScanResult> mWifiList;
    private WifiManager mWifiManager;
    /**
     * Set on each list tap; the dialog, checkSta and finishWithParams all read it, so none of them
     * may run before a network is tapped.
     */
    private ScanResult selWifi;
    private ListView wifiList;

    private TextView titleTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        setDarkTextBar();
        isRemSelected = true;

        mainImg = findViewById(R.id.main_img);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mainImg.getLayoutParams();
        // For a 1080 px wide screen at density 3, dp2px(4) = 12, so the width is (1080 - 12) * 3 /
        // 5 = 640 px and the height is 670 px.
        layoutParams.width = (getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(this, 4)) * 3 / 5;
        layoutParams.topMargin = DensityUtil.dp2px(this, 20);
        layoutParams.height = layoutParams.width + 30;
        mainImg.setLayoutParams(layoutParams);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {//返回
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mWifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        mApPref = getSharedPreferences(PREF_AP, MODE_PRIVATE);
        mApMap = new HashMap<>();
		//历史密码记录
        mAutoCompleteSSIDs = new LinkedList<>();
        // Must run after mApMap and mAutoCompleteSSIDs are created, because it fills both.
        loadAPs();
        mWifiList = new ArrayList<>();
        wifiList = findViewById(R.id.wifi_list);
        mAutoCompleteSSIDAdapter = new WifiAdater(WifiActivity.this, mWifiList, mWifiManager);
        wifiList.setAdapter(mAutoCompleteSSIDAdapter);
        wifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {//选择Wi-Fi

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mWifiList directly, which works because the adapter is
                // built on that list.
                selWifi = mWifiList.get(position);
                // The checks run in order (frequency band, then "5g"/"5G" in the name, then
                // Chinese or special characters), and only the first match shows a warning.
                // "Continue" opens the password dialog; the negative button has no listener, so it
                // just closes the alert and the user can pick again.
                if (is5GHz(selWifi.frequency)){
                    new AlertDialog(WifiActivity.this).builder().setCancelable(false).setGone()
                            .setMsg("当前选择的Wi-Fi为5G频段，建议换成2.4GWi-Fi，否则设备可能连网失败")
                            .setNegativeButton("重选Wi-Fi", null)
                            .setPositiveButton("仍然继续", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showCircleDialog();
                                }
                            }).show();
                }else {
                    if (selWifi.SSID.contains("5g") || selWifi.SSID.contains("5G")){
                        new AlertDialog(WifiActivity.this).builder().setCancelable(false).setGone()
                                .setMsg("当前选择的Wi-Fi可能为5G频段，建议换成2.4GWi-Fi，否则设备可能连网失败")
                                .setNegativeButton("重选Wi-Fi", null)
                                .setPositiveButton("仍然继续", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showCircleDialog();
                                    }
                                }).show();
                    }else {//判断wifi中是否包含中文
                        if (isContainChinese(selWifi.SSID)){
                            new AlertDialog(WifiActivity.this).builder().setCancelable(false).setGone()
                                    .setMsg("当前选择的Wi-Fi中包含中文或非法字符，建议更改Wi-Fi名称，否则设备可能连网失败")
                                    .setNegativeButton("去更改", null)
                                    .setPositiveButton("仍然继续", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showCircleDialog();
                                        }
                                    }).show();
                        }else {
                            showCircleDialog();
                        }
                    }
                }
            }
        });

        // The current connection is queried here, and only its RSSI is logged.
        WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
        if(connectionInfo != null){
            getSSIDRawData(connectionInfo);//wifi名称
            int rssi = connectionInfo.getRssi();//信号强度
            mLog.d("信号强度" + rssi);

        }
        //刷新wifi
        Observable.just(this)
                .subscribeOn(Schedulers.io())
                .doOnNext(activity -> activity.updateWifi())
                .subscribe();
        // The io-thread updateWifi above fills the list at once from the last cached results,
        // while scanWifi asks for a new scan.
        scanWifi();
    }
    /**
     * When Wi-Fi is off, the alert cannot be cancelled and its button calls scanWifi again, so the
     * alert returns until Wi-Fi is on.
     */
    private void scanWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            new AlertDialog(WifiActivity.this).builder().setCancelable(false)
                    .setTitle("提示")
                    .setMsg("请打开手机WiFi")
                    .setPositiveButton("好的", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scanWifi();
                        }
                    }).show();
            return;
        }

        // Stops overlapping scans; the flag is cleared only in the main-thread completion below.
        if (mScanning) {
            return;
        }
        mScanning = true;

        // The scan is started on an io thread, given 1500 ms to produce results and then read by
        // updateWifi. An interrupted sleep is only printed, and the update still runs.
        Observable.just(mWifiManager)
                .subscribeOn(Schedulers.io())
                .doOnNext(m -> {
                    m.startScan();
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    updateWifi();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    mAutoCompleteSSIDAdapter.notifyDataSetChanged();
                    mScanning = false;
                })
                .subscribe();
    }

    private boolean mScanning = false;

    /**
     * Drops empty SSIDs and keeps only the first result for each SSID, in scan order. For example,
     * results [A, "", A, B] become [A, B]. Filtering runs on the caller's thread, and only the
     * completion, which touches the adapter's list, runs on the main thread.
     */
    private void updateWifi() {
        List<ScanResult> scanResults = new LinkedList<>();

        Observable.fromIterable(mWifiManager.getScanResults())
                .filter(scanResult -> {
                    if (TextUtils.isEmpty(scanResult.SSID)) {
                        return false;
                    }
                    boolean exist = false;
                    // The duplicate check scans the results kept so far, so n results take up to
                    // about n²/2 comparisons.
                    for (ScanResult result : scanResults) {
                        if (result.SSID.equals(scanResult.SSID)) {
                            exist = true;
                            break;
                        }
                    }
                    return !exist;
                })
                .doOnNext(scanResults::add)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    mWifiList.clear();
                    for (ScanResult result : scanResults) {
                        mWifiList.add(result);
                    }

                    // Saved SSIDs are added before scanned ones, and scanned SSIDs already in the
                    // saved set are skipped so no name appears twice.
                    mAutoCompleteSSIDs.clear();
                    Set<String> ssidSet = mApMap.keySet();
                    mAutoCompleteSSIDs.addAll(ssidSet);
                    Observable.fromIterable(mWifiList)
                            .filter(sr -> !ssidSet.contains(sr.SSID))
                            .doOnNext(sr -> mAutoCompleteSSIDs.add(sr.SSID))
                            .subscribe();

                    mAutoCompleteSSIDAdapter.notifyDataSetChanged();
                })
                .subscribe();
    }
    // 判断字符串中是否包含中文或特殊字符
    public boolean isContainChinese(String str) {
        // Matches any character from U+4E00 to U+9FA5; find succeeds on a match anywhere in the
        // string, and if none is found the space and non-ASCII check decides.
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        return m.find() || isSpecialChar(str);
    }

    /**
     * 是否包含特殊字符
     * @param str
     * @return true为包含，false为不包含
     */
    public static boolean isSpecialChar(String str) {
        // Any space marks the SSID as special.
        if (str.indexOf(" ") != -1){
            return true;
        }
        //存在非ASCII字符时，则认为也是特殊字符
        char[] stringArr = str.toCharArray();
        for (int i = 0; i < str.length(); i++) {
            //判断是否为非ASCII字符
            if ((stringArr[i] & 0xFF80) != 0) {
                return true;
            }
        }
        return false;
    }
    /**
     * Uses reflection to call getWifiSsid on the WifiInfo and then getOctets on the result, which
     * yields the raw SSID bytes. It returns null when either object is null or when a lookup or
     * call throws.
     */
    private byte[] getSSIDRawData(WifiInfo info) {
        try {
            Method method = info.getClass().getMethod("getWifiSsid");
            method.setAccessible(true);
            Object wifiSsid = method.invoke(info);
            if (wifiSsid == null) {
                return null;
            }
            Method method2 = wifiSsid.getClass().getMethod("getOctets");
            method2.setAccessible(true);
            return (byte[]) method2.invoke(wifiSsid);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when Wi-Fi is off or there is no connection info; otherwise returns the SSID
     * without its surrounding quotes.
     */
    private String getConnectionSSID() {
        if (!mWifiManager.isWifiEnabled()) {
            return null;
        }

        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }

        String ssid = info.getSSID();
        // getSSID wraps names in quotes, so "\"Home\"" becomes "Home". The length check keeps a
        // lone quote character, which both starts and ends with a quote, from reaching
        // substring(1, 0).
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() >= 2) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }

    /**
     * Every stored value is turned into a string with toString and its key is offered in the SSID
     * list; a null value would throw here.
     */
    private void loadAPs() {
        Map<String, ?> values = mApPref.getAll();
        Set<String> sets = values.keySet();
        for (String key : sets) {
            mApMap.put(key, values.get(key).toString());
            mAutoCompleteSSIDs.add(key);
        }
    }

    /**
     * Only op modes 1 and 3 are stored. The SSID bytes are decoded with the default charset, which
     * reverses the getBytes call in checkSta.
     */
    private void saveAP(BlufiConfigureParams params) {
        int opMode = params.getOpMode();
        if (opMode == 1 ||opMode == 3) {
            String ssid = new String(params.getStaSSIDBytes());
            String password = params.getStaPassword();
            mApPref.edit().putString(ssid, password).apply();
        }
    }

    /**
     * If no params can be built, the attempt is logged and ends without returning a result.
     */
    private void configure() {//配网

        BlufiConfigureParams params = checkInfo();
        if (params == null) {
            mLog.w("Generate configure params null");
            return;
        }

        finishWithParams(params);
    }

    /**
     * The op mode is always 1, and checkSta alone decides whether the params are returned.
     */
    private BlufiConfigureParams checkInfo() {
        BlufiConfigureParams params = new BlufiConfigureParams();
        params.setOpMode(1);//模式
        if (checkSta(params)) {//sta模式
            return params;
        }
        return null;
    }

    /**
     * Returns false only when the selected SSID is empty. The password becomes "" if the field was
     * never created.
     */
    private boolean checkSta(BlufiConfigureParams params) {

        String staSsid = selWifi.SSID;
        if (TextUtils.isEmpty(staSsid)) {
            return false;
        }

        params.setStaSSIDBytes(staSsid.getBytes());
        String password = psdET !=null ? psdET.getText().toString() : "";
        params.setStaPassword(password);

        int connectedFrequncy = -1;
        String connectionSSID = getConnectionSSID();
        // The live connection's frequency is read only when the chosen network is the one the
        // phone is on; otherwise it stays -1.
        if (staSsid.equals(connectionSSID)) {
            connectedFrequncy = getConnectionFrequncy();
        }

        if (connectedFrequncy == -1) {
            for (ScanResult result : mWifiList) {
                if (staSsid.equals(result.SSID)) {
                    int frequency = result.frequency;
                    break;

                }
            }

        }
        return true;
    }

    /**
     * Returns -1 when Wi-Fi is off or there is no connection info; otherwise returns the frequency
     * in MHz.
     */
    private int getConnectionFrequncy() {
        if (!mWifiManager.isWifiEnabled()) {
            return -1;
        }

        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null) {
            return -1;
        }

        return info.getFrequency();
    }
    /**
     * saveAP always writes to blufi_conf_aps first. The "wifi" file is then updated, with a
     * synchronous commit, before the result is set and the activity finishes.
     */
    private void finishWithParams(BlufiConfigureParams params) {
        Intent intent = new Intent();
        intent.putExtra("configure_param", params);
        saveAP(params);
        SharedPreferences sp = getSharedPreferences("wifi", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // With remember on, the password is stored under the SSID, and the key "wifi" records the
        // last SSID used.
        if (isRemSelected == true){
            editor.putString(selWifi.SSID, params.getStaPassword());
            editor.putString("wifi", selWifi.SSID);//保存最后一次连网的WiFi SSID
            editor.commit();
        }else if (getSharedPreferences("wifi", MODE_PRIVATE).getString(selWifi.SSID, "").length() > 0){
            editor.remove(selWifi.SSID);
            editor.commit();
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds a new dialog on each call and rebinds connectBtn, remmberBtn and psdET to its views,
     * so onClick always reads the dialog that is currently open.
     */
    private void showCircleDialog(){//输入框

        bottomDialog = new Dialog(this, R.style.BottomDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_pwd_circle, null);
        bottomDialog.setContentView(contentView);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        // The width is the screen minus 8 dp, and the 4 dp left margin centres the panel
        // horizontally.
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - DensityUtil.dp2px(this, 8);
        layoutParams.leftMargin = DensityUtil.dp2px(this, 4);
        // The height follows the content, and the window is anchored to the bottom of the screen.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(layoutParams);
        ((TextView)contentView.findViewById(R.id.wifi_tv)).setText(selWifi.SSID);
        connectBtn = (Button)contentView.findViewById(R.id.connet_btn);
        connectBtn.setOnClickListener(this);
        remmberBtn = (ImageButton)contentView.findViewById(R.id.remmber_Btn);
        remmberBtn.setOnClickListener(this);
        psdET = (EditText)contentView.findViewById(R.id.psd_et);
        // The password variation hides the typed characters.
        psdET.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        SharedPreferences sp = getSharedPreferences("wifi", MODE_PRIVATE);
        // Pre-fills a saved password and enables the button only when it has at least 8
        // characters; for example, "12345678" (length 8) enables it.
        if (sp.getString(selWifi.SSID, "").length() > 0){
            psdET.setText(sp.getString(selWifi.SSID, ""));
            if (sp.getString(selWifi.SSID, "").length() > 7){
                connectBtn.setEnabled(true);
                connectBtn.setBackground(getDrawable(R.drawable.shape_btn_circle));
            }
        }

        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        bottomDialog.show();

    }

    @Override
    public void onClick(View v) {
        // Both buttons in the dialog share this handler, which tells them apart by view id.
        switch (v.getId()){
            case R.id.connet_btn:
                psdStr = psdET.getText().toString();
                // "> 7" means 8 or more characters. A 7-character password shows the alert and
                // leaves the dialog open.
                if (psdStr.length() > 7){
                    bottomDialog.dismiss();
                    // The button is disabled and greyed before configure runs.
                    connectBtn.setEnabled(false);
                    connectBtn.setBackground(getDrawable(R.drawable.shape_btn_circle_gray));
                    configure();
                }else {
                    new AlertDialog(WifiActivity.this).builder().setCancelable(false).setGone()
                            .setTitle("提示")
                            .setMsg("请检查密码，密码应不少于8位")
                            .setPositiveButton("确定", null).show();
                }
                break;
            case R.id.remmber_Btn:
                // The flag is not reset when a new dialog opens, so the choice carries over to the
                // next network picked in this activity.
                isRemSelected = !isRemSelected;
                setRemmberPsd();
                break;

        }
    }
    /**
     * Shows the "forget" icon when remember is off and the "remember" icon when it is on.
     */
    public void setRemmberPsd(){
        if (isRemSelected == false){
            remmberBtn.setImageDrawable(getResources().getDrawable(R.drawable.psd_forget));
        }else {
            remmberBtn.setImageDrawable(getResources().getDrawable(R.drawable.psd_remmber));
        }
    }
    /**
     * Both bounds are exclusive MHz values; for example, 5180 returns true and 2437 returns false.
     */
    private boolean is5GHz(int freq){
        return freq > 4900 && freq < 5900;
    }
}
