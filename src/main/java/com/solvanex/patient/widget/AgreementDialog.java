/*
 * Shows a privacy-policy dialog with a fixed title, a body whose links can be tapped, and a
 * confirm and a decline button, styled with R.style.MyDialog and with no window title. Callers set
 * the button labels and one shared click listener through chained setters before the dialog is
 * first shown, because initView reads those fields only in onCreate. Each button first dismisses
 * the dialog and then passes its own TextView to the shared listener, so the listener tells the
 * two choices apart by the view it receives.
 */
package com.solvanex.patient.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solvanex.patient.R;

/**
 * 隐私
 */
public class AgreementDialog extends Dialog {

    private Context context;
    private View.OnClickListener mClickListener;
    private TextView tv_dialog_ok, tv_tittle, tv_content; ;
    private String btnName;
    private TextView tv_dialog_no;
    private String no;

    public AgreementDialog(Context context){
        super(context, R.style.MyDialog);
        this.context = context;
    }
    /**
     * 设置点击事件监听
     */
    public AgreementDialog setOnClickListener(View.OnClickListener mClickListener){
        this.mClickListener = mClickListener;
        return this;
    }
    /**
     * Both labels are read only when onCreate builds the views; a null or empty value keeps the
     * text from the layout.
     */
    public AgreementDialog setBtName(String btnName,String no){
        this.btnName = btnName;
        this.no=no;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_user_dialog);
        initView();
    }
    private void initView() {
        tv_dialog_ok = (TextView) this.findViewById(R.id.tv_dialog_ok);
        tv_tittle = (TextView) this.findViewById(R.id.tv_sprint_title);
        tv_content = (TextView) this.findViewById(R.id.tv_sprint_content);
        tv_dialog_no=(TextView) this.findViewById(R.id.tv_dialog_no);
        // Without LinkMovementMethod, link spans in the policy string would draw but not respond
        // to taps.
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        if(!TextUtils.isEmpty(btnName)) {
                tv_dialog_ok.setText(btnName);
        }
        if(!TextUtils.isEmpty(no)) {
            tv_dialog_no.setText(no);
        }
        // Taps outside the dialog are ignored, but the back key still cancels it; that path runs
        // neither button handler, so the listener is not called.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
        tv_dialog_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs, and the listener gets tv_dialog_ok
                // so it can compare views or ids.
                dismiss();
                if (mClickListener != null) {
                    mClickListener.onClick(tv_dialog_ok);
                }
            }
        });
        tv_dialog_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mClickListener != null) {
                    mClickListener.onClick(tv_dialog_no);
                }
            }
        });
        tv_content.setText(R.string.yinsizhengce);
        tv_tittle.setText("隐私政策");
    }
}
