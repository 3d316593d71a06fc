/*
 * Robolectric tests of DeviceSettingActivity, run against a speaker on the test backend. The list
 * rows show the speaker's online state and its firmware version. Row 3 runs the upgrade through
 * two dialogs, and row 0 unbinds the speaker. The second test points the stored sn at a speaker
 * the backend does not know, so no version ever arrives. It then checks that no upgrade is offered
 * and that the version row keeps its placeholder.
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.*;

import android.view.*;
import android.widget.*;

import com.brivoto.lxtvaudio.*;
import com.brivoto.lxtvaudio.tabbar.ui.DeviceSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class DeviceSettingTest extends AppTest {
    /** The value the list shows in this row: a layout pass rebinds rows only after the data is said to change. */
    private static String row(ListView list, int position) {
        // An exact 720×1280 pass makes the list create its row views. getChildAt(position) treats
        // the child index as the adapter position, which holds only while the list is unscrolled
        // and every row fits. Child 1 of a row is the value text.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return ((TextView) ((ViewGroup) list.getChildAt(position)).getChildAt(1)).getText().toString();
    }

    @Test
    public void showsTheSpeakerUpgradesItsFirmwareAndUnbindsIt() throws Exception {
        String sn = speaker(null);
        String token = login("ds" + System.nanoTime());
        call("bindNewSn", token, "sn", sn);

        DeviceSettingActivity activity = Robolectric.setupActivity(DeviceSettingActivity.class);
        ListView list = activity.findViewById(R.id.list_device_setting);
        // Row 1 turns to the online text once the status reply arrives; row 2 then holds firmware
        // version 2.
        waitFor(() -> "在线".equals(row(list, 1)));
        assertEquals("2", row(list, 2));

        // Row 3 is the firmware row. The backend has a newer version, so a dialog offers it and
        // two confirmations start the upgrade.
        list.performItemClick(null, 3, 3);
        waitFor(() -> inDialog("发现新版本") != null);
        inDialog("升级").performClick();
        inDialog("马上升级").performClick();
        // The row shows 3 only after a new status is read, and the backend has recorded version 3
        // for the speaker.
        waitFor(() -> "3".equals(row(list, 2)));
        assertEquals(3, backend.firmwareVer(sn));

        // Row 0 asks to unbind; after confirmation the screen finishes, shows the success toast
        // and drops sn from the device prefs.
        list.performItemClick(null, 0, 0);
        inDialog("确定").performClick();
        waitFor(activity::isFinishing);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("device").contains("sn"));
    }

    @Test
    public void noUpgradeIsOfferedWhileTheFirmwareVersionIsUnknown() throws Exception {
        String sn = speaker(null);
        // the status request asks for an unknown speaker: no version arrives
        prefs("device").edit().putString("sn", "unknown" + sn).commit();
        DeviceSettingActivity activity = Robolectric.setupActivity(DeviceSettingActivity.class);
        waitFor(() -> "设备未注册".equals(ShadowToast.getTextOfLatestToast()));
        // The real sn is put back only after the failed status reply, so the version stays unknown
        // while the later taps talk to a real speaker.
        prefs("device").edit().putString("sn", sn).commit();

        ListView list = activity.findViewById(R.id.list_device_setting);
        list.performItemClick(null, 3, 3);
        waitFor(() -> "固件版本已最新".equals(ShadowToast.getTextOfLatestToast()));
        // The version row keeps its dash placeholder when no version was ever received.
        assertEquals("-", row(list, 2));
    }
}
