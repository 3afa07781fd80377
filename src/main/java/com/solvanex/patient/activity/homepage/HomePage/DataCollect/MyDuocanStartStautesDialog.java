/*
 * Displays a caller-chosen layout in a dialog, binds its OK, title and message views by fixed IDs
 * and forwards OK taps to the listener. A layout passed in must contain tv_ok, because onCreate
 * attaches the click handler to it right after the lookup.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvanex.patient.R;

public class MyDuocanStartStautesDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private MyDialogListener listener;
    private TextView tv_title;
    private TextView tv_message;
    private TextView tv_ok;
    private int layoutId;

    public MyDuocanStartStautesDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public MyDuocanStartStautesDialog(Context context, MyDialogListener listener, int layoutId) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.layoutId = layoutId;

    }

    @Override
    public void onClick(View view) {
        listener.onClick(view);
    }

    //设置布局
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With layoutId 0, which the single-argument constructor leaves in place, no content is
        // set and no views are bound.
        if (layoutId == 0) {
            return;
        }
        setContentView(layoutId);
        tv_ok = (TextView) findViewById(R.id.tv_ok);

        //  根据ID寻找控件
        tv_title = (TextView) findViewById(R.id.tv_tv_ttitle);
        tv_message = (TextView) findViewById(R.id.tv_message);


        tv_ok.setOnClickListener(this);
    }

    public interface MyDialogListener {
        void onClick(View view);
    }
}
