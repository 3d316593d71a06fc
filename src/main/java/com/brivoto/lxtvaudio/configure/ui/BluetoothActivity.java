/*
 * Runs the whole device setup on one screen. It scans for Bluetooth LE devices whose names start
 * with "BLUFI" and connects to the strongest one through BlufiClient. WifiActivity collects the
 * Wi-Fi parameters, which are then sent to the device; the device's reply is used to register and
 * bind it with a server, and its status is polled until it reports online. Control passes through
 * callbacks: the scan worker calls connect, and the GATT and Blufi callbacks post messages to
 * handler, uiHandler and pbHandler, which change the views. Three Timers pace the flow, and the
 * search button's current label decides what a click does.
 */
package com.brivoto.lxtvaudio.configure.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.location.LocationManagerCompat;

import blufi.espressif.BlufiCallback;
import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.configure.blufi.BlufiLog;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.brivoto.lxtvaudio.utils.network.EncodeNetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.Json;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙扫描
 */
public class BluetoothActivity extends BaseActivity {
    /**
     * These panels are switched between VISIBLE, INVISIBLE and GONE by the handlers and callbacks.
     * ll_wifi1 to ll_wifi4 act as progress steps: ll_wifi1 appears when the device accepts the
     * parameters, ll_wifi2 at a bar value of 65 or on the device reply, ll_wifi3 at 80, and
     * ll_wifi4 at 90 or when binding ends.
     */
    private LinearLayout ll_confir,ll_result,ll_search,ll_wifi1,ll_wifi2,ll_wifi3, ll_wifi4;
    /**
     * Limit, in elapsedRealtime milliseconds, for the scan worker's polling loop. The worker
     * checks once a second, so it makes about 30 checks before it gives up.
     */
    private static final long TIMEOUT_SCAN = 30000L;

    /**
     * WifiActivity is started with this request code, from both the button and GOON, and
     * onActivityResult matches on it.
     */
    private static final int REQUEST_CONFIGURE = 0x20;
    private static final int REQUEST_PERMISSION = 0x01;
    private static final int MENU_SETTINGS = 1;
    private static final int REQUEST_BLUFI = 0x10;
    private static final int REQUEST_CODE_SCAN = 0;


    private final BlufiLog mLog = new BlufiLog(getClass());
    private ScanCallback mScanCallback;
    private BluetoothDevice mDevice;
    private BlufiClient mBlufiClient;
    /**
     * Set once the GATT link reports connected. onActivityResult drops the Wi-Fi parameters while
     * this is false.
     */
    private volatile boolean mConnected;
    /**
     * onIntervalScanUpdate replaces the whole list rather than editing it, and the field is
     * volatile so the scan worker reads the newest replacement. Element 0 is always the strongest
     * signal of that snapshot.
     */
    private volatile List<ScanResult> mBleList;
    /**
     * Set by scan before the scanner starts. While it is non-empty, onLeScan drops every device
     * whose name does not start with it.
     */
    private String mBlufiFilter;
    /**
     * Written on the main thread in scan and read by the worker to measure the 30-second limit,
     * which is why it is volatile.
     */
    private volatile long mScanStartTime;
    /**
     * A single thread, so only one scan worker runs at a time; a later submit waits until the
     * earlier worker has finished.
     */
    private ExecutorService mThreadPool;
    /**
     * Handle of the current scan worker. stopScan cancels it with interruption, which breaks the
     * worker out of its sleep.
     */
    private Future mUpdateFuture;
    /**
     * Keyed by device address, so repeated advertisements from one device replace its earlier
     * result and keep the newest RSSI. It is concurrent because the scan callback writes to it
     * while the worker copies it.
     */
    private Map<String, ScanResult> mDeviceMap;
    private LoadingDialog loadingDialog;
    /**
     * Starts true and is cleared by connect, so the scan worker starts at most one connection in
     * the life of this activity.
     */
    private Boolean ableCon;
    /**
     * Holds the raw reply text whenever the device reports a failure marked with "##".
     */
    private String errorCode = "";
    /**
     * SSID chosen in WifiActivity. It is built from the SSID bytes with the platform default
     * charset and appended to the success text.
     */
    private  String wifiName = "";
    /**
     * Makes sure GOON is sent only once. The first successful MTU change opens WifiActivity, and
     * later changes do nothing.
     */
    private boolean bluetoothSuccess = false;
    private WifiInfo wifiInfo;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        setDarkTextBar();

        setUI();
        loadingDialog = new LoadingDialog(this, R.style.CustomDialog);
        // Starts the looping search animation at once. It keeps running until GOON or AGAIN
        // cancels the timer.
        searchImgTimer();
        mThreadPool = Executors.newSingleThreadExecutor();
        mBleList = new LinkedList<>();
        ableCon = true;
        mDeviceMap = new ConcurrentHashMap<>();
        mScanCallback = new ScanCallback();
        // Scanning does not start here. It waits for onRequestPermissionsResult to report that
        // fine location was granted, and by then the list, map and scan callback created above are
        // ready.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
    }

    /**
     * Each repeating task has its own Timer. A cancelled Timer accepts no new tasks, so each of
     * these can run its task for only one stretch in the life of this activity.
     */
    Timer timer = new Timer();
    /**
     * Every 500 ms, after a first delay of 100 ms, this raises imgPer on the timer thread and
     * posts to imgHandler. imgHandler reads the field itself, not msg.what, to choose the frame.
     */
    private void searchImgTimer() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                imgPer++;
                Message message = new Message();
                message.what = imgPer;
                imgHandler.sendMessage(message);
            }
        }, 100, 500);
    }

    Timer proTimer = new Timer();

    /**
     * Each 500 ms tick leads to one of three outcomes. Two ticks counted while Bluetooth is down,
     * or 120 ticks counted while it is up (about 60 seconds), post the failure screen with reason
     * "3". Otherwise message 90 lets pbHandler count the tick and move the bar. The counters are
     * raised only in pbHandler.
     */
    private void progressTimer() {
        proTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // count is raised only by message 90 while the link is down. This branch therefore
                // fires on the first tick after two such ticks have been counted.
                if (bluetoothCon == false && count == 2){
                    Message message = new Message();
                    message.what = WIFI_FILD;
                    message.obj="3";
                    handler.sendMessage(message);
                }else  if (timeoutWifi >= 120){
                    Message message = new Message();
                    message.what = WIFI_FILD;
                    message.obj="3";
                    handler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 90;
                    pbHandler.sendMessage(message);
                }
            }
        }, 100, 500);

    }

    Timer xyTimer = new Timer();
    private int xyCount = 0;

    /**
     * Started only after registDevice succeeds. Each one-second tick raises xyCount, and from the
     * 61st tick, about a minute in, the failure screen with reason "3" is posted unless
     * getYXStatus has set type to "online". Once the device is online, getYXStatus cancels this
     * timer.
     */
    private void getXYTimer() {
        xyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                xyCount ++;
                if (xyCount > 60 && !type.equals("online")){
                    Message message = new Message();
                    message.what = WIFI_FILD;
                    message.obj="3";
                    handler.sendMessage(message);
                }
            }
        }, 1000, 1000);

    }
    private ImageView numImg;
    private Button searchBtn;
    private TextView reasonTV,netTV,successTV;
    private ImageView nothingTV;
    private void setUI() {
        ll_confir = findViewById(R.id.ll_confir);
        ll_result = findViewById(R.id.ll_result);
        ll_search = findViewById(R.id.ll_search);
        ll_wifi1 = findViewById(R.id.ll_wifi1);
        ll_wifi2 = findViewById(R.id.ll_wifi2);
        ll_wifi3 = findViewById(R.id.ll_wifi3);
        ll_wifi4 = findViewById(R.id.ll_wifi4);

        wifiPB = findViewById(R.id.wifi_pb);
        numImg = findViewById(R.id.num_img);
        reasonTV = findViewById(R.id.reason_tv);
        nothingTV = findViewById(R.id.nothing_tv);
        netTV = findViewById(R.id.net_tv);

        // The button's label is also its state. "继续" opens WifiActivity for result, "重新配网" closes
        // this screen, and any other label closes the Blufi client and opens GuideUserActivity.
        // Only WIFI_SUCCESS sets such a label, "完成设置，开始使用".
        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setVisibility(View.VISIBLE);
        searchBtn.setText("继续");
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(searchBtn.getText().equals("重新配网")){
                    finish();
                }else  if(searchBtn.getText().equals("继续")) {
                    Intent intent = new Intent( BluetoothActivity.this,WifiActivity.class);
                    startActivityForResult(intent, REQUEST_CONFIGURE);
                }else{
                    //完成设置，开始使用
                    if (mBlufiClient != null) {
                        // The device link is released before the guide screen opens. If the client
                        // is still set, onDestroy closes it as well.
                        mBlufiClient.close();
                        mBlufiClient = null;
                        Log.d("guabi", "关闭蓝牙");
                    }

                    Intent intent = new Intent(BluetoothActivity.this, GuideUserActivity.class);
                    startActivity(intent);
                }
            }
        });
        successTV = findViewById(R.id.success_tv);

        // Opens NoBlueActivity while the scan, the timers and any link on this screen keep
        // running.
        findViewById(R.id.zsd_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BluetoothActivity.this,NoBlueActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Tears down in this order: the three timers, then the scanner and the worker through
        // stopScan, then the executor, whose shutdownNow interrupts the worker, and finally the
        // Blufi client.
        super.onDestroy();
        timer.cancel();
        proTimer.cancel();
        xyTimer.cancel();
        stopScan();
        mThreadPool.shutdownNow();
        if (mBlufiClient != null) {
            mBlufiClient.close();
            mBlufiClient = null;
            Log.d("guabi", "关闭蓝牙");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Grant results line up with permissions by index. Scanning starts only when fine location
        // is granted; a denial starts no scan and leaves the search animation running.
        for (int index = 0; index < permissions.length; index++) {
            String permission = permissions[index];
            int result = grantResults[index];
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && result == PermissionChecker.PERMISSION_GRANTED) {
                scan();
            }
        }
    }


    /**
     * The positive button opens the Bluetooth settings only when the message contains "蓝牙", and
     * the one caller passes such a message. The negative button has no listener attached.
     */
    private void showAlertPrivate(String title, String msg) {
        new AlertDialog(this)
                .builder()
                .setGone()
                .setTitle(title)
                .setMsg(msg)
                .setNegativeButton("取消", null)
                .setPositiveButton("去开启", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (msg.contains("蓝牙")) {
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        }
                    }
                })
                .show();
    }


    /**
     * Needs an enabled adapter that has a LE scanner, and from Android 6.0 on, location services
     * switched on. If either is missing, it calls stopScan, which posts the not-found screen.
     * Otherwise it clears earlier results, starts a low-latency scan with no filter list, and
     * submits a worker that checks once a second until a device appears or 30 seconds pass.
     */
    private void scan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner bleScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (!bluetoothAdapter.isEnabled() || bleScanner == null) {
            showAlertPrivate("提示", "蓝牙未开启，点击前往设置");
            stopScan();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean locationEnable = false;
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationEnable = LocationManagerCompat.isLocationEnabled(locationManager);
            }

            if (!locationEnable) {
                stopScan();
                Toast.makeText(getApplicationContext(), "定位不可用", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Both collections are cleared first, so results from an earlier run can never be picked
        // for connection.
        mDeviceMap.clear();
        mBleList.clear();
        // Filtering by name happens in onLeScan, not in the scanner, because startScan below gets
        // no filter list.
        mBlufiFilter = "BLUFI";

        // elapsedRealtime keeps counting through deep sleep and does not follow wall-clock
        // changes, so changing the clock does not move the 30-second check.
        mScanStartTime = SystemClock.elapsedRealtime();
        mLog.d("Start scan ble");
        bleScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
        // The worker sleeps one second, then checks the time limit, then refreshes mBleList from
        // the map, and stops as soon as the list is non-empty. After the loop it always stops the
        // scanner and does a final refresh before it decides between connecting and showing the
        // not-found screen.
        mUpdateFuture = mThreadPool.submit(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

                // The time test comes before the refresh. A device first heard in the last second
                // before the limit is therefore picked up by the final refresh after the loop.
                if (SystemClock.elapsedRealtime() - mScanStartTime > TIMEOUT_SCAN) {
                    break;
                }
                onIntervalScanUpdate(false);
                if (mBleList.size() > 0) {
                    break;
                }
            }

            // The scanner is looked up again here. It comes back null when Bluetooth has been
            // turned off in the meantime, and then stopScan is skipped.
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }

            onIntervalScanUpdate(true);
            if (mBleList.size() > 0) {
                // When ableCon is already false, a connection was started earlier, so this run
                // connects to no further device and shows nothing.
                if (ableCon) {
                    // get(0) is the strongest device, because onIntervalScanUpdate sorts by
                    // descending RSSI.
                    mDevice = mBleList.get(0).getDevice();
                    connect();
                }
            } else {
                // With no device after the loop, AGAIN shows the not-found screen with the "重新配网"
                // button.
                Message message = new Message();
                message.what = AGAIN;
                uiHandler.sendMessage(message);
            }

            mLog.d("Scan ble thread is interrupted");
        });
    }


    /**
     * Works whether or not a scan is running: a null scanner or a null future is skipped. It
     * always ends by posting AGAIN, so the two early exits in scan leave the not-found screen
     * showing.
     */
    private void stopScan() {
        BluetoothLeScanner bleScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (bleScanner != null) {
            bleScanner.stopScan(mScanCallback);
        }
        if (mUpdateFuture != null) {
            // cancel(true) interrupts the worker. Its sleep then throws, the loop breaks, and the
            // code after the loop still runs.
            mUpdateFuture.cancel(true);
        }
        Message message = new Message();
        message.what = AGAIN;
        uiHandler.sendMessage(message);
        mLog.d("Stop scan ble");
    }

    /**
     * Takes a snapshot of mDeviceMap and sorts it strongest first. RSSI values are negative dBm,
     * so -45 sorts before -70, because comparing rssi2 with rssi1 gives (-70).compareTo(-45) < 0.
     * Only the swap of mBleList is posted to the main thread, so a reader on the worker sees the
     * new list only once that post has run.
     */
    private void onIntervalScanUpdate(boolean finished) {
        List<ScanResult> devices = new ArrayList<>(mDeviceMap.values());
        Collections.sort(devices, (dev1, dev2) -> {
            Integer rssi1 = dev1.getRssi();
            Integer rssi2 = dev2.getRssi();
            return rssi2.compareTo(rssi1);
        });

        runOnUiThread(() -> {
            mBleList = devices;
        });
    }

    /**
     * Clears ableCon, closes any earlier client, and builds a new BlufiClient for mDevice. Both
     * callbacks are attached before connect, so every GATT and Blufi event of this link reaches
     * GattCallback and BlufiCallbackMain.
     */
    private void connect() {
        if (ableCon) {
            ableCon = false;
        }
        if (mBlufiClient != null) {
            mBlufiClient.close();
            mBlufiClient = null;
        }
        mBlufiClient = new BlufiClient(getApplicationContext(), mDevice);
        mBlufiClient.setGattCallback(new GattCallback());
        mBlufiClient.setBlufiCallback(new BlufiCallbackMain());
        mBlufiClient.connect();

    }

    /**
     * Called from GattCallback when the link connects. mConnected is the only state it changes.
     */
    private void onGattConnected() {
        mConnected = true;
        runOnUiThread(() -> {
        });
    }

    /**
     * Single and batched results both go through onLeScan. A scan failure is only passed to the
     * base class.
     */
    private class ScanCallback extends android.bluetooth.le.ScanCallback {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onLeScan(result);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onLeScan(result);
        }

        private void onLeScan(ScanResult result) {
            String name = result.getDevice().getName();
            // With the filter "BLUFI", a device named "BLUFI_1" is kept, while one named "blufi"
            // or one with no name is dropped; the prefix test is case-sensitive.
            if (!TextUtils.isEmpty(mBlufiFilter) && (name == null || !name.startsWith(mBlufiFilter))) {
                return;
            }

            mDeviceMap.put(result.getDevice().getAddress(), result);
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case REQUEST_CONFIGURE:
                if (!mConnected) {
                    return;
                }
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK, data must carry a BlufiConfigureParams under
                    // "configure_param"; the cast and getStaSSIDBytes rely on it.
                    BlufiConfigureParams params = (BlufiConfigureParams) data.getSerializableExtra("configure_param");
                    wifiName = new String(params.getStaSSIDBytes());
                    configure(params);
                    // Hides the search and result panels before the progress timer starts moving
                    // the bar.
                    ll_search.setVisibility(View.GONE);
                    ll_result.setVisibility(View.GONE);

                    progressTimer();
                }
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private ProgressBar wifiPB;

    private void configure(BlufiConfigureParams params) {
        // The outcome of configure arrives in onConfigureResult, and the device's later reply
        // arrives in onReceiveCustomData.
        mBlufiClient.configure(params);
    }



    /**
     * Posts the identifiers in snCode, together with the stored account and token, to the bind
     * endpoint. Index 2 goes out as "sn" here but as "ak" in registDevice. On success the four
     * values are saved to the "device" preferences, the bar jumps to 90, and the last two steps
     * are shown.
     */
    private void bind() {
        SharedPreferences device = getSharedPreferences("device", Context.MODE_PRIVATE);
        SharedPreferences user = getSharedPreferences("user", Context.MODE_PRIVATE);

        RequestAction requestAction = new RequestAction(NetUrl.bindSn);
        requestAction.putBody("account", device.getString("account", ""));
        // snCode comes from splitting the device reply on "#", so it needs at least four parts.
        // For a reply "a#b#c#d", fc is a, pk is b, sn is c and sk is d.
        requestAction.putBody("sn", snCode[2]);
        requestAction.putBody("fc", snCode[0]);
        requestAction.putBody("pk", snCode[1]);
        requestAction.putBody("sk", snCode[3]);
        requestAction.putBody("location", "");
        requestAction.putHeader("Authorization", user.getString("token",""));
        requestAction.contentType = "application/x-www-form-urlencoded";

        new NetWorkUtils(this).post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> resultMap, String resultSrt) throws Exception {
                Log.d("data","成功");


                SharedPreferences.Editor editor = getSharedPreferences("device",MODE_PRIVATE).edit();
                editor.putString("sn",snCode[2]);
                editor.putString("fc",snCode[0]);
                editor.putString("pk",snCode[1]);
                editor.putString("sk",snCode[3]);
                // commit writes the values before it returns, so readers that run next see the
                // bound device.
                editor.commit();


                progerss = 90;
                wifiPB.setProgress(90);
                ll_wifi3.setVisibility(View.VISIBLE);
                ll_wifi4.setVisibility(View.VISIBLE);

            }

            @Override
            public void failed(Object resultStr) {
                String result = resultStr.toString();
                // A message containing "token" triggers a fresh login, and bind is called again
                // once a new token is saved; the retry's own result decides what is shown.
                if(result.contains("token")){
                    getToken();
                }else if(result.contains("请勿重复绑定")){
                    Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();

                }

                // An unknown user clears all "user" preferences and returns to SelectActivity. No
                // failure screen is shown in that case, nor while the token is refreshed.
                if(result.contains("用户不存在")){
                    SharedPreferences.Editor editor = getSharedPreferences("user",MODE_PRIVATE).edit();
                    editor.clear();
                    editor.commit();
                    Intent intent = new Intent(BluetoothActivity.this, SelectActivity.class);
                    startActivity(intent);

                }else if(!result.contains("token")){
                    // Any other failure sets the bar to 88 and shows steps 3 and 4; one second
                    // later BIND_FAILD switches to the bind failure screen.
                    progerss = 88;
                    wifiPB.setProgress(88);
                    ll_wifi3.setVisibility(View.VISIBLE);
                    ll_wifi4.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Message message = new Message();
                            message.what = BIND_FAILD;
                            handler.sendMessage(message);
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * Logs in again with the stored username, password and this device's ID. On success the new
     * token is saved with commit before bind runs, so the retry reads the new token. A loading
     * dialog stays up until either callback dismisses it.
     */
    private void getToken() {
        loadingDialog.show();
        SharedPreferences user = getSharedPreferences("user", Context.MODE_PRIVATE);

        RequestAction requestAction = new RequestAction(NetUrl.gainToken);
        requestAction.putBody("username", user.getString("username", ""));
        requestAction.putBody("password",user.getString("password",""));
        requestAction.putBody("devicecode", KeyUtils.getDeviceID());
        requestAction.contentType = "application/x-www-form-urlencoded";

        new NetWorkUtils(this).post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> resultMap, String resultSrt) {
                loadingDialog.dismiss();
                SharedPreferences.Editor editor = getSharedPreferences("user",MODE_PRIVATE).edit();
                editor.putString("token", String.valueOf(resultMap.get("token")));
                editor.commit();

                bind();
            }

            @Override
            public void failed(Object resultStr) {
                loadingDialog.dismiss();
                String result = resultStr.toString();

                // Failures are matched in order. A message containing both "其他设备登录" and "密码" only
                // shows the alert, and anything that matches none of the texts gets the network
                // toast.
                if(result.contains("其他设备登录")){
                    showAlertT("该账号已在其他设备登录，请重新登录！");
                }else if(result.contains("密码")){
                    Intent intent = new Intent(BluetoothActivity.this, LoginActivity.class);
                    startActivity(intent);
                }else if(resultStr.toString().contains("用户不存在")){
                    SharedPreferences.Editor editor = getSharedPreferences("user",MODE_PRIVATE).edit();
                    editor.clear();
                    editor.commit();
                    Intent intent = new Intent(BluetoothActivity.this, SelectActivity.class);
                    startActivity(intent);
                }else {
                    Toast.makeText(getApplicationContext(), "请检查网络", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }


    /**
     * A single-button dialog whose button opens LoginActivity. getToken uses it when the account
     * is signed in elsewhere.
     */
    private void showAlertT(String tip) {
        new AlertDialog(this)
                .builder()
                .setGone()
                .setMsg(tip)
                .setNegativeButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(BluetoothActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                })
                .show();

    }

    /**
     * Sends fc, pk, ak and sk as JSON, encoded by KeyUtils, to the device registration endpoint
     * through EncodeNetWorkUtils. The decoded response is not kept. Success starts the status
     * timeout and the first status poll; failure only logs, so neither starts.
     */
    private void registDevice() {
        Map<String,Object> info = new HashMap<>();
        info.put("fc",snCode[0]);
        info.put("pk",snCode[1]);
        info.put("ak",snCode[2]);
        info.put("sk",snCode[3]);
        String body = Json.getJsonStr(info);

        String data = null;
        KeyUtils utils = new KeyUtils();
        try {
            data = utils.EncodeHttpDate(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestAction requestAction = new RequestAction(NetUrl.deviceReg);
        requestAction.putBody("data", data);
        requestAction.contentType = "application/x-www-form-urlencoded";
        new EncodeNetWorkUtils(this).post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> resultMap, String resultSrt) throws Exception {
                utils.DecodeHttpData(resultSrt);
                Log.d("TAG", "注册成功 " + resultSrt );


                // The timer starts before the first poll, so its one-minute limit covers the whole
                // polling run.
                getXYTimer();
                getYXStatus();
            }

            @Override
            public void failed(Object resultStr) {
                Log.d("TAG", "注册失败 " + resultStr.toString());
            }

        });

    }
    /**
     * getYXStatus sets this to "online". xyTimer reads it on its own thread to decide whether to
     * fail.
     */
    private String type ="";
    /**
     * Polls the device status with fc, pk and ak and calls itself again, with no delay, when the
     * reply lacks "type", has "done" equal to "error", or lists an "offline" entry. An "online"
     * entry cancels xyTimer, sets type, moves the bar to 98, and posts WIFI_SUCCESS two seconds
     * later. A failed request only logs, and polling then stops.
     */
    private void getYXStatus() {
        Map<String,Object> info = new HashMap<>();
        info.put("fc",snCode[0]);
        info.put("pk",snCode[1]);
        info.put("ak",snCode[2]);
        String body = Json.getJsonStr(info);
        String data = null;
        KeyUtils utils = new KeyUtils();

        try {
            data = utils.EncodeHttpDate(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestAction requestAction = new RequestAction(NetUrl.getTVSpiritStatus);
        requestAction.putBody("data", data);
        requestAction.contentType = "application/x-www-form-urlencoded";

        new EncodeNetWorkUtils(this).post(requestAction, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> resultMap, String resultSrt) throws JSONException {
                String decodeStr = null;
                try {
                    decodeStr = utils.DecodeHttpData(resultSrt);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The substring test on the raw text runs before JSON parsing, so any reply
                // without "type" anywhere in it is retried at once.
                if (!decodeStr.contains("type")) {
                    getYXStatus();
                }else {
                    JSONObject jsonObject = new JSONObject(decodeStr);
                    if (jsonObject.get("done").equals("error")) {
                        getYXStatus();

                    } else if (jsonObject.get("done").equals("success")) {
                        // Only the first inner array of "data" is read, and each of its objects is
                        // handled on its own. An array that holds both an offline and an online
                        // entry therefore starts a new poll and also reports success.
                        JSONArray jsonArray = (JSONArray) jsonObject.get("data");
                        JSONArray array = jsonArray.getJSONArray(0);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            if(obj.getString("type").equals("online")){
                                Log.d("TAG", "设备状态: " + obj.getString("type"));
                                xyTimer.cancel();
                                type="online";
                                progerss = 98;
                                wifiPB.setProgress(98);

                                //两秒后显示配网完成
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        Message message = new Message();
                                        message.what = WIFI_SUCCESS;
                                        uiHandler.sendMessage(message);
                                    }
                                }, 2000);
                            }else if(obj.getString("type").equals("offline")){
                                getYXStatus();
                                Log.d("TAG", "设备状态: " + obj.getString("type"));
                            }
                        }
                    }
                }
            }

            @Override
            public void failed(Object resultStr) {
                Log.d("TAG", "设备状态失败 " + resultStr.toString());
            }

        });
    }


    /**
     * Ticks that pbHandler counted while Bluetooth was down; progressTimer fails the setup once
     * this reaches 2.
     */
    private int count = 0;
    /**
     * Ticks counted while Bluetooth was up. 120 of them at 500 ms each, 60 seconds in all, fail
     * the setup.
     */
    private int timeoutWifi = 0;
    /**
     * Keeps bluetoothCon in step with the link: it becomes true on a successful connect and false
     * on disconnect or on any status other than success, and the GATT is closed in both false
     * cases. A failed service discovery or characteristic write calls disconnect, which comes back
     * here as a state change.
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            String devAddr = gatt.getDevice().getAddress();
            mLog.d(String.format(Locale.ENGLISH, "onConnectionStateChange addr=%s, status=%d, newState=%d", devAddr, status, newState));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        onGattConnected();
                        bluetoothCon = true;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        gatt.close();
                        bluetoothCon = false;
                        break;
                }
            } else {
                gatt.close();
                bluetoothCon = false;
            }

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mLog.d(String.format(Locale.ENGLISH, "onMtuChanged status=%d, mtu=%d", status, mtu));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mLog.d("Set mtu complete, mtu=%d " );
                if(!bluetoothSuccess){
                    bluetoothSuccess = true;
                    Message message = new Message();
                    message.what = GOON;
                    uiHandler.sendMessage(message);
                }

            } else {
                mBlufiClient.setPostPackageLengthLimit(20);
                mLog.d("Set mtu failed " );
                bluetoothSuccess = false;

                Message message = new Message();
                message.what = AGAIN;
                uiHandler.sendMessage(message);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mLog.d(String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status));
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            }
        }
    }

    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String DECODED_BITMAP_KEY = "codedBitmap";


    /**
     * Reason texts that handler's WIFI_FILD case picks by index, so their order is what each
     * reason code selects.
     */
    private String[] errorMsg = {"所连Wi-Fi为5G，请改连2.4G的Wi-Fi","输入的Wi-Fi密码不对，请检查","蓝牙中断，或Wi-Fi信号弱","设备不处于配网状态或电量过低，请检查设备是否处于蓝灯闪烁的配网状态","其他错误，请重新复位尝试"};
    /**
     * The what codes must stay distinct within each Handler. pbHandler also uses the literal
     * values 200 and 90.
     */
    private static final int WIFI_SUCCESS = 4210;
    private static final int WIFI_FILD = 9991;
    private static final int BIND_FAILD = 20;
    private static final int GOON = 123;
    private static final int AGAIN = 3210;
    private static final int BIND_SUCCESS = 50;
    /**
     * Created on the main thread with no Looper argument, so its messages are handled there. It
     * shows the two failure screens.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case BIND_FAILD:
                ll_result.setVisibility(View.VISIBLE);
                netTV.setVisibility(View.VISIBLE);
                netTV.setText(Html.fromHtml("绑定灵犀音箱失败，<font color = \"#961D1E\"><big><big>可能</big></big></font>原因如下："));
                searchBtn.setVisibility(View.VISIBLE);
                searchBtn.setText("重新配网");
                successTV.setVisibility(View.GONE);
                reasonTV.setVisibility(View.VISIBLE);
                reasonTV.setTextColor(Color.parseColor("#363636"));
                String errorTxt = "1. WIFI中断或信号太弱\n"+"2. 移动数据不可用或信号太弱";
                reasonTV.setText(errorTxt);

                break;
                case WIFI_FILD:
                ll_result.setVisibility(View.VISIBLE);
                netTV.setVisibility(View.VISIBLE);
                netTV.setText(Html.fromHtml("连网失败，<font color = \"#961D1E\"><big><big>可能</big></big></font>原因如下："));
                searchBtn.setVisibility(View.VISIBLE);
                searchBtn.setText("重新配网");
                successTV.setVisibility(View.GONE);
                reasonTV.setVisibility(View.VISIBLE);
                reasonTV.setTextColor(Color.parseColor("#363636"));
                String errorShow ;
                // Reason codes map to errorMsg entries as follows: "0", from "##00", lists entries
                // 1, 0, 2; "3", from the timers, lists 2, 3; "2", from any other "##" reply, lists
                // 2, 4. Anything else, such as "1" from "##01", lists 0, 1, 2.
                if(msg.obj.toString().equals("0")) {
                     errorShow = "1. " + errorMsg[1] + "\n" + "2. " + errorMsg[0] + "\n" + "3. " + errorMsg[2];
                }else if(msg.obj.toString().equals("3")){
                     errorShow = "1. " + errorMsg[2] + "\n" + "2. " + errorMsg[3];
                }else if(msg.obj.toString().equals("2")) {
                     errorShow = "1. " + errorMsg[2] + "\n" + "2. " + errorMsg[4];
                }else{
                     errorShow = "1. " + errorMsg[0] + "\n" + "2. " + errorMsg[1] + "\n" + "3. " + errorMsg[2];
                }
                reasonTV.setText(errorShow);
                break;
            }
        }
    };
    /**
     * Shows the connection outcome. GOON and AGAIN both cancel the search animation timer, and
     * WIFI_SUCCESS gives the button its finishing label.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case GOON:
                    timer.cancel();
                    ll_result.setVisibility(View.VISIBLE);
                    searchBtn.setVisibility(View.VISIBLE);
                    searchBtn.setText("继续");
                    successTV.setTextColor(Color.parseColor("#888888"));
                    successTV.setText("已连接蓝牙 灵犀音箱");
                    nothingTV.setImageResource(R.drawable.bind_two);

                    // The result comes back to onActivityResult under REQUEST_CONFIGURE.
                    Intent intent = new Intent( BluetoothActivity.this, WifiActivity.class);
                    startActivityForResult(intent, REQUEST_CONFIGURE);
                    break;
                case AGAIN:
                    timer.cancel();
                    ll_result.setVisibility(View.VISIBLE);
                    searchBtn.setVisibility(View.VISIBLE);
                    searchBtn.setText("重新配网");
                    successTV.setTextColor(Color.parseColor("#363636"));
                    successTV.setText("请将手机离设备近一些，再次开关蓝牙，并重新配网");
                    nothingTV.setImageResource(R.drawable.bind_thir);
                    netTV.setVisibility(View.VISIBLE);
                    netTV.setText("搜寻不到设备");

                    break;
                case WIFI_SUCCESS:
                    ll_result.setVisibility(View.VISIBLE);
                    successTV.setText("已连接网络"+ wifiName );
                    successTV.setTextColor(Color.parseColor("#363636"));
                    searchBtn.setVisibility(View.VISIBLE);
                    searchBtn.setText("完成设置，开始使用");
                    break;
            }

        }
    };
    /**
     * Reads imgPer rather than msg.what. Values 1 to 4 show frames fdj_1 to fdj_4, and a value of
     * 5 resets it to 0. With 500 ms ticks the cycle 1, 2, 3, 4, 5 takes 2.5 s, and frame 4 stays
     * up for two ticks.
     */
    private Handler imgHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            {
                if (imgPer > 4) {
                    imgPer = 0;
                }else {
                    switch (imgPer) {
                        case 1:
                            numImg.setImageResource(R.drawable.fdj_1);
                            break;
                        case 2:
                            numImg.setImageResource(R.drawable.fdj_2);
                            break;
                        case 3:
                            numImg.setImageResource(R.drawable.fdj_3);
                            break;
                        case 4:
                            numImg.setImageResource(R.drawable.fdj_4);
                            break;
                    }
                }
            }
        }
    };


    /**
     * Bar value that pbHandler builds on. It starts at 6 and grows by a random 1 to 4 on each tick
     * while Bluetooth is up. At the average step of 2.5 it passes 65 after about 24 ticks and 90
     * after about 34, some 17 seconds.
     */
    private int progerss = 6;
    private Handler pbHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Posted by onReceiveCustomData once the device reply has been split. It stops the
                // progress timer, then starts registration and binding as two independent
                // requests.
                case 200:
                    proTimer.cancel();
                    registDevice();
                    bind();

                    break;
                case 90:
                    // While the link is down, a tick only raises count and marks the Bluetooth
                    // step with the "蓝牙中断" text and a warning icon; the bar does not move.
                    if (!bluetoothCon){
                       count ++;
                        ll_wifi2.setVisibility(View.VISIBLE);
                        ll_wifi3.setVisibility(View.INVISIBLE);
                        ll_wifi4.setVisibility(View.INVISIBLE);
                        TextView wifiLinFail = findViewById(R.id.fail_blu_tv);
                        wifiLinFail.setText("蓝牙中断");
                        wifiLinFail.setTextColor(Color.parseColor("#999999"));
                        ImageView bingoImg = findViewById(R.id.bingo_img);
                        bingoImg.setImageResource(R.drawable.tanhao_bg);
                    }else {
                        timeoutWifi ++;
                        Random random = new Random();
                        int range = random.nextInt(4) + 1;
                        progerss = progerss + range;
                        // The bar stops at 90, the value bind sets on success. Later ticks still
                        // raise progerss and timeoutWifi, but the bar stays at 90.
                        if (progerss >= 90) {
                            wifiPB.setProgress(90);
                            ll_wifi4.setVisibility(View.VISIBLE);
                        }else if (progerss >= 80){
                            ll_wifi3.setVisibility(View.VISIBLE);
                            wifiPB.setProgress(progerss);
                        }else if (progerss >= 65 ){
                            ll_wifi2.setVisibility(View.VISIBLE);
                            wifiPB.setProgress(progerss);
                        }else {
                            wifiPB.setProgress(progerss);
                        }
                    }
                break;


            }



        }
    };
    private int imgPer = 0;

    /**
     * Boxed flag written by GattCallback and read by progressTimer and pbHandler. It holds null
     * until the first connection state change.
     */
    private Boolean bluetoothCon;
    /**
     * Parts of the device reply split on "#". Only onReceiveCustomData fills it; bind,
     * registDevice and getYXStatus read it.
     */
    private String[] snCode;

    private class BlufiCallbackMain extends BlufiCallback {
        @Override
        public void onGattPrepared(final BlufiClient client, BluetoothGatt gatt, BluetoothGattService service, BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
            if (service == null) {
                mLog.w("Discover service failed");
                gatt.disconnect();
                Message message = new Message();
                message.what = AGAIN;
                uiHandler.sendMessage(message);
                return;
            }
            if (writeChar == null) {
                mLog.w("Get write characteristic failed");
                gatt.disconnect();
                Message message = new Message();
                message.what = AGAIN;
                uiHandler.sendMessage(message);
                return;
            }
            if (notifyChar == null) {
                mLog.w("Get notification characteristic failed");
                gatt.disconnect();
                Message message = new Message();
                message.what = AGAIN;
                uiHandler.sendMessage(message);
                return;
            }

            int mtu = 128;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && Build.MANUFACTURER.toLowerCase().startsWith("samsung")) {
                mtu = 23;
            }
            // If the MTU request cannot be sent, packets are capped at 20 bytes, which is the
            // 23-byte default MTU minus the 3-byte ATT header, and the setup goes on at once, as
            // no MTU change will follow.
            boolean requestMtu = gatt.requestMtu(mtu);
            if (!requestMtu) {
                mLog.w("Request mtu failed");
                client.setPostPackageLengthLimit(20);
                bluetoothSuccess = true;
                uiHandler.sendEmptyMessage(GOON);
            }
        }

        @Override
        public void onConfigureResult(BlufiClient client, int status) {
            // Step 1 appears once the device accepts the Wi-Fi parameters. A failure is only
            // logged.
            if (status == STATUS_SUCCESS) {
                ll_wifi1.setVisibility(View.VISIBLE);
                mLog.d("Post configure params complete");
            } else {
                mLog.d("Post configure params failed, code=" + status);
            }
        }

        @Override
        public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
            String dataStr = new String(data);
            String format = "Post data %s %s";
            if (status == STATUS_SUCCESS) {
                mLog.d(String.format(format, dataStr, "complete"));
            } else {
                mLog.d(String.format(format, dataStr, "failed"));
            }
        }

        @Override
        public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
            // The bytes are decoded with the platform default charset.
            String customDataStr = new String(data);
            if (status == STATUS_SUCCESS) {
                if (customDataStr.contains("##")){
                    errorCode = customDataStr;
                    proTimer.cancel();
                    Message message = new Message();
                    message.what = WIFI_FILD;
                    if (customDataStr.contains("##01")){
                        message.obj = "1";
                    }else if (customDataStr.contains("##00")) {
                        message.obj = "0";
                    }else {
                        message.obj = "2";
                    }

                    handler.sendMessage(message);
                }else {
                    progerss = 80;
                    wifiPB.setProgress(80);

                    ll_wifi1.setVisibility(View.VISIBLE);
                    ll_wifi2.setVisibility(View.VISIBLE);
                    snCode = customDataStr.split("#");
                    Message message = new Message();
                    message.what = 200;
                    pbHandler.sendMessage(message);
                }
                String customData = String.format("Receive custom data:\n%s", customDataStr);
                mLog.d(customData);
            } else {
                String errMsg = "Receive custom data error, code=" + status;
                mLog.d(errMsg);
            }
        }

        @Override
        public void onError(BlufiClient client, int errCode) {
            String format = "Receive error code %d";
            String errorStr = String.format(Locale.ENGLISH, format, errCode);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                return false;

        }
        return super.onKeyDown(keyCode, event);
    }
}
