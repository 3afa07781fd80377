/*
 * Shows past text-consultation records from an array of TuwenzixunData. Each bind parses the
 * record's start_time and formats it twice, once as a month-day date and once as an hour-minute
 * time. It also sets the doctor's name and picks a status label from the status code. getItem
 * returns the array element itself, so callers get the typed record for a clicked row.
 */
package com.solvanex.patient.adapter.mycenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.TuwenzixunData;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HistoryTuwenAdapter extends BaseAdapter {

    private Context context;
    private TuwenzixunData[] tuwenzixunDatas;
    public HistoryTuwenAdapter(Context context,TuwenzixunData[] tuwenzixunDatas) {
        this.context = context;
        this.tuwenzixunDatas=tuwenzixunDatas;
    }

    @Override
    public int getCount() {
        return tuwenzixunDatas.length;
    }

    @Override
    public TuwenzixunData getItem(int position) {
        return tuwenzixunDatas[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        if(convertView==null){
            holder=new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_tuwenzixun_item, null);
            holder.dateText=(TextView)convertView.findViewById(R.id.date_id);
            holder.timeText=(TextView)convertView.findViewById(R.id.time_id);
            holder.nameText=(TextView)convertView.findViewById(R.id.name_id);
            holder.cancelText=(TextView)convertView.findViewById(R.id.cancel_id);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }

        // Formatters are built on every bind.
        SimpleDateFormat sdf=new SimpleDateFormat("MM-dd");
        SimpleDateFormat sdf2=new SimpleDateFormat("HH:mm");
        // start_time must be a decimal string of seconds, since Long.parseLong throws on null or
        // non-numeric text. The value is multiplied by 1000 to give the milliseconds Calendar
        // expects.
        long timeFromServer=Long.parseLong(tuwenzixunDatas[position].start_time);

        Calendar mCalendar = Calendar.getInstance();
        // Both formatters use the device's default locale and time zone, so the same record can
        // show different times on devices in different zones.
        mCalendar.setTimeInMillis(timeFromServer*1000);

        holder.dateText.setText(sdf.format(mCalendar.getTime()));
        holder.timeText.setText(sdf2.format(mCalendar.getTime()));
        holder.nameText.setText(tuwenzixunDatas[position].doctor_name);

        // The label is reset to "booked" on every bind. Status "3" turns it to "cancelled" and "4"
        // to "expired", and each of these also switches to the cancel background. status must be
        // non-null, because equals is called on it.
        holder.cancelText.setText("已预约");

        if(tuwenzixunDatas[position].status.equals("3")){
            holder.cancelText.setText("已取消");
            holder.cancelText.setBackground(context.getResources().getDrawable(R.drawable.cancel_circle_bg));
        }
        if(tuwenzixunDatas[position].status.equals("4")){
            holder.cancelText.setText("已过期");
            holder.cancelText.setBackground(context.getResources().getDrawable(R.drawable.cancel_circle_bg));

        }
        return convertView;
    }

    class ViewHolder{
        TextView dateText,timeText,nameText,cancelText;
    }
}
