package com.torbelio.library.ui.views;

/** Called when the list is pulled down past the header and released. */
public interface PullRefreshListener {
    void onRefresh();
}
