/*
 * Lists oximetry records, one CMS50SDeailData per row, and formats their stored numeric strings
 * for display. The age passed to the constructor is fixed for the adapter's life and picks which
 * pair of index fields fills the second and third columns. Rows are recycled through a ViewHolder
 * kept as the view tag, and refresh replaces the backing list and redraws.
 */
package com.solvanex.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.CMS50SDeailData;
import com.solvanex.patient.utils.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CMS50SDataListAdapter extends BaseAdapter {
    private ArrayList<CMS50SDeailData> lists;
    private Context context;
    /**
     * Chooses the field set in getView: above 12 uses odi_4 and crit_90, and 12 or less uses odi_3
     * and crit_92.
     */
    private int age;

    class ViewHolder {
        TextView timeText;
        TextView yangjianText;
        TextView diyangbilvText;
        TextView mailvText;
        TextView diyangbaoheduText;

    }

    public CMS50SDataListAdapter(Context context, ArrayList<CMS50SDeailData> lists,int age) {
        this.context = context;
        this.lists = lists;
        this.age=age;

    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public CMS50SDeailData getItem(int i) {
        return lists.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_cms50s_data_list_item, null);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_id);
            // The ids are shared by name with other row layouts: h24_id holds yangjianText, day_id
            // holds diyangbilvText, night_id holds mailvText and moning_id holds
            // diyangbaoheduText.
            holder.yangjianText = (TextView) convertView.findViewById(R.id.h24_id);
            holder.diyangbilvText = (TextView) convertView.findViewById(R.id.day_id);
            holder.mailvText = (TextView) convertView.findViewById(R.id.night_id);
            holder.diyangbaoheduText = (TextView) convertView.findViewById(R.id.moning_id);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CMS50SDeailData data = lists.get(i);

        // The stored seconds string is parsed and multiplied by 1000 to get the milliseconds the
        // formatter takes.
        holder.timeText.setText(DateUtils.stampToDateHuanhang(Long.parseLong(data.start_time) * 1000));

        // "0.0" keeps one decimal digit, e.g. "3.46" shows as "3.5" and "4" as "4.0". Every field
        // parsed below must be a numeric string, otherwise parseFloat throws.
        DecimalFormat df = new DecimalFormat("0.0");

        // At age 12 the else branch runs; only 13 and above use odi_4 and crit_90.
        if(age>12){
            holder.yangjianText.setText(df.format(Float.parseFloat(data.odi_4)));
            holder.diyangbilvText.setText(df.format(Float.parseFloat(data.crit_90)));
        } else {
            holder.yangjianText.setText(df.format(Float.parseFloat(data.odi_3)));
            holder.diyangbilvText.setText(df.format(Float.parseFloat(data.crit_92)));
        }

        holder.mailvText.setText(df.format(Float.parseFloat(data.bpm6)));
        // The minimum is rounded to a whole number, e.g. "93.6" shows as "94".
        holder.diyangbaoheduText.setText(Math.round(Float.parseFloat(data.min))+"");


        return convertView;
    }

    public void refresh(ArrayList<CMS50SDeailData> lists) {
        this.lists = lists;
        notifyDataSetChanged();
    }

}
