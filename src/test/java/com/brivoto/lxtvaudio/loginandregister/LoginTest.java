package com.brivoto.lxtvaudio.loginandregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.RegisterActivity;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginTest extends AppTest {
    /** Registers a user at the backend directly and returns the reply's data. */
    private static JSONObject registerAtBackend(String name, String pass) throws Exception {
        Request request = new Request.Builder().url(System.getProperty("lxtvaudio.server") + "TV/itf/newregister")
                .post(new FormBody.Builder().add("username", name).add("pass", pass).add("devicecode", "test").build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("data");
        }
    }

    private static LoginActivity login(String name, String psd) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone_et)).setText(name);
        ((EditText) activity.findViewById(R.id.psd_et)).setText(psd);
        activity.findViewById(R.id.get_code_btn).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheTokenAndOpensTheMainScreen() throws Exception {
        String name = "login" + System.nanoTime();
        String oldToken = registerAtBackend(name, "abcd1234").getString("token");
        LoginActivity activity = login(name, "abcd1234");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TabbarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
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
        assertTrue(findText(root, "该用户尚未注册,请先去注册！") != null);
        findText(root, "注册").performClick();
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(name, register.getStringExtra("username"));

        registerAtBackend(name, "abcd1234");
        LoginActivity wrong = login(name, "abcd9999");
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(wrong).getNextStartedActivity());
    }

    /** Waits for the app's prompt (not the loading dialog) and returns its views. */
    private static View alertRoot() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof LoadingDialog));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
