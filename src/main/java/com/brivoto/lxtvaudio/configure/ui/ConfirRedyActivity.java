/*
 * Gates the start of Bluetooth network setup behind a read-confirmation checkbox, location
 * permission, enabled location services and an enabled Bluetooth adapter. On creation it requests
 * location permission and Bluetooth. It first shows an explanatory dialog, but only when the
 * "isLocation" preference has never been written. The next button re-checks Bluetooth and the
 * location providers and requests the permission again. It opens BluetoothActivity only when both
 * checks pass, and otherwise raises the system Bluetooth prompt or a settings dialog. One
 * AlertDialog instance is reused for every prompt, and a receiver closes it when Bluetooth turns
 * on after this screen asked for it.
 */
package com.brivoto.lxtvaudio.configure.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.permissions.PermissionsTool;

public class ConfirRedyActivity extends BaseActivity {

    //请求打开蓝牙的请求码
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Shared by the first-run notice, showAlert and the Bluetooth receiver; each use reconfigures
     * its title, message and button before showing it.
     */
    private AlertDialog myDialog;
    private Button nextBtn;
    private ImageButton readBtn;
    /**
     * isSel mirrors the read checkbox and gates nextBtn. locationAble and bluetoothAble hold the
     * latest readiness checks; they are set false in onCreate and recomputed on every next-button
     * press.
     */
    private Boolean isSel = false,locationAble,bluetoothAble;
    /**
     * Set to "blue" once a Bluetooth enable request has been started, which lets the receiver
     * dismiss the dialog; this class never resets it.
     */
    private String type = "" ;

    /**
     * 对蓝牙状态进行监听
     *
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_STATE_CHANGED is registered through makeFilter, so any other action
            // falls to default.
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    //获取蓝牙状态
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        // Both TURNING_ON and ON close whatever myDialog is showing, so the prompt
                        // goes away as soon as the adapter starts up; off states are ignored.
                        case BluetoothAdapter.STATE_TURNING_ON: {
                            if (type.equals("blue")){
                                myDialog.dismiss();
                            }
                            break;
                        }
                        case BluetoothAdapter.STATE_ON:{
                            if (type.equals("blue")){
                                myDialog.dismiss();
                            }
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver listens only while the screen
        // is in the foreground.
        unregisterReceiver(bluetoothReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen clears the confirmation, so the user must tick the checkbox
        // again before nextBtn can be used.
        isSel = false;
        readBtn.setImageDrawable(getDrawable(R.drawable.read_check));
        nextBtn.setEnabled(false);
        nextBtn.setBackground(getDrawable(R.drawable.shape_btn_circle_dark));
        registerReceiver(bluetoothReceiver, makeFilter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confir_redy);
        setDarkTextBar();
        // Initialized here because the Boolean fields are null until the first check.
        locationAble = bluetoothAble = false;
        myDialog = new AlertDialog(ConfirRedyActivity.this). builder();

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // An empty value marks the first run. The flag is written with commit, which saves
        // synchronously, so the explanatory dialog appears only once.
        String locationl = getSharedPreferences("data",MODE_PRIVATE).getString("isLocation","");
        if (TextUtils.isEmpty(locationl)){
            SharedPreferences.Editor editor=getSharedPreferences("data",MODE_PRIVATE).edit();
            editor.putString("isLocation","true");
            editor.commit();
            // Not cancelable, so the user can continue only through the button, which starts the
            // permission and Bluetooth requests.
            myDialog.setCancelable(false).setGone().setTitle( "\"灵犀时光\"想要访问您的位置信息")
                    .setMsg( "用于搜索附近蓝牙设备和WiFi信息。为实现连接灵犀音箱并为其配网的功能，灵犀时光需要使用位置权限，若您拒绝，" +
                            "将影响上述功能的使用，但不会影响其它基本功能。")
                    .setPositiveButton("我知道了,去设置", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            askLocationAndBluetooth();
                        }
                    }).show();
        }else{
            askLocationAndBluetooth();
        }
        nextBtn = findViewById(R.id.next_btn);
        nextBtn.setEnabled(false);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Readiness is sampled again on each press because the user may have changed
                // settings since onCreate.
                bluetoothAble = openBluetooth();
                locationAble = isOPenGPS();
                PermissionsTool.requestPermiss(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionsTool.PerMissionCallBack() {
                    @Override
                    public void permissIsPass(String[] permiss, boolean isPass) {
                        // Bluetooth and location are handled independently. If both are off, both
                        // the Bluetooth system prompt and the GPS alert are started, and
                        // navigation happens only when both flags are true.
                        if (isPass) {
                            if(!bluetoothAble){
                                type = "blue";
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

                            }
                            if (!locationAble){
                                showAlert("提示", "GPS未开启，点击前往设置");
                            }
                            if (locationAble && bluetoothAble){
                                Intent intent =new Intent(ConfirRedyActivity.this,BluetoothActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            showAlert("提示", "检测到您未授权定位服务，APP将无法正常使用");
                        }
                    }
                },ConfirRedyActivity.this);
            }
        });
        readBtn=findViewById(R.id.read_btn);
        readBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the checkbox and keeps the button's enabled state and background in step
                // with it.
                isSel=!isSel;
                if (isSel){
                    readBtn.setImageDrawable(getDrawable(R.drawable.read_confirm));
                    nextBtn.setEnabled(true);
                    nextBtn.setBackground(getDrawable(R.drawable.shape_btn_circle));
                }else {
                    readBtn.setImageDrawable(getDrawable(R.drawable.read_check));
                    nextBtn.setEnabled(false);
                    nextBtn.setBackground(getDrawable(R.drawable.shape_btn_circle_dark));
                }
            }
        });

        //跳转无蓝牙配网
        findViewById(R.id.white_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the setup path that does not use Bluetooth, skipping all of the checks
                // above.
                Intent intent = new Intent(ConfirRedyActivity.this,NoBlueActivity.class);
                startActivity(intent);
            }
        });
        registerReceiver(bluetoothReceiver, makeFilter());
    }

    /**
     * 获取位置权限和打开蓝牙
     */
    private void askLocationAndBluetooth() {
        PermissionsTool.requestPermiss(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionsTool.PerMissionCallBack() {
            @Override
            public void permissIsPass(String[] permiss, boolean isPass) {
                if (isPass) {
                   // Records only the permission result; whether location services are switched on
                   // is checked later by isOPenGPS.
                   locationAble = true;
                } else {
                    showAlert("提示", "检测到您未授权定位服务，APP将无法正常使用");
                }
            }
        }, ConfirRedyActivity.this);
        // The Bluetooth check runs right after the permission request is issued and does not
        // depend on its outcome.
        bluetoothAble = openBluetooth();

        if (!bluetoothAble){
            type = "blue";
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * 弹框
     * @param content  根据content是否含有GPS的字样，判定是跳转定位设置还是应用权限设置
     */
    private void showAlert(String title, final String content) {
        myDialog.setCancelable(false).setGone().setTitle( title).setMsg(content)
                .setPositiveButton("去设置", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target is chosen only from the message text. The GPS message goes to
                        // location source settings, and the unauthorized-permission message, which
                        // has no "GPS", goes to this app's details page.
                        if (content.contains("GPS")){
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }else{
                            getAppDetailSettingIntent(ConfirRedyActivity.this);
                        }
                    }
                }). show();
    }


    /**
     * 判断是否含有空格或非ASCII字符
     *
     * @return true为包含，false为不包含
     */
    public static boolean isSpecialChar(String str) {
        // Only a plain space counts here; tabs and other whitespace below 128 pass both checks.
        if (str.indexOf(" ") != -1) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            // Masking with 0xFF80 keeps bits 7 to 15, so any char of 128 or more is flagged: 'a'
            // (0x61) gives 0, 'é' (0xE9) gives 0x80. An empty string returns false.
            if((str.charAt(i) & 0xFF80) != 0){
                return true;
            }
        }
        return false;
    }


    /**
     * 跳转到权限设置界面
     */
    private void getAppDetailSettingIntent(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API 9 and newer open this package's app details page through a package: URI. The other
        // branch targets the settings app's InstalledAppDetails screen by class name.
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        startActivity(intent);
    }


    /**
     * 判断GPS或网络定位是否开启
     */
    public boolean isOPenGPS() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider counts, so a network-only location mode passes as enabled.
        if (gps || network) {
            return true;
        }
        return false;
    }

    /**
     * 判断蓝牙是否打开且支持BLE扫描
     */
    private Boolean openBluetooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // Returns false when the adapter is disabled or offers no BLE scanner, so a device that
        // cannot scan gets the same enable prompt as one with Bluetooth off.
        if (!bluetoothAdapter.isEnabled() || scanner == null) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Used for every registration, so the receiver hears only adapter state changes.
     */
    private IntentFilter makeFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }
}
