/*
 * Shows one assessment result: initData reads a LookAscvdResultData from the launching Intent
 * under LOOKASCVDRESULTDATA and parses its string fields into numbers. It then switches six
 * warning panels between VISIBLE and GONE using fixed thresholds. The risk image comes from
 * resname and the percentage text from resnum. The two summary texts appear only when at least one
 * panel ended up visible, so that check reads the panels back after all of them have been set.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.LookAscvdResultData;

public class AscvdResultActivity extends BaseActivity {

    private TextView title;
    private ImageView barLeftImage;
    private ImageView barBottomLine;


    private ImageView fengxianImage;  //风险值图片
    private TextView pingfengText;  //评分文本
    private View pingfengOutView;   //评分外框
    private View yaoweiOutView;   //腰围外框
    private View bpOutView;   //血压外框
    private View danguchunOutView;   //胆固醇外框
    private View tangniaobingView;   //糖尿病外框
    private View smokerView;   //吸烟外框
    private TextView fengxiantishiText;  //风险提示文本
    private TextView fengexianText;  //风险文本
    private TextView yaoweiText;  //腰围文本
    private TextView tv_danguchunpoint;  //胆固醇提示文本

    private LookAscvdResultData lookAscvdResultData;


    /**
     * Intent extra key under which the caller must put a serializable LookAscvdResultData;
     * initData casts whatever is stored there to that type.
     */
    public static final String LOOKASCVDRESULTDATA = "lookAscvdResultData";

    private static final String TAG = "AscvdResultActivity";

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_ascvdresult);

        // Must follow setContentView, because initActionBar looks up bar views that exist only
        // once activity_ascvdresult is inflated.
        initActionBar();
    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("心脑血管病发病风险评估");
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);

    }

    @Override
    public void findIDs() {
        fengxianImage = (ImageView) findViewById(R.id.fengxian_image);  //风险值图片
        pingfengText = (TextView) findViewById(R.id.pingfeng_text);   //评分文本
        pingfengOutView = findViewById(R.id.pingfen_dayu10);  //评分外框
        yaoweiOutView = findViewById(R.id.yaoweichaobiao);  //腰围外框
        bpOutView = findViewById(R.id.yongyao_bpchaobiao);   //血压外框
        danguchunOutView = findViewById(R.id.danguchun_chaobiao);  //胆固醇外框
        tangniaobingView = findViewById(R.id.tangniaobing_chaobiao);  //糖尿病外框
        smokerView = findViewById(R.id.smoke_tishi);  //吸烟外框

        fengxiantishiText = (TextView) findViewById(R.id.fengxian_tishi_text);  //风险提示文本
        fengexianText = (TextView) findViewById(R.id.fengxian_fengexian);  //风险文本

        yaoweiText = (TextView) findViewById(R.id.yaowei_text);  //腰围文本
        tv_danguchunpoint = (TextView) findViewById(R.id.tv_danguchunpoint);  //胆固醇提示
    }

    @Override
    public void setListener() {

    }

    @Override
    public void initData() {

        // 视图中间数据
        lookAscvdResultData = (LookAscvdResultData) getIntent().getSerializableExtra(LOOKASCVDRESULTDATA);

        // resnum is a fraction scaled here to a percentage, so "0.1234" becomes 12.34. Each parse
        // below throws NumberFormatException on a non-numeric field, which leaves initData before
        // any view is changed.
        double pingfengNum = Double.parseDouble(lookAscvdResultData.resnum) * 100;
        double yaoweishu = Double.parseDouble(lookAscvdResultData.waist);  //腰围数
        int gender = Integer.parseInt(lookAscvdResultData.sex);  //性别
        int blood = Integer.parseInt(lookAscvdResultData.ismed);  //是否服用降压药
        // Parsed as a double and then truncated, so "139.9" yields 139 and stays below the 140
        // cut-off used further down.
        int xuezhangya = Double.valueOf(lookAscvdResultData.sp).intValue();  //收缩压
        double danguchunshu = Double.parseDouble(lookAscvdResultData.total_ch);   //胆固醇
        int danguchunUnit = Integer.parseInt(lookAscvdResultData.ch_unit);   //胆固醇Unit
        int tangniaobing = Integer.parseInt(lookAscvdResultData.isdiabetes);  //糖尿病
        int ifSmoke = Integer.parseInt(lookAscvdResultData.issmoke);  //吸烟


        Log.d(TAG, "initData: id = " + lookAscvdResultData.id);

        // Only these three resname values set an image; any other value leaves the image as the
        // layout defines it. resname must not be null, since equals is called on it here and again
        // for the cholesterol text.
        if (lookAscvdResultData.resname.equals("高危")) {
            fengxianImage.setImageResource(R.drawable.ascvd_gaowei);
        } else if (lookAscvdResultData.resname.equals("中危")) {
            fengxianImage.setImageResource(R.drawable.ascvd_zhongwei);
        } else if (lookAscvdResultData.resname.equals("低危")) {
            fengxianImage.setImageResource(R.drawable.ascvd_diwei);
        }


        // Rounding to two decimals affects the display only; the threshold below compares the
        // unrounded value.
        pingfengText.setText(String.format("%.2f", pingfengNum) + "%");

        //评分超标
        if (pingfengNum >= 10) {
            // Shown from 10 percent upward, so a resnum of "0.1" already shows it.
            pingfengOutView.setVisibility(View.VISIBLE);
        } else {
            pingfengOutView.setVisibility(View.GONE);
        }

        //腰围超标
        if ((gender == 1 && yaoweishu >= 85d && yaoweishu < 90d) || (gender == 2 && yaoweishu >= 80d && yaoweishu < 85d)) {
            yaoweiOutView.setVisibility(View.VISIBLE);
            yaoweiText.setText(getResources().getString(R.string.yaowei_is) + String.format("%.2f", yaoweishu) + getResources().getString(R.string.yaowei_qianqi));
        } else if ((gender == 1 && yaoweishu >= 90d) || (gender == 2 && yaoweishu >= 85d)) {
            yaoweiOutView.setVisibility(View.VISIBLE);
            yaoweiText.setText(getResources().getString(R.string.yaowei_is)
                    + String.format("%.2f", yaoweishu)
                    + getResources().getString(R.string.yaowei_zhongxinxing));
        } else {
            yaoweiOutView.setVisibility(View.GONE);
        }

        //血压超标
        if (blood == 1 || xuezhangya >= 140) {
            bpOutView.setVisibility(View.VISIBLE);
        } else {
            bpOutView.setVisibility(View.GONE);
        }

        //胆固醇超标
        if ((danguchunUnit == 1 && danguchunshu >= 200d) || (danguchunUnit == 2 && danguchunshu >= 5.18d)) {
            danguchunOutView.setVisibility(View.VISIBLE);
            if (lookAscvdResultData.resname.equals("高危")) {
                tv_danguchunpoint.setText("您为高胆固醇血症，血脂异常明显受饮食、生活方式的影响，定期监测血脂必要时药物治疗，血脂推荐控制目标为低密度脂蛋白胆固醇（LDL-C）＜2.6mmol/L（100mg/dl）。");
            } else {
                tv_danguchunpoint.setText("您为高胆固醇血症，血脂异常明显受饮食、生活方式的影响，定期监测血脂必要时药物治疗，血脂推荐控制目标为低密度脂蛋白胆固醇（LDL-C）＜3.4mmol/L（130mg/dl）。");
            }
        } else {
            danguchunOutView.setVisibility(View.GONE);
        }

        //糖尿病
        if (tangniaobing == 1) {
            tangniaobingView.setVisibility(View.VISIBLE);
        } else {
            tangniaobingView.setVisibility(View.GONE);
        }

        //吸烟
        if (ifSmoke == 1) {
            smokerView.setVisibility(View.VISIBLE);
        } else {
            smokerView.setVisibility(View.GONE);
        }

        //风险提示
        if (pingfengOutView.getVisibility() == View.GONE &&
                yaoweiOutView.getVisibility() == View.GONE &&
                bpOutView.getVisibility() == View.GONE &&
                danguchunOutView.getVisibility() == View.GONE &&
                tangniaobingView.getVisibility() == View.GONE &&
                smokerView.getVisibility() == View.GONE) {

            // Reached only when all six panels are GONE. Because this reads their visibility back,
            // the block must stay after every branch that sets them.
            fengxiantishiText.setVisibility(View.GONE);
            fengexianText.setVisibility(View.GONE);

        } else {
            fengxiantishiText.setVisibility(View.VISIBLE);
            fengexianText.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onClick(View v) {

    }
}
