package com.brivoto.lxtvaudio.configure;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.location.LocationManager;
import android.widget.TextView;

import blufi.espressif.BlufiClient;
import blufi.espressif.params.BlufiConfigureParams;

import com.brivoto.lxtvaudio.*;
import com.brivoto.lxtvaudio.configure.ui.*;
import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.utils.KeyUtils;

import java.time.Duration;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class BluetoothTest extends AppTest {
    private final BluetoothGattService service = new BluetoothGattService(BlufiClient.SERVICE_UUID, 0);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BlufiClient.NOTIFY_UUID, 0, 0);
    private ActivityController<BluetoothActivity> controller;
    private BluetoothActivity activity;
    private volatile BluetoothGatt gatt;

    /** The test plays the speaker through Robolectric's Bluetooth shadows. */
    @Before
    public void speakerInPairingMode() {
        service.addCharacteristic(new BluetoothGattCharacteristic(BlufiClient.WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        service.addCharacteristic(notify);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothDevice speaker = adapter.getRemoteDevice("24:0A:C4:00:00:01");
        shadowOf(speaker).setName("BLUFI_Device");
        shadowOf(speaker).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            gatt = g;
        });
        // a stronger device that is not a speaker
        BluetoothDevice other = adapter.getRemoteDevice("24:0A:C4:00:00:02");
        shadowOf(other).setName("Headset");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(new ScanResult(other, null, -30, 0));
        shadowOf(scanner).addScanResult(new ScanResult(speaker, null, -60, 0));

        controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
        activity = controller.get();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        // the scan thread connects to the speaker; the speaker accepts
        waitFor(() -> gatt != null);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        shadowOf(gatt).notifyConnection(speaker.getAddress());
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void close() {
        controller.destroy();
    }

    private void notifyApp(String data) {
        notify.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        shadowOf(getMainLooper()).idle();
    }

    /** The signed-in user with an IPTV account; returns the name. */
    private static String user() throws Exception {
        String name = "bt" + System.nanoTime();
        login(name);
        prefs("device").edit().putString("account", "iptv" + name).commit();
        return name;
    }

    /** Picks Home and plays the speaker until the setup ends; returns the speaker's sn. */
    private String configureAndBind() throws Exception {
        // MTU agreed: the Wi-Fi picker opens for a result, and returns the network
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WifiActivity.class.getName(), pick.getComponent().getClassName());
        BlufiConfigureParams params = new BlufiConfigureParams();
        params.setStaSSIDBytes("Home".getBytes());
        params.setStaPassword("12345678");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("configure_param", params));

        // the network is written to the speaker, which then reports its ids
        assertEquals("Home\n12345678", new String(shadowOf(gatt).getLatestWrittenBytes()));
        String sn = "bt" + System.nanoTime();
        notifyApp("fc1#pk1#" + sn + "#sk1");

        // registered, bound, polled until online, then 2 s
        TextView button = activity.findViewById(R.id.search_btn);
        for (int i = 0; i < 300 && !"完成设置，开始使用".contentEquals(button.getText()); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals("完成设置，开始使用", button.getText().toString());
        assertEquals(sn, prefs("device").getString("sn", ""));
        return sn;
    }

    @Test
    public void speakerJoinsTheChosenWifiAndIsBoundToTheUser() throws Exception {
        user();
        String sn = configureAndBind();
        assertEquals("已连接网络Home", ((TextView) activity.findViewById(R.id.success_tv)).getText().toString());
        assertEquals(2, backend.firmwareVer(sn));
        activity.findViewById(R.id.search_btn).performClick();
        opened(activity, GuideUserActivity.class);
    }

    @Test
    public void lapsedTokenIsRenewedAndTheBindGoesThrough() throws Exception {
        String name = user();
        // signing in again on this phone lapses the stored token
        call("gainNewToken", null, "username", name, "password", "pw1", "devicecode", KeyUtils.getDeviceID());
        configureAndBind();
        assertFalse(((TextView) activity.findViewById(R.id.reason_tv)).getText().toString().contains("WIFI中断"));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDialog && d.isShowing()));
    }

    @Test
    public void speakerErrorsShowTheirLikelyReasons() {
        TextView reasons = activity.findViewById(R.id.reason_tv);
        notifyApp("##01");
        assertTrue(reasons.getText().toString().startsWith("1. 所连"));
        notifyApp("##00");
        assertTrue(reasons.getText().toString().startsWith("1. 输入"));
        notifyApp("##05");
        assertEquals("1. 蓝牙中断，或Wi-Fi信号弱\n2. 其他错误，请重新复位尝试", reasons.getText().toString());
    }
}
