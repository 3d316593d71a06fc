/*
 * Robolectric tests for registration against the test backend. register() fills in the name,
 * password and confirmation, clicks the button and idles the main looper, so toasts and dialogs
 * are shown before the checks. A new name is stored with its password and token and opens the main
 * screen. Broken rules are toasted with no request sent, on both the register and login screens,
 * and a taken name brings a dialog that opens login with the name.
 */
package com.brivoto.lxtvaudio.loginandregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {
    private static void register(RegisterActivity activity, String name, String psd, String sure) {
        ((EditText) activity.findViewById(R.id.phone_et)).setText(name);
        ((EditText) activity.findViewById(R.id.psd_et)).setText(psd);
        ((EditText) activity.findViewById(R.id.psd_sure_et)).setText(sure);
        activity.findViewById(R.id.regist_btn).performClick();
        // Idled so the main-thread work of the click, such as a toast, has run when register
        // returns.
        ShadowLooper.idleMainLooper();
    }

    private static RegisterActivity open() {
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @Test
    public void registerStoresTheAccountAndOpensTheMainScreen() {
        String name = "reg" + System.nanoTime();
        RegisterActivity activity = open();
        register(activity, name, "abcd1234", "abcd1234");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        opened(activity, TabbarActivity.class);
        assertEquals(name, prefs("user").getString("username", ""));
        assertEquals("abcd1234", prefs("user").getString("password", ""));
        assertTrue(prefs("user").getString("token", "").matches("[0-9a-f]{32}"));
    }

    @Test
    public void nameAndPasswordRulesStopTheRequest() {
        RegisterActivity activity = open();
        // Each case is a name, a password, a confirmation and the expected toast. A one-character
        // name is too short. Passwords of digits only, letters only, seven characters, or with an
        // underscore break the password rule. A valid pair that does not match fails the
        // confirmation check.
        String[][] cases = {
                {"a", "abcd1234", "abcd1234", "用户名必须为2-30位！"},
                {"ab", "12345678", "12345678", "密码必须为8-16位数字、字母组合！"},
                {"ab", "abcdefgh", "abcdefgh", "密码必须为8-16位数字、字母组合！"},
                {"ab", "abc1234", "abc1234", "密码必须为8-16位数字、字母组合！"},
                {"ab", "abcd_1234", "abcd_1234", "密码必须为8-16位数字、字母组合！"},
                {"ab", "abcd1234", "abcd1235", "确认密码与密码不一致！"},
        };
        for (String[] c : cases) {
            // Reset so that a case raising no toast reads null instead of the previous case's
            // text.
            ShadowToast.reset();
            register(activity, c[0], c[1], c[2]);
            assertEquals(c[0] + "/" + c[1], c[3], ShadowToast.getTextOfLatestToast());
        }
        // the login screen checks the same rules on its own
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String[][] loginCases = {{"a", "abcd1234", "用户名必须为2-30位！"}, {"ab", "abcdefgh", "密码必须为8-16位数字、字母组合！"}};
        for (String[] c : loginCases) {
            ((EditText) login.findViewById(R.id.phone_et)).setText(c[0]);
            ((EditText) login.findViewById(R.id.psd_et)).setText(c[1]);
            ShadowToast.reset();
            login.findViewById(R.id.get_code_btn).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // no request went out: the loading dialog of a request never showed
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void takenNameOffersLogin() {
        String name = "taken" + System.nanoTime();
        RegisterActivity first = open();
        register(first, name, "abcd1234", "abcd1234");
        // Waits for the first registration to finish, so the name is taken before the second try.
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);

        RegisterActivity again = open();
        register(again, name, "abcd1234", "abcd1234");
        View root = alertRoot();
        assertTrue(find(root, "该用户已注册,是否直接登录") != null);
        // The dialog's login button passes the name on to LoginActivity as the username extra.
        find(root, "登录").performClick();
        Intent login = opened(again, LoginActivity.class);
        assertEquals(name, login.getStringExtra("username"));
    }
}
