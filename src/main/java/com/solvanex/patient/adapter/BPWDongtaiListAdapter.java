/*
 * Shows blood-pressure summary records in a ListView, one BPWDongtaiDetailData per row. The list
 * given to the constructor or to refresh backs getCount, getItem and getView directly, so it must
 * be non-null. getView reuses rows through a ViewHolder kept as the view tag and fills six text
 * fields from the record at that index.
 */
package com.solvanex.patient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.BPWDongtaiDetailData;
import com.solvanex.patient.utils.DateUtils;

import java.util.ArrayList;

public class BPWDongtaiListAdapter extends BaseAdapter {
    /**
     * Backing list. Only refresh replaces it; nothing here adds to or removes from it.
     */
    private ArrayList<BPWDongtaiDetailData> lists;
    private Context context;
    class ViewHolder {
        TextView timeText;
        TextView h24Text;
        TextView dayText;
        TextView nightText;
        TextView moningText;
        TextView nightDownText;
    }

    public BPWDongtaiListAdapter(Context context, ArrayList<BPWDongtaiDetailData> lists) {
        this.context = context;
        this.lists = lists;
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public BPWDongtaiDetailData getItem(int i) {
        return lists.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A new row is inflated and its six TextViews are looked up once. Recycled rows get them
        // back from the tag, so the tag must be set before the row is returned.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_bpw_dongtai_list_item, null);
            holder.timeText = (TextView) convertView.findViewById(R.id.time_id);
            holder.h24Text = (TextView) convertView.findViewById(R.id.h24_id);
            holder.dayText = (TextView) convertView.findViewById(R.id.day_id);
            holder.nightText = (TextView) convertView.findViewById(R.id.night_id);
            holder.moningText = (TextView) convertView.findViewById(R.id.moning_id);
            holder.nightDownText = (TextView) convertView.findViewById(R.id.night_down_id);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BPWDongtaiDetailData data = lists.get(i);

        // start_time holds a numeric string of seconds, and multiplying by 1000 gives
        // milliseconds, e.g. "1500" becomes 1500000. A null or non-numeric value throws here.
        holder.timeText.setText(DateUtils.stampToDateHuanhang(Long.parseLong(data.start_time)*1000));
        // Each range column is shown as systolic over diastolic, e.g. 120 and 80 give "120/80".
        holder.h24Text.setText(data.AllDaySBP+"/"+data.AllDayDBP);
        holder.dayText.setText(data.DaySBP+"/"+data.DayDBP);
        holder.nightText.setText(data.NightSBP+"/"+data.NightDBP);
        holder.moningText.setText(data.MorningSBP2+"/"+data.MorningDBP2);
        holder.nightDownText.setText(data.TS);

        return convertView;
    }

    /**
     * Swaps in a new list and asks the attached view to redraw.
     */
    public void refresh(ArrayList<BPWDongtaiDetailData> lists) {
        this.lists = lists;
        notifyDataSetChanged();
    }

}
