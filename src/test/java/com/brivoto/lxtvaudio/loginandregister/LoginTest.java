/*
 * Robolectric tests for password login against the test backend; login() types a name and password
 * into LoginActivity and clicks the button. A registered user gets a new token, stored with the
 * name in the user prefs, and the main screen. An unknown name gets a dialog that opens
 * registration with the name, and a wrong password gets a toast and no new screen.
 */
package com.brivoto.lxtvaudio.loginandregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.RegisterActivity;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    private static LoginActivity login(String name, String psd) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone_et)).setText(name);
        ((EditText) activity.findViewById(R.id.psd_et)).setText(psd);
        activity.findViewById(R.id.get_code_btn).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheTokenAndOpensTheMainScreen() throws Exception {
        // nanoTime keeps each run's name unused on the backend.
        String name = "login" + System.nanoTime();
        // Registers the account through the backend first, keeping its token to show that login
        // issues a different one.
        String oldToken = call("newregister", null, "username", name, "pass", "abcd1234", "devicecode", "test").getString("token");
        LoginActivity activity = login(name, "abcd1234");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        opened(activity, TabbarActivity.class);
        assertEquals(name, prefs("user").getString("username", ""));
        String token = prefs("user").getString("token", "");
        assertTrue(token.matches("[0-9a-f]{32}"));
        assertNotEquals(oldToken, token);
    }

    @Test
    public void unknownUserIsOfferedRegistrationAndWrongPasswordIsToasted() throws Exception {
        String name = "nobody" + System.nanoTime();
        LoginActivity activity = login(name, "abcd1234");
        View root = alertRoot();
        assertTrue(find(root, "该用户尚未注册,请先去注册！") != null);
        // The dialog's register button passes the typed name on as the username extra.
        find(root, "注册").performClick();
        Intent register = opened(activity, RegisterActivity.class);
        assertEquals(name, register.getStringExtra("username"));

        // Registers the name now, so the next login fails on the password rather than on the user.
        call("newregister", null, "username", name, "pass", "abcd1234", "devicecode", "test");
        LoginActivity wrong = login(name, "abcd9999");
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(wrong).getNextStartedActivity());
    }
}
