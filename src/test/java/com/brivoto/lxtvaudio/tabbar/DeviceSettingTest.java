package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.*;
import android.widget.*;

import com.brivoto.lxtvaudio.*;
import com.brivoto.lxtvaudio.tabbar.ui.DeviceSettingActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;

import java.util.ArrayList;

import okhttp3.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class DeviceSettingTest extends AppTest {
    // the last match: buttons come last
    private static View inDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        if (d != null && d.isShowing()) {
            d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static String post(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(System.getProperty("lxtvaudio.server") + path).post(body.build());
        return new OkHttpClient().newCall(request.header("Authorization", token).build()).execute().body().string();
    }

    /** A registered speaker, and its ids as the app stores them. */
    private static String speaker() throws Exception {
        String sn = "ds" + System.nanoTime();
        String json = new JSONObject().put("fc", "fc1").put("pk", "pk1").put("ak", sn).toString();
        post("wxcm_tvspirit/deviceReg", "", "data", new KeyUtils().EncodeHttpDate(json));
        prefs("device").edit().putString("fc", "fc1").putString("pk", "pk1").putString("sn", sn).commit();
        return sn;
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString();
    }

    @Test
    public void showsTheSpeakerUpgradesItsFirmwareAndUnbindsIt() throws Exception {
        String sn = speaker();
        String name = "ds" + System.nanoTime();
        String token = new JSONObject(post("TV/itf/newregister", "", "username", name, "pass", "secret123",
                "devicecode", KeyUtils.getDeviceID())).getJSONObject("data").getString("token");
        post("TV/itf/bindNewSn", token, "sn", sn);
        prefs("user").edit().putString("username", name).putString("password", "secret123").putString("token", token).commit();

        DeviceSettingActivity activity = Robolectric.setupActivity(DeviceSettingActivity.class);
        ListView list = activity.findViewById(R.id.list_device_setting);
        waitFor(() -> "在线".equals(row(list, 1)));
        assertEquals("2", row(list, 2));

        list.performItemClick(null, 3, 3);
        waitFor(() -> inDialog("发现新版本") != null);
        inDialog("升级").performClick();
        inDialog("马上升级").performClick();
        waitFor(() -> "3".equals(row(list, 2)));
        assertEquals(3, backend.firmwareVer(sn));

        list.performItemClick(null, 0, 0);
        inDialog("确定").performClick();
        waitFor(activity::isFinishing);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("device").contains("sn"));
    }

    @Test
    public void noUpgradeIsOfferedWhileTheFirmwareVersionIsUnknown() throws Exception {
        String sn = speaker();
        // the status request asks for an unknown speaker: no version arrives
        prefs("device").edit().putString("sn", "unknown" + sn).commit();
        DeviceSettingActivity activity = Robolectric.setupActivity(DeviceSettingActivity.class);
        waitFor(() -> "设备未注册".equals(ShadowToast.getTextOfLatestToast()));
        prefs("device").edit().putString("sn", sn).commit();

        ListView list = activity.findViewById(R.id.list_device_setting);
        list.performItemClick(null, 3, 3);
        waitFor(() -> "固件版本已最新".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-", row(list, 2));
    }
}
