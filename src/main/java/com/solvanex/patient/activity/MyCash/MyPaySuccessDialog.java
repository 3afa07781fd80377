/*
 * A payment-success dialog with one OK button. onCreate inflates the layout and routes the
 * button's click through this class to an optional listener.
 */
package com.solvanex.patient.activity.MyCash;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvanex.patient.R;

public class MyPaySuccessDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private TextView tv_ok;
    private PayDialogListener listener;


    /**
     * Without a listener, tapping OK does nothing.
     */
    public MyPaySuccessDialog(@NonNull Context context) {
        super(context);
        this.context = context;

    }


    public MyPaySuccessDialog(Context context, PayDialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The listener is set only through the two-argument constructor.
        if (listener != null) {
            listener.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_paysuccess);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        // Nothing here calls dismiss, so the dialog stays open after OK unless the listener closes
        // it.
        tv_ok.setOnClickListener(this);

    }


    /**
     * MyPayDialog's first constructor accepts this type and wraps it as its own listener through a
     * method reference.
     */
    public interface PayDialogListener {
        public void onClick(View view);
    }

};
