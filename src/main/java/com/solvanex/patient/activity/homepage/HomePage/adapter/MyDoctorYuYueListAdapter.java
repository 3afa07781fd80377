/*
 * Fills a list of a doctor's schedule slots, one row per Calendar entry in the given list. Each
 * row's half-day label comes from that entry, while every row shows the same hospital name and
 * clinic grade from the single DoctorInfo passed in. Row views are inflated once and then reused,
 * with their TextViews cached in a ViewHolder kept as the view's tag.
 */
package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.Calendar;
import com.solvanex.patient.data.DoctorInfo;

import java.util.List;

public class MyDoctorYuYueListAdapter extends BaseAdapter {

    private List<Calendar> datas;
    private Context context;
    private DoctorInfo doctorInfo;

    public MyDoctorYuYueListAdapter(Context context,List<Calendar> datas,DoctorInfo doctorInfo) {
        this.context = context;
        this.datas = datas;
        this.doctorInfo = doctorInfo;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Calendar at that position, so callers get an
        // Integer back.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available; otherwise the holder stored by
        // setTag is reused, so findViewById runs only once per row view.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mydoctor_yuyuelist, null);
            viewHolder.tv_mydoctor_type = convertView.findViewById(R.id.tv_mydoctor_type);
            viewHolder.tv_mydoctor_day = convertView.findViewById(R.id.tv_mydoctor_day);
            viewHolder.tv_mydoctor_hospital = convertView.findViewById(R.id.tv_mydoctor_hospital);
            viewHolder.tv_mydoctor_status = convertView.findViewById(R.id.tv_mydoctor_status);
            viewHolder.tv_bind = convertView.findViewById(R.id.tv_bind);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A ts_index of "0" labels the slot as morning and "1" as afternoon; any other value sets
        // no day text for that row.
        if ("0".equals(datas.get(position).ts_index)) {
            viewHolder.tv_mydoctor_day.setText("上午");
        }
        if ("1".equals(datas.get(position).ts_index)) {
            viewHolder.tv_mydoctor_day.setText("下午");
        }
        viewHolder.tv_mydoctor_hospital.setText(doctorInfo.hospital_name);
        // The clinic type is the doctor's grade followed by 门诊, and it is identical on every row
        // because it comes from the shared DoctorInfo.
        viewHolder.tv_mydoctor_type.setText(doctorInfo.grade+"门诊");

        return convertView;
    }

    private class ViewHolder {
        TextView tv_mydoctor_type;
        TextView tv_mydoctor_day;
        TextView tv_mydoctor_hospital;
        TextView tv_mydoctor_status;
        TextView tv_bind;
    }

    public interface MyClickListener {
        /**
         * @param status 状态
         */
        void clickListener(String status,String doctor_id,String shift_id);
    }
}
