/*
 * Draws a scrollable ECG trace as two cached bitmap layers: a background layer holding the grid,
 * frame, 1 mV calibration mark and speed/gain caption, and a wave layer holding one screen of
 * samples. Callers set the background rectangle, call initParams, then drawBitmap to allocate the
 * caches before any draw or data call. All sample data sits in one short array, and setWaveData
 * copies the slice that begins at the current start time into WaveBody, where the painter reads
 * it. Drags and zooms change the start time, grid size or vertical offset, then redraw the wave
 * layer and update a TimeTextView with the visible span.
 */
package com.cynenix.micms.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.cynenix.micms.R;
import com.cynenix.micms.utils.WindowUtil;

import java.util.Arrays;

/**
 * 波形绘制和处理类
 * 
 */
public class EcgWaveView extends View{
	private Rect bgRect;//表格界面的矩形对象
	private Rect waveRect;//波形图界面的矩形对象
	private Matrix bgMatrix;//表格界面的矩阵
	private Matrix waveMatrix;//波形图界面的矩阵
	private WaveBody mWaveBody;//波形数据序列类	
	private Bitmap bgBitmapCache;//表格界面位图
	private Canvas bgcanvasCache;
	private Bitmap waveBitmapCache;//波形图界面位图
	private Canvas waveCanvasCache;
	
	public int maxWidth;//每道波形 最大宽度
	/**
	 * Set by setPointsOfEachScreen and used both to cut each slice and to clamp the start time.
	 */
	private int mPointsOfEachScreen;//每屏的波形数据数
	/**
	 * Static, so every EcgWaveView instance reads and overwrites the same grid size.
	 */
	private static float mBigGridSize;//大格的宽度和高度
	private float mBigGridNums = 20;//每屏的大格子数
	private WindowUtil mWindowsUtil;//屏幕参数算法类
	/**
	 * Seconds from the first sample; times mSampleRate it gives the sample index where the slice
	 * begins.
	 */
	private float mStartTime = 0;//每屏波形开始的时间
	private int mWaveLen;//一段波形数据的长度，通过数组的长度来计算
	
	float [] gainArray = {5,10,20};//增益数组
	private IPicture mPicture = null;//图形算法
	
	private  float mRate = 1;//缩放率
	private short[] ecgWaveData = null;//一段波形数据数据
	private int mSampleRate = 128;//采样速率
	
	/**
	 * oldsy holds the sum of finished vertical drags (see savePreviousResult), while sy holds the
	 * current drag; onDraw shifts the wave layer by their sum.
	 */
	private int oldsx;//上次移动调整x坐标
	private int oldsy;//上次移动调整y坐标
	private int sx;//这次移动x距离
	private int sy;//这次移动y距离
	private Point startPoint;//初始点
	private float mDownStartTime;//start time when the gesture began
	private Point movePoint;//移动的点
	private float leadXPos;//Ⅱ导联范围矩形的x坐标位置
	/**
	 * Baseline y, the vertical middle of the wave rectangle; the trace and the calibration mark
	 * are drawn from it.
	 */
	private int leadYPos;	
	
	public EcgWaveView(Context context) {
		super(context);
	}

	public EcgWaveView(Context context,Rect rect)
	{
		super(context);				
	}
	
	public EcgWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public EcgWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Must be called before initParams, which reads this rectangle's width for maxWidth and the
	 * grid size.
	 */
	public void setBgRect(Rect rect)
	{
		this.bgRect = rect;
	}


	/**
	 * 初始化函数，以后需要做的事情都在里面处理
	 */
	public void initParams()
	{
		//创建屏幕属性类
		mWindowsUtil = new WindowUtil(getContext());	
		//创建手机屏幕上显示的一段波形数据的参数类
		mWaveBody = new WaveBody();
		//创建表格界面矩阵背景
		bgMatrix = new Matrix();
		//创建波形图矩阵
		waveMatrix = new Matrix();
		//每道物理边长
		maxWidth = bgRect.width();
				
		//设置每屏波形数据的属性
		setWaveBody();
		//设置颜色
		setColor();
	}
	/**
	 * Resets the grid count before initParams, so the grid size is computed again from the full
	 * width rather than from a count left by zoomIn.
	 */
	public void initPopWaveParams(){
		mBigGridNums = 20;
		initParams();
	}
	
	//构建缓存位图
	public void drawBitmap(){	
		// Recycles any earlier caches, then allocates both bitmaps from waveRect, which only
		// exists after initParams has run.
		if(bgBitmapCache != null)
        {
			bgBitmapCache.recycle();
			bgBitmapCache = null;
        }
		if(waveBitmapCache != null)
        {
			waveBitmapCache.recycle();
			waveBitmapCache = null;
        }
        //创建缓存位图
		bgBitmapCache = Bitmap.createBitmap(waveRect.width(), waveRect.height(), Bitmap.Config.ARGB_4444);
		waveBitmapCache = Bitmap.createBitmap(waveRect.width(), waveRect.height(), Bitmap.Config.ARGB_4444);
        //创建画布
        bgcanvasCache = new Canvas(bgBitmapCache); 
        waveCanvasCache = new Canvas(waveBitmapCache);
	}
	
	/**
	 * Writes into mPicture, so it must run after setWaveBody has created the PictureImpl;
	 * initParams calls them in that order.
	 */
	private void setColor(){
		mPicture.waveFormColor = getContext().getResources().getColor(R.color.wave_color);//波形颜色
		mPicture.gridColor = getContext().getResources().getColor(R.color.wave_biggrid);
		mPicture.leadNameColor = getContext().getResources().getColor(R.color.wave_lead_name);
		mPicture.roundColor = getContext().getResources().getColor(R.color.wave_biggrid);
		mPicture.calibratorColor = Color.BLACK ;
		mPicture.gainColor = Color.WHITE;
	}
	/**
	 * 绘制波形图
	 */
	public void drawWave() 
    {
		// Erasing to transparent removes the previous trace so the background layer shows through
		// under the new slice.
		waveBitmapCache.eraseColor(Color.TRANSPARENT);
    	waveCanvasCache.drawColor(Color.TRANSPARENT);
    	
    	mPicture.drawWaveForm(waveCanvasCache,mPicture.waveFormColor);
    	
    }
	
	/**
	 * 初始化波形数据
	 * @param datas
	 */
	public void initWaveData(final short []datas){
		// Replaces all data, tells WaveBody the new length, then copies the slice at the current
		// start time.
		this.ecgWaveData  = datas;
		this.mWaveLen = ecgWaveData.length;
		
		mWaveBody.setSampleTime(mWaveLen);
		
		setWaveData(mWaveBody,mStartTime);
		 
	}
	
	/**
	 * 追加波形数据，isRefresh为true时重新设置每屏数据
	 */
	public void updateWaveData(final short []datas,boolean isRefresh){
		// Appends by copying into a new array; 1000 existing plus 256 new samples give 1256, with
		// the new ones from index 1000. Without isRefresh only the length changes and the shown
		// slice waits for the next setWaveData.
		if(ecgWaveData != null){
			int lenA = ecgWaveData.length, lenB = datas.length;
			short[] newArray = Arrays.copyOf(ecgWaveData, lenA + lenB);
			
			System.arraycopy(datas, 0, newArray, lenA, lenB);
			this.ecgWaveData = newArray;
		}else
			this.ecgWaveData  = datas;
		
		this.mWaveLen = ecgWaveData.length;
		
		if(isRefresh)
			setWaveData(mWaveBody,mStartTime);
	}
	
	
	
	/**
	 *绘制背景层
	 */
	public void drawBg() 
	{
		// CLEAR mode wipes the old grid and caption before redrawing; the caption text size comes
		// from WindowUtil's scale.
		bgcanvasCache.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		
		mPicture.drawBgGrid(bgcanvasCache,mPicture.gridColor);
		
		mPicture.drawRoundRect(bgcanvasCache,mPicture.gridColor);
		
		mPicture.drawOnemVLable(bgcanvasCache,mPicture.waveFormColor,mWaveBody.getmGain());
		
		StringBuffer sb = new StringBuffer();
		sb.append(getContext().getString(R.string.surface_view_speed));
		sb.append((int)mWaveBody.getmSpeed());
		sb.append(getContext().getString(R.string.surface_view_speed_unit));
		sb.append(getContext().getString(R.string.surface_view_gain));
		sb.append((int)mWaveBody.getmGain());
		sb.append(getContext().getString(R.string.surface_view_gain_unit));
		String speedAndgain = sb.toString();
		
		mPicture.drawGainAndSpeed(bgcanvasCache, speedAndgain, mWindowsUtil.caculateScale());
	}
	
	/**
	 * Draws grid, frame and calibration mark only, without clearing the cache first and without
	 * the caption.
	 */
	public void drawPopWaveBg() 
	{		
		mPicture.drawBgGrid(bgcanvasCache,mPicture.gridColor);
		
		mPicture.drawRoundRect(bgcanvasCache,mPicture.gridColor);
		
		mPicture.drawOnemVLable(bgcanvasCache,mPicture.waveFormColor,mWaveBody.getmGain());
		
	}
	//设置移动初始点
	public void setStartPoint(Point sp)
	{
		// Stores the touch-down point and the start time at that moment; setMovePoint measures the
		// whole drag against both.
		this.startPoint = sp;
		this.mDownStartTime = mStartTime;
	}
	

	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// The background is drawn unshifted; the wave layer moves only vertically, since
		// horizontal drags change the slice instead.
		synchronized(this) 
		{
			if (bgBitmapCache != null) 
			{
				bgMatrix.reset();
				canvas.drawBitmap(bgBitmapCache,bgMatrix, mPicture.paint);
			}
			if (waveBitmapCache != null)
			{
				waveMatrix.reset();
				waveMatrix.postTranslate(0, oldsy + sy);
				canvas.drawBitmap(waveBitmapCache, waveMatrix, mPicture.paint);
			}
		}
	}


	/**
	 * Grid size is width over grid count, e.g. 600 px / 20 = 30 px; the baseline starts one grid
	 * in from the left and halfway down.
	 */
	private void setWaveBody()
	{
		//计算大格子的宽度
		mBigGridSize = bgRect.width()/mBigGridNums;
		mWaveBody.setmBigGridSize(mBigGridSize);
		//表格的背景宽度和高度
		waveRect = new Rect(bgRect.left, bgRect.top, bgRect.right, bgRect.bottom);
		//波形图界面范围
		mWaveBody.setWaveRect(waveRect);
		//采样率默认128Hz
		mWaveBody.setSampleRate(mSampleRate);
		//设置走纸速度默认25mm/s
		mWaveBody.setmSpeed(25);
		//设置增益大小，默认10mm/mv
		mWaveBody.setmGain(10);
		//Ⅱ导联开始点x坐标为表格矩形x坐标 加一个大格宽度，y坐标为矩形的y坐标 加矩形高度的一半
		leadXPos =  waveRect.left + mBigGridSize;
		leadYPos = waveRect.top+ waveRect.height()/2;
		mWaveBody.setStartXPos(leadXPos);
		mWaveBody.setStartYPos(leadYPos);
		
		// Created only after grid size, sample rate, speed and gain are set, because its
		// constructor computes the pixel scales from them; setPointsOfEachScreen then reads
		// mScaleX.
		this.mPicture = new PictureImpl(this.getContext(), this.mWaveBody);
		
		setPointsOfEachScreen();
	}
	
	/**
	 * 根据开始时间，设置每屏数据
	 * @param wb：波形结构类
	 * @param staTime：开始时间
	 */
	private void setWaveData(WaveBody wb ,float staTime){
	    //每屏数据点数不能超过剩余的波形数据长度
		int sp = (staTime < 0 ? 0: (int)(staTime*mSampleRate));
		// Caps this screen's point count by the data length, then by what remains after sp, and
		// leaves mPointsOfEachScreen as it is for data appended later; if sp is past mWaveLen, the
		// count goes negative and the array allocation throws.
		int points = mPointsOfEachScreen;
		if(points > mWaveLen)
			points = mWaveLen;
		// With 486 points per screen, 1000 samples and a start of 5 s, sp is 640 and the slice
		// shrinks to 360 points.
		if(points + sp > mWaveLen)
			points = mWaveLen - sp;
		short [] datas = new short[points];
		for(int i=0,j = sp;i < points;i++,j++){
			datas[i] = ecgWaveData[j];
		}
		
		wb.setWaveDataLists(datas);
	}
	
	/**
	 * 调整缩放率，同时根据缩放率，设置每屏数据长度
	 * @param rate
	 */
	public void zoomIn(float rate,TimeTextView time) 
    {
    	mRate = rate;
    	// A zoom-in is ignored once the grid exceeds 90 px, a zoom-out once it is at most 25 px;
    	// otherwise a 30 px grid at rate 1.5 becomes 45 px, and a 600 px width then holds 13.33
    	// grids.
    	boolean isMax = mRate > 1 && (mBigGridSize - 270.0f/3.0f) > 0.0001f;
    	boolean isMin = mRate < 1 && (mBigGridSize - 75.0f/3.0f) < 0.0001f;
    	if(isMax)
    		mRate = 1;
    	else if(isMin)
    		mRate = 1;
    	
    	mBigGridSize *= mRate;
    	
    	if(mStartTime < 0 )
    		mStartTime = 0;
    	
    	//调整大格的数目
    	mBigGridNums = maxWidth / mBigGridSize;
    	//调整波形参数数值
    	mWaveBody.setmBigGridSize(mBigGridSize);
    	//调整开始点坐标,根据缩放率调整
    	leadXPos = waveRect.left + mBigGridSize;
    	
		mWaveBody.setStartXPos(leadXPos);
    	
    	// Both pixel scales depend on the grid size, so they are recomputed before the points per
    	// screen.
    	mPicture.setGainScale(mWaveBody.getmGain());
    	mPicture.setmXScale(mWaveBody.getmSpeed());
    	    
    	//重新计算通过屏数据点数
		setPointsOfEachScreen();
		
		// The start time is a position in seconds and stays as it was; setStartTime clamps it to
		// the new points-per-screen and redraws the wave, so it must run after setPointsOfEachScreen.
		setStartTime(mStartTime);
		
		updateTimeView(time);
				
		//重新画背景
		drawBg();
	}
	
	public void setMovePoint(Point p,TimeTextView time){
		movePoint = p;
	 
		// sy feeds the vertical offset in onDraw; sx becomes a time shift below.
		sx = (movePoint.x - startPoint.x);
		sy = (movePoint.y - startPoint.y);
		
		// Converts the drag distance from pixels to sample points; at 3 px per sample, a 300 px
		// drag is 100 samples, or about 0.78 s at 128 Hz. sx is the whole drag since the gesture
		// began, so it moves the start time that the gesture began with.
		int device_x = (int)(Math.abs(sx) / mPicture.mScaleX);
		
		float device_time = ((float)device_x)/mSampleRate;
		float _time = mDownStartTime;
		// Dragging left shows later data, dragging right earlier data.
		if(sx < 0)
			_time += device_time;
		else
			_time -= device_time;
	
		setStartTime(_time);
		
		updateTimeView(time);
	}
	
	public void updateTimeView(TimeTextView time){
		if(mStartTime < 0)
			mStartTime = 0 ;
		
		// Both divisions are integer divisions, so 486 points give 3 s and 1000 samples give 7 s.
		float _endTime = mStartTime + (mPointsOfEachScreen/128) ;
		if(_endTime > (mWaveLen/128))
			_endTime = mWaveLen/128 ;
		
		time.setPosAndTime((int)leadXPos, mStartTime,maxWidth,_endTime) ;
	}
	
	public void setStartTime(float startTime){
		// eCount is the last start sample that still fills a screen; 1000 samples with 486 per
		// screen give 514, so the start is clamped to 514/128 ≈ 4.02 s, and data shorter than a
		// screen always starts at 0.
		int eCount = ecgWaveData.length - mPointsOfEachScreen ;
		if(eCount < 0){
			startTime = 0;
			sx = 0 ;
		}
		else if(mSampleRate*startTime > eCount){
			startTime = (float)eCount/(float)mSampleRate;
			sx = 0;
		}
		
		int boundaryPos_top = mWaveBody.getWaveRect().height()/2;
		// If the total vertical offset would pass half the rectangle's height, the current
		// vertical drag is dropped.
		if(Math.abs(sy + oldsy) > boundaryPos_top)
			sy = 0 ;
		
		mStartTime = startTime;
		
		setWaveData(mWaveBody,startTime);
	    //画波形数据  
	    drawWave();
	}
	
	/**
	 * Folds the current drag into the stored offsets and zeroes it, so the next gesture starts
	 * from the shifted position.
	 */
	public void savePreviousResult(){
		oldsx += sx;
		oldsy += sy;
		
		sx = 0;
		sy = 0;
	}
	//设置通过屏数据点数
	private void setPointsOfEachScreen()
    {
		// For a 600 px width, a 30 px grid and scaleX 25·30/(128·5) = 1.17, this gives (600 −
		// 30)/1.17 = 486 points.
		mPointsOfEachScreen =(int) ((maxWidth - mBigGridSize) / mPicture.mScaleX);
    }

	public int getPointsOfEachScreen() {
		return mPointsOfEachScreen;
	}
	public WaveBody getmWaveBody() {
		return mWaveBody;
	}
	public float getmStartTime() {
		return mStartTime;
	}
	public int getmWaveLen() {
		return mWaveLen;
	}
       
}
