/*
 * Adapter for a FlowTagLayout that shows each TagData's name as a tag view. It keeps the caller's
 * list itself, so onlyAddAll and clearAndAddAll change that same list and then notify observers.
 * Refresh only notifies, for edits made to the list from outside. Through OnInitSelectedPosition,
 * even indexes report as selected by default.
 */
package com.solvanex.patient.widget.TagFlow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.TagData;

import java.util.ArrayList;
import java.util.List;

/**
 * A FlowTagLayout's Adapter.
 */
public class MyServiceWrapTagAdapter<T> extends BaseAdapter implements OnInitSelectedPosition {
    private final Context mContext;
    /**
     * Holds only the delete icon of the most recently built view, because each getView call
     * overwrites it.
     */
    public ImageView iv_tagdelete;
    private ArrayList<TagData> datalist;


    public MyServiceWrapTagAdapter(Context mContext, ArrayList<TagData> datalist) {
        this.mContext = mContext;
        this.datalist = datalist;
    }


    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public Object getItem(int position) {
        return datalist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call, and convertView is never reused.
        View convertViewss = LayoutInflater.from(mContext).inflate(R.layout.tag_newitem, null);
        TextView textView = (TextView) convertViewss.findViewById(R.id.tv_tag);
        iv_tagdelete = (ImageView) convertViewss.findViewById(R.id.iv_tagdelete);
        textView.setText(datalist.get(position).name);
        return convertViewss;
    }

    @Override
    public boolean isSelectedPosition(int position) {
        // Positions 0, 2 and 4 start selected, while 1 and 3 do not.
        return position % 2 == 0;
    }


    public void onlyAddAll(List<TagData> datas) {
        datalist.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * Clearing first turns the add into a replace, and the list object itself stays the same.
     */
    public void clearAndAddAll(List<TagData> datas) {
        datalist.clear();
        onlyAddAll(datas);
    }

    public void Refresh(){
        notifyDataSetChanged();
    }

}
