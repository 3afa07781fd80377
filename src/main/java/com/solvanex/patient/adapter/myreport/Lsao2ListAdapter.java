/*
 * Draws blood-oxygen readings as vertical bars in a list, one item_lsao2_list cell per
 * Cms50SResultSpo2MinData entry. The constructor fixes a floor and a span from mSpo2, which is
 * treated as the lowest reading. getView rounds each value, caps it at 100 and scales it across
 * that span into a bar height. The bar equal to mSpo2 is coloured red and the others green.
 */
package com.solvanex.patient.adapter.myreport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.Cms50SResultSpo2MinData;
import com.solvanex.patient.utils.Utils;

import java.util.ArrayList;

public class Lsao2ListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Cms50SResultSpo2MinData> mLists;
    private float mSpo2 = 0;
    private float minSpo2 = 0;
    private float x = 0;

    public Lsao2ListAdapter(Context context, ArrayList<Cms50SResultSpo2MinData> mLists, float mSpo2) {
        this.context = context;
        this.mLists =  mLists;
        this.mSpo2 = mSpo2;
        // Below 80 the floor sits 5 under the lowest reading; otherwise it stays at 79, giving a
        // span of 21. For example, with mSpo2 70 the floor is 65 and the span 35.
        if(mSpo2 < 80){
            minSpo2 = mSpo2 - 5;
            x = 100 - minSpo2;
        }else{
            minSpo2 = 79;
            x = 100 - 79;
        }
    }

    @Override
    public int getCount() {
        return mLists.size();
    }

    @Override
    public Cms50SResultSpo2MinData getItem(int i) {
        return mLists.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_lsao2_list, null);
            viewHolder.lsao2ItemText = (TextView) view.findViewById(R.id.lsao2_item_id);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        //血氧值取整并限制在100以内，最低值标红
        float spo2 = Math.round(Float.parseFloat(mLists.get(i).value));
        // Values over 100 are capped so no bar exceeds the full height. The rounding just above
        // lets 89.6 match a lowest reading of 90. A non-numeric value makes parseFloat throw
        // NumberFormatException.
        if(spo2 > 100){
            spo2 = 100;
        }
        if(spo2 == mSpo2){
            viewHolder.lsao2ItemText.setBackgroundResource(R.drawable.bg_lsao2_red);
        }else{
            viewHolder.lsao2ItemText.setBackgroundResource(R.drawable.bg_lsao2_green);
        }
        // With floor 79 and span 21, a reading of 90 gives (11 / 21) * 100 ≈ 52.4, and a reading
        // of 100 gives the full 100, before conversion through Utils.dip2px.
        float h = ((spo2 - minSpo2) / x) * 100;
        setViewHeight(h, viewHolder.lsao2ItemText);
        return view;
    }

    private void setViewHeight(float h, TextView textView){
        // Fresh params are built from the current ones on every bind, and both rules are set each
        // time so each bar rises from the cell's bottom edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(textView.getLayoutParams());
        layoutParams.height = Utils.dip2px(context, h);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setLayoutParams(layoutParams);
    }

    class ViewHolder {
        TextView lsao2ItemText;
    }
}
