/*
 * A dialog with two text options that forwards a tap on either one to the caller's listener. The
 * listener tells the two apart by the view's id. Both views are found and wired in onCreate, so
 * clicks can arrive only after the dialog has been shown.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvanex.patient.R;

public class ChooseDataTypeDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TextView sleepdata,nosleepdata;
    private ChooseDataTypeDialogListener listener;

    /**
     * This constructor leaves listener null, so a click then does nothing.
     */
    public ChooseDataTypeDialog(@NonNull Context context) {
        super(context);
        this.context=context;
    }

    public ChooseDataTypeDialog(Context context, ChooseDataTypeDialogListener listener) {
        super(context);
        this.context=context;
        this.listener=listener;

    }

    /**
     * Passes the tapped view through unchanged. The dialog does not dismiss itself here, so
     * closing it is left to the listener.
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
        this.setContentView(R.layout.dialog_choosedatatype);

        sleepdata= (TextView) findViewById(R.id.sleepdata);
        nosleepdata= (TextView) findViewById(R.id.nosleepdata);
        sleepdata.setOnClickListener(this);
        nosleepdata.setOnClickListener(this);
    }

    public interface ChooseDataTypeDialogListener {
        void onClick(View view);
    }
}
