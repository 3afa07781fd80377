/*
 * Shows a list of NewReportDataDetail reports in a RecyclerView, one day_report_list_item row per
 * entry, with the report time and a severity label. The label's background is chosen from the
 * label text. onCreateViewHolder inflates the row and caches its two TextViews in MyViewHolder.
 * onBindViewHolder fills them through onBindItemViewHolder and then attaches the optional click
 * listener. The list is held by reference and read by index on each bind, so its contents must
 * match what getItemCount last reported.
 */
package com.solvanex.patient.adapter.myreport;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.NewReportDataDetail;

import java.util.ArrayList;

public class DaySpoReportListAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<NewReportDataDetail> spodatas;

    public DaySpoReportListAdapter(Context context, ArrayList<NewReportDataDetail> spodatas) {
        this.context = context;
        this.spodatas =  spodatas;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Read only when a row is bound, so it must be set before binding. Rows bound earlier get no
     * click handling until they are bound again.
     */
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.day_report_list_item, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        onBindItemViewHolder((MyViewHolder) holder, position);
        //为item设置点击监听器
        if (mOnItemClickListener != null) {
            // The listener receives the position captured when this row was bound, not one looked
            // up at click time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView servityText;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.time);
            servityText = (TextView) itemView.findViewById(R.id.servity);
        }
    }

    /**
     * The background is picked by exact match on the severity title before the text is set. The
     * four recognised titles read normal, mild, moderate and severe. Any other title, including
     * one with stray spaces, falls to report_fiegongneng. degree_title must be non-null, because
     * equals is called on it.
     */
    private void onBindItemViewHolder(MyViewHolder viewHolder, int i){
        viewHolder.timeText.setText(spodatas.get(i).report_time);
        String severitydegree = spodatas.get(i).severity.degree_title;
        if(severitydegree.equals("正常")){
            Drawable nomal_bg = context.getResources().getDrawable(
                    R.drawable.report_nomal_bg);
            viewHolder.servityText.setBackground(nomal_bg);
        }else if(severitydegree.equals("轻度")){
            Drawable qingdu_bg = context.getResources().getDrawable(
                    R.drawable.report_qingdu);
            viewHolder.servityText.setBackground(qingdu_bg);
        }else if(severitydegree.equals("中度")){
            Drawable zhngdu_bg = context.getResources().getDrawable(
                    R.drawable.report_zhongdu);
            viewHolder.servityText.setBackground(zhngdu_bg);
        }else if(severitydegree.equals("重度")){
            Drawable chaozhongdu_bg = context.getResources().getDrawable(
                    R.drawable.report_chaozhongdu);
            viewHolder.servityText.setBackground(chaozhongdu_bg);
        }else{
            Drawable node_text_bg = context.getResources().getDrawable(
                    R.drawable.report_fiegongneng);
            viewHolder.servityText.setBackground(node_text_bg);
        }
        viewHolder.servityText.setText(spodatas.get(i).severity.degree_title);
    }

    @Override
    public int getItemCount() {
        return spodatas.size();
    }

}
