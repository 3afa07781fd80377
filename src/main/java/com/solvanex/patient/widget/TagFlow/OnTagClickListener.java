package com.solvanex.patient.widget.TagFlow;

import android.view.View;

/**
 * Interface definition for a callback to be invoked when tag item clicked.
 */
public interface OnTagClickListener {
    /**
     * tag选项点击事件
     * @param parent FlowTagLayout
     * @param view 点击的view
     * @param position 点击的索引位置
     */
    void onItemClick(FlowTagLayout parent, View view, int position);
}
