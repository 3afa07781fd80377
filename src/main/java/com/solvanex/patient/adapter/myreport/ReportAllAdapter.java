/*
 * Lists reports of all kinds in a RecyclerView, one item_report_all row per NewReportDataDetail.
 * Each row shows a type icon, the type name, a severity badge and a date. onCreateViewHolder
 * inflates the row and caches its four views in MyViewHolder. onBindViewHolder fills them through
 * onBindItemViewHolder and then attaches the optional click listener, which passes the position
 * captured at bind time. The list is held by reference and read by index on each bind.
 */
package com.solvanex.patient.adapter.myreport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.NewReportDataDetail;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.StringUtils;

import java.util.ArrayList;

public class ReportAllAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private ArrayList<NewReportDataDetail> allReportDatas;
    private Context context;
    public ReportAllAdapter(Context context, ArrayList<NewReportDataDetail> allReportDatas){
        this.context = context;
        this.allReportDatas = allReportDatas;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Checked only when a row is bound, so it must be set before binding for rows to respond to
     * clicks.
     */
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_report_all, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        onBindItemViewHolder((MyViewHolder) holder, position);
        //为item设置点击监听器
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
        }
    }

    /**
     * Views are looked up once per holder, when RecyclerView creates it, and reused on every later
     * bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconImage;
        public TextView nameText;
        public TextView servityText;
        public TextView dateText;

        public MyViewHolder(View itemView) {
            super(itemView);
            iconImage = (ImageView) itemView.findViewById(R.id.icon_id);
            nameText = (TextView) itemView.findViewById(R.id.name_id);
            servityText = (TextView) itemView.findViewById(R.id.servity_id);
            dateText = (TextView) itemView.findViewById(R.id.date_id);
        }
    }

    /**
     * Makes three independent choices per row: the icon by casetype code, the badge background by
     * severity title, and the date source by which time field is present. casetype, severity and
     * degree_title must be non-null, because equals is called on them.
     */
    public void onBindItemViewHolder(MyViewHolder viewHolder, int i){
        NewReportDataDetail allReportData = allReportDatas.get(i);
        // Codes are compared as exact strings, so "3" matches but " 3" or "03" does not. Codes 3,
        // 20, 22 and 24 share one icon, and 19 and 21 share another. A code matching none of the
        // branches sets no icon here.
        if(allReportData.casetype.equals("3") || allReportData.casetype.equals("20") || allReportData.casetype.equals("22") || allReportData.casetype.equals("24")){
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.l_dongtaixueyang));
        }else if(allReportData.casetype.equals("5")){
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.l_feigongneng));
        }else if(allReportData.casetype.equals("19")){
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.l_dandaoxindian));
        }else if(allReportData.casetype.equals("4")){
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.l_mailvtongji));
        }else if(allReportData.casetype.equals("8")){
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.l_eryanghuatan));
        }else if(allReportData.casetype.equals("21")){
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.l_dandaoxindian));
        }else if(allReportData.casetype.equals("23")){
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.l_dongtaixueya));
        }else if(allReportData.casetype.equals("25")){
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.l_duocan));
        }else if(allReportData.casetype.equals("26")){
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.l_newspo));
        }else if(allReportData.casetype.equals("27")){
            viewHolder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.l_tizhengjiance));
        }
        viewHolder.nameText.setText(allReportData.typename);
        viewHolder.servityText.setText(allReportData.severity.degree_title);
        // The titles normal, mild, moderate and severe each map to their own circle drawable. Any
        // other title, an empty one included, gets circle_sp10_bg.
        if(allReportData.severity.degree_title.equals("正常")){
            viewHolder.servityText.setBackground(context.getResources().getDrawable(R.drawable.circle_green_bg));
        }else if(allReportData.severity.degree_title.equals("轻度")){
            viewHolder.servityText.setBackground(context.getResources().getDrawable(R.drawable.circle_yellow_bg));
        }else if(allReportData.severity.degree_title.equals("中度")){
            viewHolder.servityText.setBackground(context.getResources().getDrawable(R.drawable.circle_orange_bg));
        }else if(allReportData.severity.degree_title.equals("重度")){
            viewHolder.servityText.setBackground(context.getResources().getDrawable(R.drawable.circle_red_bg));
        }else{
            viewHolder.servityText.setBackground(context.getResources().getDrawable(R.drawable.circle_sp10_bg));
        }
        // report_time2 is used when StringUtils finds it non-empty after trimming, and it is
        // converted through DateUtils.stampToDate. Otherwise report_time is shown exactly as
        // stored.
        if(StringUtils.isNotEmptyWithTrim(allReportData.report_time2)){
            viewHolder.dateText.setText(DateUtils.stampToDate(allReportData.report_time2));
        }else{
            viewHolder.dateText.setText(allReportData.report_time);
        }
    }

    /**
     * Counts the shared list, so after changing it the caller must notify the adapter to keep
     * counts and binds in step.
     */
    @Override
    public int getItemCount() {
        return allReportDatas.size();
    }
}
