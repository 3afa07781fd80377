package com.solvanex.patient.widget.TagFlow;

/**
 * Interface definition for init selected tag.
 */
public interface OnInitSelectedPosition {
    /**
     * 是否默认选中
     * @param position 索引位置
     * @return 是否默认选中，true选中，false没选中
     */
    boolean isSelectedPosition(int position);
}
