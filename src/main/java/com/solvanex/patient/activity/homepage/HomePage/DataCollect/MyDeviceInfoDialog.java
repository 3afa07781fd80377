/*
 * Shows a fixed device-info layout in a dialog and forwards taps on its OK text to an optional
 * listener; the dialog never dismisses itself, so the listener decides what the tap does.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvanex.patient.R;

public class MyDeviceInfoDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private PayDialogListener listener;

    private TextView tv_ok;


    /**
     * A dialog built with this constructor has no listener, so tapping OK does nothing.
     */
    public MyDeviceInfoDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public MyDeviceInfoDialog(Context context, PayDialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    /**
     * The same handler serves any view it is attached to, but onCreate attaches it only to tv_ok.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_mydeviceinfo);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tv_ok.setOnClickListener(this);
    }

    public interface PayDialogListener {
        void onClick(View view);
    }


}
