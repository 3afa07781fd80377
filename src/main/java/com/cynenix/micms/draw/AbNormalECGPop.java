/*
 * Shows a popup that plots a short array of ECG samples in an EcgWaveView inflated from a layout.
 * The Context constructor inflates and configures the window. createPop then draws the view's
 * background and the wave, and returns the popup so the caller can show it. createPop depends on
 * that setup, which the no-argument constructor does not perform.
 */
package com.cynenix.micms.draw;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cynenix.micms.R;

public class AbNormalECGPop extends PopupWindow {
	private Context mContext;
	private View contentView;
	private EcgWaveView mEcgWaveView;

	public AbNormalECGPop() {

	}

	public AbNormalECGPop(Context context) {
		this.mContext = context;
		initPop();

	}

	private void initPop() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.abnormal_rhythm_pop, null);

		setContentView(contentView);
		mEcgWaveView = (EcgWaveView) contentView.findViewById(R.id.piece_ecg_wave);

		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background, even an empty one, is what lets the window react to outside
		// touches and be dismissed on older platform versions.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		this.setAnimationStyle(R.style.popwindow_anim_style);
		this.getContentView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only a back-key press while the popup is showing is consumed; every other key
				// returns false so normal key handling continues.
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (AbNormalECGPop.this.isShowing()) {
						AbNormalECGPop.this.dismiss();
						return true;
					}
				}
				return false;
			}
		});
	}

	private void drawWaveBg() {
		Rect r = new Rect(mEcgWaveView.getLeft(), mEcgWaveView.getTop(), mEcgWaveView.getLayoutParams().width,
				mEcgWaveView.getLayoutParams().height);
		mEcgWaveView.setBgRect(r);
		mEcgWaveView.initPopWaveParams();
		mEcgWaveView.drawBitmap();
		mEcgWaveView.drawPopWaveBg();
		mEcgWaveView.invalidate();
	}

	public AbNormalECGPop createPop(short[] mHexData) {
		drawWaveBg();
		mEcgWaveView.initWaveData(mHexData);
		mEcgWaveView.drawWave();
		mEcgWaveView.invalidate();
		return this;
	}

}
