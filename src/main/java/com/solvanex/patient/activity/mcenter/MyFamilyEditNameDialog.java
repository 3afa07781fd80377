/*
 * Shows a small dialog whose OK and cancel clicks are both handed, as the clicked view, to a
 * listener supplied by the caller. The listener tells the two buttons apart by view id, and it
 * must dismiss the dialog and read the name field itself, because the dialog does neither.
 */
package com.solvanex.patient.activity.mcenter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.solvanex.patient.R;

/**
 * Dialog with one name field (et_name) and OK/cancel; both buttons go to the listener.
 */
public class MyFamilyEditNameDialog extends Dialog implements View.OnClickListener {
    private final PayDialogListener listener;

    /**
     * The listener must not be null, because every click is forwarded to it without a check.
     */
    public MyFamilyEditNameDialog(Context context, PayDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_editname);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        listener.onClick(v);
    }

    public interface PayDialogListener {
        void onClick(View view);
    }
}
