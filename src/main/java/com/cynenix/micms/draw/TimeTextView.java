/*
 * Shows the visible span of the trace as two labels: the start time at mStartPos and the end time
 * right-aligned to mEndPos. EcgWaveView pushes both through setPosAndTime, which triggers layout
 * and redraw. Only the two-argument constructor sets the width from the display; the others leave
 * it at 0.
 */
package com.cynenix.micms.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.cynenix.micms.R;
import com.cynenix.micms.utils.TimeUtil;

import java.math.BigDecimal;

/**
 * 自定义时间坐标类
 *
 * 
 */

public class TimeTextView extends View {
	private int mStartPos;
	private int mEndPos;
	/**
	 * Set by measureHeight and negative; onDraw uses it to center the text vertically.
	 */
	private int mAscent;	
	private float mStartTime;
	private float mEndTime;
	private int mWindowWidth;	
	private Paint paint;
	private String mText; 

	public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// measureWidth returns this value whatever the spec says.
		mWindowWidth = display.getWidth();
		init();
	}

	public TimeTextView(Context context) {
		super(context);
		init();
	}

	private void init(){
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.white));
		paint.setTextSize(13 * getResources().getDisplayMetrics().density);	

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mText = "";
		// Rounds to one decimal place, splits off whole seconds for TimeUtil.secToTime and rounds
		// the fraction again; 65.27 gives 65.3, then 65 and 0.3.
		BigDecimal b = new BigDecimal(mStartTime);
		float _time = b.setScale(1,BigDecimal.ROUND_HALF_DOWN).floatValue();
		int hs = (int)_time;
		float _sec = _time - (float)hs;
		b = new BigDecimal(_sec);
		_sec = b.setScale(1,BigDecimal.ROUND_HALF_DOWN).floatValue();
		mText = TimeUtil.secToTime(hs) + "+" + String.valueOf(_sec)+"s";
		// The baseline centers the text: with ascent −12, height 20 and no padding it lands at 12
		// + 4 = 16.
		canvas.drawText(mText, mStartPos, getPaddingTop() - mAscent + (getHeight() + mAscent)/2, paint);
		
		b = new BigDecimal(mEndTime);
		_time = b.setScale(1,BigDecimal.ROUND_HALF_DOWN).floatValue();
		int he = (int)_time;
		float _ese = _time - (float)he;
		b = new BigDecimal(_ese);
		_ese = b.setScale(1,BigDecimal.ROUND_HALF_DOWN).floatValue();
		mText = TimeUtil.secToTime(he) + "+" + String.valueOf(_ese)+"s";	
		float len = paint.measureText(mText);
		// The end label ends 5 px to the left of mEndPos.
		canvas.drawText(mText, mEndPos-len-5, getPaddingTop() - mAscent + (getHeight() + mAscent)/2, paint);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec){
		int width = mWindowWidth;
		return width;
	}

	private int measureHeight(int measureSpec){
		int height = 0 ;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		mAscent = (int)paint.ascent();

		if(specMode == MeasureSpec.EXACTLY){
			height = specSize;
		}
		else{
			// Without an exact size, the height fits one line of text plus padding and 5 px,
			// capped by the spec under AT_MOST.
			height = (int)(-mAscent + paint.descent()) + getPaddingTop() + getPaddingBottom()+5;
			if(specMode == MeasureSpec.AT_MOST ){
				height = Math.min(height, specSize);
			}
		}
		return height;
	}

	public int getPosition() {
		return mStartPos;
	}

	public void setPosition(int pos){
		mStartPos = pos;
	}

	public float getStartTime() {
		return mStartTime;
	}

	public void setStartTimes(float time){
		mStartTime = time;
	}

	public void setPosAndTime(int pos,float startTime,int endPos,float endTime){
		mStartPos = pos;
		mStartTime = startTime;
		mEndPos = endPos;
		mEndTime = endTime;
		// requestLayout re-measures the view and invalidate redraws both labels with the new
		// values.
		requestLayout();
		invalidate();
	}

}
