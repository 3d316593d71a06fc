/*
 * Robolectric tests of NewsActivity, the page viewer. The first test takes the intent the home tab
 * starts for a list item and builds NewsActivity from it. It checks the loaded address, the title
 * and that the error image is hidden, then checks that back returns result 200 with an empty
 * refresh extra. The second test opens a missing page and one on a server that does not answer.
 * Both show the error image in place of the web view, and a back press from the missing page
 * returns refresh "YES".
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The page viewer. */
public class NewsTest extends AppTest {
    @Test
    public void pageTappedOnHomeIsShownAndBackReturnsRefresh() {
        TabbarActivity home = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        ListView list = home.findViewById(R.id.main_list);
        waitFor(() -> list.getAdapter().getCount() > 1);
        ((View) find(list, "如何用语音切换频道").getParent()).performClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;

        // The same intent the home tab produced is given to a new NewsActivity, standing in for
        // the start.
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        WebView web = news.findViewById(R.id.webview1);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        assertEquals("如何用语音切换频道", ((TextView) news.findViewById(R.id.text_title)).getText().toString());
        assertEquals(View.GONE, news.findViewById(R.id.error_img).getVisibility());

        news.findViewById(R.id.back_btn).performClick();
        assertTrue(news.isFinishing());
        assertEquals(200, shadowOf(news).getResultCode());
        // An empty refresh extra after a good load is what the home tab treats as "no reload".
        assertEquals("", shadowOf(news).getResultIntent().getStringExtra("refresh"));
    }

    @Test
    public void missingOrUnreachablePageShowsErrorImage() {
        // the object store's NoSuchKey answer: error image, and back asks the home tab to reload
        NewsActivity missing = open(System.getProperty("lxtvaudio.server") + "missing/guide/old-remote.html");
        waitFor(() -> missing.findViewById(R.id.error_img).getVisibility() == View.VISIBLE);
        // On a missing page the web view is hidden as well as the error image shown.
        assertEquals(View.GONE, missing.findViewById(R.id.webview1).getVisibility());
        missing.findViewById(R.id.back_btn).performClick();
        assertEquals("YES", shadowOf(missing).getResultIntent().getStringExtra("refresh"));

        // Nothing answers at this address, so the request fails instead of returning an error
        // page.
        NewsActivity unreachable = open("http://127.0.0.1:1/news/gone.html");
        waitFor(() -> unreachable.findViewById(R.id.error_img).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unreachable.findViewById(R.id.webview1).getVisibility());
        // No address ever reached the web view, so the failure is found before anything is loaded.
        assertNull(shadowOf((WebView) unreachable.findViewById(R.id.webview1)).getLastLoadedUrl());
    }

    private static NewsActivity open(String url) {
        Intent intent = new Intent().putExtra("url", url).putExtra("title", "资讯");
        return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
    }
}
