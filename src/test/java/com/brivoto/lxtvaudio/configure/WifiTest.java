/*
 * Robolectric tests for the Wi-Fi picker used in speaker setup. picker() feeds fake scan results
 * to the shadow WifiManager and opens WifiActivity until its list holds every network. The tests
 * then tap rows and check the password dialog's size, masking and length rule. They also check the
 * result intent with its BlufiConfigureParams, the password remembered in the wifi prefs, and the
 * warnings shown before the password for 5 GHz frequencies and for odd names.
 */
package com.brivoto.lxtvaudio.configure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.method.PasswordTransformationMethod;
import android.view.*;
import android.widget.*;

import blufi.espressif.params.BlufiConfigureParams;

import com.brivoto.lxtvaudio.*;
import com.brivoto.lxtvaudio.configure.ui.WifiActivity;

import java.util.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

public class WifiTest extends AppTest {
    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** The picker over networks given as name and frequency. */
    private static ListView picker(Object[]... networks) {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        List<ScanResult> results = new ArrayList<>();
        for (Object[] n : networks) {
            ScanResult r = new ScanResult();
            r.SSID = (String) n[0];
            r.frequency = (Integer) n[1];
            r.capabilities = "[WPA2-PSK]";
            r.level = -50;
            results.add(r);
        }
        shadowOf(wifiManager).setScanResults(results);
        ListView list = Robolectric.setupActivity(WifiActivity.class).findViewById(R.id.wifi_list);
        // Waits because the list fills only after the activity has read the scan results.
        waitFor(() -> list.getAdapter().getCount() == networks.length);
        return list;
    }

    @Test
    public void chosenNetworkAndPasswordAreReturnedAndRemembered() {
        ListView list = picker(new Object[]{"Home", 2437});
        ImageView signal = list.getAdapter().getView(0, null, list).findViewById(R.id.wifi_statu);
        // A -50 dBm network is drawn with the wifi_psd_four drawable.
        assertEquals(R.drawable.wifi_psd_four, shadowOf(signal.getDrawable()).getCreatedFromResId());
        WifiActivity activity = (WifiActivity) list.getContext();

        list.performItemClick(null, 0, 0);
        Dialog password = latest();
        TextView psd = password.findViewById(R.id.psd_et);
        // the dialog asks for no more than the screen, and the password is masked
        View content = ((ViewGroup) password.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content.getLayoutParams().height < activity.getResources().getDisplayMetrics().heightPixels);
        assertTrue(psd.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Seven characters is one short of the eight-character minimum, so the error shows and the
        // activity stays open.
        psd.setText("1234567");
        password.findViewById(R.id.connet_btn).performClick();
        assertNotNull(inDialog("密码应不少于8位"));
        assertFalse(activity.isFinishing());

        psd.setText("12345678");
        password.findViewById(R.id.connet_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        BlufiConfigureParams params = (BlufiConfigureParams) shadowOf(activity).getResultIntent().getSerializableExtra("configure_param");
        assertEquals("Home", new String(params.getStaSSIDBytes()));
        assertEquals("12345678", params.getStaPassword());
        assertTrue(activity.isFinishing());
        // The wifi prefs hold each password under its SSID, and the last chosen SSID under the key
        // wifi.
        assertEquals("12345678", prefs("wifi").getString("Home", ""));
        assertEquals("Home", prefs("wifi").getString("wifi", ""));
    }

    @Test
    public void fiveGigahertzAndOddNamesWarnBeforeThePassword() {
        // Each case is a name, a frequency and the expected warning text, or null for none. 5180
        // MHz is a 5 GHz channel and 2412 MHz a 2.4 GHz one, so the 2412 cases warn only because
        // of their names.
        Object[][] cases = {{"Office", 5180, "Wi-Fi为5G频段"}, {"Home-5G", 2412, "可能为5G频段"},
                {"home_5g", 2412, "可能为5G频段"}, {"我的家", 2412, "包含中文"}, {"My Home", 2412, "包含中文"}, {"Home", 2412, null}};
        ListView list = picker(cases);
        for (int i = 0; i < cases.length; i++) {
            // Position and id are both i, matching the order given to picker.
            list.performItemClick(null, i, i);
            if (cases[i][2] != null) {
                assertNotNull((String) cases[i][0], inDialog((String) cases[i][2]));
                // The warning comes first: no password field exists until it is confirmed.
                assertNull(latest().findViewById(R.id.psd_et));
                inDialog("仍然继续").performClick();
            }
            assertNotNull((String) cases[i][0], latest().findViewById(R.id.psd_et));
            latest().dismiss();
        }
    }
}
