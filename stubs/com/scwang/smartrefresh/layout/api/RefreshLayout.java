// Stand-in for the pull-to-refresh library's layout interface.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {
    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    void finishRefresh();

    void finishRefresh(int delayed, boolean success);
}
