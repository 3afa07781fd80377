/*
 * Dialog for choosing a wave start time within a limit. The user enters hours, minutes and
 * seconds, and confirming runs validateTime, which converts them to seconds and checks them
 * against mLimitTime. On success the listener gets an Intent with a confirmed flag and the float
 * start time, and the dialog dismisses itself. The limit only grows through updateLimitTime, and
 * setUpdateListener must be called before confirm is pressed, since onClick calls the listener
 * without a null check.
 */
package com.cynenix.micms.fragment;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cynenix.micms.R;
import com.cynenix.micms.interfaces.IWaveUpdateListener;
import com.cynenix.micms.utils.StringUtil;
import com.cynenix.micms.utils.TimeUtil;
import com.cynenix.micms.utils.WindowUtil;

public class DFragmentWaveTimeSet extends DialogFragment {
    protected WindowUtil mWindowUtil;
    private EditText mHours;
    private EditText mMins;
    private EditText mSecs;
    private TextView mTimeLimit;
    private Button mConfirm;
    private View mRootView;
    /**
     * Limit in seconds, starting at zero and raised only by updateLimitTime.
     */
    private float mLimitTime;
    private boolean isConFirm;
    private float mStartTime;
    private Toolbar mToolbar;

    private IWaveUpdateListener mUpdateListener;


    /**
     * 时间验证
     */
    private boolean validateTime() {
        float time = 0.00f;
        String hours = mHours.getText().toString();
        String mins = mMins.getText().toString();
        String secs = mSecs.getText().toString();
        try {
        if (!StringUtil.isEmpty(hours)) {
            // Empty fields count as zero, e.g. 1 h, 2 min and 3 s give 3723 seconds. Non-numeric
            // text is rejected with a toast.
            time += 3600 * Float.valueOf(hours);
        }
        if (!StringUtil.isEmpty(mins)) {
            time += 60 * Float.valueOf(mins);
        }
        if (!StringUtil.isEmpty(secs)) {
            time += Float.valueOf(secs);
        }
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), getString(R.string.error_ecg_time_set), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Tolerance of about 1e-4 seconds. With a limit of 3600, an entry of 1 h gives a
        // difference of 0 and is accepted, while 1:00:01 gives 1 and is rejected.
        double maxDigit = 0.0000999999974738f;
        // Because the check is negated, a NaN total (Float.valueOf accepts "NaN") is also
        // rejected, since any comparison with NaN is false.
        if (!(time - mLimitTime < maxDigit)) {
            Toast.makeText(getActivity(), getString(R.string.error_ecg_time_set), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // mStartTime changes only on success. onClick reads it right after this returns true.
            mStartTime = time;
            return true;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WindowUtil is built here so that onResume can size the dialog window.
        mWindowUtil = new WindowUtil(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature is requested before the layout is inflated and returned as the dialog
        // content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRootView = inflater.inflate(setLayoutResId(), container, false);
        initView();
        initListener();
        return mRootView;
    }

    /**
     * Subclasses can supply another layout, but it must contain every view id that initView looks
     * up.
     */
    protected int setLayoutResId() {
        return R.layout.ecg_time_set;
    }

    public void setUpdateListener(IWaveUpdateListener listener) {
        mUpdateListener = listener;
    }

    protected void initView() {
        mTimeLimit = (TextView) mRootView.findViewById(R.id.ecg_time_limit);
        mHours = (EditText) mRootView.findViewById(R.id.time_edit_hour);
        mMins = (EditText) mRootView.findViewById(R.id.time_edit_min);
        mSecs = (EditText) mRootView.findViewById(R.id.time_edit_sec);
        mConfirm = (Button) mRootView.findViewById(R.id.ecg_time_set_btn);
        mToolbar = (Toolbar) mRootView.findViewById(R.id.ecg_time_set_toolbar);
        mToolbar.setTitle(getString(R.string.ecg_time_set_title));
        // The limit is truncated to whole seconds for display, e.g. 125.7 is shown as 125 seconds.
        mTimeLimit.setText("00:00:00~" + TimeUtil.secToTime((int) mLimitTime));
    }

    protected void initListener() {
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateTime()) {
                    isConFirm = true;
                    Intent intent = new Intent();
                    intent.putExtra("dialog_fragment_confirmed", isConFirm);
                    // start_time is stored as a float extra, so readers need getFloatExtra.
                    intent.putExtra("start_time", mStartTime);
                    mUpdateListener.updateWave(intent);
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing is reapplied on every resume, so the window is sized again each time the dialog
        // returns to the foreground.
        mWindowUtil.setWrapDialog(getDialog());
        getDialog().setCanceledOnTouchOutside(true);
    }

    public void updateLimitTime(float size) {
        // The limit grows even when no dialog exists, so calls made before showing still count.
        // initView then labels the current total, and here the label is refreshed only while the
        // dialog is showing.
        mLimitTime += size;
        if (getDialog() == null) {
            return;
        }
        if (!getDialog().isShowing()) {
            return;
        }
        mTimeLimit.setText("00:00:00~" + TimeUtil.secToTime((int) mLimitTime));
    }
}
