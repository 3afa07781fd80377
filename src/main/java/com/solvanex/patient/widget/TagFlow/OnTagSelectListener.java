package com.solvanex.patient.widget.TagFlow;

import java.util.List;

/**
 * Interface definition for a callback to be invoked when a tag is selected.
 */
public interface OnTagSelectListener {
    /**
     * 选择事件
     * @param parent FlowTagLayout
     * @param selectedList 对应选中Tag索引集合
     */
    void onItemSelect(FlowTagLayout parent, List<Integer> selectedList);
}
