/*
 * Stand-in for the Android Support Library (support-v4) class of this name, which the banner slider
 * (com.daimajia.slider 1.1.5) is built against; its releases come from no registry reached here.
 * Only the members the slider calls, each doing the platform call it stands for.
 */
package android.support.v4.view.accessibility;

import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {
    private final AccessibilityRecord record;

    private AccessibilityRecordCompat(AccessibilityRecord record) {
        this.record = record;
    }

    public static AccessibilityRecordCompat obtain() {
        return new AccessibilityRecordCompat(AccessibilityRecord.obtain());
    }

    public void setFromIndex(int index) {
        record.setFromIndex(index);
    }

    public void setToIndex(int index) {
        record.setToIndex(index);
    }

    public void setItemCount(int count) {
        record.setItemCount(count);
    }

    public void setScrollable(boolean scrollable) {
        record.setScrollable(scrollable);
    }
}
