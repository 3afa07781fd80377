/*
 * Shows a list popup fed by MySpinerAdapter and reports choices to one IOnItemSelectListener.
 * Tapping a row dismisses the popup and sends the row's position. Any dismissal, including a tap
 * on the out_side view or the one a row tap triggers, also sends -1 through the dismiss listener.
 * On API 24 and later the popup's height is recomputed before it is shown below its anchor.
 */
package com.solvanex.patient.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvanex.patient.R;

import java.util.List;

public class MySpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener, View.OnClickListener {

    private Context mContext;
    private ListView mListView;
    private TextView mOutSide;

    private MySpinerAdapter.IOnItemSelectListener mItemSelectListener;
    private MySpinerAdapter mAdapter;

    /**
     * Handed to the adapter's constructor once; later changes go through refreshData.
     */
    private int position;

    public MySpinerPopWindow(Context context, int position) {
        super(context);

        mContext = context;
        this.position = position;
        init();
    }

    public void setItemListener(MySpinerAdapter.IOnItemSelectListener listener) {
        mItemSelectListener = listener;
    }

    private void init() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.spinner_listview, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // Colour 0 is fully transparent, giving the popup a see-through background.
        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);

        mListView = (ListView) view.findViewById(R.id.listview);
        mOutSide = (TextView) view.findViewById(R.id.out_side);
        mOutSide.setOnClickListener(this);

        mAdapter = new MySpinerAdapter(mContext, position);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                if (mItemSelectListener != null) {
                    mItemSelectListener.onItemClick(-1);
                }
            }
        });
    }

    public void refreshData(List<String> list, int pos) {
        // A null list or a position of -1 leaves the adapter's current data as it is.
        if (list != null && pos != -1) {
            mAdapter.refreshData(list, pos);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        // Dismissing first also fires the dismiss listener's -1, so a listener receives both -1
        // and pos for one tap.
        dismiss();
        if (mItemSelectListener != null) {
            mItemSelectListener.onItemClick(pos);
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        if (Build.VERSION.SDK_INT >= 24) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            // Height runs from the anchor's bottom edge to the screen bottom, e.g. a 1920 px
            // display with the anchor ending at 400 px gives 1520 px; below API 24 the
            // MATCH_PARENT height from init stays.
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);
    }

    @Override
    public void onClick(View view) {
        if (view == mOutSide) {
            dismiss();
        }
    }
}
