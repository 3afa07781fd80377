package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Stands in for com.zhy.view.flowlayout's TagAdapter: the tags' items, views and selection. */
public abstract class TagAdapter<T> {
    final List<T> mDatas;
    final Set<Integer> mChecked = new HashSet<>();
    TagFlowLayout mLayout;

    public TagAdapter(List<T> datas) {
        mDatas = datas;
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void setSelectedList(int... poslist) {
        mChecked.clear();
        for (int pos : poslist) {
            mChecked.add(pos);
        }
        if (mLayout != null) {
            mLayout.showSelection();
        }
    }
}
