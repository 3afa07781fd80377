/*
 * Lists current text consultations from an array of TuwenzixunData, showing each record's start
 * date, start time and doctor name. It uses the same item layout as HistoryTuwenAdapter but never
 * sets the status label, so that view keeps its layout text. getItem returns the typed record.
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

public class MyTuwenAdapter extends BaseAdapter {

    private Context context;
    private TuwenzixunData[] tuwenzixunDatas;
    public MyTuwenAdapter(Context context,TuwenzixunData[] tuwenzixunDatas) {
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

        // A new pair of formatters is created on every row bind. Both use the device's default
        // locale and time zone.
        SimpleDateFormat sdf=new SimpleDateFormat("MM-dd");
        SimpleDateFormat sdf2=new SimpleDateFormat("HH:mm");
        // start_time is a string of seconds and must parse as a long, or Long.parseLong throws.
        // Multiplying by 1000 gives the milliseconds Calendar expects.
        long timeFromServer=Long.parseLong(tuwenzixunDatas[position].start_time);

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(timeFromServer*1000);

        holder.dateText.setText(sdf.format(mCalendar.getTime()));
        holder.timeText.setText(sdf2.format(mCalendar.getTime()));
        holder.nameText.setText(tuwenzixunDatas[position].doctor_name);

        return convertView;
    }

    class ViewHolder{
        TextView dateText,timeText,nameText,cancelText;
    }
}
