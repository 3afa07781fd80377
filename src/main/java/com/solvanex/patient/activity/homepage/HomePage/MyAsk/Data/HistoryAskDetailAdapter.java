/*
 * Binds a flat list of detail fields to a list view two per row, so the row count is half the list
 * size rounded up. getView slices the pair for a row out of the list, fills the left and right
 * columns, and picks each unit text from the item's type. Views are inflated once and then reused
 * through a ViewHolder kept in the view's tag.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryAskDetailAdapter extends BaseAdapter {

    private ArrayList<HistoryAskDetailData> datas;
    private Context context;

    public HistoryAskDetailAdapter(Context context, ArrayList<HistoryAskDetailData> datas){
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // Ceiling of size/2: 5 items give 2 full rows plus 1 for the odd item, so 3 rows; 0 items
        // give 0 rows.
        if(datas.size()%2>0){
            return datas.size()/2 +1;
        }
        return datas.size()/2 ;
    }

    @Override
    public Object getItem(int i) {
        // Looks up the flat list with the given index as is, with no doubling to the row's first
        // item.
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder ;
        // A fresh row is inflated and its six text views are cached in the tag; a recycled row
        // reuses the cached holder without further lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            // 导入布局并赋值给convertview
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.item_historydetaildata, null);
            holder.tv_title1 = (TextView) convertView.findViewById(R.id.tv_title1);
            holder.tv_value1 = (TextView) convertView.findViewById(R.id.tv_value1);
            holder.tv_unit1 = (TextView) convertView.findViewById(R.id.tv_unit1);
            holder.tv_title2 = (TextView) convertView.findViewById(R.id.tv_title2);
            holder.tv_value2= (TextView) convertView.findViewById(R.id.tv_value2);
            holder.tv_unit2 = (TextView) convertView.findViewById(R.id.tv_unit2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // 每行显示两项数据
        int size = datas.size();
        int start = position*2;
        // Takes two items unless fewer remain: with 5 items, row 2 has start 4 and 5-4=1 item.
        int itemNum = (size - start) >= 2 ? 2 : (size - start);
        // subList is a view over datas covering [start, start+itemNum), so no items are copied.
        List<HistoryAskDetailData> itemData = datas.subList(
                position  * 2,
                itemNum + position  * 2);
        if (itemData.size() > 0) {
            holder.tv_title1.setText(itemData.get(0).title);
            holder.tv_value1.setText(itemData.get(0).value);
            // Only the types "text" and "text_radio_unit" touch the unit view, reading unit or
            // unit_value respectively; for any other type the unit view keeps the visibility and
            // text it already had, which may come from a recycled row.
            if ("text".equals(itemData.get(0).type)) {
                if (StringUtils.isNotEmptyWithTrim(itemData.get(0).unit)) {
                    holder.tv_unit1.setVisibility(View.VISIBLE);
                    holder.tv_unit1.setText(itemData.get(0).unit);
                } else {
                    holder.tv_unit1.setVisibility(View.GONE);
                }
            }
            if ("text_radio_unit".equals(itemData.get(0).type)) {
                if (StringUtils.isNotEmptyWithTrim(itemData.get(0).unit_value)) {
                    holder.tv_unit1.setVisibility(View.VISIBLE);
                    holder.tv_unit1.setText(itemData.get(0).unit_value);
                } else {
                    holder.tv_unit1.setVisibility(View.GONE);
                }
            }
            if(itemData.size() > 1){
                // Title and value are shown again here because a recycled row may have hidden them
                // when it last showed an odd final item.
                holder.tv_title2.setVisibility(View.VISIBLE);
                holder.tv_value2.setVisibility(View.VISIBLE);
                holder.tv_title2.setText(itemData.get(1).title);
                holder.tv_value2.setText(itemData.get(1).value);
                if ("text".equals(itemData.get(1).type)) {
                    if (StringUtils.isNotEmptyWithTrim(itemData.get(1).unit)) {
                        holder.tv_unit2.setVisibility(View.VISIBLE);
                        holder.tv_unit2.setText(itemData.get(1).unit);
                    } else {
                        holder.tv_unit2.setVisibility(View.GONE);
                    }
                }
                if ("text_radio_unit".equals(itemData.get(1).type)) {
                    if (StringUtils.isNotEmptyWithTrim(itemData.get(1).unit_value)) {
                        holder.tv_unit2.setVisibility(View.VISIBLE);
                        holder.tv_unit2.setText(itemData.get(1).unit_value);
                    } else {
                        holder.tv_unit2.setVisibility(View.GONE);
                    }
                }
            }else{
                // An odd last row has only a left item, so the whole right column is hidden.
                holder.tv_title2.setVisibility(View.GONE);
                holder.tv_value2.setVisibility(View.GONE);
                holder.tv_unit2.setVisibility(View.GONE);
            }
        }
        return convertView;
    }


    class ViewHolder {
        private TextView tv_title1;
        private TextView tv_value1;
        private TextView tv_unit1;
        private TextView tv_title2;
        private TextView tv_value2;
        private TextView tv_unit2;
    }
}
