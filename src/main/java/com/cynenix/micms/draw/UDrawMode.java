/*
 * Abstract base for ECG wave drawing modes. It keeps the rectangle that a mode draws into and
 * declares what each mode must supply: a lead count, a minimum wave length, a mapping from an x
 * offset and a value to a screen point, drawing of one wave strip onto a surface, and drawing of
 * the 1 mV mark and the gain/speed text.
 */
package com.cynenix.micms.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class UDrawMode {

    //波形绘制区域（大小）

    protected Rect mWaveArea;
    //波脱状态下的文字信息
    protected String leadOffStr = null;

    public UDrawMode(Rect area) {
        // The Rect is kept by reference, so any later change the caller makes to it also moves the
        // area every subclass draws into.
        mWaveArea = area;
    }

    public abstract int getMinLeadLen();//获得最小的波形长度

    public abstract int getLeadNum();//获得导联数

    //根据横坐标点的位置，获取波形坐标

    public abstract Point calculatePos(int xPos, float cursorX);

    public abstract void drawOnemVLable(Canvas canvas, int color, float bigGridWidth, float wavePixelPerMv);

    public abstract void drawGainAndSpeed(Canvas canvas, int color, String gainText, float wavePixelPerMv);

    public abstract void drawECGWave(int xPos, float[] lastFloats, SurfaceHolder holder, Bitmap cacheCanvas, Paint paint);
}
