/*
 * Each row of item_historydata parses its JSON string on every bind; the top-level key field names
 * the section to read, so key "BP" selects the BP object, and the row shows that section's sn_name
 * and start_time.
 */
package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The records saved on the phone, as HistoryDataActivity lists them: each item is a record's JSON
 * (NewDeviceAllData), and its row shows the device of the record's key section and its start time.
 */
public class HistoryDataAdapter extends BaseAdapter {

    private Context context;
    private List<String> items;

    public HistoryDataAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_historydata, viewGroup, false);
        }
        String device = "";
        String time = "";
        try {
            // Parsing happens on each bind; nothing parsed is cached.
            JSONObject record = new JSONObject(items.get(i));
            JSONObject section = record.getJSONObject(record.getString("key"));
            // optString gives an empty string when sn_name is absent.
            device = section.optString("sn_name");
            // start_time is in seconds, as the savers write it, and DateUtils.stampToDate formats
            // it; without it the time stays blank.
            if (section.has("start_time")) {
                time = DateUtils.stampToDate(section.getLong("start_time") + "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.historydata_device)).setText(device);
        ((TextView) view.findViewById(R.id.historydata_time)).setText(time);
        return view;
    }
}
