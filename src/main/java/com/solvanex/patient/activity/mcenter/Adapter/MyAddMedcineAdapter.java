/*
 * Binds one list row per MyMedcineAddData entry, showing its 1-based ordinal, dose time and dose
 * amount. getView inflates a row once, keeps its TextViews in a ViewHolder stored as the view's
 * tag, and rebinds them on each call. The dose and time fields send taps to the listener from
 * setMyListener and carry their entry as tag.
 */
package com.solvanex.patient.activity.mcenter.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineAddData;
import com.solvanex.patient.utils.StringUtils;

import java.util.ArrayList;

public class MyAddMedcineAdapter extends BaseAdapter
{
    private Context context;
    public ArrayList<MyMedcineAddData> data;
    private View.OnClickListener mListener;
    public MyAddMedcineAdapter(Context context,ArrayList<MyMedcineAddData> data)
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
    public View getView(final int zpos, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        if(view==null)
        {
            viewHolder=new ViewHolder();
            view= LayoutInflater.from(context).inflate(R.layout.mymedcineadditem,null);

            viewHolder.tv_medcinetimes=(TextView)view.findViewById(R.id.tv_medcinetimes);
            viewHolder.tv_take_dosage=(TextView)view.findViewById(R.id.tv_take_dosage);
            viewHolder.tv_usecount=(TextView)view.findViewById(R.id.tv_usecount);
            viewHolder.tv_usetime=(TextView)view.findViewById(R.id.tv_usetime);
            // Saved from the freshly inflated layout so that a recycled row can fall back to the
            // original dosage text after it has shown another entry's dose.
            viewHolder.defaultDosage=viewHolder.tv_take_dosage.getText();
            view.setTag(viewHolder);
        }else
        {
            viewHolder=(ViewHolder)view.getTag();
        }

            // Rows are numbered from 1: position 0 shows as 第1次 and position 2 as 第3次.
            int tapos=zpos+1;
            viewHolder.tv_medcinetimes.setText("第"+tapos+"次");
            viewHolder.tv_usetime.setText(data.get(zpos).usemedcinetime);
            // The dose is shown only when both count and unit are non-blank; otherwise the saved
            // layout text is put back.
            if(StringUtils.isNotEmptyWithTrim(data.get(zpos).usecount)&&StringUtils.isNotEmptyWithTrim(data.get(zpos).unit))
            {
                viewHolder.tv_take_dosage.setText(data.get(zpos).usecount+data.get(zpos).unit);
            }else
            {
                viewHolder.tv_take_dosage.setText(viewHolder.defaultDosage);
            }

            // Listener and tags are reset on every bind because a recycled row still tags the
            // previous entry; rows bound before setMyListener get no listener until they are
            // rebound.
            viewHolder.tv_take_dosage.setOnClickListener(mListener);
            viewHolder.tv_usetime.setOnClickListener(mListener);
            viewHolder.tv_usetime.setTag(data.get(zpos));
            viewHolder.tv_take_dosage.setTag(data.get(zpos));

        return view;
    }


    class ViewHolder
    {
        TextView tv_medcinetimes,tv_take_dosage,tv_usetime,tv_usecount;
        CharSequence defaultDosage;
    }

    public void setMyListener(View.OnClickListener listener)
    {
        mListener=listener;
    }
}
