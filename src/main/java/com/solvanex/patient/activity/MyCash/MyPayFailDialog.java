/*
 * A payment-failed dialog whose single retry button forwards its click to an optional listener.
 * The button is bound in onCreate, and the listener is set only through the two-argument
 * constructor.
 */
package com.solvanex.patient.activity.MyCash;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvanex.patient.R;

public class MyPayFailDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private TextView tv_payagain;
    private PayDialogListener listener;


    /**
     * No listener is set here, so a click on the button does nothing.
     */
    public MyPayFailDialog(@NonNull Context context) {
        super(context);
        this.context = context;

    }


    public MyPayFailDialog(Context context, PayDialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The listener is null when the single-argument constructor was used.
        if (listener != null) {
            listener.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_payfail);
        tv_payagain = (TextView) findViewById(R.id.tv_payagain);
        // Nothing here calls dismiss, so after a retry click the dialog stays open unless the
        // listener closes it.
        tv_payagain.setOnClickListener(this);

    }


    /**
     * This has the same single-method shape as the other pay dialogs' listeners but is a separate
     * type. One can't be passed where another is expected without an adapter, such as the method
     * reference in MyPayDialog.
     */
    public interface PayDialogListener {
        public void onClick(View view);
    }

};
