package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.data.HospitalData;

/**
 * Hospitals of a city or a search; a tapped row reaches the item click listener with its position
 * as the view's tag.
 */
public class HospitalAdapter extends BaseAdapter {
    private Context context;
    private HospitalData[] datas;
    private View.OnClickListener itemClickListener;

    public HospitalAdapter(Context context, HospitalData[] datas) {
        this.context = context;
        this.datas = datas;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return datas.length;
    }

    @Override
    public HospitalData getItem(int position) {
        return datas[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(datas[position].hospital_name);
        convertView.setTag(position);
        convertView.setOnClickListener(itemClickListener);
        return convertView;
    }
}
