/*
 * Centred XPopup dialog that shows an image decoded from a base64 data string, next to an answer
 * field. Tapping next closes it and hands the typed text to a DataBackListener. The data must come
 * through the two-argument constructor and the listener must be set before the tap, because
 * onCreate decodes data and CommitData calls the listener without checks.
 */
package com.solvanex.patient.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvanex.patient.R;
import com.lxj.xpopup.core.CenterPopupView;

public class YanZhengPop extends CenterPopupView implements View.OnClickListener{
    ImageView iv_image;
    EditText et_answer;
    TextView tv_next;
    /**
     * Expected as a header, a comma, then the base64 image payload.
     */
    String data;


    DataBackListener dataBackListener;

    public void setDataBackListener(DataBackListener dataBackListener) {
        this.dataBackListener = dataBackListener;
    }


    public YanZhengPop(@NonNull Context context ,String data) {
        super(context);
        this.data=data;
    }

    public YanZhengPop(@NonNull Context context) {
        super(context);

    }


    @Override
    protected int getImplLayoutId() {
        return R.layout.layout_pop_yanzheng;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        tv_next=findViewById(R.id.tv_next);
        et_answer=findViewById(R.id.et_answer);
        iv_image=findViewById(R.id.iv_image);
        tv_next.setOnClickListener(this);
        // Keeps the part after the first comma, and a string with no comma throws
        // ArrayIndexOutOfBoundsException.
        String logoString = data.split(",")[1];// 把头部的"data:image/png;base64,"干掉
        byte[] bytes = Base64.decode(logoString, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not an image, which leaves the view
        // empty.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
        iv_image.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next) {
            CommitData(et_answer.getText().toString());
        }
    }
    public void CommitData(String data){
        // The dialog is dismissed before the listener receives the answer.
        dismiss();
        dataBackListener.commitdata(data);
    }
    public  interface DataBackListener{
        void commitdata(String data);
    }
}
