/*
 * Binds one read-only list row per MyMedcineData entry with medicine name, daily take time, and
 * dosage with unit. Row views are inflated once, cached in a ViewHolder tag and rebound on every
 * getView call; no click handling is attached here.
 */
package com.solvanex.patient.activity.mcenter.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;

import java.util.ArrayList;

public class MyHealthMedcineAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<MyMedcineData>data;
    public MyHealthMedcineAdapter(Context context,ArrayList<MyMedcineData>data)
    {
        this.context=context;
        this.data=data;
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.mymedcine_item, null);
            viewHolder.tv_medicine_name = (TextView) view.findViewById(R.id.tv_medicine_name);
            viewHolder.tv_take_dosage = (TextView) view.findViewById(R.id.tv_take_dosage);
            viewHolder.tv_take_time = (TextView) view.findViewById(R.id.tv_take_time);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.tv_medicine_name.setText(data.get(position).medicine_name);
        // The time gets the fixed prefix 每日, so take_time 13:11 shows as 每日13:11.
        viewHolder.tv_take_time.setText("每日" + data.get(position).take_time);
        // Count and unit are joined with no space, so 1 and 片 show as 1片.
        viewHolder.tv_take_dosage.setText(data.get(position).take_dosage + data.get(position).unit);


        return view;
    }
    class ViewHolder
    {
        TextView tv_medicine_name,tv_take_dosage,tv_take_time;
    }

    /**
     * Redraws from the caller's list after it is changed in place, since the adapter keeps a
     * reference to that list and not a copy.
     */
    public void Refresh()
    {
        notifyDataSetChanged();

    }
}
