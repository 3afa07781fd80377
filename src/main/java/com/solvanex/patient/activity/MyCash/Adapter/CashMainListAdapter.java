/*
 * Shows a list of CashDevList entries as RecyclerView rows inflated from item_cashmainlist. Each
 * row shows the device type name and a logo that Glide loads from the entry's imgurl after it
 * passes through Utils.getContainsIpUrl. Row clicks go, with the bound position, to the listener
 * given to setOnItemClickListener. Set the listener before rows are bound, because binding only
 * attaches a click handler when a listener is present.
 */
package com.solvanex.patient.activity.MyCash.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvanex.patient.R;
import com.solvanex.patient.activity.MyCash.CashData.CashDevList;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.Utils;

import java.util.List;

public class CashMainListAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<CashDevList> list;

    /**
     * The caller's list is kept by reference, so getItemCount and binding read whatever it holds
     * at that moment. The caller must notify the adapter after changing it.
     */
    public CashMainListAdapter(Context context,List<CashDevList> objects) {
        super();
        this.context = context;
        this.list = objects;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the row is not attached to the RecyclerView here.
        View view = LayoutInflater.from(context).inflate(R.layout.item_cashmainlist, null);
        CashMainListAdapter.ViewHolder vh = new CashMainListAdapter.ViewHolder(view);
        return vh;
    }
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates this adapter's ViewHolder.
        onBindItemViewHolder((ViewHolder) holder, position);
        // A row bound while no listener is set gets no click handler from this adapter.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            });
        }
    }



    public  void onBindItemViewHolder(CashMainListAdapter.ViewHolder holder, int position) {

        holder.tv_devicetitle.setText(list.get(position).device_type_name);
        // The context is cast to Activity for Glide, so building the adapter with a non-Activity
        // context throws ClassCastException here.
        GlideLoadUtils.getInstance().glideLoad(((Activity) context), Utils.getContainsIpUrl(list.get(position).imgurl),holder.iv_logo_device);


    }
    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Looks up the logo and title views once per inflated row, so binding reuses them without
     * searching the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iv_logo_device;
        TextView tv_devicetitle;


        public ViewHolder(View itemView) {
            super(itemView);
            iv_logo_device = itemView.findViewById(R.id.iv_logo_device);
            tv_devicetitle = itemView.findViewById(R.id.tv_devicetitle);


        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {


            }
        }
    }
}
