/*
 * Adapter for a FlowTagLayout that builds one tag view per MyMedcineAddTagData entry in taglist.
 * The shown text comes from a separate generic list filled by onlyAddAll or clearAndAddAll. The
 * row count follows taglist and the text follows mDataList at the same index, so the two lists are
 * matched only by position. Each row's text view and delete icon carry the taglist entry as their
 * tag, so click handlers can read it back.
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
import com.solvanex.patient.activity.mcenter.Data.MyMedcineAddTagData;

import java.util.ArrayList;
import java.util.List;

/**
 * A FlowTagLayout's Adapter.
 */
public class MyTagAdapter<T> extends BaseAdapter implements OnInitSelectedPosition {
    private final Context mContext;
    /**
     * This field and textView point only at the views from the latest getView call.
     */
    public ImageView iv_tagdelete;
    public ArrayList<MyMedcineAddTagData> taglist;
    public  TextView textView;

    /**
     * Starts empty and is filled only through onlyAddAll and clearAndAddAll.
     */
    private final List<T> mDataList;


    public MyTagAdapter(Context mContext, ArrayList<MyMedcineAddTagData> taglist) {
        this.mContext = mContext;
        mDataList = new ArrayList<>();
        this.taglist=taglist;
    }


    @Override
    public int getCount() {
        return taglist.size();
    }

    @Override
    public Object getItem(int position) {
        return taglist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertViewss = LayoutInflater.from(mContext).inflate(R.layout.tag_item, null);
        textView = (TextView) convertViewss.findViewById(R.id.tv_tag);
        iv_tagdelete = (ImageView) convertViewss.findViewById(R.id.iv_tagdelete);
        // mDataList may be shorter than taglist (it always starts empty); missing rows get no text.
        T item = position < mDataList.size() ? mDataList.get(position) : null;
        // Only String items set text; any other type leaves the layout's own text.
        if (item instanceof String) {
            textView.setText((String) item);
        }
         // The same entry goes on both views, so a tap on either the text or the delete icon
         // identifies the row.
         textView.setTag(taglist.get(position));
         iv_tagdelete.setTag(taglist.get(position));
        return convertViewss;
    }

    @Override
    public boolean isSelectedPosition(int position) {
        // Even positions start selected, for example 0 and 2 but not 1.
        return position % 2 == 0;
    }


    public void onlyAddAll(List<T> datas) {
        mDataList.addAll(datas);
        notifyDataSetChanged();
    }

    public void clearAndAddAll(List<T> datas) {
        mDataList.clear();
        onlyAddAll(datas);
    }

    /**
     * Must run after at least one getView call, because textView is null until then, and it
     * affects only that latest text view.
     */
    public void  SetTextviewClickAble(){

        textView.setClickable(false);
    }

}
