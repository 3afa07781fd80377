/*
 * Each row of item_bpw_colock shows one BPWColockData through the bpw_colock_item string, filled
 * with its starttime, endtime and jiange.
 */
package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.BPWColockData;

import java.util.ArrayList;

/**
 * The watch's measuring windows: start, end and interval of each.
 */
public class BPWColockAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied, so additions to the caller's list show once the adapter is
     * notified.
     */
    private ArrayList<BPWColockData> list;

    public BPWColockAdapter(Context context, ArrayList<BPWColockData> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty one.
        return list == null ? 0 : list.size();
    }

    @Override
    public BPWColockData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and the text is set on every call, so no old values remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bpw_colock, parent, false);
        }
        BPWColockData data = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_colock)).setText(
                context.getString(R.string.bpw_colock_item, data.starttime, data.endtime, data.jiange));
        return convertView;
    }
}
