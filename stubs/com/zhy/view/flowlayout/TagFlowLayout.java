package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stands in for com.zhy.view.flowlayout's TagFlowLayout: one view per tag from its adapter; a tap
 * makes the tag the selected one, then tells the listener.
 */
public class TagFlowLayout extends FlowLayout {
    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter mAdapter;
    private OnTagClickListener mListener;

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mListener = listener;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(TagAdapter adapter) {
        mAdapter = adapter;
        adapter.mLayout = this;
        removeAllViews();
        for (int i = 0; i < adapter.mDatas.size(); i++) {
            final int position = i;
            final View tag = adapter.getView(this, i, adapter.mDatas.get(i));
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap makes this the only selected tag, even if it was already selected,
                    // whereas the library's TagFlowLayout by default toggles the tapped tag and
                    // keeps the other selections.
                    mAdapter.setSelectedList(position);
                    if (mListener != null) {
                        mListener.onTagClick(tag, position, TagFlowLayout.this);
                    }
                }
            });
            addView(tag);
        }
        showSelection();
    }

    void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(mAdapter.mChecked.contains(i));
        }
    }
}
