/*
 * Binds one list row per MyFamilyMainData entry, showing nickname, account and a circular avatar
 * loaded through GlideLoadUtils. A row's views are looked up once, cached in a ViewHolder kept as
 * the row tag, and rebound on each getView call. The name area and two text actions all send taps
 * to the one listener passed to setMyListener, and each is tagged with the row's entry so the
 * listener can read which member was tapped.
 */
package com.solvanex.patient.activity.mcenter.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Data.MyFamilyMainData;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.Utils;

import java.util.ArrayList;

public class MyFamilyMainAdapter extends BaseAdapter
{
    private Context context;
    /**
     * The constructor replaces this empty list with its argument, so rows are never read from it
     * once an instance exists.
     */
    private ArrayList<MyFamilyMainData>datas=new ArrayList<>();

    private  View.OnClickListener mListener;
    public MyFamilyMainAdapter(Context context, ArrayList<MyFamilyMainData> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int zpos, View convertView, ViewGroup parent) {
        //复用视图，提高性能
        ViewHolder viewHolder = null;
        if (convertView == null) {

            viewHolder = new ViewHolder();
            //初始化
            convertView = LayoutInflater.from(context).inflate(R.layout.item_myfamily, null);
            viewHolder.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
            viewHolder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            viewHolder.tv_checkrepot=(TextView)convertView.findViewById(R.id.tv_checkrepot);
            viewHolder.tv_yuanchengjianhu=(TextView)convertView.findViewById(R.id.tv_yuanchengjianhu);
            viewHolder.iv_avatar=(ImageView)convertView.findViewById(R.id.iv_avatar);
            viewHolder.rl_name=(RelativeLayout)convertView.findViewById(R.id.rl_name);

            convertView.setTag(viewHolder);

        } else {
            //缓存
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tv_nickname.setText(datas.get(zpos).nickname);
        viewHolder.tv_username.setText(datas.get(zpos).account);
        // The avatar is requested again on every bind, since a recycled row's ImageView still
        // holds the last member's image; the raw avatar value first goes through
        // Utils.getContainsIpUrl.
        GlideLoadUtils.getInstance().glideCircleLoad(context,Utils.getContainsIpUrl(datas.get(zpos).avatar),viewHolder.iv_avatar,R.drawable.about_icon);

        // Listener and tags are reassigned on each bind because recycled views still tag the entry
        // they last showed; one listener serves all three views, so it has to tell them apart by
        // the clicked view.
        viewHolder.rl_name.setOnClickListener(mListener);
        viewHolder.rl_name.setTag(datas.get(zpos));
        viewHolder.tv_checkrepot.setOnClickListener(mListener);
        viewHolder.tv_yuanchengjianhu.setOnClickListener(mListener);
        viewHolder.tv_checkrepot.setTag(datas.get(zpos));
        viewHolder.tv_yuanchengjianhu.setTag(datas.get(zpos));


        return convertView;
    }

    class ViewHolder {
        private TextView tv_nickname,tv_username,tv_checkrepot,tv_yuanchengjianhu;
        private ImageView iv_avatar;
        private RelativeLayout rl_name;

    }

    public void setMyListener(View.OnClickListener listener)
    {
        mListener=listener;
    }
}
