/*
 * Shows a read-only list of doctors in the same item_mydoctor layout that MyDoctorAdapter uses,
 * with no click listener. Each row takes doctor_name, grade, hospital and avatar from the
 * DoctorData at its index. It puts specialityList where the other adapter shows the status, and
 * gives the button a fixed label.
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

import com.solvanex.patient.Const;
import com.solvanex.patient.R;
import com.solvanex.patient.data.DoctorData;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;

import java.util.List;

public class MyDoctorListAdapter extends BaseAdapter {
  private Context context;

  private List<DoctorData> doctorDatas;


  public MyDoctorListAdapter(Context context, List<DoctorData> doctorDatas) {
    this.context = context;
    this.doctorDatas = doctorDatas;
  }

  @Override public int getCount() {
    return doctorDatas.size();
  }

  @Override public Object getItem(int i) {
    // Returns the index, not the DoctorData at that index.
    return i;
  }

  @Override public long getItemId(int i) {
    return i;
  }

  @Override public View getView(int i, View view, ViewGroup viewGroup) {
    MyDoctorListAdapter.ViewHolder holder;
    // On first use the layout is inflated and the lookups are cached in a tagged holder; recycled
    // views read it back.
    if (view == null) {
      holder = new MyDoctorListAdapter.ViewHolder();
      view = LayoutInflater.from(context).inflate(R.layout.item_mydoctor, null);
      holder.tv_mydoctor_name = (TextView) view.findViewById(R.id.tv_mydoctor_name);
      holder.tv_mydoctor_title = (TextView) view.findViewById(R.id.tv_mydoctor_title);
      holder.tv_mydoctor_hospital = (TextView) view.findViewById(R.id.tv_mydoctor_hospital);
      holder.tv_mydoctor_status = (TextView) view.findViewById(R.id.tv_mydoctor_status);
      holder.remove_bind = (TextView) view.findViewById(R.id.remove_bind);
      holder.HeaderView = (ImageView) view.findViewById(R.id.iv_mydoctor_img);
      view.setTag(holder);
    } else {
      holder = (MyDoctorListAdapter.ViewHolder) view.getTag();
    }
    // Only doctor_name is used here, not name, so a blank doctor_name leaves the text the recycled
    // view already had.
    if (StringUtils.isNotEmptyWithTrim(doctorDatas.get(i).doctor_name)) {
      holder.tv_mydoctor_name.setText(doctorDatas.get(i).doctor_name);
    }
    holder.tv_mydoctor_title.setText(doctorDatas.get(i).grade);
    holder.tv_mydoctor_hospital.setText(doctorDatas.get(i).hospital_name);
    String test = Const.ServerUrl.Base_url+"/addons/theme/stv1/_static/image/noavatar/big.jpg";
    // The avatar loads only when non-null, through Utils.getContainsIpUrl, and the cast requires
    // the context to be an Activity.
    if (doctorDatas.get(i).avatar != null) {
      GlideLoadUtils.getInstance()
          .glideCircleLoad((Activity) context,
              Utils.getContainsIpUrl(doctorDatas.get(i).avatar), holder.HeaderView);
    }
    // The status slot holds specialityList instead of a status label.
    holder.tv_mydoctor_status.setText(doctorDatas.get(i).specialityList);
    // A fixed label; this adapter attaches no click handler to the button.
    holder.remove_bind.setText("查看服务");

    return view;
  }

  /**
   * Cached lookups for the six item_mydoctor views.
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
