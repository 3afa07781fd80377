/*
 * Paints the ECG layers onto cache canvases, reading the slice, grid size, baseline and rectangle
 * from the shared WaveBody. Horizontal spacing is mScaleX pixels per sample and vertical scaling
 * mScaleY per converted unit, both set in IPicture from grid size, speed and gain. Wave, grid and
 * frame drawing reset and reuse the inherited Paint, which EcgWaveView also uses to composite its
 * bitmaps; the calibration mark and caption use their own Paint.
 */
package com.cynenix.micms.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.cynenix.micms.R;
import com.cynenix.micms.utils.MathUtil;

/**
 * 绘制图形的实现类
 * 
 */
public class PictureImpl extends IPicture {

	public PictureImpl(Context context,WaveBody wb) {
		super(context,wb);
	}

	
	
	@Override
	public void drawWaveForm(Canvas wavecanvas,int color) 
	{
		paint.reset();
		paint.setColor(color);
		paint.setAntiAlias(true);
		
		paint.setStrokeWidth(3);//设置波形线宽为3
		paint.setStrokeJoin(Paint.Join.ROUND);//设置线条外观样式，用圆点连接线
		paint.setStyle(Paint.Style.STROKE);//设置画笔风格，只画边框，不填充
		
		//得到波形数据列表
		short[] waveDatas = mWaveBody.getWaveDataLists(); 
		
		float x = mWaveBody.getStartXPos();
		int y = mWaveBody.getStartYPos();
		
		if(waveDatas != null && waveDatas.length > 0)
		{
			// y的位置坐标=起始点y-(index.y*mScaleY--每个像素对应的幅度值),正负幅度值刚好表示在起始线的上下幅度
			//波形数据
			short[] pointlist = MathUtil.convertData(waveDatas,2.6564f);
			
			// Each pair of neighbouring samples becomes one segment of four floats (x0, y0, x1,
			// y1); n samples give n − 1 segments, so 3 samples give 8 floats, and the copy below
			// drops the unused tail. A single sample draws nothing.
			float [] adjust_wavedata = new float[pointlist.length*4];
			int points = 0;
			for(int i = 1,j=0;i<pointlist.length;i++,j+=4) 
			{
				adjust_wavedata[j] = (i-1)*mScaleX +x;
				// Subtracting from the baseline puts positive amplitudes above it.
				adjust_wavedata[j+1] = (float)(y - mScaleY * pointlist[i-1]);
				adjust_wavedata[j+2] = (i)*mScaleX +x;
				adjust_wavedata[j+3] = (float)(y - mScaleY * pointlist[i]);
				points+=4;
			}
			float [] pointdata = new float[points];
			System.arraycopy(adjust_wavedata, 0, pointdata, 0, points);
			wavecanvas.drawLines(pointdata, paint);
			
		}
	}
	
	 /**
     * 画出一个1毫伏的标志，总长1个大格的宽度
     * 
     * <------1格--->
     *         ______
     *        |      |
     *       _|      |_
     *      |         |
     */
	 public void drawOnemVLable(Canvas bgCanvasCache,int color,float gain)
	 {	
	    // The pulse is three thirds of a big grid wide and grid·gain/5 high; a 30 px grid at gain
	    // 10 gives 10 px steps and a 60 px pulse.
	    float bigWidth = (mWaveBody.getmBigGridSize()/3f); 
		float bigHeight = mWaveBody.getmBigGridSize()*gain/5f;
		 
	    Point p = new Point();
		p.x = mWaveBody.getWaveRect().left;
		p.y = mWaveBody.getStartYPos();//Ⅱ导联的Y坐标在波形区域矩形的中点 
		// If the pulse top would reach above the rectangle, the baseline moves down so the top
		// rests on the top edge; the lines themselves start at canvas x 0.
		boolean isbound = ((p.y - bigHeight) - mWaveBody.getWaveRect().top) < 0.0001f;
		if(isbound)
			p.y = (int)(mWaveBody.getWaveRect().top + bigHeight);
		 
	    Paint p1 = new Paint();
	    p1.setColor(color);
	    p1.setStrokeWidth(3);
	    
	    float[] points = {
	        		0, p.y, bigWidth, p.y,//A线
	        		bigWidth,p.y,bigWidth,p.y-bigHeight,//B
	        		bigWidth,p.y-bigHeight,2*bigWidth,p.y-bigHeight,//C
	        		2*bigWidth,p.y-bigHeight,2*bigWidth,p.y,//D
	        		2*bigWidth,p.y,3*bigWidth,p.y};//E
	        
        bgCanvasCache.drawLines(points, p1);
	    
	 }
	 
	/**
	 * 画出表格背景，如果是模拟心电图的网格画法，保证表格线是小正方形的网格状，然后每5个小格画出一个大格
	 */
	@Override
	public void drawBgGrid(Canvas bgcanvas,int charcolor)
	{
		paint.reset();
		paint.setColor(charcolor);
		
		paint.setStrokeWidth(1.2f);//设置表格线宽为1.2
		//获得单个大格子的宽
		
		float bigGridWidth = mWaveBody.getmBigGridSize();
		
		//定义
		Rect bgRect = new Rect(mWaveBody.getWaveRect().left, mWaveBody.getWaveRect().top,mWaveBody.getWaveRect().right, mWaveBody.getWaveRect().bottom);
		float startx = bgRect.left, starty = bgRect.top;
	
		
		//当每个大格的宽度小于20个像素时，用点画大格线，大于等于20个像素时，画整体大格和小格点
		if(bigGridWidth < 20)
		{
			//画横向点线
			while(starty < bgRect.bottom)
			{
				float j = startx + mScaleX;
				while(j < bgRect.right)
				{
					//画点
					bgcanvas.drawPoint((int)j, (int)starty, paint);
					j += mScaleX;
				}
				starty += bigGridWidth;
			}
			
			//画竖向点线
			startx += bigGridWidth;
			while(startx < bgRect.right)
			{
				float j = bgRect.top + mScaleX;
				while(j < bgRect.bottom)
				{
					//画点
					bgcanvas.drawPoint((int)startx, (int)j, paint);
					j += mScaleX;
				}
				startx += bigGridWidth;
			}
		}
		else
		{
			//画横线
			starty += bigGridWidth;
			while(starty < bgRect.bottom)
			{
				bgcanvas.drawLine(bgRect.left, starty, bgRect.right, starty, paint);
				starty += bigGridWidth;
			}
			
			//画竖线
			startx += bigGridWidth;
			while(startx < bgRect.right)
			{
				bgcanvas.drawLine(startx, bgRect.top, startx, bgRect.bottom, paint);
				startx += bigGridWidth;
			}
			
			//画其他点
			float nextSep = bigGridWidth / 5;
			//画小格点，跳过大格线所在的位置
			starty =bgRect.top+nextSep;
			// Small-grid dots sit every fifth of a grid; counting rows and columns and skipping
			// each fifth keeps dots off the big lines, so a 30 px grid gets dots at 6, 12, 18 and
			// 24 px inside each cell.
			int yline = 0,yline_indi = 0,xline = 0;
			while(starty < bgRect.bottom)
			{
				yline++;
				yline_indi = yline % 5;
				if(yline_indi != 0)
				{
					xline = 0; startx = bgRect.left + nextSep;
					while(startx < bgRect.right)
					{
						xline++;
						int xline_indi = xline % 5;
						if(xline_indi != 0)
						{
							bgcanvas.drawPoint(startx, starty, paint);
						}
						startx+=nextSep;
					}
				}
				starty+=nextSep;
			}
		}
	}
	
	/**
	 * 绘制多道波形组成的矩形框，边框颜色与表格一致
	 * @param bgCanvasCache：背景画布
	 * @param usecolor：边框颜色
	 */
	protected void drawRoundRect(Canvas bgCanvasCache,int usecolor) 
	{
		paint.reset();
		paint.setColor(usecolor);
		paint.setStyle(Paint.Style.STROKE);
		
		RectF rf = new RectF(mWaveBody.getWaveRect());
		
		if(rf.width() != 0 && rf.height() != 0)
		{
			// Pulls the right edge in by one pixel before stroking the frame.
			rf = new RectF(rf.left,rf.top,rf.right-1,rf.bottom);
			//先画矩形框
			bgCanvasCache.drawRect(rf, paint);
		}
		
		if(rf.height() != mWaveBody.getWaveRect().height())
		{
			rf = new RectF(rf.left,mWaveBody.getWaveRect().top,rf.right,mWaveBody.getWaveRect().bottom);
			if(rf.width() == 0 || rf.height() == 0)
				return;
			//再画完整高度的矩形框
			bgCanvasCache.drawRoundRect(rf, 0, 0, paint);
		}
	}


	@Override
	/**灵敏度和走速
	 * 
	 * @param bgcanvas
	 * @param speedChar
	 * @param textScale
	 */
	public void drawGainAndSpeed(Canvas bgcanvas, String speedChar, float textScale ) 
	{
		Paint paint = new Paint();
		paint.setStrokeWidth(3);
		paint.setTextSize(13 * textScale);
		paint.setColor(ContextCompat.getColor(mContext, R.color.wave_color));
		
		int w = (int) paint.measureText(speedChar);
		
		Rect bound = new Rect();
		// Bounds are measured for the first character only, and its height sets the baseline below
		// the top edge.
		paint.getTextBounds(speedChar, 0, 1, bound);
		//文字靠波形区域右上角显示
		float showY = mWaveBody.getWaveRect().top + bound.height();
		// Right-aligns the caption with a 10 px margin from the rectangle's right edge.
		float showX = mWaveBody.getWaveRect().right - w - 10;
		//写入文字,定位点是其最左下方
		bgcanvas.drawText(speedChar,showX,showY,paint);
		
	}

	
}
