/*
 * Supplies a list widget with five rows, each built from the product-item layout, newly inflated
 * or reused. No data is bound for any position. getItem gives null and item ids equal positions,
 * so callers can only go by the row index.
 */
package com.solvanex.patient.adapter.MyService;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solvanex.patient.R;

public class MyChanPinListAdapter extends BaseAdapter{

    private Context context;

    public MyChanPinListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        if(convertView==null){
            holder=new ViewHolder();
            // The new view gets an empty holder as its tag, so the reuse branch below always finds
            // a ViewHolder to cast.
            convertView=LayoutInflater.from(context).inflate(R.layout.activity_servicechanpinitem,null);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        return convertView;
    }

    class ViewHolder{

    }
}
