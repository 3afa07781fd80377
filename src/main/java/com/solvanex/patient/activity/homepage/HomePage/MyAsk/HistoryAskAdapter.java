/*
 * Turns each HistoryAskData in the list it was given into one item_historyask row showing time,
 * result name, percentage and a fixed link text. It holds the same list object the activity fills,
 * which is why the activity calls notifyDataSetChanged after changing it. Row taps are forwarded
 * with the bound position to the listener set through setOnItemClickListener.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data.HistoryAskData;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.StringUtils;

import java.util.ArrayList;

public class HistoryAskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    private ArrayList<HistoryAskData> datas;

    /**
     * 暴露给外部的点击事件接口
     */
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {

        void onItemClick(View view, int position);
    }

    /**
     * Must be called before any row is tapped, since every row click calls this listener.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_histime;  //时间
        private TextView hisname;     //评分名称
        private TextView hismode;     //查看详情
        private TextView hisnum;       //评分百分比

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_histime=(TextView) itemView.findViewById(R.id.tv_histime);
            hisname=(TextView) itemView.findViewById(R.id.hisname);
            hismode=(TextView) itemView.findViewById(R.id.hismode);
            hisnum=(TextView) itemView.findViewById(R.id.hisnum);
        }
    }

    /**
     * 构造方法
     *
     * @param context
     * @param data
     */
    public HistoryAskAdapter(Context context, ArrayList<HistoryAskData> data) {
        this.context = context;
        this.datas = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Inflated without a parent; RecyclerView attaches the row itself.
        view = LayoutInflater.from(context).inflate(
                R.layout.item_historyask, null);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        onBindItemViewHolder(((ViewHolder)holder), position);
        // A new listener is set on each bind and captures this bind's position, which HistoryAsk
        // uses to index its own list.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnItemClickListener.onItemClick(v,position);
            }
        });
    }




    public void onBindItemViewHolder(ViewHolder mHolder, int position) {

        HistoryAskData mData = datas.get(position);

        mHolder.tv_histime.setText(DateUtils.getLongToString(mData.ctime));  //时间
        mHolder.hisname.setText(mData.resname);   //结果
        // The colour follows resnum as a percentage: 0.04 gives 4, below 5, so report_light; 0.12
        // gives 12, so red; 0.07 falls between and gets main_color.
        if( mData.resnum*100 <5){
            mHolder.hisname.setTextColor(context.getResources().getColor(R.color.report_light));
        }else if(mData.resnum*100  >=10){
            mHolder.hisname.setTextColor(context.getResources().getColor(R.color.red));
        }else{
            mHolder.hisname.setTextColor(context.getResources().getColor(R.color.main_color));
        }
        // resnum is scaled the same way and wrapped as "(x%)", with formatting left to
        // StringUtils.FloatSaveTwo.
        mHolder.hisnum.setText("(" +  StringUtils.FloatSaveTwo(mData.resnum*100)+"%)");  //分数
        mHolder.hismode.setText("查看详情");
    }




}
