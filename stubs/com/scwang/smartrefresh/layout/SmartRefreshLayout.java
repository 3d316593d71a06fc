// Stand-in for the pull-to-refresh library's layout: androidx SwipeRefreshLayout does the gesture
// and the spinner.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {
    private com.scwang.smartrefresh.layout.listener.OnRefreshListener listener;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener type is written in full: inside this class the short name means the inherited
     * SwipeRefreshLayout.OnRefreshListener. SwipeRefreshLayout would call its own listener only
     * when the spinner's view animation ends, which a host that draws no frames (Robolectric)
     * never reaches; so the pull is reported when it is let go and the spinner starts.
     */
    @Override
    public RefreshLayout setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.onTouchEvent(ev);
        if (!wasRefreshing && isRefreshing() && listener != null) {
            listener.onRefresh(this);
        }
        return handled;
    }

    @Override
    public void finishRefresh() {
        setRefreshing(false);
    }

    /**
     * Stops the spinner after the delay. The spinner has no failure look, so success changes
     * nothing.
     */
    @Override
    public void finishRefresh(int delayed, boolean success) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(false);
            }
        }, delayed);
    }
}
