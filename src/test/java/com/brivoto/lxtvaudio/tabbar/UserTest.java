/*
 * Drives the user settings screen under Robolectric. One test registers an account, waits for its
 * nickname to show, edits it through the nickname screen, and checks both the stored preference
 * and the server copy. The other spoils the stored token and checks that the screen still loads
 * the nickname. Each test writes the "user" preferences before building UserActivity.
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.loginandregister.userinfo.NickNameActivity;
import com.brivoto.lxtvaudio.tabbar.ui.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class UserTest extends AppTest {
    /** The text of the nickname row as the list shows it. */
    private static String nickRow(ListView list) {
        // Runs pending main-looper work first, so adapter changes the activity has posted reach
        // the list before it is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // A ListView creates its child views only during layout; without this call, getChildAt(0)
        // gives null. The nickname is taken to be row 0, with its text in the row's second child.
        list.layout(0, 0, 1080, 1920);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    @Test
    public void nicknameIsReadEditedAndSaved() throws Exception {
        // The nanoTime suffix gives each run a user name that is not yet registered.
        String name = "user" + System.nanoTime();
        String token = call("newregister", null, "username", name, "pass", "abcd1234", "nick", "小明", "devicecode", "test")
                .getString("token");
        // The account must be in the preferences before setup() starts the screen.
        prefs("user").edit().putString("username", name).putString("token", token).commit();

        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_user_setting);
        // The nickname arrives asynchronously, so the test polls instead of asserting once.
        waitFor(() -> "小明".equals(nickRow(list)));

        // Clicking row 0 must start NickNameActivity for a result; that screen is then built and
        // its result is delivered by hand.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NickNameActivity.class.getName(), edit.intent.getComponent().getClassName());
        // the nickname screen's own result, played back to the user screen
        NickNameActivity nick = Robolectric.buildActivity(NickNameActivity.class, edit.intent).setup().get();
        // The first child of the content root is the nickname layout. Its child 1 is the edit box,
        // and child 2 is the control that ends the screen with a result.
        ViewGroup content = (ViewGroup) ((ViewGroup) nick.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) content.getChildAt(1)).setText("小红");
        content.getChildAt(2).performClick();
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(nick).getResultIntent());
        // There is no wait here, because the list must show the new nickname as soon as the result
        // is received.
        assertEquals("小红", nickRow(list));

        // Finishing saves the change, so both the local preference and the server must then hold
        // the new nickname.
        activity.findViewById(R.id.finsh_btn).performClick();
        waitFor(activity::isFinishing);
        assertEquals("小红", prefs("user").getString("nick", ""));
        assertEquals("小红", call("getNewUserInfo", token).getString("nick"));
    }

    @Test
    public void lapsedTokenIsRefreshedByUserName() throws Exception {
        String name = "lapsed" + System.nanoTime();
        login(name);
        // Sets the server nickname with the valid token. The next line then swaps in a token the
        // server does not know, so the screen's first authorized call fails.
        call("editUserInfo", prefs("user").getString("token", ""), "nick", "小刚", "area", "", "birth", "");
        prefs("user").edit().putString("token", "lapsed").commit();

        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_user_setting);
        // Seeing this nickname shows that the screen got a new token by the stored user name; the
        // name itself must stay unchanged.
        waitFor(() -> "小刚".equals(nickRow(list)));
        assertEquals(name, prefs("user").getString("username", ""));
    }
}
