/*
 * Fills an eight-cell dashboard from a ReportNewBootPageData object. Each cell pairs a label fixed
 * in code with the value and unit of one items field. getView reuses recycled cells through a
 * ViewHolder kept in the view tag. It writes four TextViews per cell: the label, a caption for the
 * kind of value, the value and the unit. The count is fixed at eight regardless of data, so items
 * and every field read here must be non-null.
 */
package com.solvanex.patient.adapter.myreport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.ReportNewBootPageData;

public class P10NewDashboardAdapter extends BaseAdapter {
    private Context context;
    private ReportNewBootPageData pulmDetalisData = null;

    @Override
    public int getCount() {
        return 8;
    }

    /**
     * Returns the whole data object for every position rather than a per-cell entry.
     */
    @Override
    public ReportNewBootPageData getItem(int i) {
        return pulmDetalisData;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The data object is kept by reference, so later changes to it appear only when the cells are
     * redrawn.
     */
    public P10NewDashboardAdapter(Context context, ReportNewBootPageData pulmDetalisData) {
        this.context = context;
        this.pulmDetalisData = pulmDetalisData;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        //1.1 创建convertView
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            //1.2 通过布局加载器 将一个xml编写的界面元素加载到转换为View对象
            view = LayoutInflater.from(context).inflate(R.layout.activity_p10dashboard_item, null);
            viewHolder.nameText = (TextView) view.findViewById(R.id.name);
            viewHolder.valueText = (TextView) view.findViewById(R.id.value);
            viewHolder.danweiText = (TextView) view.findViewById(R.id.danwei);
            viewHolder.tv_shice = (TextView) view.findViewById(R.id.tv_shice);
            view.setTag(viewHolder);
        } else {
            //contentView的标识 避免频繁加载界面
            viewHolder = (ViewHolder) view.getTag();
        }

        // Only cell 0 shows a measured value, taken from fev1_fvc and captioned 实测值. Cells 1 to 7
        // show _p fields captioned 实测/预计, measured over predicted.
        if(i == 0){
            viewHolder.nameText.setText("FEV1/FVC");
            viewHolder.tv_shice.setText("实测值");
            viewHolder.valueText.setText(pulmDetalisData.items.fev1_fvc.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fev1_fvc.unit);
        }else if(i == 1){
            // Labels come from these literals rather than from each field's name, so renaming a
            // cell means editing the string here.
            viewHolder.nameText.setText("FVC(L)");
            viewHolder.tv_shice.setText("实测/预计");
            viewHolder.valueText.setText(pulmDetalisData.items.fvc_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fvc_p.unit);
        }else if(i == 2){
            viewHolder.nameText.setText("FEV1(L)");
            viewHolder.tv_shice.setText("实测/预计");
            viewHolder.valueText.setText(pulmDetalisData.items.fev1_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fev1_p.unit);
        }else if(i == 3){
            viewHolder.nameText.setText("PEF(L/S)");
            viewHolder.tv_shice.setText("实测/预计");
            viewHolder.valueText.setText(pulmDetalisData.items.pef_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.pef_p.unit);
        }else if(i == 4){
            viewHolder.nameText.setText("FEF2575(L/S)");
            viewHolder.tv_shice.setText("实测/预计");
            viewHolder.valueText.setText(pulmDetalisData.items.fef2575_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef2575_p.unit);
        }else if(i == 5){
            viewHolder.nameText.setText("FEF25(L/S)");
            viewHolder.tv_shice.setText("实测/预计");
            viewHolder.valueText.setText(pulmDetalisData.items.fef25_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef25_p.unit);
        }else if(i == 6){
            viewHolder.nameText.setText("FEF50(L/S)");
            viewHolder.tv_shice.setText("实测/预计");
            viewHolder.valueText.setText(pulmDetalisData.items.fef50_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef50_p.unit);
        }else if(i == 7){
            // Position 7 is the last, since getCount returns 8. Every position from 0 to 7 sets
            // all four texts, so a recycled cell never keeps text from another cell.
            viewHolder.nameText.setText("FEF75(L/S)");
            viewHolder.tv_shice.setText("实测/预计");
            viewHolder.valueText.setText(pulmDetalisData.items.fef75_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef75_p.unit);
        }

        return view;
    }

    /**
     * tv_shice holds the caption. It is looked up on first inflate along with the other three
     * views and cached in the tag.
     */
    class ViewHolder {
        public TextView tv_shice;
        public TextView nameText;
        public TextView valueText;
        public TextView danweiText;
    }
}
