/*
 * A payment-choice dialog with a cancel image, two payment radio buttons and a confirm text. All
 * four route through this class's onClick, which forwards each click to a caller-supplied
 * listener. The caller tells clicks apart by view id. The first constructor accepts the success
 * dialog's listener type and adapts it with a method reference.
 */
package com.solvanex.patient.activity.MyCash;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvanex.patient.R;
import com.solvanex.patient.activity.MyCash.CashApi.CashApi;

public class MyPayDialog extends Dialog implements View.OnClickListener {
    public Context context;
    private ImageView iv_cancel;
    /**
     * Both constructors store a listener here. onClick calls it for every click without checking
     * it, so a listener must be supplied.
     */
    private PayDialogListener listener;
    private RadioButton rb_alipay, rb_weixinpay;
    public TextView tv_suretopay;
private CashApi cashApi;




    /**
     * Takes the success dialog's listener; clicks reach its onClick.
     */
    public MyPayDialog(@NonNull Context context, MyPaySuccessDialog.PayDialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener::onClick;
    }


    public MyPayDialog(Context context, PayDialogListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Every registered view arrives here, iv_cancel included. The dialog never dismisses
        // itself, so closing is left to the listener.
        listener.onClick(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views exist only after setContentView, so the lookups and listener setup happen here.
        // tv_suretopay is public but stays null until the dialog is first created.
        setContentView(R.layout.dialog_paycash);
        rb_alipay = (RadioButton) findViewById(R.id.rb_alipay);
        rb_weixinpay = (RadioButton) findViewById(R.id.rb_weixinpay);
        iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
        tv_suretopay = (TextView) findViewById(R.id.tv_suretopay);
        iv_cancel.setOnClickListener(this);
        rb_alipay.setOnClickListener(this);
        rb_weixinpay.setOnClickListener(this);
        tv_suretopay.setOnClickListener(this);

        cashApi=new CashApi(context);
    }


    /**
     * The caller implements this and switches on view.getId() to tell cancel, the two payment
     * choices and confirm apart.
     */
    public interface PayDialogListener {
        public void onClick(View view);
    }

};
