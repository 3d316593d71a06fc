package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import com.brivoto.lxtvaudio.utils.KeyUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class CleverTest extends AppTest {
    @Test
    public void smartHomeShowsTheSpeakerAndUnbindsIt() throws Exception {
        String name = "yx" + System.nanoTime();
        String token = login(name);
        call("TV/itf/bindNewIptv", token, "account", "iptv" + name);
        String sn = "SN" + name;
        call("wxcm_tvspirit/deviceReg", "", "data", new KeyUtils().EncodeHttpDate(new JSONObject()
                .put("fc", "fc1").put("pk", "pk1").put("ak", sn).put("sk", "sk1").toString()));
        call("TV/itf/bindNewSn", token, "sn", sn, "fc", "fc1", "pk", "pk1", "sk", "sk1");
        prefs("device").edit().putString("account", "iptv" + name).putString("sn", sn)
                .putString("fc", "fc1").putString("pk", "pk1").putString("sk", "sk1").commit();

        ActivityController<TabbarActivity> c = Robolectric.buildActivity(TabbarActivity.class).setup();
        TabbarActivity a = c.get();
        a.findViewById(R.id.btn_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = a.findViewById(R.id.yx_statu_tv);
        waitFor(() -> status.getText().toString().equals("已连接"));
        // the fragment asks once; the activity's 2 s loop asks again
        status.setText("");
        waitFor(() -> status.getText().toString().equals("已连接"));

        View speaker = a.findViewById(R.id.yx_bg);
        speaker.performClick();
        opened(a, DeviceSettingActivity.class);
        a.findViewById(R.id.add_device).performClick();
        opened(a, AddDeviceActivity.class);

        speaker.performLongClick();
        View unbind = a.findViewById(R.id.jb_img);
        assertEquals(View.VISIBLE, unbind.getVisibility());
        unbind.performClick();
        tap("解绑");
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
        tap("去绑定");
        opened(a, OptionSelActivity.class);
        assertNull(shadowOf(a).getNextStartedActivity());
        c.destroy();
    }

    /** The activity this one started last, checked to be of class c. */
    private static Intent opened(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String login(String name) throws Exception {
        String token = new JSONObject(call("TV/itf/newregister", "", "username", name, "pass", "pw1",
                "devicecode", KeyUtils.getDeviceID())).getJSONObject("data").getString("token");
        prefs("user").edit().putString("username", name).putString("password", "pw1").putString("token", token).commit();
        return token;
    }

    private static String call(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        return new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("lxtvaudio.server") + path)
                .header("Authorization", token).post(body.build()).build()).execute().body().string();
    }

    /** Clicks the last view showing this text in the dialog shown last (its buttons come after its message). */
    private static void tap(String text) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
    }
}
