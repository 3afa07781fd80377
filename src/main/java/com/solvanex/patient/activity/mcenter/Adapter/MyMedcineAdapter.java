/*
 * Shows medicine rows in a RecyclerView and reports taps and long presses with the row position.
 * onCreateViewHolder inflates a row whose ViewHolder finds the three TextViews once;
 * onBindViewHolder fills them via onBindItemViewHolder and then attaches new click and long-click
 * handlers. Both handlers call the listeners given to setOnItemClickListener and
 * setOnLongClickListener, so those need to be set before rows can be tapped.
 */
package com.solvanex.patient.activity.mcenter.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;

import java.util.ArrayList;

public class MyMedcineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    private Context context;
    private ArrayList<MyMedcineData>data;
    private OnItemClickListener mOnItemClickListener;
    private OnLongClickListener myLongClickListener;
    public MyMedcineAdapter(Context context,ArrayList<MyMedcineData>data)
    {
        this.context=context;
        this.data=data;
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view,int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener=listener;
    }

    public interface OnLongClickListener
    {
        void onLongClick(View view,int position);
    }

    public void setOnLongClickListener(OnLongClickListener listener)
    {

        myLongClickListener=listener;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
       // With a null parent, the layout width and height attributes on the row's root element are
       // not applied.
       View view= LayoutInflater.from(context).inflate(R.layout.mymedcine_item,null);
       ViewHolder holder=new ViewHolder(view);
       return holder;
    }
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_medicine_name, tv_take_time, tv_take_dosage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tv_medicine_name = (TextView) itemView.findViewById(R.id.tv_medicine_name);
            this.tv_take_time = (TextView) itemView.findViewById(R.id.tv_take_time);
            this.tv_take_dosage = (TextView) itemView.findViewById(R.id.tv_take_dosage);
        }
    }
            @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Text is filled first; the handlers below are replaced on every bind because a recycled
        // ViewHolder still holds those of the position it showed last.
        onBindItemViewHolder((ViewHolder)holder,position);

        // Captured at bind time, so a handler reports the index the row had when last bound, for
        // example 3 even if items shift without a rebind.
        final int pos=position;
        ViewHolder viewHolder=(ViewHolder)holder;
        //绑定数据，响应被点击事件
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onItemClick(v,pos);
            }
        });

        //绑定长按数据，响应被长按的事件
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                myLongClickListener.onLongClick(v,pos);
                // Returning true consumes the long press, so the tap callback does not also run.
                return true;
            }
        });
    }
    /**
     * The dose joins count and unit with no space, so 1 and 片 give 1片; the time gets the prefix
     * 每日, giving 每日13:11.
     */
    public void onBindItemViewHolder(ViewHolder holder, int position)
    {

        MyMedcineData user = data.get(position);
        holder.tv_medicine_name.setText(user.medicine_name);
        holder.tv_take_time.setText("每日" + user.take_time);
        holder.tv_take_dosage.setText(user.take_dosage + user.unit);

    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
