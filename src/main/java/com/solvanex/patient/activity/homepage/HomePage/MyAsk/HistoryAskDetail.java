/*
 * Loads one saved cardiovascular risk assessment, picked by the "id" intent extra, and shows its
 * score, its inputs and warning panels derived from them. initData reads the id, creates the
 * request helper and calls getData. getData covers the screen with the loading overlay and sends
 * the request. On a successful reply it fills the text views from a list of name/key/value
 * entries, then switches each warning panel on or off. The summary heading appears only if any
 * panel stays visible. getData uses views looked up in findIDs, so findIDs must run before
 * initData.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data.HistoryAskDetailData;
import com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data.HistoryAskDetailMainData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.StringUtils;

import java.util.ArrayList;

public class HistoryAskDetail extends BaseActivity {

    private TextView title;
    private ImageView barLeftImage;

    private BaseVolley baseVolley;
    private TextView pingfeng_text;
    private ImageView fengxianImage;

    private View pingfengOutView;
    private View yaoweiOutView;
    private View bpOutView;
    private View danguchunOutView;
    private View tangniaobingView;
    private View smokerView;
    private TextView yaoweiText;

    private TextView fengxiantishiText, fengexianText;

    private TextView tv_sex, tv_age, tv_area, tv_city, tv_yaowei, tv_smoke,
            tv_danguchun, tv_danbai, tv_yongyao, tv_shousuoya, tv_tangniaobing, tv_ascvd, tv_danguchunpoint;

    private ProgressBar loading;
    private RelativeLayout rl_loading;

    /**
     * Record id from the launching intent; it is null when the extra is absent and is passed
     * unchanged to the request.
     */
    private String id;

   /**
    * Last successful reply; the score field resnum is read from it several times while the reply
    * is rendered.
    */
   private HistoryAskDetailMainData historyAskDetailMainData;

    /**
     * Entries from every successful reply are appended and never cleared, so a second getData call
     * would scan old entries too; the later entries for a name overwrite the earlier ones in the
     * scan.
     */
    private ArrayList<HistoryAskDetailData> datas = new ArrayList<>();

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_historyaskdetail);
    }

    @Override
    public void findIDs() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("心脑血管病发病风险评估");
        pingfeng_text = (TextView) findViewById(R.id.pingfeng_text);
        fengxianImage = (ImageView) findViewById(R.id.fengxian_image);
        pingfengOutView = (View) findViewById(R.id.pingfen_dayu10);
        yaoweiOutView = (View) findViewById(R.id.yaoweichaobiao);
        bpOutView = (View) findViewById(R.id.yongyao_bpchaobiao);
        danguchunOutView = (View) findViewById(R.id.danguchun_chaobiao);
        tangniaobingView = (View) findViewById(R.id.tangniaobing_chaobiao);
        smokerView = (View) findViewById(R.id.smoke_tishi);
        yaoweiText = (TextView) findViewById(R.id.yaowei_text);
        fengxiantishiText = (TextView) findViewById(R.id.fengxian_tishi_text);
        fengexianText = (TextView) findViewById(R.id.fengxian_fengexian);

        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_yaowei = (TextView) findViewById(R.id.tv_yaowei);
        tv_smoke = (TextView) findViewById(R.id.tv_smoke);
        tv_danguchun = (TextView) findViewById(R.id.tv_danguchun);
        tv_danbai = (TextView) findViewById(R.id.tv_danbai);
        tv_yongyao = (TextView) findViewById(R.id.tv_yongyao);
        tv_shousuoya = (TextView) findViewById(R.id.tv_shousuoya);
        tv_tangniaobing = (TextView) findViewById(R.id.tv_tangniaobing);
        tv_ascvd = (TextView) findViewById(R.id.tv_ascvd);
        tv_danguchunpoint = (TextView) findViewById(R.id.tv_danguchunpoint);

        loading = (ProgressBar) findViewById(R.id.loading);
        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
        // On API 23 and newer the progress bar gets the loading_api23 drawable; older versions
        // keep the layout's default indeterminate drawable.
        if (Build.VERSION.SDK_INT > 22) {
            Drawable drawable = getResources().getDrawable(
                    R.drawable.loading_api23);
            loading.setIndeterminateDrawable(drawable);
        }
    }

    @Override
    public void setListener() {

    }

    @Override
    public void initData() {
        // The back arrow in the title bar is hidden by default in this layout and is made visible
        // here; tapping it closes the screen.
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The helper must exist before getData runs, because getData calls it straight away.
        baseVolley = new BaseVolley(this);
        id = getIntent().getStringExtra("id");
        getData(id);

    }

    public void getData(String id) {
        showLoading();
        // onResponse and onErrorResponse both hide the overlay, so it does not stay on screen
        // after any reply.
        baseVolley.getHistoryAscvdDetail("1", id, 0, 20, new BaseVolley.ResponseListener<HistoryAskDetailMainData>() {
            @Override
            public void onResponse(Result<HistoryAskDetailMainData> result) {
                // The overlay is hidden on every response, whatever the result holds.
                hideLoading();
                // When the reply fails or carries no data, nothing is rendered and no notice
                // appears, so the views keep their layout defaults.
                if (result.isSuccess()) {
                    if (result.data != null) {
                        historyAskDetailMainData = result.data;
                        // resnum is a fraction turned into a percentage, so 0.0734 becomes 7.34
                        // before formatting and the "%" sign is added.
                        pingfeng_text.setText(StringUtils.FloatSaveTwo(historyAskDetailMainData.resnum * 100)+ "%");
                        // Bands on the percentage: 10 and above picks ascvd_gaowei, below 5 picks
                        // ascvd_diwei, and anything from 5 up to under 10 (such as 7.34) picks
                        // ascvd_zhongwei.
                        if (historyAskDetailMainData.resnum * 100 >= 10) {
                            fengxianImage.setImageResource(R.drawable.ascvd_gaowei);
                        } else if (historyAskDetailMainData.resnum * 100 < 5) {
                            fengxianImage.setImageResource(R.drawable.ascvd_diwei);
                        } else {
                            fengxianImage.setImageResource(R.drawable.ascvd_zhongwei);
                        }

                        // Throws if the reply's entry list is null.
                        for (int i = 0; i < historyAskDetailMainData.data.size(); i++) {
                            datas.add(historyAskDetailMainData.data.get(i));
                        }
                        // Defaults that remain if an entry is missing: 0 for numbers and null for
                        // strings, which the text views then show as empty.
                        int sex = 0;
                        String sexStr = null;
                        int age = 0;
                        String area = null;
                        String city = null;
                        double yaowei = 0;
                        String smoke = null;
                        double danguchun = 0;
                        double danbai = 0;
                        int isMed = 0;
                        String yongyao = null;
                        int ParssureSystole = 0;
                        int isDiabetes = 0;
                        String isDiabetesStr = null;
                        int isSmokeLook = 0;
                        String ascvd = null;

                        // Each entry is matched by its name. Coded fields parse key as an int for
                        // the logic below and keep value for display. A value or key that does not
                        // parse throws NumberFormatException inside the callback, and nothing
                        // catches it.
                        for (int j = 0; j < datas.size(); j++) {
                            if ("sex".equals(datas.get(j).name)) {
                                sex = Integer.parseInt(datas.get(j).key);
                                sexStr = datas.get(j).value;
                            }
                            if ("age".equals(datas.get(j).name)) {
                                // The value is parsed as a double and then truncated, so "45.9"
                                // gives age 45.
                                age = (int) Double.valueOf(datas.get(j).value).doubleValue();
                            }
                            if ("region".equals(datas.get(j).name)) {
                                area = datas.get(j).value;
                            }
                            if ("istv".equals(datas.get(j).name)) {
                                city = datas.get(j).value;
                            }
                            if ("ismed".equals(datas.get(j).name)) {
                                isMed = Integer.parseInt(datas.get(j).key);
                                yongyao = datas.get(j).value;
                            }
                            if ("sp".equals(datas.get(j).name)) {
                                // Systolic pressure is truncated the same way, so "139.6" becomes
                                // 139 and stays below the 140 check further down.
                                ParssureSystole = (int)Double.valueOf(datas.get(j).value).doubleValue();
                            }
                            if ("total_ch".equals(datas.get(j).name)) {
                                danguchun = Double.parseDouble(datas.get(j).value);
                            }
                            if ("isdiabetes".equals(datas.get(j).name)) {
                                isDiabetes = Integer.parseInt(datas.get(j).key);
                                isDiabetesStr = datas.get(j).value;
                            }
                            if ("is_ascvd".equals(datas.get(j).name)) {
                                ascvd = datas.get(j).value;
                            }
                            if ("waist".equals(datas.get(j).name)) {
                                yaowei = Double.parseDouble(datas.get(j).value);
                            }
                            if ("issmoke".equals(datas.get(j).name)) {
                                isSmokeLook = Integer.parseInt(datas.get(j).key);
                                smoke = datas.get(j).value;
                            }
                            if ("high_dl".equals(datas.get(j).name)) {
                                danbai = Double.parseDouble(datas.get(j).value);
                            }
                        }
                        tv_sex.setText(sexStr);
                        tv_age.setText(age + "");
                        tv_area.setText(area);
                        tv_city.setText(city);
                        // Two decimals in the device's default locale, so a waist of 88 shows as
                        // "88.00".
                        tv_yaowei.setText(String.format("%.2f", yaowei));
                        tv_smoke.setText(smoke);
                        tv_danguchun.setText(String.format("%.2f", danguchun));
                        tv_danbai.setText(String.format("%.2f", danbai));
                        tv_yongyao.setText(yongyao);
                        tv_shousuoya.setText(ParssureSystole+"");
                        tv_tangniaobing.setText(isDiabetesStr);
                        tv_ascvd.setText(ascvd);

                        // Uses the same 10 percent threshold as the high band of the score image.
                        if (historyAskDetailMainData.resnum * 100 >= 10) {
                            pingfengOutView.setVisibility(View.VISIBLE);
                        } else {
                            pingfengOutView.setVisibility(View.GONE);
                        }

                        // Waist bands depend on sex code: for 1, from 85 up to under 90 gives the
                        // yaowei_qianqi text and 90 or more gives yaowei_zhongxinxing; for 2 the
                        // cut points are 80 and 85. For example, sex 1 with waist 92 misses this
                        // branch and matches the next one. Any other sex code hides the panel.
                        if ((sex == 1 && yaowei >= 85 && yaowei < 90)
                                || (sex == 2 && yaowei >= 80 && yaowei < 85)) {
                            yaoweiOutView.setVisibility(View.VISIBLE);
                            yaoweiText.setText(getResources().getString(R.string.yaowei_is)
                                    + String.format("%.2f", yaowei)
                                    + getResources().getString(R.string.yaowei_qianqi));
                        } else if ((sex == 1 && yaowei >= 90) || (sex == 2 && yaowei >= 85)) {
                            yaoweiOutView.setVisibility(View.VISIBLE);
                            yaoweiText.setText(getResources().getString(R.string.yaowei_is)
                                    + String.format("%.2f", yaowei)
                                    + getResources().getString(R.string.yaowei_zhongxinxing));
                        } else {
                            yaoweiOutView.setVisibility(View.GONE);
                        }

                        // The panel is hidden only when the medication code is not 1 and systolic
                        // is below 140; isMed 0 with systolic 150, or isMed 1 with any pressure,
                        // shows it.
                        if (isMed != 1 && ParssureSystole < 140) {
                            bpOutView.setVisibility(View.GONE);
                        } else {
                            bpOutView.setVisibility(View.VISIBLE);
                        }

                        // This panel is hidden whatever the cholesterol value is, but it still
                        // counts in the check below.
                        danguchunOutView.setVisibility(View.GONE);

                        if (isDiabetes == 1) {
                            tangniaobingView.setVisibility(View.VISIBLE);
                        } else {
                            tangniaobingView.setVisibility(View.GONE);
                        }

                        if (isSmokeLook == 1) {
                            smokerView.setVisibility(View.VISIBLE);
                        } else {
                            smokerView.setVisibility(View.GONE);
                        }

                        // Reads back the visibilities set just above, so this check has to stay
                        // after them. The heading and its text show when at least one of the six
                        // panels is visible.
                        if (pingfengOutView.getVisibility() == View.GONE &&
                                yaoweiOutView.getVisibility() == View.GONE &&
                                bpOutView.getVisibility() == View.GONE &&
                                danguchunOutView.getVisibility() == View.GONE &&
                                tangniaobingView.getVisibility() == View.GONE &&
                                smokerView.getVisibility() == View.GONE) {
                            fengxiantishiText.setVisibility(View.GONE);
                            fengexianText.setVisibility(View.GONE);
                        } else {
                            fengxiantishiText.setVisibility(View.VISIBLE);
                            fengexianText.setVisibility(View.VISIBLE);
                        }

                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError e) {
                hideLoading();
                // Network failures hide the overlay and show a notice; nothing already on screen
                // is changed.
                showFailureNotify(R.string.network_error);
            }
        });
    }

    /**
     * Sets a ListView's height to the sum of its rows, so that it can sit inside another scrolling
     * container and show every row. Returns without change when there is no adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // Width spec built from the list's current width in UNSPECIFIED mode; if the list has not
        // been laid out yet its width is 0.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, so an adapter that
            // recycles can reuse one view to measure every row.
            listItem = listAdapter.getView(i, listItem, listView);
            // Layout params are set only on the first view returned.
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));// 计算子项View 的宽高
            }
            // A height spec of 0 is UNSPECIFIED with size 0, so each row measures to its natural
            // height.
            listItem.measure(width, 0);
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows: three rows of 50 px with a 2 px divider give
        // 150 + 2 × 2 = 154.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Shows both the container and the bar; hideLoading hides only the container, which also hides
     * the bar inside it.
     */
    public void showLoading() {
        rl_loading.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        rl_loading.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

    }
}
