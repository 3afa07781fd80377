/*
 * Renders five body-measure rows for a patient record: height, weight, BMI, peak pulse rate and
 * waist. Each row shows the caller's override if one was set through the setters, otherwise the
 * value from MycenterPaientInfo. The BMI row is derived from override or stored height and weight
 * and formatted to one decimal. That result is written back through setTizhi, so getTizhi returns
 * it after a bind. New overrides show on the next getView.
 */
package com.solvanex.patient.adapter.mycenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.R;
import com.solvanex.patient.data.MycenterPaientInfo;
import com.solvanex.patient.utils.StringUtils;

public class MyInfoListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * titles and descriptions are parallel and indexed by position, and getCount follows titles.
     * Both arrays and switch cases 0 to 4 must stay aligned.
     */
    private String[] titles={"身高","体重","体质指数","峰值脉率","腰围"};
    private String[] descriptions={"请输入正确的身高","请输入正确的体重","体重(kg)/身高(m)²","峰值脉率范围为0-250","脐上1cm水平"};

    /**
     * null means no override, and getView then falls back to the stored patient values. Overrides
     * are read as centimetres and kilograms and must parse as floats for the BMI row.
     */
    private String height = null;
    private String weight = null;

    private String tizhi = null;
    private String shuzhangya = null;
    private String shousuoya = null;
    private String mailv = null;
    private String mmailv = null;

    //腰围
    private String yaowei = "";

    private MycenterPaientInfo mycenterPaientInfo;

    public MyInfoListAdapter(Context context, MycenterPaientInfo paientInfoArr) {
        this.mContext = context;
        this.mycenterPaientInfo = paientInfoArr;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public String getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView==null){
            holder = new ViewHolder();
            convertView= LayoutInflater.from(mContext).inflate(R.layout.activity_myinfo_item,null);
            holder.titleText=(TextView)convertView.findViewById(R.id.weight_text);
            holder.disText=(TextView)convertView.findViewById(R.id.weight_dis_id);
            holder.contentText=(TextView)convertView.findViewById(R.id.weight_id);
            holder.contentDanweiText = (TextView)convertView.findViewById(R.id.weight_id_danwei);
            holder.iconImage=(ImageView)convertView.findViewById(R.id.sex_weight_icon);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleText.setText(titles[position]);
        holder.disText.setText(descriptions[position]);
        String content = null;
        String danwei = null;
        switch (position)
        {
            case 0:
                // Only rows 0 and 2 set the icon's visibility. The other rows keep whatever
                // visibility the reused view last had.
                holder.iconImage.setVisibility(View.VISIBLE);
                content = getHeight()==null?mycenterPaientInfo.height:getHeight();
                danwei = "cm";
                break;
            case 1:
                content = getWeight()==null?mycenterPaientInfo.weight:getWeight();
                danwei = "kg";
                break;
            case 2:
                holder.iconImage.setVisibility(View.INVISIBLE);
                // BMI needs nonzero stored wigh and high even when overrides exist. Otherwise the
                // row shows empty text with no unit, and tizhi is left unchanged.
                if(mycenterPaientInfo.wigh!=0&&mycenterPaientInfo.high!=0) {
                    danwei = "BMI";
                    // With no overrides the stored values are used, and height in cm divided by
                    // 100 gives metres. For example, wigh 70 and high 175 give 70 / (1.75 × 1.75)
                    // = 22.857, shown as "22.9".
                    if (getHeight() == null && getWeight() == null) {
                        String weight = mycenterPaientInfo.wigh + "";
                        float height = mycenterPaientInfo.high / 100f;
                        float tizhi = Float.parseFloat(weight) / (height * height);
                        content = String.format("%.1f", tizhi);
                    } else {
                        // position_float holds the override height in metres and stays 0 when
                        // there is none. Each branch below pairs one height source with one weight
                        // source.
                        String height_temp = null;
                        float position_float = 0;
                        if (getHeight() != null) {
                            height_temp = getHeight();
                            position_float = Float.parseFloat(height_temp) / 100;
                        }
                        // Override height with stored weight: height "160" gives 1.6 m, and stored
                        // wigh 64 gives 64 / 2.56 = 25.0.
                        if (getHeight() != null && getWeight() == null) {
                            String weight = mycenterPaientInfo.wigh + "";
                            float tizhi = Float.parseFloat(weight) / (position_float * position_float);
                            content = String.format("%.1f", tizhi);

                        } else if (getHeight() == null && getWeight() != null) {
                            // Override weight with stored height: weight "80" and high 200 give 80
                            // / 4 = 20.0.
                            String weight = getWeight();
                            float init_height = mycenterPaientInfo.high / 100f;
                            float tizhi = Float.parseFloat(weight) / (init_height * init_height);
                            content = String.format("%.1f", tizhi);

                        } else if (getHeight() != null && getWeight() != null) {
                            String weight = getWeight();
                            float tizhi = Float.parseFloat(weight) / (position_float * position_float);
                            content = String.format("%.1f", tizhi);
                        }
                    }

                    // A 0/0 result formats as "NaN" and is shown as empty text. setTizhi then
                    // stores that empty string.
                    if (content.equals("NaN")) {
                        content = "";
                    }
                    setTizhi(content);
                }else{
                    danwei = null;
                    content ="";
                }

                break;
            case 3:
                // The override is used when non-null. Otherwise calibration_mpr is shown,
                // converted to text by string concatenation.
                content = getMmailv()==null?""+mycenterPaientInfo.calibration_mpr:getMmailv();
                danwei = "次/分";
                break;
            case 4:
                // A non-blank override wins. Otherwise the stored waist is shown if it is
                // non-blank, else an empty string.
                if(StringUtils.isEmptyWithTrim(getYaowei())){
                    if(StringUtils.isNotEmptyWithTrim(mycenterPaientInfo.waist)){
                        content = mycenterPaientInfo.waist;
                    }else{
                        content = "";
                    }
                }else{
                    content = getYaowei();
                }
                danwei = "cm";
                break;
        }

        // danwei is null for the BMI row without stored data, which clears the unit text.
        holder.contentText.setText(content);
        holder.contentDanweiText.setText(danwei);
        return convertView;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getHeight() {
        return height;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getWeight() {
        return weight;

    }

    public void setTizhi(String tizhi) {
        this.tizhi = tizhi;
    }

    public String getTizhi() {
        return tizhi;
    }

    public void setShuzhangya(String shuzhangya) {
        this.shuzhangya = shuzhangya;
    }

    public String getShuzhangya() {
        return shuzhangya;
    }

    public void setShousuoya(String shousuoya) {
        this.shousuoya = shousuoya;
    }

    public String getShousuoya() {
        return shousuoya;
    }

    public void setMailv(String mailv) {
        this.mailv = mailv;
    }

    public String getMailv() {
        return mailv;
    }

    public void setMmailv(String mmailv) {
        this.mmailv = mmailv;
    }

    public String getMmailv() {
        return mmailv;
    }

    public String getYaowei() {
        return yaowei;
    }

    public void setYaowei(String yaowei) {
        this.yaowei = yaowei;
    }

    class ViewHolder{
        TextView titleText,disText,contentText,contentDanweiText;
        ImageView iconImage;
    }
}
