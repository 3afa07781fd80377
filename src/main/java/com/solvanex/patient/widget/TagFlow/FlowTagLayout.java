/*
 * Creates one child per adapter item, keeps the checked positions in a list and mirrors that list
 * onto each child's selected state. reload rebuilds the children on every adapter change and
 * clears the checks. Taps go through toggle, and the setSelectPositon methods replace the list;
 * both paths end in changed, which redraws the children and tells the listener. onMeasure and
 * onLayout share one wrap rule.
 */
package com.solvanex.patient.widget.TagFlow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.solvanex.patient.activity.mcenter.Data.MyHealthOptionItemsitem;
import com.solvanex.patient.data.TagData;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its adapter's tag views out in rows that wrap. In mode 1 one tag can be checked, in mode 2
 * any number; a tap toggles a tag and the listener gets the checked positions.
 */
public class FlowTagLayout extends ViewGroup {
    private ListAdapter mAdapter;
    /**
     * 0, the default, ignores taps; 1 keeps at most one tag checked; 2 lets any number be checked.
     */
    private int mTagCheckMode;
    private OnTagSelectListener mOnTagSelectListener;
    /**
     * Holds child indexes, so every entry must be below getChildCount(). reload empties it because
     * old positions do not carry over to new children.
     */
    private final List<Integer> mChecked = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }
    };

    public FlowTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTagCheckedMode(int mode) {
        mTagCheckMode = mode;
    }

    public void setOnTagSelectListener(OnTagSelectListener listener) {
        mOnTagSelectListener = listener;
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // The adapter must be non-null. Registering here makes later notifyDataSetChanged calls
        // rebuild the tags through mObserver.
        mAdapter.registerDataSetObserver(mObserver);
        reload();
    }

    /** Checks the tag at the position alone. */
    public void setSelectPositon(int position) {
        mChecked.clear();
        // An out-of-range position, such as -1, leaves nothing checked, and the listener is still
        // notified, with an empty list.
        if (position >= 0 && position < getChildCount()) {
            mChecked.add(position);
        }
        changed();
    }

    /** Checks the tags whose item is marked isselect "1". */
    public void setSelectPositon(List<MyHealthOptionItemsitem> items) {
        mChecked.clear();
        for (int i = 0; i < items.size() && i < getChildCount(); i++) {
            if ("1".equals(items.get(i).isselect)) {
                mChecked.add(i);
            }
        }
        changed();
    }

    /** Checks the tags whose TagData is marked isselect "1". */
    public void setSelectPositons(ArrayList<TagData> items) {
        mChecked.clear();
        for (int i = 0; i < items.size() && i < getChildCount(); i++) {
            if ("1".equals(items.get(i).isselect)) {
                mChecked.add(i);
            }
        }
        changed();
    }

    public void clearAllOption() {
        mChecked.clear();
        // Unlike the setters, this only redraws, so the listener is not told that the checks were
        // cleared.
        showChecked();
    }

    private void reload() {
        removeAllViews();
        mChecked.clear();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            View child = mAdapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(position);
                }
            });
            addView(child);
        }
    }

    private void toggle(int position) {
        if (mTagCheckMode == 0) {
            return;
        }
        if (mChecked.contains(position)) {
            // Boxing to Integer makes List.remove drop the value rather than the element at that
            // index; remove(position) would remove by index instead.
            mChecked.remove(Integer.valueOf(position));
        } else {
            if (mTagCheckMode == 1) {
                // In single mode, checking a new tag first unchecks the old one, while tapping the
                // checked tag simply unchecks it.
                mChecked.clear();
            }
            mChecked.add(position);
        }
        changed();
    }

    private void changed() {
        showChecked();
        if (mOnTagSelectListener != null) {
            // The listener gets a copy, so changing that list cannot alter the layout's own
            // checks.
            mOnTagSelectListener.onItemSelect(this, new ArrayList<>(mChecked));
        }
    }

    private void showChecked() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(mChecked.contains(i));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, rowHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // Wraps only when the width is bounded and the row already holds a child, so a child
            // wider than the row gets a row to itself rather than an empty row first. Example:
            // with 300 pixels of room and tags 120, 120 and 100 wide, x reaches 240; 240 plus 100
            // exceeds 300, so the third tag starts a second row.
            if (bounded && x > 0 && x + w > maxWidth) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += w;
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, h);
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
