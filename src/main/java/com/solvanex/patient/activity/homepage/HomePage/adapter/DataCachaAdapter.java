/*
 * Rows of item_datacacha pair a formatted start time with a CheckBox whose state comes only from
 * the selected record, read again on each bind.
 */
package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.NewDeviceSP10Data;
import com.solvanex.patient.data.NewDeviceSP10Detail;
import com.solvanex.patient.utils.DateUtils;

import java.util.List;

/**
 * The cached measurements of DataCachaActivity: each row shows its start time, ticked when the
 * row is among the selected record's Data.
 */
public class DataCachaAdapter extends BaseAdapter {

    private Context context;
    private List<NewDeviceSP10Detail> items;
    /**
     * The record whose Data decides the ticks; held by reference, so changes the caller makes to
     * it show when the list redraws.
     */
    private NewDeviceSP10Data selected;

    public DataCachaAdapter(Context context, List<NewDeviceSP10Detail> items, NewDeviceSP10Data selected) {
        this.context = context;
        this.items = items;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NewDeviceSP10Detail getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_datacacha, viewGroup, false);
        }
        NewDeviceSP10Detail detail = items.get(i);
        ((TextView) view.findViewById(R.id.datacacha_time)).setText(DateUtils.stampToDate(detail.start_time + ""));
        ((CheckBox) view.findViewById(R.id.m_checkbox_id)).setChecked(selected.Data.contains(detail));
        return view;
    }
}
