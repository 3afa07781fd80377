package com.solvanex.patient.adapter.mycenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;

/**
 * Rows of the current appointments tab. Like HistoryYuyueAdapter it is given no data (the screen
 * hands it none): the same seven rows, each shown as booked.
 */
public class MyYuyueAdapter extends BaseAdapter {

    private Context context;

    public MyYuyueAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the row root's layout params are ignored.
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_yuyuejiuzhen_item, null);
        }
        ((TextView) convertView.findViewById(R.id.cancel_id)).setText("已预约");
        return convertView;
    }

    @Override
    public int getCount() {
        // Always seven rows. getItem returns null for each, so a click handler cannot read row
        // data.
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
}
