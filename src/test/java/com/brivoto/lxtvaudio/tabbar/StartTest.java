/*
 * Robolectric tests of what TabbarActivity does when the launcher starts it for a stored user.
 * They cover the app update offer and its install path, token refresh, token failures, and the
 * prompts to bind IPTV or connect a speaker. start is shared by the tests that start more than
 * once. It destroys the previous controller kept in last, then replaces the whole user prefs with
 * the given name and password. Each new start therefore logs in from scratch, without replies from
 * the previous one. The backend offers app version 2, so the local versionCode decides whether an
 * update dialog appears.
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.binddevice.ui.OptionSelActivity;
import com.brivoto.lxtvaudio.configure.ui.ConfirRedyActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.utils.KeyUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher's start (app update offer, token refresh, binds prompts). */
public class StartTest extends AppTest {
    /**
     * These are matched against dialog text exactly, so they must equal the app's strings
     * character for character.
     */
    private static final String NO_IPTV = "您还未绑定IPTV账号，立即去绑定！";
    private static final String NO_SPEAKER = "您尚未连接灵犀音箱，是否马上连接";

    @Test
    public void launcherOffersUpdateRefreshesTokenAndOffersIptvBind() throws Exception {
        String name = "start" + System.nanoTime();
        String token = login(name);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brivoto.lxtvaudio");
        // The package's launch intent resolves to TabbarActivity, which is what makes these tests
        // describe app start.
        assertEquals(TabbarActivity.class.getName(), launch.getComponent().getClassName());
        TabbarActivity activity = Robolectric.buildActivity(TabbarActivity.class, launch).setup().get();
        waitFor(() -> dialogWith(NO_IPTV) != null && dialogWith("发现新版本") != null);
        // A stored token that differs from the one login returned shows that start refreshed the
        // token.
        assertNotEquals(token, prefs("user").getString("token", ""));

        find(dialogWith(NO_IPTV), "去绑定").performClick();
        opened(activity, OptionSelActivity.class);
    }

    @Test
    public void updateIsOfferedOnlyForNewerVersionAndInstallsAfterPermission() throws Exception {
        // The backend offers version 2: an app already at 2 gets no offer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.brivoto.lxtvaudio").versionCode = 2;
        // The activity is not kept; the 1.5 s run gives its version check time to answer before
        // the test checks that no dialog appeared.
        Robolectric.buildActivity(TabbarActivity.class).setup();
        runFor(1500);
        assertNull(dialogWith("发现新版本"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.brivoto.lxtvaudio").versionCode = 1;
        TabbarActivity activity = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        waitFor(() -> dialogWith("发现新版本") != null);
        find(dialogWith("发现新版本"), "立即更新").performClick();
        // downloaded, then the unknown-sources grant is asked for before installing
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The install grant is set before the result comes back, so the activity goes on to
        // install instead of asking again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent views the downloaded file as an Android package.
        assertEquals("application/vnd.android.package-archive", install.getType());
        String apk = new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "update.apk").toPath()), "UTF-8");
        // The downloaded file's text names update-2.apk, so it came from the backend's version-2
        // download.
        assertTrue(apk, apk.contains("update-2.apk"));
    }

    @Test
    public void tokenFailuresPromptRelogin_orSignOut() throws Exception {
        String other = "other" + System.nanoTime();
        // This registration uses a different device code, so starting here meets the
        // account-in-use-elsewhere prompt.
        call("newregister", null, "username", other, "pass", "pw1", "devicecode", "another-phone");
        TabbarActivity activity = start(other, "pw1");
        waitFor(() -> dialogWith("该账号已在其他设备登录，请重新登录！") != null);
        find(dialogWith("该账号已在其他设备登录，请重新登录！"), "取消").performClick();
        // Cancelling that prompt clears the stored username, opens a new tab bar and finishes this
        // one.
        assertEquals("", prefs("user").getString("username", ""));
        opened(activity, TabbarActivity.class);
        assertTrue(activity.isFinishing());

        // A user the backend does not know is signed out and sent to the select screen.
        activity = start("ghost" + System.nanoTime(), "pw1");
        waitFor(() -> prefs("user").getString("username", "").isEmpty());
        opened(activity, SelectActivity.class);

        activity = start(other, "wrong");
        // A copy of the reassigned variable, since the lambda below needs a local that never
        // changes.
        TabbarActivity wrong = activity;
        waitFor(() -> shadowOf(wrong).peekNextStartedActivity() != null);
        opened(activity, LoginActivity.class);
    }

    @Test
    public void boundSpeakerIsStored_accountWithoutSpeakerOffersToConnect() throws Exception {
        String name = "sn" + System.nanoTime();
        String token = login(name);
        call("bindNewIptv", token, "account", "iptv" + name);
        // The run's unique name doubles as the speaker serial, so the stored sn can be matched to
        // it.
        call("bindNewSn", token, "sn", name, "fc", "fc1", "pk", "pk1", "sk", "sk1");
        start(name, "pw1");
        waitFor(() -> prefs("device").getString("sn", "").equals(name));
        assertEquals("pk1", prefs("device").getString("pk", ""));
        assertEquals("iptv" + name, prefs("device").getString("account", ""));
        // With both the IPTV account and the speaker bound, neither prompt appears.
        assertNull(dialogWith(NO_SPEAKER));
        assertNull(dialogWith(NO_IPTV));

        // A fresh login with this device's id supplies a token the backend accepts for the unbind.
        call("unboundNewSn", call("newlogin", null, "username", name, "pass", "pw1", "devicecode", KeyUtils.getDeviceID()).getString("token"), "sn", name);
        TabbarActivity activity = start(name, "pw1");
        waitFor(() -> dialogWith(NO_SPEAKER) != null);
        // Once the backend has no speaker for the user, start removes the stored sn and offers to
        // connect a speaker.
        assertFalse(prefs("device").contains("sn"));
        find(dialogWith(NO_SPEAKER), "去连接").performClick();
        opened(activity, ConfirRedyActivity.class);
    }

    private ActivityController<TabbarActivity> last;

    /** Starts the app for a stored user, closing the previous start so its late replies are dropped. */
    private TabbarActivity start(String name, String password) {
        if (last != null) {
            last.destroy();
        }
        // clear() drops every user key, token included, so only the name and password remain and
        // start must log in again.
        prefs("user").edit().clear().putString("username", name).putString("password", password).commit();
        last = Robolectric.buildActivity(TabbarActivity.class).setup();
        return last.get();
    }
}
