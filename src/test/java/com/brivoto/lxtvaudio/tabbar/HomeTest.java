/*
 * Robolectric tests of the home tab of TabbarActivity: its banner, its content list,
 * pull-to-refresh and the results that come back from NewsActivity. openHome builds the activity
 * and waits for content. It then registers a DataSetObserver on the list adapter that counts
 * onChanged calls in reloads. Because of this order, each test counts only the reloads that happen
 * after the first load. Taps on list items and on banner pages start NewsActivity for a result,
 * and a result whose refresh extra is "YES" must cause a reload.
 */
package com.brivoto.lxtvaudio.tabbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.brivoto.lxtvaudio.AppTest;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.tabbar.main.TabbarActivity;
import com.brivoto.lxtvaudio.tabbar.ui.NewsActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The home tab's banner and content list. */
public class HomeTest extends AppTest {
    private TabbarActivity activity;
    private ListView list;
    /**
     * JUnit makes a new instance for each test, so the counter starts at 0 every time.
     */
    private final AtomicInteger reloads = new AtomicInteger();

    private void openHome() {
        activity = Robolectric.buildActivity(TabbarActivity.class).setup().get();
        list = activity.findViewById(R.id.main_list);
        // A count above 1 means content rows have arrived beside the banner header, so the first
        // fill happens before the observer exists and is not counted.
        waitFor(() -> list.getAdapter().getCount() > 1);
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloads.incrementAndGet();
            }
        });
        // Main-thread work still queued from the first load runs now, before any test acts on the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeListOpensTappedItemInPageViewer() {
        openHome();
        // the banner header plus one row per non-carousel section
        assertEquals(3, list.getAdapter().getCount());
        ((View) find(list, "如何用语音切换频道").getParent()).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        // The address is the lxtvaudio.server system property followed by the item's path.
        assertEquals(System.getProperty("lxtvaudio.server") + "news/voice-channel.html", intent.getStringExtra("url"));
        assertEquals("如何用语音切换频道", intent.getStringExtra("title"));
    }

    @Test
    public void bannerPageOpensItsOwnLinkAndItsRefreshYesReloads() {
        openHome();
        // The banner view's first child is its ViewPager, which holds three pages.
        ViewPager pager = (ViewPager) ((ViewGroup) activity.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        // With smooth scrolling off, page 1 is at once the current page. Its left edge equals the
        // pager's scrollX; for example, with 720 px pages, scrollX is 720 and only the child at
        // left 720 is clicked.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pager.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(System.getProperty("lxtvaudio.server") + "news/banner2.html", intent.getStringExtra("url"));
        // the banner's page viewer reports back to the fragment itself
        shadowOf(activity).receiveResult(intent, 200, new Intent().putExtra("refresh", "YES"));
        waitFor(() -> reloads.get() > 0);
    }

    @Test
    public void pullToRefreshReloadsAndReplacesContent() {
        openHome();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // The drag goes down from y 10 to 1000 in 20 px steps, with event times t+y at one x. That
        // is far past the refresh trigger distance, so the release starts a refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        // The test waits for both a reload and the end of the spinner, so the count below is read
        // after the refresh ends.
        waitFor(() -> reloads.get() > 0 && !refresh.isRefreshing());
        // The count is still 3 after the refresh, so new content replaces the rows instead of
        // being added to them.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void pageViewerResultReloadsOnlyOnRefreshYes() {
        openHome();
        ((View) find(list, "如何用语音切换频道").getParent()).performClick();
        ShadowActivity.IntentForResult news = shadowOf(activity).getNextStartedActivityForResult();
        // The first result carries an empty refresh extra, which must not reload; only the second
        // result, with "YES", may.
        shadowOf(activity).receiveResult(news.intent, 200, new Intent().putExtra("refresh", ""));
        ((View) find(list, "如何用语音切换频道").getParent()).performClick();
        news = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(news.intent, 200, new Intent().putExtra("refresh", "YES"));
        waitFor(() -> reloads.get() > 0);
        // a reload for the first result would have been asked for first
        runFor(500);
        // Exactly one reload after the extra 500 ms shows that the empty result was ignored and
        // that no reload was repeated.
        assertEquals(1, reloads.get());
        assertFalse(activity.isFinishing());
    }
}
