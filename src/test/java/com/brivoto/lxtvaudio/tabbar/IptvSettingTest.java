package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.ListView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.tabbar.ui.IPTVSettingActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IptvSettingTest extends AppTest {
    @Test
    public void unbindsTheIptvAccount() throws Exception {
        String token = bound("unbind" + System.nanoTime(), null);
        unbind();
        assertEquals("", new JSONObject(call("TV/itf/getNewUserBinds", token))
                .getJSONObject("data").getString("account"));
    }

    @Test
    public void tokenErrorRefreshesTheTokenThenRetries() throws Exception {
        bound("stale" + System.nanoTime(), "lapsed");
        unbind();
        String token = prefs("user").getString("token", "");
        assertNotEquals("lapsed", token);
        assertEquals("", new JSONObject(call("TV/itf/getNewUserBinds", token))
                .getJSONObject("data").getString("account"));
    }

    /** A registered user with a bound IPTV account, stored as the app stores it, with this token if given. */
    private static String bound(String name, String storedToken) throws Exception {
        String token = new JSONObject(call("TV/itf/newregister", "", "username", name, "pass", "pw1",
                "devicecode", KeyUtils.getDeviceID())).getJSONObject("data").getString("token");
        call("TV/itf/bindNewIptv", token, "account", "iptv" + name);
        prefs("user").edit().putString("username", name).putString("password", "pw1")
                .putString("token", storedToken == null ? token : storedToken).commit();
        prefs("device").edit().putString("account", "iptv" + name).commit();
        return token;
    }

    private static void unbind() {
        IPTVSettingActivity a = Robolectric.buildActivity(IPTVSettingActivity.class).setup().get();
        ((ListView) a.findViewById(R.id.list_iptv_setting)).performItemClick(null, 0, 0);
        tap("确定");
        waitFor(a::isFinishing);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("device").contains("account"));
    }

    private static String call(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        return new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("lxtvaudio.server") + path)
                .header("Authorization", token).post(body.build()).build()).execute().body().string();
    }

    /** Clicks the last view showing this text in the dialog shown last (its buttons come after its message). */
    private static void tap(String text) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
    }
}
