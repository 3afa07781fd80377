/*
 * Builds the personal-center menu from two parallel arrays, one of labels and one of matching
 * drawable ids, both indexed by position. Each bind sets the icon and text for that index. getItem
 * returns the label string.
 */
package com.solvanex.patient.adapter.mycenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.R;

public class MyCenterListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Labels in menu order: personal info, health record, current medication, family management,
     * settings, about.
     */
    private String[] strs={"个人信息","健康档案","当前用药","家人管理","设置","关于橙意"};
    /**
     * Must keep the same order as strs and at least its length. getCount uses strs.length and
     * getView indexes both arrays with the same position, so a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] drawables={R.drawable.user_info_icon,R.drawable.healthtext,R.drawable.myinfo_medcine,
                             R.drawable.myinfo_myfamily,R.drawable.myinfo_setting,R.drawable.about_icon};

    public MyCenterListAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return strs.length;
    }

    @Override
    public String getItem(int position) {
        return strs[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView==null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_mychenter_list_item,null);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.icon_id);
            holder.mTextView = (TextView) convertView.findViewById(R.id.text_id);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mImageView.setImageDrawable(mContext.getResources().getDrawable(drawables[position]));
        holder.mTextView.setText(strs[position]);
        return convertView;
    }


    class ViewHolder{
        ImageView mImageView;
        TextView mTextView;
    }
}
