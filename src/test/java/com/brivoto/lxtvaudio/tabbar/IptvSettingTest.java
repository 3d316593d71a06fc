/*
 * Robolectric tests of unbinding the IPTV account in IPTVSettingActivity. bound registers a user,
 * binds an account on the backend and stores it in the device prefs. unbind drives the screen: it
 * taps row 0, confirms, waits for the finish, and checks the toast and that the stored account is
 * gone. The second test first stores a token the backend never issued. The unbind must still
 * succeed, and the token left stored afterwards must be new and accepted by the backend.
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.widget.ListView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.tabbar.ui.IPTVSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class IptvSettingTest extends AppTest {
    @Test
    public void unbindsTheIptvAccount() throws Exception {
        String token = bound("unbind" + System.nanoTime());
        unbind();
        // The backend reports an empty account for the user after the unbind.
        assertEquals("", call("getNewUserBinds", token).getString("account"));
    }

    @Test
    public void tokenErrorRefreshesTheTokenThenRetries() throws Exception {
        bound("stale" + System.nanoTime());
        prefs("user").edit().putString("token", "lapsed").commit();
        unbind();
        String token = prefs("user").getString("token", "");
        // A changed token that the backend accepts shows that the unbind got a new token before
        // its retry.
        assertNotEquals("lapsed", token);
        assertEquals("", call("getNewUserBinds", token).getString("account"));
    }

    /** A registered user with a bound IPTV account, stored as the app stores it. */
    private static String bound(String name) throws Exception {
        String token = login(name);
        call("bindNewIptv", token, "account", "iptv" + name);
        prefs("device").edit().putString("account", "iptv" + name).commit();
        return token;
    }

    private static void unbind() {
        IPTVSettingActivity a = Robolectric.buildActivity(IPTVSettingActivity.class).setup().get();
        ((ListView) a.findViewById(R.id.list_iptv_setting)).performItemClick(null, 0, 0);
        inDialog("确定").performClick();
        waitFor(a::isFinishing);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("device").contains("account"));
    }
}
