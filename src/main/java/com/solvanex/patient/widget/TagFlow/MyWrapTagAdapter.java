/*
 * Adapter for a FlowTagLayout that shows the name of each MyHealthOptionItemsitem as a tag view.
 * The list passed to the constructor is the one that onlyAddAll and clearAndAddAll change, so the
 * caller sees those changes too. Refresh only notifies observers, after edits made elsewhere to
 * that list. Even positions report as selected by default.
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
import com.solvanex.patient.activity.mcenter.Data.MyHealthOptionItemsitem;

import java.util.ArrayList;
import java.util.List;

/**
 * A FlowTagLayout's Adapter.
 */
public class MyWrapTagAdapter<T> extends BaseAdapter implements OnInitSelectedPosition {
    private final Context mContext;
    /**
     * Holds only the delete icon of the last view built, because getView overwrites it each time.
     */
    public ImageView iv_tagdelete;
    private ArrayList<MyHealthOptionItemsitem> datalist;


    public MyWrapTagAdapter(Context mContext, ArrayList<MyHealthOptionItemsitem> datalist) {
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
        // Each call inflates a new view and ignores convertView.
        View convertViewss = LayoutInflater.from(mContext).inflate(R.layout.tag_newitem, null);
        TextView textView = (TextView) convertViewss.findViewById(R.id.tv_tag);
        iv_tagdelete = (ImageView) convertViewss.findViewById(R.id.iv_tagdelete);
        textView.setText(datalist.get(position).name);
        return convertViewss;
    }

    @Override
    public boolean isSelectedPosition(int position) {
        // With five tags, positions 0, 2 and 4 start selected.
        return position % 2 == 0;
    }

    public void onlyAddAll(List<MyHealthOptionItemsitem> datas) {
        datalist.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents in place instead of swapping in a new list.
     */
    public void clearAndAddAll(List<MyHealthOptionItemsitem> datas) {
        datalist.clear();
        onlyAddAll(datas);
    }

    public void Refresh(){
        notifyDataSetChanged();
    }
}
