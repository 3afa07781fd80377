/*
 * Lists past service records from a caller-owned list of ServiceHistoryListData. A row with a
 * timestamp shows its creation time and a visible detail view. A row with ctime 0 shows a fixed
 * title chosen by type and hides the detail view. Both branches set the detail view's visibility,
 * so a reused row never carries over that state from the row it showed before.
 */
package com.solvanex.patient.adapter.MyService;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.ServiceHistoryListData;
import com.solvanex.patient.utils.DateUtils;

import java.util.ArrayList;

/*
* 我的服务中历史服务列表
* */
public class MyServiceHistoryListAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<ServiceHistoryListData> datas = new ArrayList<>();

    public MyServiceHistoryListAdapter(Context context,ArrayList<ServiceHistoryListData> datas) {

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
    public View getView(int position, View convertView, ViewGroup parent) {
        ServiceHistoryListData bean = datas.get(position);

        ViewHolder holder = null;
        if(convertView==null){
            holder=new ViewHolder();
            convertView=LayoutInflater.from(context).inflate(R.layout.activity_servicehistoryitem,null);
            holder.tv_ctime = (TextView)convertView.findViewById(R.id.tv_ctime);
            holder.tv_detail = (TextView)convertView.findViewById(R.id.tv_detail);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }

        // A ctime of 0 means there is no timestamp, and the time text becomes a title instead.
        // Type 1 shows "titration data" and any other type shows "follow-up data".
        if(bean.ctime!=0){
            holder.tv_detail.setVisibility(View.VISIBLE);
            holder.tv_ctime.setText(DateUtils.getDatetoSecondToString(bean.ctime*1000));
            // The record is stored as the time view's tag only in this branch, so code reading
            // that tag gets the bound record for timed rows.
            holder.tv_ctime.setTag(bean);
        }else{
            //没有时间时按类型显示标题
            if(bean.type==1){
                holder.tv_ctime.setText("滴定数据");
                holder.tv_detail.setVisibility(View.GONE);
            }else{
                holder.tv_ctime.setText("回访数据");
                holder.tv_detail.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class ViewHolder{
        TextView tv_ctime,tv_detail;
    }
}
