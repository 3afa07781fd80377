/*
 * Shows a history list of medicine-purchase prescriptions. Each row takes one
 * ServiceHistoryListData from the list passed to the constructor and displays only its creation
 * time. The adapter reads the caller's list directly, so rows reflect whatever that list holds
 * when the widget next asks for them.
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
* 我的服务中历史购药处方列表
* */
public class MyChuFangListAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<ServiceHistoryListData> datas = new ArrayList<>();

    public MyChuFangListAdapter(Context context,ArrayList<ServiceHistoryListData> datas) {
        this.context = context;
        // The caller's list replaces the empty default, so a null argument makes getCount throw on
        // the first layout pass.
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

        ViewHolder holder=null;
        if(convertView==null){
            holder=new ViewHolder();
            convertView=LayoutInflater.from(context).inflate(R.layout.activity_servicehistoryitem,null);
            holder.tv_ctime = (TextView)convertView.findViewById(R.id.tv_ctime);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }

        // ctime is multiplied by 1000 before formatting, so it is treated as seconds. For example,
        // 1000 becomes 1,000,000 ms handed to DateUtils.
        holder.tv_ctime.setText(DateUtils.getDatetoSecondToString(bean.ctime*1000));
        return convertView;
    }

    class ViewHolder{
        TextView tv_ctime;
    }
}
