/*
 * Robolectric test that finds AddDeviceActivity's rows by position under the content view. It
 * checks each row's title and that clicking the rows starts speaker setup and the TV remote
 * screen.
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.configure.ui.ConfirRedyActivity;
import com.brivoto.lxtvaudio.tabbar.ui.AddDeviceActivity;
import com.brivoto.lxtvaudio.tabbar.ui.KeysControllActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddDeviceTest extends AppTest {
    @Test
    public void rowsOpenSpeakerSetupAndTvRemote() {
        Activity a = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // the screen: title bar, then one row per way in, each row led by its title
        ViewGroup screen = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Index 0 is the title bar, so the speaker row is 1 and the remote row is 2; reordering
        // the layout breaks these lookups.
        ViewGroup speaker = (ViewGroup) screen.getChildAt(1);
        assertEquals("灵犀音箱", ((TextView) speaker.getChildAt(0)).getText().toString());
        speaker.performClick();
        opened(a, ConfirRedyActivity.class);
        ViewGroup remote = (ViewGroup) screen.getChildAt(2);
        assertEquals("电视遥控器", ((TextView) remote.getChildAt(0)).getText().toString());
        remote.performClick();
        opened(a, KeysControllActivity.class);
    }
}
