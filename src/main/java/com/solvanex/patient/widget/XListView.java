/*
 * Adds two plain TextView rows, an unselectable header and an unselectable footer, whose text
 * reports the current state. A refresh starts when a touch is released after a downward drag of
 * more than PULL_DISTANCE while the header row is the first visible. A load starts on a footer
 * tap. mRefreshing and mLoading block repeats until the caller calls stopRefresh or stopLoadMore.
 */
package com.solvanex.patient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanex.patient.R;

/**
 * ListView with a refresh header (always the row at position 0) and a load-more footer: pulling
 * down at the top asks the listener to refresh, tapping the footer asks it to load more; each
 * state lasts until the caller stops it.
 */
public class XListView extends ListView {
    /**
     * In raw pixels, not dp, so the drag needed varies with screen density.
     */
    private static final int PULL_DISTANCE = 120;
    private final TextView mHeader;
    private final TextView mFooter;
    private IXListViewListener mListener;
    private boolean mPullRefresh;
    private boolean mPullLoad;
    private boolean mRefreshing;
    private boolean mLoading;
    private float mDownY;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeader = row(context);
        mFooter = row(context);
        addHeaderView(mHeader, null, false);
        addFooterView(mFooter, null, false);
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a load runs or when loading is disabled, so repeated taps start
                // only one load.
                if (mPullLoad && !mLoading && mListener != null) {
                    mLoading = true;
                    mFooter.setText(R.string.xlistview_loading);
                    mListener.onLoadMore();
                }
            }
        });
        // Sets the initial texts: the idle header and the no-more footer, with loading off.
        stopRefresh();
        setPullLoadEnable(false);
    }

    private static TextView row(Context context) {
        TextView row = new TextView(context);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, 24, 0, 24);
        return row;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    /**
     * Off by default, so pulling does nothing until this is called with true.
     */
    public void setPullRefreshEnable(boolean enable) {
        mPullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoad = enable;
        mFooter.setText(enable ? R.string.xlistview_load_more : R.string.xlistview_no_more);
    }

    public void stopRefresh() {
        mRefreshing = false;
        mHeader.setText(R.string.xlistview_pull_refresh);
    }

    public void stopLoadMore() {
        mLoading = false;
        // Reapplies the current flag, which turns the footer text back from loading to load-more
        // or no-more.
        setPullLoadEnable(mPullLoad);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && mPullRefresh && !mRefreshing
                && getFirstVisiblePosition() == 0 && ev.getY() - mDownY > PULL_DISTANCE && mListener != null) {
            mRefreshing = true;
            mHeader.setText(R.string.xlistview_refreshing);
            mListener.onRefresh();
        }
        // Always defers to ListView, so scrolling keeps working whether or not a refresh began.
        return super.onTouchEvent(ev);
    }
}
