/*
 * Robolectric tests for the start screen, which offers login and registration behind a privacy
 * notice and an agreement tick. The privacy answer is stored as the string true or false under
 * isDLXY in the data prefs, and a stored acceptance hides the notice on the next start. Login and
 * register need the read box ticked first. The link spans in two text views open NewsActivity with
 * the NetUrl address as the url extra.
 */
package com.brivoto.lxtvaudio.loginandregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.loginandregister.ui.LoginActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.RegisterActivity;
import com.brivoto.lxtvaudio.loginandregister.ui.SelectActivity;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;
import com.brivoto.lxtvaudio.utils.network.NetUrl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SelectTest extends AppTest {
    private static SelectActivity open() {
        return Robolectric.buildActivity(SelectActivity.class).setup().get();
    }

    @Test
    public void acceptedPrivacyIsRememberedAndTickedAgreementOpensLoginAndRegister() {
        SelectActivity select = open();
        assertEquals(View.VISIBLE, select.findViewById(R.id.rt_ys).getVisibility());
        select.findViewById(R.id.bt_yes).performClick();
        assertEquals("true", prefs("data").getString("isDLXY", ""));

        select.findViewById(R.id.login_btn).performClick();
        assertEquals("请先同意用户协议和登录协议", ShadowToast.getTextOfLatestToast());
        // Without the tick the click only shows a toast, so no activity was started.
        assertNull(shadowOf(select).getNextStartedActivity());

        select.findViewById(R.id.read_btn).performClick();
        select.findViewById(R.id.login_btn).performClick();
        opened(select, LoginActivity.class);
        select.findViewById(R.id.regist_btn).performClick();
        opened(select, RegisterActivity.class);

        // A second activity, opened after acceptance, reads the stored answer and hides the
        // notice.
        assertEquals(View.GONE, open().findViewById(R.id.rt_ys).getVisibility());
    }

    @Test
    public void declinedPrivacyClosesTheScreenAndShowsAgain() {
        SelectActivity select = open();
        select.findViewById(R.id.bt_no).performClick();
        assertEquals("false", prefs("data").getString("isDLXY", ""));
        assertTrue(select.isFinishing());
        assertEquals(View.VISIBLE, open().findViewById(R.id.rt_ys).getVisibility());
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        SelectActivity select = open();
        assertEquals(NetUrl.userAgreement, clickLink(select, R.id.comment_tv, "用户协议").getStringExtra("url"));
        assertEquals(NetUrl.loginAgreement, clickLink(select, R.id.comment_tv, "登录协议").getStringExtra("url"));
        assertEquals(NetUrl.privacyPolicy, clickLink(select, R.id.tv_content, "《隐私协议》").getStringExtra("url"));
    }

    /** Taps the link span over the given text and returns the NewsActivity intent it starts. */
    private static Intent clickLink(SelectActivity select, int id, String link) {
        TextView tv = select.findViewById(id);
        Spanned text = (Spanned) tv.getText();
        // Compares the exact text each ClickableSpan covers, so the privacy link must be given
        // with its brackets to match.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(link)) {
                // onClick is called on the span itself instead of sending a touch at its position.
                span.onClick(tv);
            }
        }
        return opened(select, NewsActivity.class);
    }
}
