/*
 * A progress dialog that shows the dialog_upload layout and exposes its progress bar and three
 * text views as public fields that callers update directly. onCreate binds the fields, so they
 * stay null until the dialog has been created, usually by showing it.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvanex.patient.R;

public class MyUploadWaitDialog extends ProgressDialog implements View.OnClickListener {
    public ProgressBar waitingbar;
    public TextView data_num;
    public TextView data_jindu;
    public TextView data_all_num;

    private Context context;

    public MyUploadWaitDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }
    /**
     * The listener argument is not stored, so this builds the same dialog as the other
     * constructor.
     */
    public MyUploadWaitDialog(Context context, PayDialogListener payDialogListener) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upload);
        waitingbar = (ProgressBar) findViewById(R.id.waitingbar);
        data_jindu = (TextView) findViewById(R.id.data_jindu);
        data_num = (TextView) findViewById(R.id.num);
        data_all_num = (TextView) findViewById(R.id.data_all_num);

    }

    @Override
    public void onClick(View v) {
    }

    public interface PayDialogListener {
        public void onClick(View v);
    }


}
