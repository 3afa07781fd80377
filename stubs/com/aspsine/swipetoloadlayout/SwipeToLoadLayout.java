/*
 * Stand-in for the swipetoloadlayout library (no registry serves it), written for this project:
 * a vertical layout around its children (header, the list with id swipe_target, footer). Switching
 * refreshing or loading-more on calls the listener back, as the library does once its header or
 * footer has shown; switching it off ends the state. There is no pull gesture.
 */
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SwipeToLoadLayout extends LinearLayout {
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mRefreshing;
    private boolean mLoadingMore;

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        boolean start = refreshing && !mRefreshing;
        mRefreshing = refreshing;
        if (start && mRefreshListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    mRefreshListener.onRefresh();
                }
            });
        }
    }

    public void setLoadingMore(boolean loadingMore) {
        boolean start = loadingMore && !mLoadingMore;
        mLoadingMore = loadingMore;
        if (start && mLoadMoreListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    mLoadMoreListener.onLoadMore();
                }
            });
        }
    }
}
