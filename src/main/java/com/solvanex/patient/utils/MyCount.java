package com.solvanex.patient.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Countdown for a "send verification code" button: the button is disabled and shows the seconds
 * left, then becomes clickable again with a resend label.
 */
public class MyCount extends CountDownTimer {

    private final TextView mTextView;

    /**
     * @param millisInFuture    total countdown in milliseconds
     * @param countDownInterval tick interval in milliseconds
     * @param textView          the button being counted down
     */
    public MyCount(long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The button is locked again on every tick. onFinish is the only place that enables it
        // again.
        mTextView.setClickable(false);
        mTextView.setEnabled(false);
        // Rounded up, so a 60 s countdown starts at "60秒后重新获取".
        mTextView.setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        // CountDownTimer does not call onFinish after cancel(), so a cancelled countdown leaves
        // the button disabled.
        mTextView.setText("重新获取验证码");
        mTextView.setClickable(true);
        mTextView.setEnabled(true);
    }
}
