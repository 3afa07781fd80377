/*
 * A tappable row with a label and an arrow that opens a drop-down list of strings and shows the
 * picked one. setData must run before the first tap, because it stores the list and builds the
 * MySpinerPopWindow that showSpinWindow opens. The pop-up reports the chosen index back through
 * onItemClick. Opening switches to the up arrow and the main colour. A pick writes the string into
 * the label and restores the down arrow and grey text.
 */
package com.solvanex.patient.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvanex.patient.R;

import java.util.List;

public class MySpinerViewLeft extends LinearLayout implements View.OnClickListener, MySpinerAdapter.IOnItemSelectListener{
    private String mExampleString = "";
    private int mExampleColor = Color.RED;
    private float mExampleDimension = 0;

    private RelativeLayout spiner;
    private TextView tvSpiner;
    private ImageView ivSpiner;
    private MySpinerPopWindow mSpinerPopWindow;
    /**
     * Indexes reported by the pop-up are looked up in this list, so it must match what refreshData
     * was given.
     */
    private List<String> nameList;
    private Context context;

    public MySpinerViewLeft(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.my_spiner_view,this);
        spiner = (RelativeLayout)findViewById(R.id.spiner);
        spiner.setOnClickListener(this);
        tvSpiner = (TextView) findViewById(R.id.tv_spiner);
        ivSpiner = (ImageView) findViewById(R.id.iv_spiner);
    }

    public void setData(List<String> nameList){
        this.nameList = nameList;
        // A new pop-up is built on every call, so calling again replaces the old window and its
        // listener. The constructor and refreshData both receive 0.
        mSpinerPopWindow = new MySpinerPopWindow(context,0);
        mSpinerPopWindow.refreshData(nameList,0);
        mSpinerPopWindow.setItemListener(this);
    }


    @Override
    public void onClick(View view) {

        int id = view.getId();
        if (id == R.id.spiner){

            showSpinWindow();
        }
    }

    public void showSpinWindow() {
        ivSpiner.setImageDrawable(getResources().getDrawable(R.drawable.top_arrow));
        tvSpiner.setTextColor(getResources().getColor(R.color.main_color));
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The pop-up spans the full display width rather than this view's width.
        mSpinerPopWindow.setWidth(wm.getDefaultDisplay().getWidth());
        mSpinerPopWindow.showAsDropDown(tvSpiner);
    }

    @Override
    public void onItemClick(int pos) {
        // Out-of-range indexes leave the label as it was, but the arrow and colour below are reset
        // either way. For example, pos -1 only restores the closed look.
        if (pos >= 0 && pos < nameList.size()) {
            String value = nameList.get(pos);
            tvSpiner.setText(value);
        }
        ivSpiner.setImageDrawable(getResources().getDrawable(R.drawable.down_arrow));
        tvSpiner.setTextColor(getResources().getColor(R.color.color_666666));
    }

    /**
     * Sets the label directly without touching nameList, for example to show a placeholder before
     * any pick.
     */
    public void initText(String des){
        tvSpiner.setText(des);
    }

}
