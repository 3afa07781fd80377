/*
 * Draws a scrolling ECG trace onto a SurfaceView over a cached dotted grid bitmap. preDraw sizes
 * everything from the view's current width and height, builds the grid and paints it. drawToView
 * calls preDraw on first use, then turns each sample buffer into line segments and hands them,
 * with the grid, to the draw mode. The sweep position (mStartX, mRestX, mStartPoint) persists
 * between calls, so each buffer continues where the last one ended and wraps to the left at the
 * lead's length. initCanvas and reDrawBackground recycle and rebuild the shared grid bitmap.
 */
package com.cynenix.micms.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import com.cynenix.micms.R;
import com.cynenix.micms.utils.MathUtil;
import com.cynenix.micms.utils.WindowUtil;

import java.util.Arrays;
import java.util.List;

public class DrawRealTimeWave{

    private Context mContext;
    private SurfaceView mSurWaveView;
    private SurfaceHolder mSurWaveHolder;
    private WindowUtil mWindowUtil;
    private int smallGridNum;

    private int mStartX = 0;        //绘图起始坐标
    private float mSmallGridSize = 4;
    private float mPaperSpeed;        //纸速
    private float mGain;
    private float mScaleX = 1.0f;    //x轴缩放尺寸
    private float mPointX;           // pixels per point handed to drawToView
    private float mRestX;            // how far past mStartX, below a pixel, the next point falls
    private float mScaleY = 0.4f;    //y轴缩放尺寸0.4f
    private Point mStartPoint;
    private Paint mPaint = null;
    private boolean isBGDrawed = false;

    private Bitmap mBitmapGrid = null;
    private int mSfWidth;
    private int mSfHeight;
    private int mDrawLeadNum = 1;
    private int mWaveLeftEdge = 0;
    private UDrawMode mDrawMode;
    private int mColorBiggrid;
    private int mColorWave;
    private int mColorLeadName;

    public DrawRealTimeWave(Context context, SurfaceView wavaView) {
        mSurWaveView = wavaView;
        mContext = context;
        mWindowUtil = new WindowUtil(mContext);

        smallGridNum = mWindowUtil.getSmallGridNum(mContext);
        mPaperSpeed = 25;
        mGain = 10;

        setColor(context);
    }

    public void setColor(Context context) {
        mColorBiggrid = ContextCompat.getColor(context, R.color.wave_biggrid);
        mColorWave = ContextCompat.getColor(context, R.color.wave_color);
        mColorLeadName = ContextCompat.getColor(context, R.color.wave_lead_name);
    }

    private void initCanvas() {
        mSfHeight = mSurWaveView.getHeight();
        mSfWidth = mSurWaveView.getWidth();
        // 每个小格的像素宽度
        mSmallGridSize = mSfWidth / smallGridNum;

        // With paper speed 25 and a grid of 4, each data step is 25 / 128 * 4 = 0.78125 pixels.
        // With a 1000-pixel width and 250 grids, mPointX below is max(128 / 100, 0.5) * 0.78125 =
        // 1.0 pixel, and mScaleY is 10 * 4 * 2.6564 / 1000, about 0.106.
        mScaleX = mPaperSpeed / 128.0f * mSmallGridSize;  //x轴每个数据长度
        // BLEConnection hands on the max and min of each group of 2 * 128 / (mPaperSpeed * px per
        // mm) samples, one sample at least: each point spans the pixels of half its group.
        mPointX = Math.max(128.0f / (mPaperSpeed * mSfWidth / smallGridNum), 0.5f) * mScaleX;
        // y轴幅度缩放，2.656399965286255 为幅值换算系数
        mScaleY = (float) (this.mGain * mSmallGridSize * 2.656399965286255 / 1000.0);

        mPaint = new Paint();
        mPaint.setColor(mColorWave);
        mPaint.setStrokeWidth(3);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);

        // The wave area starts five small grids in, which is 20 pixels with a grid of 4; the rect
        // given to WaveDraw begins there.
        mWaveLeftEdge = (int) (5 * mSmallGridSize);

        Rect rect = new Rect(mWaveLeftEdge, 0, mSfWidth, mSfHeight);
        mDrawMode = new WaveDraw(rect);
        mDrawLeadNum = mDrawMode.getLeadNum();
        mStartPoint = calStartPoint();

        recycleBgBitmap();
        //绘制网格，并保存为位图
        mBitmapGrid = drawGrid();
        // Reset so that preDraw paints the fresh grid; mStartX and mRestX restart the sweep at the
        // left.
        isBGDrawed = false;
        mStartX = 0;
        mRestX = 0;
    }

    private Point calStartPoint() {
        return mDrawMode.calculatePos(0, 0);
    }

    private synchronized void initStartPos() {
        mStartPoint = calStartPoint();
        // Turns the start point's pixel x into an offset from mWaveLeftEdge, one column past it.
        mStartX = mStartPoint.x + 1 - mWaveLeftEdge;
    }

    /**
     * Works through the buffer in chunks that end at the last sample or at the right edge, drawing
     * one chunk per pass.
     */
    public synchronized void drawToView(List<Short> drawBuffer) {
        if (null == mSurWaveHolder) {
            preDraw();
        }

        List<Short> list = drawBuffer;
        int dLead = 0;
        int dMaxLength = mDrawMode.getMinLeadLen();

        while (list.size() > 0 && dLead < list.size()) {
            short[] drawArrays = MathUtil.convertData(list, 2.656399965286255);

            int drawWidth;
            // Caps the chunk at the columns left before the edge: with dMaxLength 980, mStartX 978
            // and 10 samples left, drawWidth is 3.
            if ((drawArrays.length - dLead) >= (dMaxLength - mStartX + 1)) {
                drawWidth = dMaxLength - mStartX + 1;
            } else {
                drawWidth = drawArrays.length - dLead;
            }
            // Four floats per segment (start x, start y, end x, end y). The first segment starts
            // at the previous chunk's last point, so the trace stays continuous.
            float[] ptsArray = new float[drawWidth * 4];
            ptsArray[0] = mStartPoint.x;
            ptsArray[1] = mStartPoint.y;
            float xn = mStartX + mRestX;
            int dLoop = 0;
            boolean isFirst = true;
            int dn;
            for (dn = dLead; xn <= dMaxLength && dn < drawArrays.length && dLoop < drawWidth; dn++) {
                Point p = mDrawMode.calculatePos((int) xn, (-drawArrays[dn] * mScaleY));
                // At the start of a sweep, the first segment's x moves to the new point so no line
                // is drawn back from the right edge; its y keeps the previous end's y.
                if (isFirst && mStartX == 0) {
                    ptsArray[0] = p.x;
                    ptsArray[1] = ptsArray[0 + 1];
                    isFirst = false;
                }
                ptsArray[4 * dLoop + 2] = p.x;
                ptsArray[4 * dLoop + 2 + 1] = p.y;

                // Each point ends segment dLoop and, unless it is the last, also starts segment
                // dLoop + 1.
                if (dLoop < drawWidth - 1) {
                    ptsArray[4 * dLoop + 4] = p.x;
                    ptsArray[4 * dLoop + 4 + 1] = p.y;
                }
                dLoop++;
                xn += mPointX;
            }
            // Past the right edge before drawWidth points, only the points written are kept.
            if (dLoop < drawWidth) {
                ptsArray = Arrays.copyOf(ptsArray, dLoop * 4);
            }

            // drawECGWave receives one less than the sweep position unless that position is
            // already 0. The next position comes from xn below, so this decrement does not carry
            // over.
            if (mStartX > 0) {
                mStartX--;
            }


            if (mSurWaveHolder != null && mBitmapGrid != null && !mBitmapGrid.isRecycled()) {
                mDrawMode.drawECGWave(mStartX, ptsArray, mSurWaveHolder, mBitmapGrid, mPaint);
            }

            // Passing the edge restarts the next chunk at the left. Otherwise the integer part
            // becomes mStartX and the fraction stays in mRestX, so the sub-pixel spacing does not
            // drift.
            if (xn > dMaxLength) {
                xn = 0;
            }

            mStartX = (int) xn;
            mRestX = xn - mStartX;
            mStartPoint.x = (int) ptsArray[ptsArray.length - 2];
            mStartPoint.y = (int) ptsArray[ptsArray.length - 1];
            // The next pass starts at the first sample not yet drawn.
            dLead = dn;
        }
    }

    private Bitmap drawGrid() {
        int width = mSurWaveView.getWidth();
        int height = mSurWaveView.getHeight();
        // Integer division inside: width 1000 with 250 small grids gives a big grid of 1000 / 50 =
        // 20 pixels.
        float bigGrid = width / (smallGridNum / 5);
        Bitmap bm;
        // On OutOfMemoryError no grid is returned, and drawToView skips drawing while the grid is
        // null.
        try {
            bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        int y = 0;
        int x = 0;
        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint();
        paint.setColor(mColorBiggrid);
        paint.setStrokeWidth(1.2f);

        // Dotted rows one big grid apart, with a dot every small grid; the second loop adds dotted
        // columns one big grid apart.
        while (y <= height) {
            x = (int) mSmallGridSize;
            while (x <= width) {
                canvas.drawPoint(x, y, paint);
                x += mSmallGridSize;
            }
            y += bigGrid;
        }

        x = (int) bigGrid;
        while (x <= width) {
            y = (int) mSmallGridSize;
            while (y <= height) {
                canvas.drawPoint(x, y, paint);
                y += mSmallGridSize;
            }
            x += bigGrid;
        }

        String str = mContext.getString(R.string.surface_view_speed) + (int) mPaperSpeed +
                mContext.getString(R.string.surface_view_speed_unit) + mContext.getString(R.string.surface_view_gain) +
                (int) mGain + mContext.getString(R.string.surface_view_gain_unit);
        float scale = mWindowUtil.caculateScale();
        mDrawMode.drawGainAndSpeed(canvas, mColorWave, str, scale);
        mDrawMode.drawOnemVLable(canvas, mColorWave, mSmallGridSize, mGain);
        return bm;
    }

    public void reDraw() {
        preDraw();
    }

    /**
     * Recomputes everything derived from the view's size. mSurWaveHolder is assigned only here or
     * in reDrawBackground, and drawToView tests it to decide whether to call this.
     */
    private void preDraw() {
        System.gc();
        initCanvas();
        initStartPos();

        // initCanvas has just reset isBGDrawed, so this branch runs on every call.
        if (!isBGDrawed) {
            isBGDrawed = true;
            Canvas canvas;
            mSurWaveHolder = mSurWaveView.getHolder();
            canvas = mSurWaveHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                if (null != mBitmapGrid) {
                    canvas.drawBitmap(mBitmapGrid, new Matrix(), null);
                    mSurWaveHolder.unlockCanvasAndPost(canvas);
                }

            }
        }
    }

    /**
     * Recycling first leaves mBitmapGrid null, so the grid is always rebuilt from the current
     * settings when a canvas is available.
     */
    public void reDrawBackground() {
        Canvas canvas;

        recycleBgBitmap();

        mSurWaveHolder = mSurWaveView.getHolder();
        if (mSurWaveHolder != null) {
            canvas = mSurWaveHolder.lockCanvas();
        } else {
            canvas = null;
        }

        if (canvas != null) {
            if (null == mBitmapGrid) {
                mBitmapGrid = drawGrid();
            }
            canvas.drawBitmap(mBitmapGrid, new Matrix(), null);
            if (null != mSurWaveHolder) {
                mSurWaveHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Nulls the field after recycling, so later null checks rebuild the grid instead of drawing a
     * recycled bitmap.
     */
    public void recycleBgBitmap() {
        if (null != mBitmapGrid && !mBitmapGrid.isRecycled()) {
            mBitmapGrid.recycle();
            mBitmapGrid = null;
        }
        System.gc();
    }
}
