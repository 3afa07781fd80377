/*
 * Shows stored abnormal ECG pieces as a numbered RecyclerView list, each row giving a rhythm name,
 * the piece's formatted date and its 1-based number. Rows are inflated from the warn list item
 * layout. Each ViewHolder forwards taps to the ItemClickListener given in the constructor, passing
 * the row's adapter position so the caller can look up the matching piece.
 */
package com.cynenix.micms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynenix.micms.R;
import com.cynenix.micms.greendao.AbNormalECGPiece;
import com.cynenix.micms.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class WarnListAdapter extends RecyclerView.Adapter< WarnListAdapter .ViewHolder> {

    private ItemClickListener mClickListener;
    private Context mContext;
    private List<AbNormalECGPiece> mItems;

    public interface ItemClickListener {
        void onItemClick(int pPosition);
    }

    public WarnListAdapter(ItemClickListener pClickListener, Context pContext) {
        this.mClickListener = pClickListener;
        // Starts with an empty list, so getItemCount is 0 until setItems is called.
        this.mItems = new ArrayList<>();
        this.mContext = pContext;
    }

    public void setItems(List<AbNormalECGPiece> items) {
        // Keeps the caller's list itself rather than a copy; a null list makes getItemCount return
        // 0.
        mItems = items;
    }

    @Override
    public int getItemCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public  WarnListAdapter.ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
        return new  WarnListAdapter.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.warn_list_item, pParent, false), this.mClickListener);
    }

    @Override
    public void onBindViewHolder( WarnListAdapter.ViewHolder holder, int position) {
        AbNormalECGPiece tempPiece = this.mItems.get(position);
        int code = tempPiece.getMCode();
        // The piece's code is used directly as an index into the rhythm name array, so it must lie
        // within that array's bounds or this throws.
        String warnRhythmText = mContext.getResources().getStringArray(R.array.abnormal_rhythm_names)[code];

        holder.warnName.setText(warnRhythmText);
        holder.warnDate.setText(DateUtil.getDate(tempPiece.getMDate()));
        StringBuffer warnNumBuffer = new StringBuffer();
        // Numbering is 1-based: position 0 shows "1.".
        warnNumBuffer.append(position + 1).append(".");
        holder.warnNum.setText(warnNumBuffer.toString());
    }



    static class ViewHolder extends RecyclerView.ViewHolder
    {

        public TextView warnName;
        public TextView warnNum;
        public TextView warnDate;

        public ViewHolder(View v, final ItemClickListener clickListener) {
            super(v);
            warnName = v.findViewById(R.id.warn_item_name);
            warnNum = v.findViewById(R.id.warn_item_num);
            warnDate = v.findViewById(R.id.warn_item_date);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a null listener, taps do nothing.
                    if (clickListener != null) {
                        clickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
