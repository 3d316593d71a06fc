/*
 * Robolectric tests of TabbarActivity's tab bar. One test switches between the home, smart-home
 * and mine tabs for a logged-in user, and checks that recreation keeps one fragment for each tab
 * visited. Another checks that the smart-home tab, without a login, prompts to log in and keeps
 * the current tab checked. The last checks the double back press: a second press within a second
 * closes every open screen, while a later one counts as a first press again. tap and shown idle
 * the main looper, so fragment changes are done before anything is checked.
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.tabbar.fragments.CleverFragment;
import com.brivoto.lxtvaudio.tabbar.fragments.HomeFragment;
import com.brivoto.lxtvaudio.tabbar.fragments.MineFragment;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The tab bar. */
public class TabsTest extends AppTest {
    @Test
    public void loggedInUserSwitchesBetweenTabs() throws Exception {
        String name = "tabs" + System.nanoTime();
        // Registering with this device's id lets the start-up login go through without the
        // other-device prompt.
        call("newregister", null, "username", name, "pass", "pw1", "devicecode", KeyUtils.getDeviceID());
        prefs("user").edit().putString("username", name).putString("password", "pw1").commit();
        ActivityController<TabbarActivity> controller = Robolectric.buildActivity(TabbarActivity.class).setup();
        TabbarActivity activity = controller.get();
        assertEquals(HomeFragment.class, shown(activity));
        tap(activity, R.id.btn_1);
        assertEquals(CleverFragment.class, shown(activity));
        tap(activity, R.id.btn_3);
        assertEquals(MineFragment.class, shown(activity));
        tap(activity, R.id.btn_0);
        assertEquals(HomeFragment.class, shown(activity));
        // back to the smart-home tab already made
        tap(activity, R.id.btn_1);
        assertEquals(CleverFragment.class, shown(activity));
        // recreated, the screen keeps one page a tab
        activity = controller.recreate().get();
        assertEquals(CleverFragment.class, shown(activity));
        // Three fragments after recreation, one for each tab visited, means the restored fragments
        // are reused and no copies are added.
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());
        controller.destroy();
    }

    @Test
    public void smartHomeTabWithoutLoginPromptsAndKeepsTab() {
        TabbarActivity activity = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        tap(activity, R.id.btn_1);
        // Without a login, tapping smart home leaves the previous tab checked and still shown.
        assertTrue(((RadioButton) activity.findViewById(R.id.btn_0)).isChecked());
        assertEquals(HomeFragment.class, shown(activity));
        find(dialogWith("您还未登录账户，请先去登录！"), "确定").performClick();
        opened(activity, SelectActivity.class);

        tap(activity, R.id.btn_3);
        tap(activity, R.id.btn_1);
        // The same holds from the mine tab: the tab that was checked before stays checked.
        assertTrue(((RadioButton) activity.findViewById(R.id.btn_3)).isChecked());
        assertEquals(MineFragment.class, shown(activity));
    }

    @Test
    public void backTwiceWithinASecondQuitsAllScreens() throws Exception {
        TabbarActivity activity = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        // A second open screen, used to check that quitting finishes other screens as well.
        NewsActivity other = Robolectric.buildActivity(NewsActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:1/x.html")).setup().get();
        back(activity);
        assertEquals("再按一次返回", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Sleeping 1.1 s goes past the one-second window, so the next press starts a new window.
        Thread.sleep(1100);
        // too late: counts as a first press again
        back(activity);
        // The second toast shows that the late press was counted as a first press.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
        assertTrue(other.isFinishing());
    }

    private static void back(TabbarActivity activity) {
        // Only a key-down event is sent, and that is enough for the activity to handle back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void tap(TabbarActivity activity, int tab) {
        activity.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one fragment of the tab bar on screen. */
    private static Class<?> shown(TabbarActivity activity) {
        // Idling first lets pending fragment changes finish. The loop fails if two fragments are
        // visible, and returns null if none is.
        shadowOf(Looper.getMainLooper()).idle();
        Class<?> shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                assertNull(shown);
                shown = fragment.getClass();
            }
        }
        return shown;
    }
}
