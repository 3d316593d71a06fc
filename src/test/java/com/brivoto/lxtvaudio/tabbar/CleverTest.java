/*
 * Robolectric tests of the smart-home tab, reached through btn_1 of TabbarActivity. The first test
 * sets up a fresh user with an IPTV account and a speaker on the test backend. It then checks that
 * the status text follows the backend's online flag and that leaving the tab stops the polling. It
 * also opens the speaker's settings and add-device screens, and unbinds the speaker with a long
 * press and a dialog. The second test checks that add-device, for a user without an IPTV account,
 * offers binding and starts nothing besides OptionSelActivity.
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.binddevice.ui.OptionSelActivity;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.tabbar.ui.AddDeviceActivity;
import com.brivoto.lxtvaudio.tabbar.ui.DeviceSettingActivity;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CleverTest extends AppTest {
    @Test
    public void smartHomeShowsTheSpeakerAndUnbindsIt() throws Exception {
        // The nanoTime suffix gives every run its own user name, so state left on the backend by
        // earlier runs cannot match this user.
        String name = "yx" + System.nanoTime();
        String token = login(name);
        call("bindNewIptv", token, "account", "iptv" + name);
        String sn = speaker("iptv" + name);
        call("bindNewSn", token, "sn", sn, "fc", "fc1", "pk", "pk1", "sk", "sk1");

        ActivityController<TabbarActivity> c = Robolectric.buildActivity(TabbarActivity.class).setup();
        TabbarActivity a = c.get();
        a.findViewById(R.id.btn_1).performClick();
        // Idling the main looper lets the tab switch's fragment work finish before views of the
        // smart-home tab are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = a.findViewById(R.id.yx_statu_tv);
        waitFor(() -> status.getText().toString().equals("已连接"));
        // the fragment asks once; the activity's 2 s loop asks again
        status.setText("");
        waitFor(() -> status.getText().toString().equals("已连接"));
        // Taking the speaker offline on the backend must turn the status text to the disconnected
        // value through the same polling.
        backend.setOnline(sn, false);
        waitFor(() -> status.getText().toString().equals("已断开"));
        backend.setOnline(sn, true);

        // a pause without a stop, then the home tab: no poll goes on
        c.pause().resume();
        a.findViewById(R.id.btn_0).performClick();
        // The status is cleared one second after leaving the tab, then three more seconds run;
        // that spans more than one 2 s period, so an empty text shows that no reply rewrote it.
        runFor(1000);
        status.setText("");
        runFor(3000);
        assertEquals("", status.getText().toString());
        // Going back to the smart-home tab puts the speaker views on screen again for the taps
        // below.
        a.findViewById(R.id.btn_1).performClick();

        View speaker = a.findViewById(R.id.yx_bg);
        speaker.performClick();
        opened(a, DeviceSettingActivity.class);
        a.findViewById(R.id.add_device).performClick();
        opened(a, AddDeviceActivity.class);

        // The long press is what makes the unbind button visible; a plain click opens the settings
        // screen instead.
        speaker.performLongClick();
        View unbind = a.findViewById(R.id.jb_img);
        assertEquals(View.VISIBLE, unbind.getVisibility());
        unbind.performClick();
        inDialog("解绑").performClick();
        // After the unbind, the stored sn and sk are both removed, the speaker view is hidden and
        // the FAQ button takes its place.
        waitFor(() -> !prefs("device").contains("sn"));
        assertFalse(prefs("device").contains("sk"));
        assertEquals(View.GONE, speaker.getVisibility());
        View faq = a.findViewById(R.id.question_btn);
        assertEquals(View.VISIBLE, faq.getVisibility());
        faq.performClick();
        assertEquals("http://faq.example/v1/questions.html", opened(a, NewsActivity.class).getStringExtra("url"));
        c.destroy();
    }

    @Test
    public void addDeviceWithoutIptvAccountOffersBinding() throws Exception {
        login("noiptv" + System.nanoTime());
        // the start-up prompt for the same thing was already answered
        prefs("user").edit().putString("askAccount", "yes").commit();
        ActivityController<TabbarActivity> c = Robolectric.buildActivity(TabbarActivity.class).setup();
        TabbarActivity a = c.get();
        a.findViewById(R.id.btn_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.add_device).performClick();
        inDialog("去绑定").performClick();
        opened(a, OptionSelActivity.class);
        // opened has already taken the OptionSelActivity start, so a null here means the tap
        // started no second screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        c.destroy();
    }
}
