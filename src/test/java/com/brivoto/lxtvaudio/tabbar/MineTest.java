/*
 * Robolectric tests of MineSettingActivity, the account page. The first test shows the user and
 * IPTV names, opens each list entry and the header image, then logs out. The second deletes the
 * account, then stores the same credentials again and logs out. Since the backend no longer knows
 * the user, this logout ends at SelectActivity instead of TabbarActivity. The third checks that a
 * recreated screen holds one fragment. start builds the activity and idles the main looper, so
 * queued work has run before views are read.
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.tabbar.ui.IPTVSettingActivity;
import com.brivoto.lxtvaudio.tabbar.ui.MineSettingActivity;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;
import com.brivoto.lxtvaudio.tabbar.ui.SystemAuthorityActivity;
import com.brivoto.lxtvaudio.tabbar.ui.UserActivity;
import com.brivoto.lxtvaudio.utils.network.NetUrl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MineTest extends AppTest {
    @Test
    public void mineShowsAccountOpensItsPagesAndLogsOut() throws Exception {
        String name = "mine" + System.nanoTime();
        String token = login(name);
        call("bindNewIptv", token, "account", "iptv" + name);
        // The account is also stored in the device prefs, where the screen reads the IPTV name it
        // shows.
        prefs("device").edit().putString("account", "iptv" + name).commit();
        MineSettingActivity a = start();
        assertEquals(name, ((TextView) a.findViewById(R.id.name_mine)).getText().toString());
        assertEquals("iptv" + name, ((TextView) a.findViewById(R.id.id_iptv)).getText().toString());

        ListView list = a.findViewById(R.id.list_mine);
        // Row 0 opens the IPTV settings, row 1 shows a dialog that is dismissed, row 3 opens the
        // privacy policy in the page viewer and row 4 opens the system permissions.
        list.performItemClick(null, 0, 0);
        opened(a, IPTVSettingActivity.class);
        list.performItemClick(null, 1, 1);
        inDialog("知道了").performClick();
        list.performItemClick(null, 3, 3);
        assertEquals(NetUrl.privacyPolicy, opened(a, NewsActivity.class).getStringExtra("url"));
        list.performItemClick(null, 4, 4);
        opened(a, SystemAuthorityActivity.class);
        a.findViewById(R.id.head_img).performClick();
        opened(a, UserActivity.class);

        a.findViewById(R.id.login_out).performClick();
        inDialog("确定").performClick();
        // A logout removes the stored username and the stored IPTV account, then returns to the
        // tab bar.
        waitFor(() -> !prefs("user").contains("username"));
        assertFalse(prefs("device").contains("account"));
        opened(a, TabbarActivity.class);
    }

    @Test
    public void deletedAccountIsForgottenAndItsStaleLoginCleared() throws Exception {
        String name = "del" + System.nanoTime();
        String token = login(name);
        MineSettingActivity a = start();
        ((ListView) a.findViewById(R.id.list_mine)).performItemClick(null, 2, 2);
        inDialog("确定").performClick();
        waitFor(() -> !prefs("user").contains("username"));
        // Deleting the account also stores "false" under isDLXY in the data prefs.
        assertEquals("false", prefs("data").getString("isDLXY", ""));
        opened(a, TabbarActivity.class);

        // the same login again, now unknown to the backend: logout meets "用户不存在"
        prefs("user").edit().putString("username", name).putString("password", "pw1").putString("token", token).commit();
        a = start();
        a.findViewById(R.id.login_out).performClick();
        inDialog("确定").performClick();
        waitFor(() -> !prefs("user").contains("username"));
        // With a user the backend does not know, the logout ends at the select screen.
        opened(a, SelectActivity.class);
    }

    @Test
    public void recreatedScreenKeepsOnePage() {
        ActivityController<MineSettingActivity> c = Robolectric.buildActivity(MineSettingActivity.class).setup();
        c.recreate();
        // A single fragment after recreation means the restored fragment is not joined by a second
        // new one.
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
        c.destroy();
    }

    private static MineSettingActivity start() {
        MineSettingActivity a = Robolectric.buildActivity(MineSettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
