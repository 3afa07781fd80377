/*
 * Each row of item_doctor_tuwen shows a slot's start and end time and one button; a tap reports
 * the button's current text and the slot's cid to the MyClickListener given at construction,
 * leaving the booking action to the caller.
 */
package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.Reclist;

import java.util.List;

/**
 * A doctor's text-consultation slots: the time and a button "取消预约" for a slot booked (status
 * "0"), "预约" for any other.
 */
public class DoctorTuwenAdapter extends BaseAdapter {
    private Context context;
    private List<Reclist> datas;
    private MyClickListener mListener;

    public DoctorTuwenAdapter(Context context, List<Reclist> datas, MyClickListener listener) {
        this.context = context;
        this.datas = datas;
        this.mListener = listener;
    }

    public interface MyClickListener {
        /**
         * desc is the button's text, uid the slot's cid.
         */
        void clickListener(String desc, String uid, String url);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_doctor_tuwen, parent, false);
        }
        final Reclist item = datas.get(position);
        final TextView bind = (TextView) convertView.findViewById(R.id.tv_tuwen_bind);
        ((TextView) convertView.findViewById(R.id.tv_tuwen_time)).setText(item.start_time + " - " + item.end_time);
        // The label is the only state the click passes on, so the caller tells cancelling from
        // booking by this text.
        bind.setText("0".equals(item.status) ? "取消预约" : "预约");
        // A new listener is set on every bind, so a recycled row reports the slot it now shows;
        // url is always null from here.
        bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.clickListener(bind.getText().toString(), item.cid, null);
            }
        });
        return convertView;
    }
}
