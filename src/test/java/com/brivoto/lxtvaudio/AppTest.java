package com.brivoto.lxtvaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.brivoto.lxtvaudio.customview.LoadingDialog;
import com.brivoto.lxtvaudio.utils.KeyUtils;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the screen tests: the backend stand-in on 127.0.0.1, the app pointed at it, and a wait
 * that runs the main looper until the screen shows a network call's result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            backend = BackendServer.start(0);
            System.setProperty("lxtvaudio.server", "http://127.0.0.1:" + backend.port() + "/");
        }
    }

    protected static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for this long, while replies from other threads come in. */
    protected static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A plain call (TV/itf/...) to the backend, with the token as Authorization if given: checked to succeed, returns its data. */
    protected static JSONObject call(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request.Builder request = new Request.Builder().post(body.build())
                .url(System.getProperty("lxtvaudio.server") + "TV/itf/" + path);
        if (token != null) {
            request.header("Authorization", token);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            JSONObject reply = new JSONObject(response.body().string());
            assertEquals(reply.toString(), 20000, reply.getInt("code"));
            return reply.optJSONObject("data");
        }
    }

    /** A speaker's call (wxcm_tvspirit/...) to the backend, its data encoded as the speaker does. */
    protected static void encoded(String path, JSONObject data) throws Exception {
        FormBody body = new FormBody.Builder().add("data", new KeyUtils().EncodeHttpDate(data.toString())).build();
        new OkHttpClient().newCall(new Request.Builder().post(body)
                .url(System.getProperty("lxtvaudio.server") + "wxcm_tvspirit/" + path).build()).execute().close();
    }

    /** Registers this user (password pw1, on this phone) and stores the login as the app does; returns the token. */
    protected static String login(String name) throws Exception {
        String token = call("newregister", null, "username", name, "pass", "pw1", "devicecode", KeyUtils.getDeviceID()).getString("token");
        prefs("user").edit().putString("username", name).putString("password", "pw1").putString("token", token).commit();
        return token;
    }

    /** Registers a speaker and stores its ids, and the IPTV account if given, as the app does; returns its sn. */
    protected static String speaker(String account) throws Exception {
        String sn = "sn" + System.nanoTime();
        encoded("deviceReg", new JSONObject().put("fc", "fc1").put("pk", "pk1").put("ak", sn).put("sk", "sk1"));
        prefs("device").edit().putString("fc", "fc1").putString("pk", "pk1").putString("sk", "sk1").putString("sn", sn)
                .putString("account", account).commit();
        return sn;
    }

    /** The activity this one started last, checked to be of class c. */
    protected static Intent opened(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The first visible view showing exactly this text in this view tree, or null. */
    protected static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The views of a dialog on screen that shows this text, or null. */
    protected static View dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                return dialog.getWindow().getDecorView();
            }
        }
        return null;
    }

    /** Waits for the app's prompt (not the loading dialog) and returns its views. */
    protected static View alertRoot() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof LoadingDialog));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The last view showing this text in the dialog shown last, if on screen (its buttons come after its message), or null. */
    protected static View inDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        if (d != null && d.isShowing()) {
            d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
