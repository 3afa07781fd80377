/*
 * Feeds a ListView of health news items, one HeathInfo per row with an image, a title, a publish
 * date and a fixed source line. getView inflates a row once, keeps its widgets in a ViewHolder tag
 * and reuses the row. Every widget is written on each call, so nothing from the previously shown
 * item stays visible. Images load through GlideLoadUtils, which needs the adapter's context to be
 * an Activity.
 */
package com.solvanex.patient.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solvanex.patient.R;
import com.solvanex.patient.data.HeathInfo;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.ImageLoaderCreateor;
import com.solvanex.patient.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class FragmentHeathMsgAdapter extends BaseAdapter {
    private List<HeathInfo> mInfos;
    private Context context;
    private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();

    public FragmentHeathMsgAdapter(Context context,List<HeathInfo> msgInfos) {
        this.mInfos = msgInfos;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public HeathInfo getItem(int position) {
        return mInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.fragment_heath_msg_item, null);
            holder = new ViewHolder();
            holder.initWidgets(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HeathInfo info = getItem(position);
        holder.pos = position;

        // An empty title is set explicitly so a recycled row never keeps the last item's title.
        if ((info.title != null) && (!info.title.equals(""))) {
            holder.title.setText(info.title);
        } else {
            holder.title.setText("");
        }

        // publishTime is treated as seconds and scaled to milliseconds. Zero or a negative value
        // means no date, so only the label is shown.
        if (info.publishTime > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            holder.pubtime.setText("报道时间："+formatter.format(new Date(info.publishTime*1000)));
        } else {
            holder.pubtime.setText("报道时间：");
        }

        // The source line is the same for every item.
        holder.summary.setText("来源：示例健康");

        // pictures must not be null here. With no small picture, the row's load is cancelled and
        // its image cleared, so a recycled row does not show the old image.
        if ((info.pictures.small != null) && (!info.pictures.small.equals(""))) {

            // The context is cast to Activity here, so building the adapter with any other Context
            // throws ClassCastException on the first row that has a picture.
            GlideLoadUtils.getInstance().glideLoad((Activity) context,Utils.getContainsIpUrl(info.pictures.small),holder.img);
        } else {
            Glide.with(context).clear(holder.img);
        }
        return convertView;
    }

    /**
     * Holds the four widgets of one row. initWidgets must run once right after inflation, before
     * the holder is stored as the tag.
     */
    private static class ViewHolder {
        public void initWidgets(View convertView) {
            img = (ImageView) convertView
                    .findViewById(R.id.info_img);
            title = (TextView) convertView
                    .findViewById(R.id.info_title);
            pubtime = (TextView) convertView
                    .findViewById(R.id.info_time);
            summary = (TextView) convertView
                    .findViewById(R.id.info_summary);
        }

        public ImageView img;
        public TextView title;
        public TextView pubtime;
        public TextView summary;
        /**
         * Set to the bound position on each getView call.
         */
        public int pos;
    }

}
