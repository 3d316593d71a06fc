/*
 * Robolectric tests for the SMS-code screen, run against a test backend that also reports the code
 * it sent. open() starts CheckCodeActivity with the phone, code and login flag as extras, then
 * lets 100 ms pass. A code then arrives either by copying text to the clipboard, which offers a
 * button, or by typing into the PhoneCode boxes. A right code opens the user screen, or when
 * logging in stores a token and opens the main screen; a wrong code shows an error.
 */
package com.brivoto.lxtvaudio.loginandregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.customview.PhoneCode;
import com.brivoto.lxtvaudio.loginandregister.ui.CheckCodeActivity;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.tabbar.ui.UserActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CheckCodeTest extends AppTest {
    private static String newPhone() {
        // 139 plus the last eight digits of nanoTime, zero-padded, gives an 11-digit number
        // unlikely to repeat between runs; a nanoTime ending in 00012345 gives 13900012345.
        return "139" + String.format("%08d", System.nanoTime() % 100000000L);
    }

    /** The code the backend sends to the phone by SMS. */
    private static String smsCode(String phone) throws Exception {
        // Calls the backend's getSmsCode action and reads the code field of its reply.
        return call("getSmsCode", null, "phone", phone).getString("code");
    }

    private static CheckCodeActivity open(String phone, String code, boolean isLogin) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckCodeActivity.class)
                .putExtra("phoneNum", phone).putExtra("code", code).putExtra("isLogin", isLogin);
        CheckCodeActivity activity = Robolectric.buildActivity(CheckCodeActivity.class, intent).setup().get();
        // the clipboard listener is registered 100 ms after start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("sms", text));
        // Idled so the clipboard listener runs before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the code boxes as a person does. */
    private static void type(CheckCodeActivity activity, String code) {
        PhoneCode boxes = activity.findViewById(R.id.phone_code);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (boxes.getChildAt(i) instanceof EditText) {
                ((EditText) boxes.getChildAt(i)).setText(code);
            }
        }
    }

    @Test
    public void copiedCodeFillsTheBoxesAndIsCheckedThenUserScreenOpens() throws Exception {
        String phone = newPhone();
        String code = smsCode(phone);
        CheckCodeActivity activity = open(phone, code, false);
        // a copied link, not text, is passed over
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newIntent("link", new Intent(Intent.ACTION_VIEW)));
        shadowOf(Looper.getMainLooper()).idle();
        // A clip holding an intent has no text to offer, so the code button stays hidden.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.code_btn).getVisibility());
        copy(code);
        Button codeBtn = activity.findViewById(R.id.code_btn);
        assertEquals(View.VISIBLE, codeBtn.getVisibility());
        assertEquals(code, codeBtn.getText().toString());
        codeBtn.performClick();
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.phone_code)).getChildAt(0);
        // The boxes sit in the first child row. Box 5 holds what follows the fifth character,
        // which is the last digit of a six-digit code.
        assertEquals(code.substring(5), ((TextView) row.getChildAt(5)).getText().toString());

        // The code is checked by the backend, so the next screen starts some time after the click.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent user = opened(activity, UserActivity.class);
        // With isLogin false the flow ends in UserActivity, with the phone passed as an extra.
        assertEquals(phone, user.getStringExtra("phone"));
    }

    @Test
    public void codeLoginStoresTheTokenAndOpensTheMainScreen() throws Exception {
        String phone = newPhone();
        String code = smsCode(phone);
        CheckCodeActivity activity = open(phone, code, true);
        type(activity, code);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        opened(activity, TabbarActivity.class);
        // The token must be 32 lowercase hex digits.
        assertTrue(prefs("user").getString("token", "").matches("[0-9a-f]{32}"));
        // the main screen counts the user as signed in
        TabbarActivity main = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        main.findViewById(R.id.btn_3).performClick();
        // Idled so the views changed by the btn_3 click are updated before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(phone, ((TextView) main.findViewById(R.id.name_mine)).getText().toString());
        assertNotEquals("未登录", ((TextView) main.findViewById(R.id.id_iptv)).getText().toString());
    }

    @Test
    public void wrongCodeShowsTheErrorAndAnotherCopiedCodeIsNotOffered() throws Exception {
        // Runs once for registration and once for login, with a new phone each time, so both paths
        // must show the same error.
        for (boolean isLogin : new boolean[]{false, true}) {
            String phone = newPhone();
            String code = smsCode(phone);
            // Picks a six-digit code that differs from the real one, even when the real one is
            // 123456.
            String wrong = code.equals("123456") ? "654321" : "123456";
            CheckCodeActivity activity = open(phone, code, isLogin);
            copy(wrong);
            // Only the code passed in the extras is offered; any other copied code leaves the
            // button hidden.
            assertNotEquals(View.VISIBLE, activity.findViewById(R.id.code_btn).getVisibility());
            type(activity, wrong);
            TextView error = activity.findViewById(R.id.error_tv);
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertEquals("验证码错误!", error.getText().toString());
        }
    }
}
