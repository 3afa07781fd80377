/*
 * Feeds an appointment history list with a fixed seven rows and no backing data. Each row inflates
 * or reuses the appointment-item layout and caches five text views, but only the status label is
 * set per bind. getItem is null and item ids equal positions.
 */
package com.solvanex.patient.adapter.mycenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;

public class HistoryYuyueAdapter extends BaseAdapter {

    private Context context;

    public HistoryYuyueAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        if(convertView==null){
           holder=new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_yuyuejiuzhen_item, null);
            holder.dateText=(TextView)convertView.findViewById(R.id.date_id);
            holder.noonText=(TextView)convertView.findViewById(R.id.noon_id);
            holder.timeText=(TextView)convertView.findViewById(R.id.time_id);
            holder.typeText=(TextView)convertView.findViewById(R.id.type_id);
            holder.cancelText=(TextView)convertView.findViewById(R.id.cancel_id);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        // The label is reset to "booked" on each bind. The third row (position 2) shows
        // "cancelled" and the last row (position 6) shows "expired", both with the cancel
        // background. The date, noon, time and type views keep their layout text.
        holder.cancelText.setText("已预约");
        if(position==2){
            holder.cancelText.setText("已取消");
            holder.cancelText.setBackground(context.getResources().getDrawable(R.drawable.cancel_circle_bg));
        }
        if(position==6){
            holder.cancelText.setText("已过期");
            holder.cancelText.setBackground(context.getResources().getDrawable(R.drawable.cancel_circle_bg));
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return 7;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder{
        TextView dateText,noonText,timeText,typeText,cancelText;
    }
}
