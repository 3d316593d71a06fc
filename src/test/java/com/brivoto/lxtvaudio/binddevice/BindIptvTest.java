package com.brivoto.lxtvaudio.binddevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.binddevice.ui.BindFinshActivity;
import com.brivoto.lxtvaudio.binddevice.ui.DetailOptionActivity;
import com.brivoto.lxtvaudio.binddevice.ui.OptionSelActivity;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.google.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BindIptvTest extends AppTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.VIBRATE};

    @Test
    public void bindsTheIptvAccountByScanningItsCode() throws Exception {
        String token = login("qr" + System.nanoTime());
        OptionSelActivity o = Robolectric.buildActivity(OptionSelActivity.class).setup().get();
        o.findViewById(R.id.yd_tv).performClick();
        o.findViewById(R.id.img_2).performClick();
        Intent toDetail = opened(o, DetailOptionActivity.class);
        assertEquals(R.drawable.yidong30neirong, toDetail.getIntExtra("pic", 0));
        DetailOptionActivity d = Robolectric.buildActivity(DetailOptionActivity.class, toDetail).setup().get();

        d.findViewById(R.id.scan_btn).performClick();
        inDialog("我知道了，去设置").performClick();
        assertArrayEquals(CAMERA, shadowOf(d).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        d.onRequestPermissionsResult(1, CAMERA, new int[]{0, 0});
        String code = "box" + System.nanoTime();
        scan(d, code);
        Intent toFinish = opened(d, BindFinshActivity.class);
        assertEquals(1, toFinish.getIntExtra("type", 0));

        BindFinshActivity b = Robolectric.buildActivity(BindFinshActivity.class, toFinish).setup().get();
        TextView next = b.findViewById(R.id.next_btn);
        waitFor(() -> next.getText().toString().equals("下一步"));
        assertEquals("已成功绑定机顶盒", ((TextView) b.findViewById(R.id.result)).getText().toString());
        assertEquals(code, call("getNewUserBinds", token).getString("account"));
        next.performClick();
        opened(b, TabbarActivity.class);

        // the camera notice comes only once
        int dialogs = ShadowDialog.getShownDialogs().size();
        d.findViewById(R.id.scan_btn).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        opened(d, CaptureActivity.class);
    }

    @Test
    public void aRejectedCodeOffersARescan() throws Exception {
        login("bad" + System.nanoTime());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // a code the backend does not take ("二维码无效")
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindFinshActivity.class)
                .putExtra("type", 1).putExtra("content", " ");
        BindFinshActivity b = Robolectric.buildActivity(BindFinshActivity.class, intent).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("二维码无效", ShadowToast.getTextOfLatestToast());
        assertEquals("绑定机顶盒失败，请重试", ((TextView) b.findViewById(R.id.result)).getText().toString());
        TextView next = b.findViewById(R.id.next_btn);
        assertEquals("重新扫码", next.getText().toString());

        next.performClick();
        scan(b, "box" + System.nanoTime());
        waitFor(() -> next.getText().toString().equals("下一步"));
    }

    /** Plays the scanner screen this activity started last: types the code, OK, hands the result back. */
    private static void scan(Activity from, String code) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        Activity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // the stand-in screen: hint, code field, OK button
        ViewGroup screen = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) screen.getChildAt(1)).setText(code);
        screen.getChildAt(2).performClick();
        shadowOf(from).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
