package com.cynenix.micms.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 图形生成接口类
 * 
 */
abstract public class IPicture 
{

	protected Context mContext;//上下文

	protected WaveBody mWaveBody;//波形参数实体类
	//波形的坐标比例-核心部分，任何放大缩小操作都会引起此类的内容变化
	protected float mScaleY = 0;
	protected float mScaleX = 0;
	
	protected int waveFormColor = 0;//波形颜色
	protected int gridColor = 0;//表格颜色
	protected int leadNameColor = 0;//导联名颜色
	protected int roundColor = 0;//多道波形的外框颜色
	protected int calibratorColor = 0;//标定颜色
	protected int canvasColor = 0;//画布颜色
	protected int gainColor = 0;//增益颜色
	
	protected float mStrokeWidth = 1.5f;//线宽
	protected Paint paint = null;//画笔
	
    /**
     * 构造函数
     * @param context：上下文界面
     * @param wb：波形参数
     */
	public IPicture(Context context,WaveBody wb){
		this.mContext = context;
		this.mWaveBody = wb;
		initValue();
	}
    /**
     * 初始化函数，设置速度和增益的比例，并创建画笔
     */
	private void initValue(){
		setmXScale(mWaveBody.getmSpeed());	
		setGainScale(mWaveBody.getmGain());
		
		paint = new Paint(); 
	}
	/**
	 * 根据所设置的增益大小，来计算像素值与物理量之间的比例；
	 * 每毫米是多少像素值；
	 */
	public void setGainScale(float gain){
		//测量出一个格子是5mm*5mm，所见到的像素点数
		mScaleY = (float)( gain * ((mWaveBody.getmBigGridSize())/5f) * (double) 2.6564f / 1000 );
	}
	/**
	 * 根据所设置的速度大小，来计算像素值与物理量之间的比例；
	 * 每毫米是多少像素值
	 */
	public void setmXScale(float speed) {
		//每个采样点对应的像素数 = 速度 * 每毫米像素数 / 采样率
		mScaleX = 1 * speed * mWaveBody.getmBigGridSize()/(mWaveBody.getSampleRate()*5);
	}

	
	/**
	 * 绘制单个导联的波形图
	 * @param wavecanvas：波形图画布
	 * @param Color：波形颜色
	 */
	abstract protected void drawWaveForm(Canvas wavecanvas, int Color);
	
	/**
	 * 绘制波形图中的表格
	 * @param ccv：表格背景画布
	 * @param gridcolor：表格颜色
	 */
	abstract protected void drawBgGrid(Canvas ccv,int gridcolor);
			
	/**
	 * 绘制1mV标定信号
	 * @param bgCanvasCache：表格背景画布
	 * @param charcolor：颜色
	 * @param gain：增益
	 */
	abstract public void drawOnemVLable(Canvas bgCanvasCache,int charcolor,float gain);
	
	 /**
	  * 绘制灵敏度和走纸速度
	  * @param bgcanvas
	  * @param speedChar
	  * @param textSize
	  */
	abstract public void drawGainAndSpeed(Canvas bgcanvas, String speedChar, float textSize );
	/**
	 * 绘制多道波形组成的矩形框，边框颜色与表格一致
	 * @param bgCanvasCache：背景画布
	 * @param usecolor：边框颜色
	 */
	
	abstract protected void drawRoundRect(Canvas bgCanvasCache,int usecolor);
	
}
