/*
 * Dialog for entering a medication count with a unit choice, offering add, reduce, OK and cancel
 * buttons. It handles none of the buttons itself: each click on the four buttons goes to the
 * PayDialogListener given in the constructor, which tells them apart by view id. With the
 * one-argument constructor there is no listener, so every click, cancel included, has no effect.
 */
package com.solvanex.patient.activity.mcenter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvanex.patient.R;
import com.solvanex.patient.widget.MyRadioGroup;

public class MyMedcineCountDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private PayDialogListener listener;
    private MyRadioGroup rg_unit;
    private EditText et_count;


    public MyMedcineCountDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public MyMedcineCountDialog(Context context, PayDialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }


    private TextView tv_ok;
    private TextView tv_cancel;
    private TextView tv_add;
    private TextView tv_reduce;

    /**
     * The views are looked up here, so they exist only after the dialog has been created, which
     * happens when it is first shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_medcinecount);
        tv_ok = findViewById(R.id.tv_ok);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_add = findViewById(R.id.tv_add);
        tv_reduce = findViewById(R.id.tv_reduce);
        rg_unit = findViewById(R.id.rg_unit);
        et_count = findViewById(R.id.et_count);
        tv_ok.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        tv_reduce.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) { if (this.listener != null) this.listener.onClick(v); }

    /**
     * Receives the clicked view. Nothing in this class dismisses the dialog, so dismissing is left
     * to the implementer.
     */
    public interface PayDialogListener {
        void onClick(View view);
    }
}
