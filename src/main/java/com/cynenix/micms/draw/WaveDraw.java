/*
 * Single-lead drawing mode built on UDrawMode. calculatePos maps an x offset and a value into the
 * wave area with the baseline at its vertical middle. drawECGWave repaints one vertical strip of a
 * SurfaceView by locking only that rectangle, clearing it, copying the matching part of the grid
 * bitmap and drawing the new line segments. The gain/speed text and the 1 mV mark are drawn onto a
 * canvas the caller supplies.
 */
package com.cynenix.micms.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

public class WaveDraw extends UDrawMode {
    //单导联模式
    private final int LEAD_NUM = 1;

    public WaveDraw(Rect area) {
        super(area);
    }

    //根据xPos和cursorX计算出波形图的像的坐标值
    public Point calculatePos(int xPos, float cursorX) {
        // Screen y grows downward, so a positive cursorX puts the point below the baseline; e.g.
        // top 100, height 200, xPos 30, cursorX 15 gives (left + 30, 215).
        Point pos = new Point();
        pos.x = mWaveArea.left + xPos;
        int y = (int) (mWaveArea.top + mWaveArea.height() / 2 + cursorX);
        pos.y = y;
        return pos;
    }

    /***从右到左的波形显示的实现，就是不断画横线**/
    public void drawECGWave(int startXPos, float[] lastFloats, SurfaceHolder holder, Bitmap mBitMapScaleNor, Paint mPaint) {
        int h = mWaveArea.height();
        final Rect dst = new Rect();
        dst.left = mWaveArea.left + startXPos;
        // lastFloats holds four floats per line segment, so the strip widens by one pixel per
        // segment plus a 16-pixel margin; e.g. 40 floats give 10 segments and a strip 26 pixels
        // wide.
        dst.right = dst.left + lastFloats.length / 4 + 16;
        // The strip spans from the area's top, so it covers the full height of the wave area.
        dst.top = mWaveArea.top;
        dst.bottom = mWaveArea.top + h;
        RectF dstF = new RectF(dst);
        // The grid bitmap is read from the same rectangle as the screen strip, so it has to share
        // the surface's coordinates. The slightly wider float destination stretches that slice a
        // little to the left.
        dstF.left -= 0.05f;
        //加锁
        final Canvas cacheCanvas = holder.lockCanvas(dst);
        if (cacheCanvas != null) {
            //绘制透明背景
            cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (mBitMapScaleNor != null && !mBitMapScaleNor.isRecycled()) {
                //绘制网格
                cacheCanvas.drawBitmap(mBitMapScaleNor, dst, dstF, null);
            }
            //绘制波形
            cacheCanvas.drawLines(lastFloats, mPaint);
            //结束绘制并解锁
            holder.unlockCanvasAndPost(cacheCanvas);
        }
    }


    //绘制增益速度
    public void drawGainAndSpeed(Canvas canvas, int color, String text, float wavePixelPerMv) {
        Paint textPaint = new Paint();
        textPaint.setStrokeWidth(3);
        // Text size scales with wavePixelPerMv, e.g. 2 gives 24.
        textPaint.setTextSize(12 * wavePixelPerMv);
        textPaint.setColor(color);
        int textLen = (int) textPaint.measureText(text);
        // The text's right edge sits 18 pixels inside the area's right edge.
        int allLen = mWaveArea.right - textLen - 18;
        Rect textBounds = new Rect();
        // The height of the first character alone is used as the baseline offset, so the glyphs
        // start at the area's top.
        textPaint.getTextBounds(text, 0, 1, textBounds);
        canvas.drawText(text, allLen, mWaveArea.top + textBounds.height(), textPaint);
    }


    //绘制1mV 的方形刻度标志
    public void drawOnemVLable(Canvas canvas, int color, float bigGridWidth, float wavePixelPerMv) {
        // calculatePos(0, 0) supplies only the baseline y, the middle of the area. The mark's x
        // always starts at canvas x 0, not at the area's left edge.
        Point pos = calculatePos(0, 0);
        Paint mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStrokeWidth(3);
        // Twenty floats make five segments: a flat lead-in one big grid long, a rise of
        // bigGridWidth * wavePixelPerMv, a top two grids long, a fall back to the baseline and a
        // flat tail one grid long. E.g. grid 20 and factor 2 give a pulse 40 high and a mark 80
        // wide.
        float[] pts = new float[20];
        int count = 6;
        // 只绘制一次
        for (int i = count; i < count + 1; i++) {
            pts[0] = 0;//起始的X
            pts[1] = pos.y;//Y
            pts[2] = pts[0] + bigGridWidth;//X
            pts[3] = pts[1];//Y
            pts[4] = pts[2];
            pts[5] = pts[3];
            pts[6] = pts[4];
            pts[7] = pts[5] - bigGridWidth * wavePixelPerMv;
            pts[8] = pts[6];
            pts[9] = pts[7];
            pts[10] = pts[8] + 2 * bigGridWidth;
            pts[11] = pts[9];
            pts[12] = pts[10];
            pts[13] = pts[11];
            pts[14] = pts[12];
            pts[15] = pts[13] + bigGridWidth * wavePixelPerMv;
            pts[16] = pts[14];
            pts[17] = pts[15];
            pts[18] = pts[16] + bigGridWidth;
            pts[19] = pts[17];
            canvas.drawLines(pts, mPaint);
        }
    }

    /**
     * 获取最小的波形长度
     */

    public int getMinLeadLen() {
        /**获取到波形区域的宽度**/
        return mWaveArea.width();
    }

    /**
     * 获得导联数
     */
    public int getLeadNum() {
        // Always one lead in this mode.
        return LEAD_NUM;
    }
}
