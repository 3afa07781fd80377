package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.data.CityData;

/**
 * City names of the regional list; a tapped row reaches the item click listener with its position
 * as the view's tag.
 */
public class CityAdapter extends BaseAdapter {
    private Context context;
    private CityData[] datas;
    private View.OnClickListener itemClickListener;

    public CityAdapter(Context context, CityData[] datas) {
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
    public CityData getItem(int position) {
        return datas[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        }
        ((TextView) convertView).setText(datas[position].name);
        convertView.setTag(position);
        convertView.setOnClickListener(itemClickListener);
        return convertView;
    }
}
