/*
 * Binds a PulmData report_list array into a list through BaseAdapter, one day_report_list_item row
 * per AllReportData entry. getCount and getItem both index that same array. getView reuses
 * recycled rows through a ViewHolder stored in the view tag and writes the case check time and the
 * severity title into each row.
 */
package com.solvanex.patient.adapter.myreport;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.AllReportData;
import com.solvanex.patient.data.PulmData;

import java.text.SimpleDateFormat;

public class DayPulmReportListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Must be non-null, with a non-null report_list, before the list first asks for its count,
     * because getCount reads the array length directly.
     */
    private PulmData pulmdatas = null;
    @Override
    public int getCount() {
        return pulmdatas.report_list.length;
    }

    @Override
    public AllReportData getItem(int i) {
        return pulmdatas.report_list[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public DayPulmReportListAdapter(Context context, PulmData pulmdatas) {
        this.context = context;
        this.pulmdatas =  pulmdatas;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        //1.1 创建convertView
        DayPulmReportListAdapter.ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new DayPulmReportListAdapter.ViewHolder();
            //1.2 通过布局加载器 将一个xml编写的界面元素加载到转换为View对象
            view = LayoutInflater.from(context).inflate(R.layout.day_report_list_item, null);
            viewHolder.timeText = (TextView)view.findViewById(R.id.time);
            viewHolder.servityText = (TextView)view.findViewById(R.id.servity);
            view.setTag(viewHolder);
        } else {
            //contentView的标识 避免频繁加载界面
            viewHolder = (DayPulmReportListAdapter.ViewHolder) view.getTag();
        }
        // report_time is read as epoch milliseconds and formatted as 24-hour hours, minutes and
        // seconds in the device's default time zone. In a UTC zone, 3723000 ms gives 01:02:03.
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
        String time = sdf1.format(Long.valueOf(pulmdatas.report_list[i].report_time));

        viewHolder.timeText.setText(pulmdatas.report_list[i].caseCheckTime);
        viewHolder.servityText.setText(pulmdatas.report_list[i].severity.degree_title);
        // Every row gets this same background, whatever its severity title says.
        Drawable node_text_bg = context.getResources().getDrawable(
                R.drawable.report_fiegongneng);
        viewHolder.servityText.setBackground(node_text_bg);

        return view;
    }

    class ViewHolder {
        TextView timeText;
        TextView servityText;
    }
}
