/*
 * Robolectric test of SystemAuthorityActivity. It reads the screen's texts in order to check the
 * shown state of the camera and location permissions. It grants the camera permission and then
 * pauses and resumes the activity. The screen re-reads the states on resume, so only the camera
 * row turns to granted. A tap on a row must open the app's details page in the system settings.
 * texts walks the view tree depth-first and puts "|" before each TextView's text.
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.tabbar.ui.SystemAuthorityActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SystemAuthorityTest extends AppTest {
    @Test
    public void showsPermissionStatesAndOpensAppSettings() {
        ActivityController<SystemAuthorityActivity> c = Robolectric.buildActivity(SystemAuthorityActivity.class).setup();
        // The first child of the content frame is the layout's root view, which holds the rows.
        ViewGroup screen = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("|系统权限管理|相机|用于扫描IPTV二维码|未允许|位置信息|用于查找音箱和Wi-Fi|未允许", texts(screen));

        // granted on the settings page, seen on return
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A pause and resume stand in for returning from the settings page, when the states are
        // read again.
        c.pause().resume();
        assertEquals("|系统权限管理|相机|用于扫描IPTV二维码|已允许|位置信息|用于查找音箱和Wi-Fi|未允许", texts(screen));

        screen.getChildAt(2).performClick();
        // The intent targets this package through a "package:" data URI.
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.brivoto.lxtvaudio", intent.getDataString());
    }

    /** The texts on the screen in order. */
    private static String texts(View v) {
        // Each TextView adds "|" and its text; other views add nothing themselves. A group holding
        // TextViews "a" and "b" gives "|a|b", so the whole string starts with "|".
        String s = v instanceof TextView ? "|" + ((TextView) v).getText() : "";
        // Children are visited in index order and each is fully walked before the next, which
        // gives the screen order of the texts.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }
}
