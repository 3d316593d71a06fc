/*
 * Drives the speaker's voice guide in GuideUserActivity against the test backend, which records
 * each guide step it receives per serial in backend.guideSteps. Each test registers a speaker and
 * starts the activity through a controller that close() destroys afterwards. advanceUntil moves
 * the main looper clock so the guide's delayed steps run. The cases cover the usual four steps,
 * taps racing backend replies, DX accounts stopping at step three, an unknown speaker switching to
 * a video, and an upgrade dialog in the middle.
 */
package com.brivoto.lxtvaudio.configure;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.brivoto.lxtvaudio.*;
import com.brivoto.lxtvaudio.configure.ui.GuideUserActivity;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class GuideTest extends AppTest {
    /**
     * Kept in a field so close() can destroy the activity even when a test fails midway. Each
     * start() overwrites it, so a test that starts twice must destroy the first activity itself.
     */
    private ActivityController<GuideUserActivity> controller;

    @After
    public void close() {
        controller.destroy();
    }

    /** Like waitFor, but also moves the clock on, for the guide's delayed steps. */
    private static void advanceUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds: 500 × 100 ms moves the clock 50 s. The 20 ms real sleep lets backend
        // replies on other threads arrive between rounds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private GuideUserActivity start() {
        controller = Robolectric.buildActivity(GuideUserActivity.class).setup();
        return controller.get();
    }

    @Test
    public void fourVoiceStepsThenTheHomeScreen() throws Exception {
        String sn = speaker("iptv");
        GuideUserActivity activity = start();
        advanceUntil(activity::isFinishing);
        assertEquals(asList("1", "2", "3", "4"), backend.guideSteps(sn));
        opened(activity, TabbarActivity.class);
    }

    @Test
    public void tapsOnNextOutdateEarlierRepliesAndTheWait() throws Exception {
        String sn = speaker("iptv");
        GuideUserActivity activity;
        // the backend's lock holds every reply back until both taps are done
        synchronized (backend) {
            activity = start();
            activity.findViewById(R.id.next_tv).performClick();
            activity.findViewById(R.id.next_tv).performClick();
        }
        // the three replies queue up before any of them runs
        for (int i = 0; i < 500 && backend.guideSteps(sn).size() < 3; i++) {
            Thread.sleep(10);
        }
        // Gives the queued replies real time to be posted before the clock moves on.
        Thread.sleep(500);
        advanceUntil(activity::isFinishing);
        // Exactly four: the two extra taps added no steps beyond the usual sequence.
        assertEquals(4, backend.guideSteps(sn).size());
        // Destroyed here because the next start() overwrites the controller field that close()
        // uses.
        controller.destroy();

        // a tap during the 20 s wait after step 2
        String sn2 = speaker("iptv");
        GuideUserActivity second = start();
        advanceUntil(() -> backend.guideSteps(sn2).size() == 2);
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        second.findViewById(R.id.next_tv).performClick();
        advanceUntil(second::isFinishing);
        // Moves the clock past the 20 s wait, so a step still scheduled from that wait would reach
        // the backend before the check below.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(asList("1", "2", "3", "4"), backend.guideSteps(sn2));
    }

    @Test
    public void dxAccountsEndAfterStepThree() throws Exception {
        // A DX-prefixed account made unique by nanoTime, so runs share no backend state.
        String sn = speaker("DX" + System.nanoTime());
        GuideUserActivity activity = start();
        advanceUntil(activity::isFinishing);
        assertEquals(asList("1", "2", "3"), backend.guideSteps(sn));
    }

    @Test
    public void unregisteredSpeakerSwitchesToTheVideoTutorial() throws Exception {
        // a speaker the backend does not know
        prefs("device").edit().putString("fc", "fc1").putString("pk", "pk1").putString("sn", "gd" + System.nanoTime())
                .putString("account", "iptv").commit();
        // With no guide known for this serial, the activity shows its video list, and next then
        // leads to the main screen.
        GuideUserActivity activity = start();
        View player = activity.findViewById(R.id.player_list_video);
        waitFor(() -> player.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.next_btn).performClick();
        opened(activity, TabbarActivity.class);
    }

    @Test
    public void upgradeDialogShowsWhileTheSpeakerUpgradesThenTheGuideGoesOn() throws Exception {
        String sn = speaker("iptv");
        GuideUserActivity activity = start();
        // the guide now waits 20 s after step 2
        advanceUntil(() -> backend.guideSteps(sn).size() == 2);
        // Sends a deviceOTA message for this speaker's serial, which raises the upgrade dialog
        // while the guide waits.
        encoded("deviceOTA", new JSONObject().put("fc", "fc1").put("pk", "pk1").put("ak", sn).put("ver", "3"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        waitFor(() -> !upgrade.isShowing());
        // more polls answer that the upgrade is over: the prompt still shows once
        Thread.sleep(5000);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && find(d.getWindow().getDecorView(), "是否继续未完成的操作") != null).count());
        inDialog("确定").performClick();
        advanceUntil(activity::isFinishing);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Step 2 appears twice: once the upgrade prompt is confirmed, the guide repeats step 2
        // before going on.
        assertEquals(asList("1", "2", "2", "3", "4"), backend.guideSteps(sn));
    }
}
