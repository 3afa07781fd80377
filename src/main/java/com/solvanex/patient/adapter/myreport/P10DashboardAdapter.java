/*
 * Fills an 18-cell dashboard of measurement results from a ReportNewBootPageData object, with each
 * cell position tied to one field of its items record. getView reuses recycled cells through a
 * ViewHolder kept in the view tag. It writes that field's name, value and unit into three
 * TextViews. The count does not depend on the data, and every cell reads the same items object.
 * That object, and each field mapped below, must therefore be non-null before the grid is drawn.
 */
package com.solvanex.patient.adapter.myreport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.PulmItemsData;
import com.solvanex.patient.data.ReportNewBootPageData;

public class P10DashboardAdapter extends BaseAdapter {
    private Context context;
    private ReportNewBootPageData pulmDetalisData = null;

    @Override
    public int getCount() {
        // The count covers positions 0 to 17, but only 0–13, 15 and 16 are bound. Rows 14 and 17
        // are shown as blank cells.
        return 18;
    }

    /**
     * Returns the same items record for every position; the mapping from cell to field exists only
     * in getView.
     */
    @Override
    public PulmItemsData getItem(int i) {
        return pulmDetalisData.items;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The data object is kept by reference, so changes to it appear only when the list redraws its
     * cells.
     */
    public P10DashboardAdapter(Context context, ReportNewBootPageData pulmDetalisData) {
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
            view.setTag(viewHolder);
        } else {
            //contentView的标识 避免频繁加载界面
            viewHolder = (ViewHolder) view.getTag();
        }

        // Positions 0 to 5 take fvc_r, fev1_r, fev1_fvc, fvc_p, fev1_p and fev1_fvc_p in that
        // order. Each field supplies its own name, value and unit.
        if (i == 0) {
            viewHolder.nameText.setText(pulmDetalisData.items.fvc_r.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fvc_r.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fvc_r.unit);
        } else if (i == 1) {
            viewHolder.nameText.setText(pulmDetalisData.items.fev1_r.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fev1_r.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fev1_r.unit);
        }else if (i == 2) {
            viewHolder.nameText.setText(pulmDetalisData.items.fev1_fvc.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fev1_fvc.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fev1_fvc.unit);
        }else if (i == 3) {
            viewHolder.nameText.setText(pulmDetalisData.items.fvc_p.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fvc_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fvc_p.unit);
        }else if (i == 4) {
            viewHolder.nameText.setText(pulmDetalisData.items.fev1_p.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fev1_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fev1_p.unit);
        }else if (i == 5) {
            viewHolder.nameText.setText(pulmDetalisData.items.fev1_fvc_p.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fev1_fvc_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fev1_fvc_p.unit);
        }else if (i == 6) {
            // Positions 6 to 11 continue with pef, fef2575 and fef25, first the _r fields at 6 to
            // 8 and then the matching _p fields at 9 to 11.
            viewHolder.nameText.setText(pulmDetalisData.items.pef_r.name);
            viewHolder.valueText.setText(pulmDetalisData.items.pef_r.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.pef_r.unit);
        }else if (i == 7) {
            viewHolder.nameText.setText(pulmDetalisData.items.fef2575_r.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fef2575_r.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef2575_r.unit);
        }else if (i == 8) {
            viewHolder.nameText.setText(pulmDetalisData.items.fef25_r.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fef25_r.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef25_r.unit);
        }else if (i == 9) {
            viewHolder.nameText.setText(pulmDetalisData.items.pef_p.name);
            viewHolder.valueText.setText(pulmDetalisData.items.pef_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.pef_p.unit);
        }else if (i == 10) {
            viewHolder.nameText.setText(pulmDetalisData.items.fef2575_p.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fef2575_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef2575_p.unit);
        }else if (i == 11) {
            viewHolder.nameText.setText(pulmDetalisData.items.fef25_p.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fef25_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef25_p.unit);
        }else if (i == 12) {
            // Positions 12 and 13 take fef75_r and fef50_r. Their _p counterparts sit at 15 and
            // 16, one place further on, with 14 between them.
            viewHolder.nameText.setText(pulmDetalisData.items.fef75_r.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fef75_r.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef75_r.unit);
        }else if (i == 13) {
            viewHolder.nameText.setText(pulmDetalisData.items.fef50_r.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fef50_r.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef50_r.unit);
        }else if (i == 15) {
            viewHolder.nameText.setText(pulmDetalisData.items.fef75_p.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fef75_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef75_p.unit);
        }else if (i == 16) {
            viewHolder.nameText.setText(pulmDetalisData.items.fef50_p.name);
            viewHolder.valueText.setText(pulmDetalisData.items.fef50_p.value);
            viewHolder.danweiText.setText(pulmDetalisData.items.fef50_p.unit);
        } else {
            // All three texts must be cleared here. Otherwise a recycled cell keeps the field of
            // the position it last held, for example fef50_r from position 13 reappearing at 14.
            viewHolder.nameText.setText("");
            viewHolder.valueText.setText("");
            viewHolder.danweiText.setText("");
        }
        return view;
    }

    /**
     * Filled once when a cell is first inflated and then cached in its tag, so later binds skip
     * the findViewById lookups.
     */
    class ViewHolder {
        public TextView nameText;
        public TextView valueText;
        public TextView danweiText;
    }
}
