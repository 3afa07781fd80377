/*
 * Reads the default display's metrics once, in the constructor, and derives from them the
 * orientation, the size of small ECG grid cells, how many cells fit across the screen, and dialog
 * sizes. Each getter uses that captured snapshot, so a rotation after construction is not seen
 * until a new instance is made.
 */
package com.cynenix.micms.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class WindowUtil {

    private WindowManager mWindowManager;
    private DisplayMetrics mMetrics;
    @SuppressWarnings("unused")
    private Context mContext;

    public WindowUtil(Context context) {
        this.mContext = context;
        this.mWindowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        this.mMetrics = new DisplayMetrics();
        this.mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
    }

    public boolean isHorizontal() {
        // Equal width and height counts as not horizontal.
        if (getWindowWidth() > getWindowHeight()) {
            return true;
        }
        return false;
    }

    public int getWindowWidth() {
        return this.mMetrics.widthPixels;
    }

    public int getWindowHeight() {
        return this.mMetrics.heightPixels;
    }

    /**
     * 得到缩放比例
     */
    public float caculateScale() {
        return this.mMetrics.density;
    }

    public float getSampleCellWidth() {
        float sampleWidth = 0f;
        if (isHorizontal()) {
            sampleWidth = (float) getWindowHeight();
        }
        else {
            sampleWidth = (float) getWindowWidth();
        }
        // Uses the shorter side over 80 below 600 px, else over 110; a 1080 px side gives about
        // 9.82 px per cell.
        return sampleWidth / (sampleWidth < 600 ? 80 : 110);
    }

    public int getSmallGridNum(Context context) {
        int smallGridNum = 0;
        // Truncates width over cell size: 1920 wide landscape with 1080 high gives 1920 / 9.82, so
        // 195 cells.
        smallGridNum = (int) (getWindowWidth() / getSampleCellWidth());
        return smallGridNum;
    }

    public void setDialogSize(Dialog dialog) {
        if (dialog != null) {
            // 设置Dialog的(宽,高)
            dialog.getWindow().setLayout((int) (this.mMetrics.widthPixels * 0.96), (int) (this.mMetrics.heightPixels * 0.82));
        }
    }
    
    //宽度是屏幕宽度的0.96，高度随内容变化
    public void setWrapDialog(Dialog dialog) {
        if (dialog != null) {
            // Only the width is fixed at 96% of the screen; the height follows content.
            dialog.getWindow().setLayout((int) (this.mMetrics.widthPixels * 0.96),  WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
