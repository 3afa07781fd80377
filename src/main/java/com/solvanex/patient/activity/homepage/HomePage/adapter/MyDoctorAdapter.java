/*
 * Lists a patient's doctors in a ListView. Each row shows name, grade, hospital, avatar and two
 * texts derived from the doctor's status code. getView binds from the DoctorData at the row index
 * and wires the row's button to the MyClickListener, which receives the button's current label and
 * the order_id. SetDoctorStatus and SetBindStatus map the same codes "-1" through "3" to the
 * status text and the button text.
 */
package com.solvanex.patient.activity.homepage.HomePage.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.DoctorData;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;

import java.util.List;

public class MyDoctorAdapter extends BaseAdapter {

    private Context context;
    private List<DoctorData> doctorDatas;
    /**
     * Called on every button tap, so it must be non-null once rows can be tapped.
     */
    private MyClickListener mListener;

    public MyDoctorAdapter(Context context, List<DoctorData> doctorDatas, MyClickListener listener) {
        this.context = context;
        this.doctorDatas = doctorDatas;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return doctorDatas.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the index itself, not the DoctorData at that index.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public interface MyClickListener {
        /**
         * statusName receives the button label produced by SetBindStatus, not the raw status code.
         */
        void clickListener(String statusName, String order_id);
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // On first use the layout is inflated and the view lookups are cached in a tagged holder;
        // recycled views reuse that holder.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_mydoctor, null);
            holder.tv_mydoctor_name = (TextView) view.findViewById(R.id.tv_mydoctor_name);
            holder.tv_mydoctor_title = (TextView) view.findViewById(R.id.tv_mydoctor_title);
            holder.tv_mydoctor_hospital = (TextView) view.findViewById(R.id.tv_mydoctor_hospital);
            holder.tv_mydoctor_status = (TextView) view.findViewById(R.id.tv_mydoctor_status);
            holder.remove_bind = (TextView) view.findViewById(R.id.remove_bind);
            holder.HeaderView= (ImageView) view.findViewById(R.id.iv_mydoctor_img);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if (StringUtils.isNotEmptyWithTrim(doctorDatas.get(i).name)) {
            holder.tv_mydoctor_name.setText(doctorDatas.get(i).name);
        }
        // When both name and doctor_name are non-blank, doctor_name wins because it is set second.
        if (StringUtils.isNotEmptyWithTrim(doctorDatas.get(i).doctor_name)) {
            holder.tv_mydoctor_name.setText(doctorDatas.get(i).doctor_name);
        }
        holder.tv_mydoctor_title.setText(doctorDatas.get(i).grade);
        holder.tv_mydoctor_hospital.setText(doctorDatas.get(i).hospital_name);
        if (doctorDatas.get(i).avatar!=null){
            // The context is cast to Activity, so the adapter needs an Activity whenever an avatar
            // is non-null. The URL goes through Utils.getContainsIpUrl first.
            GlideLoadUtils.getInstance().glideCircleLoad((Activity) context, Utils.getContainsIpUrl(doctorDatas.get(i).avatar),holder.HeaderView);
        }
        holder.tv_mydoctor_status.setText(SetDoctorStatus(doctorDatas.get(i).status));
        holder.remove_bind.setText(SetBindStatus(doctorDatas.get(i).status));

        // The final copy lets the anonymous listener read the button label at tap time, not at
        // bind time.
        final ViewHolder viewHolder = holder;
        holder.remove_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: status "1" gives the button SetBindStatus's label for code 1, and a tap
                // sends that label with this doctor's order_id.
                mListener.clickListener(viewHolder.remove_bind.getText().toString(), doctorDatas.get(i).order_id);
            }
        });

        return view;
    }


    /**
     * A switch on a String throws NullPointerException for a null status, and codes outside "-1"
     * to "3" return null.
     */
    public String SetDoctorStatus(String status) {
        String statusString=null;
        switch (status) {
            case "-1":
                statusString = "未申请";
                break;

            case "0":
                statusString = "等待确认";
                break;

            case "1":
                statusString = "已添加";
                break;

            case "2":
                statusString = "已取消";
                break;

            case "3":
                statusString = "已失效";
                break;
        }
        return statusString;

    }

    /**
     * Uses the same codes as SetDoctorStatus. "2" and "3" give the same text in both methods,
     * while "-1", "0" and "1" give button action labels.
     */
    public String SetBindStatus(String status) {
        String statusString=null;
        switch (status) {
            case "-1":
                statusString = "查看服务";
                break;

            case "0":
                statusString = "取消添加";
                break;

            case "1":
                statusString = "解除绑定";
                break;

            case "2":
                statusString = "已取消";
                break;

            case "3":
                statusString = "已失效";
                break;
        }
        return statusString;

    }

    /**
     * Cached view lookups for one item_mydoctor row.
     */
    private class ViewHolder {
       ImageView HeaderView;
        TextView tv_mydoctor_name;
        TextView tv_mydoctor_title;
        TextView tv_mydoctor_hospital;
        TextView tv_mydoctor_status;
        TextView remove_bind;

    }


}
