/*
 * Shows and edits the signed-in user's health record: sleep, accompanying-disease and
 * other-condition tags, blood sugar, blood pressure, blood-fat test values and a medicine list. On
 * start, initData fetches the whole record through BaseVolley, and getALLData fills the tag lists,
 * the selected-id lists, the text fields and the medicine adapter. Tag listeners and the two
 * choice dialogs change the fields while the user edits. SaveData reads the fields and the visible
 * labels back into option ids and JSON strings, and UploadHealthInfo sends them. Adding, editing
 * or deleting a medicine reloads only the medicine list, through Refresh.
 */
package com.solvanex.patient.activity.mcenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Adapter.MyHealthMedcineAdapter;
import com.solvanex.patient.activity.mcenter.Data.MyHealthMainData;
import com.solvanex.patient.activity.mcenter.Data.MyHealthOptionItemsitem;
import com.solvanex.patient.activity.mcenter.Data.MyHealthOther;
import com.solvanex.patient.activity.mcenter.Data.MyHealthOtherBloodFatData;
import com.solvanex.patient.activity.mcenter.Data.MyHealthOtherBloodSugarData;
import com.solvanex.patient.activity.mcenter.Data.MyHealthOtherBloodpressureData;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.TagFlow.FlowTagLayout;
import com.solvanex.patient.widget.TagFlow.MyWrapTagAdapter;
import com.solvanex.patient.widget.TagFlow.OnTagSelectListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 健康档案
 */
public class MyHealthFileActivity extends BaseActivity {
    private TextView title, bar_right_text;
    //睡眠/伴随疾病/其他情况标签
    private FlowTagLayout ft_sleep, ft_bansui, ft_other;
    //睡眠标签
    private RelativeLayout rl_sleep;
    //展示睡眠的标签
    private TextView tv_sleep;
    private TextView tv_bloodpressure, tv_bloodsugar;
    private RelativeLayout rl_sleeptag;
    /**
     * Collapsible section headers, their tag or detail containers, and the two rows that open the
     * blood-pressure and blood-sugar choice dialogs.
     */
    private RelativeLayout rl_bansuitag, rl_bansui, rl_other, rl_othertag, rl_bloodpressure, rl_bloodsugar, rl_bloodsugardialog, rl_tv_bloodpressuredialog;
    private RelativeLayout rl_bloodfat;
    private LinearLayout ll_bloodfat;
    private RelativeLayout ll_bloodsugar;
    /**
     * Holds the medicine list. It is shown only when blood pressure is set to the first choice
     * (hypertension on medication), and its header row rl_bloodpressure is enabled only in that
     * case.
     */
    private LinearLayout ll_medcineinfo;
    //总胆固醇、高密度胆固醇、 低密度胆固醇、 甘油三脂、空腹血糖
    private EditText et_alldanguchun, et_gaomidudanguchun, et_dimidudanguchun, et_ganyousanzhi, et_kongfuxuetang;
    /**
     * Copies of the four blood-fat edit texts. SaveData fills them just before writing them into
     * myHealthOtherBloodFatData. The blood-sugar copy is not filled there.
     */
    private String alldanguchun, gaomidudanguchun, dimidudanguchun, ganyousanzhi, kongfuxuetang;
    private ImageView iv_addmedcine;
    private ImageView iv_sleepdown, iv_bansuijibingdown, iv_otherdown, iv_xueyadown, iv_xuezhidown, iv_xuetangdown;
    //用药情况
    private ListView lv_medcinelist;
    private MyHealthMedcineAdapter adapter;
    /**
     * Backing list of the medicine ListView, so a list position is also an index into this list.
     * It is cleared and refilled in place, and the adapter is rebuilt after each load.
     */
    private ArrayList<MyMedcineData> medcinedata = new ArrayList<>();
    //当前用户
    private NewUser newUser;
    private BaseVolley baseVolley;
    private MyWrapTagAdapter<String> mTagAdapter;
    /**
     * Option items for each of the three tag groups, in server order. A tag position in a
     * FlowTagLayout indexes straight into the matching list, which is how the select listeners
     * turn positions into ids.
     */
    private ArrayList<MyHealthOptionItemsitem> sleepLists;
    private ArrayList<MyHealthOptionItemsitem> bansuiLists;
    private ArrayList<MyHealthOptionItemsitem> otherLists;
    /**
     * These toggle flags are true while their section is collapsed and false while it is expanded.
     * Each starts false, so the first tap on a header collapses it.
     */
    private boolean sleepvisiable = false;
    private boolean bansuivisiable = false;
    private boolean othervisiable = false;
    private boolean bloodsugarvisiable = false;

    private boolean bloodfatvisiable = false;
    private boolean bloodpressurevisiable = false;
    /**
     * Replaced by the server's "other" object in getALLData. Its three JSON string fields decide
     * which widgets get filled.
     */
    private MyHealthOther myHealthOther = new MyHealthOther();
    /**
     * Parsed from the server JSON when present. They are otherwise left as fresh defaults and are
     * reused by SaveData, so any fields the server sent but this screen does not edit are sent
     * back unchanged.
     */
    private MyHealthOtherBloodFatData myHealthOtherBloodFatData = new MyHealthOtherBloodFatData();
    private MyHealthOtherBloodSugarData myHealthOtherBloodSugarData = new MyHealthOtherBloodSugarData();
    private MyHealthOtherBloodpressureData myHealthOtherBloodpressureData = new MyHealthOtherBloodpressureData();
    //睡眠、伴随疾病、其他情况选中的id
    private int sleepoptionid, bansuioptionid, otheroptionid;
    /**
     * Ids of checked options per group. They are first seeded from items whose isselect is "1",
     * then rebuilt by the tag listeners, and finally concatenated by SaveData.
     */
    private List<Integer> sleepoptionlist = new ArrayList<Integer>();
    private List<Integer> bansuioptionlist = new ArrayList<Integer>();
    private List<Integer> otheroptionlist = new ArrayList<Integer>();
    /**
     * Serialized merged option ids that SaveData builds and UploadHealthInfo sends.
     */
    private String option;
    /**
     * These start empty. If the label shows none of the known choices (for example "请选择"),
     * SaveData leaves the previous value, so an untouched field is saved as an empty option.
     */
    private String bloodsugaroption = "";
    private String bloodpressureoption = "";
    /**
     * JSON payloads built in SaveData. After a successful upload they are also written into the
     * cached user.
     */
    private String bloodsugar_data, bloodpressure_data, bloodfat_data;

    /**
     * Checked positions for the choice dialogs. Pressure uses 0 on medication, 1 no medication, 2
     * normal, 3 unknown. Sugar uses 0 diagnosed diabetes, 1 none, 2 unknown.
     */
    private int bloodpressureIndex, bloodsugarIndex;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_myhealthfile);
    }

    @Override
    public void findIDs() {
        // The back arrow shares the activity's onClick, where the bar_left_image case finishes the
        // screen without saving.
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("健康档案");
        bar_right_text = (TextView) findViewById(R.id.bar_right_text);

        bar_right_text.setVisibility(View.VISIBLE);
        bar_right_text.setText("保存");
        bar_right_text.setTextColor(getResources().getColor(R.color.main_color));
        //血脂化验单得各种化验结果
        et_alldanguchun = (EditText) findViewById(R.id.et_alldanguchun);
        et_gaomidudanguchun = (EditText) findViewById(R.id.et_gaomidudanguchun);
        et_dimidudanguchun = (EditText) findViewById(R.id.et_dimidudanguchun);
        et_ganyousanzhi = (EditText) findViewById(R.id.et_ganyousanzhi);
        //空腹血糖
        et_kongfuxuetang = (EditText) findViewById(R.id.et_kongfuxuetang);

        ft_sleep = (FlowTagLayout) findViewById(R.id.ft_sleep);
        ft_bansui = (FlowTagLayout) findViewById(R.id.ft_bansui);
        ft_other = (FlowTagLayout) findViewById(R.id.ft_other);
        tv_sleep = (TextView) findViewById(R.id.tv_sleep);
        rl_sleep = (RelativeLayout) findViewById(R.id.rl_sleep);
        ll_medcineinfo = (LinearLayout) findViewById(R.id.ll_medcineinfo);
        ll_bloodfat = (LinearLayout) findViewById(R.id.ll_bloodfat);
        ll_bloodsugar = (RelativeLayout) findViewById(R.id.ll_bloodsugar);
        rl_bansui = (RelativeLayout) findViewById(R.id.rl_bansui);
        rl_other = (RelativeLayout) findViewById(R.id.rl_other);
        rl_bloodfat = (RelativeLayout) findViewById(R.id.rl_bloodfat);
        rl_bloodsugar = (RelativeLayout) findViewById(R.id.rl_bloodsugar);
        rl_bloodpressure = (RelativeLayout) findViewById(R.id.rl_bloodpressure);

        tv_bloodpressure = (TextView) findViewById(R.id.tv_bloodpressure);
        tv_bloodsugar = (TextView) findViewById(R.id.tv_bloodsugar);

        lv_medcinelist = (ListView) findViewById(R.id.lv_medcinelist);
        rl_sleeptag = (RelativeLayout) findViewById(R.id.rl_sleeptag);
        rl_bansuitag = (RelativeLayout) findViewById(R.id.rl_bansuitag);
        rl_othertag = (RelativeLayout) findViewById(R.id.rl_othertag);
        rl_tv_bloodpressuredialog = (RelativeLayout) findViewById(R.id.rl_tv_bloodpressuredialog);
        rl_bloodsugardialog = (RelativeLayout) findViewById(R.id.rl_bloodsugardialog);

        iv_addmedcine = (ImageView) findViewById(R.id.iv_addmedcine);
        iv_sleepdown = (ImageView) findViewById(R.id.iv_sleepdown);
        iv_xueyadown = (ImageView) findViewById(R.id.iv_xueyadown);
        iv_xuezhidown = (ImageView) findViewById(R.id.iv_xuezhidown);
        iv_xuetangdown = (ImageView) findViewById(R.id.iv_xuetangdown);
        iv_bansuijibingdown = (ImageView) findViewById(R.id.iv_bansuijibingdown);
        iv_otherdown = (ImageView) findViewById(R.id.iv_otherdown);
    }

    @Override
    public void initData() {
        // The cached user is read once here and written back only after a successful save, so
        // edits made elsewhere in the meantime would be overwritten by this copy.
        newUser = Preferences.getUser();
        sleepLists = new ArrayList<>();
        bansuiLists = new ArrayList<>();
        otherLists = new ArrayList<>();
        // baseVolley must exist before getALLData runs, because the request is sent through it at
        // once.
        baseVolley = new BaseVolley(this);
        //获取数据
        getALLData();
    }

    @Override
    public void setListener() {
        // Every header, dialog row and the add icon go through the single onClick switch. List
        // rows get their own listeners below.
        bar_right_text.setOnClickListener(this);
        rl_sleep.setOnClickListener(this);
        tv_bloodpressure.setOnClickListener(this);
        tv_bloodsugar.setOnClickListener(this);
        rl_bansui.setOnClickListener(this);
        rl_other.setOnClickListener(this);
        rl_bloodfat.setOnClickListener(this);
        rl_bloodsugar.setOnClickListener(this);
        rl_bloodpressure.setOnClickListener(this);
        rl_tv_bloodpressuredialog.setOnClickListener(this);
        rl_bloodsugardialog.setOnClickListener(this);
        iv_addmedcine.setOnClickListener(this);

        // A tap opens the edit screen for the tapped medicine with request code 1.
        // onActivityResult then reloads the list when that screen returns OK.
        lv_medcinelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //打开该药物的编辑界面
                startActivityForResult(new Intent(context, MYHealthMecdineEditActivity.class).putExtra("data", (Serializable) medcinedata.get(i)), 1);
            }
        });
        // A long press asks for confirmation, then deletes by the medicine's server id. The
        // position i is final so the dialog callback can still read it after this method returns.
        lv_medcinelist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("确定删除此数据");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i1) {
                        dialogInterface.dismiss();
                        // Reads medcinedata at confirm time. If the list was reloaded while the
                        // dialog was open, position i may refer to a different item.
                        DeleteData(medcinedata.get(i).id);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                });
                builder.create().show();
                // Returning true consumes the long press, so the item click handler does not also
                // open the edit screen.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image://返回
                finish();
                break;
            case R.id.bar_right_text://保存
                SaveData();
                break;
            case R.id.iv_addmedcine://新增药物
                // Request code 0 for adding. onActivityResult ignores the code, so add and edit
                // both lead to Refresh.
                startActivityForResult(new Intent(this, MYHealthAddMedcineActivity.class), 0);
                break;
            case R.id.rl_bansui://伴随疾病
                // Each header follows the same toggle: when the flag is false, the content is
                // hidden, a down arrow is shown and the flag becomes true. The next tap reverses
                // this with an up arrow.
                if (!bansuivisiable) {
                    rl_bansuitag.setVisibility(View.GONE);
                    iv_bansuijibingdown.setImageDrawable(getResources().getDrawable(R.drawable.down_arrow));
                    bansuivisiable = true;
                } else {
                    bansuivisiable = false;
                    rl_bansuitag.setVisibility(View.VISIBLE);
                    iv_bansuijibingdown.setImageDrawable(getResources().getDrawable(R.drawable.up_arrow));
                }
                break;
            case R.id.rl_bloodfat://血脂化验
                if (!bloodfatvisiable) {
                    ll_bloodfat.setVisibility(View.GONE);
                    bloodfatvisiable = true;
                    iv_xuezhidown.setImageDrawable(getResources().getDrawable(R.drawable.down_arrow));
                } else {
                    bloodfatvisiable = false;
                    ll_bloodfat.setVisibility(View.VISIBLE);
                    iv_xuezhidown.setImageDrawable(getResources().getDrawable(R.drawable.up_arrow));
                }
                break;
            case R.id.rl_bloodpressure://血压情况
                // This header collapses the medicine panel, not a blood-pressure field. getALLData
                // and the pressure dialog enable the row only when the pressure choice is "on
                // medication".
                if (!bloodpressurevisiable) {
                    ll_medcineinfo.setVisibility(View.GONE);
                    bloodpressurevisiable = true;
                    iv_xueyadown.setImageDrawable(getResources().getDrawable(R.drawable.down_arrow));
                } else {
                    bloodpressurevisiable = false;
                    ll_medcineinfo.setVisibility(View.VISIBLE);
                    iv_xueyadown.setImageDrawable(getResources().getDrawable(R.drawable.up_arrow));
                }
                break;
            case R.id.rl_bloodsugar://血糖情况
                if (!bloodsugarvisiable) {
                    ll_bloodsugar.setVisibility(View.GONE);
                    bloodsugarvisiable = true;
                    iv_xuetangdown.setImageDrawable(getResources().getDrawable(R.drawable.down_arrow));
                } else {
                    bloodsugarvisiable = false;
                    ll_bloodsugar.setVisibility(View.VISIBLE);
                    iv_xuetangdown.setImageDrawable(getResources().getDrawable(R.drawable.up_arrow));
                }
                break;
            case R.id.rl_bloodsugardialog://血糖选择
                // The dialog writes only the label. The label is turned into an option code later,
                // in SaveData.
                setBloodSuagrDialog();
                break;
            case R.id.rl_other://其他情况
                if (!othervisiable) {
                    rl_othertag.setVisibility(View.GONE);
                    iv_otherdown.setImageDrawable(getResources().getDrawable(R.drawable.down_arrow));
                    othervisiable = true;
                } else {
                    othervisiable = false;
                    rl_othertag.setVisibility(View.VISIBLE);
                    iv_otherdown.setImageDrawable(getResources().getDrawable(R.drawable.up_arrow));
                }
                break;
            case R.id.rl_sleep://睡眠情况
                if (!sleepvisiable) {
                    rl_sleeptag.setVisibility(View.GONE);
                    iv_sleepdown.setImageDrawable(getResources().getDrawable(R.drawable.down_arrow));
                    sleepvisiable = true;
                } else {
                    sleepvisiable = false;
                    rl_sleeptag.setVisibility(View.VISIBLE);
                    iv_sleepdown.setImageDrawable(getResources().getDrawable(R.drawable.up_arrow));
                }
                break;
            case R.id.rl_tv_bloodpressuredialog://血压选择
                setBloodPressureDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Loads the full record once at start. The id lists are appended to rather than cleared here,
     * which stays correct only because this runs a single time from initData.
     */
    private void getALLData() {
        baseVolley.getMyHealthData(new BaseVolley.ResponseListener<MyHealthMainData>() {
            @Override
            public void onResponse(Result<MyHealthMainData> response) {
                response.isToast = 1;
                // Nothing on screen changes on failure or when data is missing, so the views keep
                // their layout defaults.
                if (response.isSuccess() && response.data != null) {
                    sleepLists.clear();
                    bansuiLists.clear();
                    otherLists.clear();
                    medcinedata.clear();

                    // Each group loop copies every item and records the ids marked "1".
                    // Integer.parseInt throws NumberFormatException if an id is not numeric.
                    for (int i = 0; i < response.data.option.one.item.size(); i++) {
                        sleepLists.add(response.data.option.one.item.get(i));
                        if ("1".equals(response.data.option.one.item.get(i).isselect)) {
                            sleepoptionlist.add(Integer.parseInt(response.data.option.one.item.get(i).id));
                        }
                    }
                    for (int i = 0; i < response.data.option.two.item.size(); i++) {
                        bansuiLists.add(response.data.option.two.item.get(i));
                        if ("1".equals(response.data.option.two.item.get(i).isselect)) {
                            bansuioptionlist.add(Integer.parseInt(response.data.option.two.item.get(i).id));
                        }
                    }
                    for (int i = 0; i < response.data.option.three.item.size(); i++) {
                        otherLists.add(response.data.option.three.item.get(i));
                        if ("1".equals(response.data.option.three.item.get(i).isselect)) {
                            otheroptionlist.add(Integer.parseInt(response.data.option.three.item.get(i).id));
                        }
                    }
                    // Medicines are copied into the existing list object rather than replacing it,
                    // so the adapter built below and the click handlers share one list.
                    for (int i = 0; i < response.data.medicine.size(); i++) {
                        medcinedata.add(response.data.medicine.get(i));
                    }
                    myHealthOther = response.data.other;
                    // Blood sugar arrives as a JSON string inside the "other" object. The level
                    // goes to the fasting-glucose field, and the option code picks the label and
                    // the dialog's checked row.
                    if (StringUtils.isNotEmptyWithTrim(myHealthOther.bloodsugar_data)) {
                        //血糖data不为空，说明存在血糖值，需要初始化界面
                        myHealthOtherBloodSugarData = JsonUtils.fromJson(myHealthOther.bloodsugar_data, MyHealthOtherBloodSugarData.class);
                        et_kongfuxuetang.setText(myHealthOtherBloodSugarData.bloodsuger_level);
                        // An option outside the three codes leaves the label at its layout default
                        // and keeps bloodsugarIndex at its previous value.
                        if ("diabetes".equals(myHealthOtherBloodSugarData.option)) {
                            tv_bloodsugar.setText("已确诊糖尿病");
                            bloodsugarIndex = 0;
                        } else if ("no_diabetes".equals(myHealthOtherBloodSugarData.option)) {
                            tv_bloodsugar.setText("无糖尿病");
                            bloodsugarIndex = 1;
                        } else if ("not_known".equals(myHealthOtherBloodSugarData.option)) {
                            tv_bloodsugar.setText("不清楚");
                            bloodsugarIndex = 2;
                        }
                    } else {
                        // Without stored data, the label shows the placeholder and the dialog will
                        // open with row 0 checked.
                        tv_bloodsugar.setText("请选择");
                        bloodsugarIndex = 0;
                    }
                    // The blood-fat fields are filled only when stored data exists. Otherwise they
                    // stay empty and are saved as empty strings.
                    if (StringUtils.isNotEmptyWithTrim(myHealthOther.bloodfat_data)) {
                        //血脂化验单data不为空，说明存在化验值，需要初始化界面
                        myHealthOtherBloodFatData = JsonUtils.fromJson(myHealthOther.bloodfat_data, MyHealthOtherBloodFatData.class);
                        et_alldanguchun.setText(myHealthOtherBloodFatData.total_cholesterol);
                        et_gaomidudanguchun.setText(myHealthOtherBloodFatData.high_cholesterol);
                        et_dimidudanguchun.setText(myHealthOtherBloodFatData.low_cholesterol);
                        et_ganyousanzhi.setText(myHealthOtherBloodFatData.triglyceride);
                    }
                    if (StringUtils.isNotEmptyWithTrim(myHealthOther.bloodpressure_data)) {
                        //血压data不为空，说明存在血压值，需要初始化界面
                        myHealthOtherBloodpressureData = JsonUtils.fromJson(myHealthOther.bloodpressure_data, MyHealthOtherBloodpressureData.class);
                        // Only "ill_medicine" shows the medicine panel and enables its collapse
                        // row. Every other case, including unknown codes and missing data, hides
                        // the panel and disables the row.
                        if ("ill_medicine".equals(myHealthOtherBloodpressureData.option)) {
                            tv_bloodpressure.setText("高血压在用药");
                            bloodpressureIndex = 0;
                            ll_medcineinfo.setVisibility(View.VISIBLE);
                            rl_bloodpressure.setEnabled(true);
                        } else if ("ill_no_medicine".equals(myHealthOtherBloodpressureData.option)) {
                            tv_bloodpressure.setText("高血压未用药");
                            bloodpressureIndex = 1;
                            ll_medcineinfo.setVisibility(View.GONE);
                            rl_bloodpressure.setEnabled(false);
                        } else if ("normal".equals(myHealthOtherBloodpressureData.option)) {
                            tv_bloodpressure.setText("血压正常");
                            bloodpressureIndex = 2;
                            ll_medcineinfo.setVisibility(View.GONE);
                            rl_bloodpressure.setEnabled(false);
                        } else if ("not_known".equals(myHealthOtherBloodpressureData.option)) {
                            tv_bloodpressure.setText("不清楚");
                            bloodpressureIndex = 3;
                            ll_medcineinfo.setVisibility(View.GONE);
                            rl_bloodpressure.setEnabled(false);
                        }else {
                            tv_bloodpressure.setText("请选择");
                            bloodpressureIndex = 0;
                            ll_medcineinfo.setVisibility(View.GONE);
                            rl_bloodpressure.setEnabled(false);
                        }
                    } else {
                        tv_bloodpressure.setText("请选择");
                        bloodpressureIndex = 0;
                        ll_medcineinfo.setVisibility(View.GONE);
                        rl_bloodpressure.setEnabled(false);
                    }
                    // A new adapter is built on each load instead of notifying the old one.
                    adapter = new MyHealthMedcineAdapter(context, medcinedata);
                    lv_medcinelist.setAdapter(adapter);
                    // The tags are built only after the lists are filled, because each SetXTag
                    // hands its list to the flow layout.
                    SetTag();
                    SetBansuiTag();
                    SetOtherTag();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    /**
     * Builds the multi-select sleep tags. mTagAdapter is a single shared field, so after all three
     * SetXTag calls it refers to the "other" group's adapter.
     */
    private void SetTag() {
        mTagAdapter = new MyWrapTagAdapter<>(this, sleepLists);
        //多选模式
        ft_sleep.setTagCheckedMode(2);
        ft_sleep.setAdapter(mTagAdapter);
        ft_sleep.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                // Each callback rebuilds the id list from the full selection. For example,
                // positions [0, 2] over items whose ids are "4" and "9" give sleepoptionlist [4,
                // 9]. An empty or null selection clears it.
                if (selectedList != null && selectedList.size() > 0) {
                    sleepoptionlist.clear();
                    for (int i : selectedList) {
                        sleepoptionid = Integer.parseInt(sleepLists.get(i).id);
                        sleepoptionlist.add(sleepoptionid);
                    }
                } else {
                    sleepoptionlist.clear();
                }
            }
        });
        // The adapter is refreshed before setSelectPositon gets the same item list, so the initial
        // checks are applied to tags that already exist.
        mTagAdapter.Refresh();
        ft_sleep.setSelectPositon(sleepLists);
    }

    /**
     * Same wiring as SetTag for the accompanying-disease group, writing into bansuioptionlist.
     */
    private void SetBansuiTag() {
        mTagAdapter = new MyWrapTagAdapter<>(this, bansuiLists);
        //多选模式
        ft_bansui.setTagCheckedMode(2);
        ft_bansui.setAdapter(mTagAdapter);
        ft_bansui.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                if (selectedList != null && selectedList.size() > 0) {
                    bansuioptionlist.clear();
                    for (int i : selectedList) {
                        bansuioptionid = Integer.parseInt(bansuiLists.get(i).id);
                        bansuioptionlist.add(bansuioptionid);
                    }
                } else {
                    bansuioptionlist.clear();
                }
            }
        });
        mTagAdapter.Refresh();
        ft_bansui.setSelectPositon(bansuiLists);
    }

    /**
     * Same wiring as SetTag for the other-condition group, writing into otheroptionlist.
     */
    private void SetOtherTag() {
        mTagAdapter = new MyWrapTagAdapter<>(this, otherLists);
        //多选模式
        ft_other.setTagCheckedMode(2);
        ft_other.setAdapter(mTagAdapter);
        ft_other.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                if (selectedList != null && selectedList.size() > 0) {
                    otheroptionlist.clear();
                    for (int i : selectedList) {
                        otheroptionid = Integer.parseInt(otherLists.get(i).id);
                        otheroptionlist.add(otheroptionid);
                    }
                } else {
                    otheroptionlist.clear();
                }
            }
        });
        mTagAdapter.Refresh();
        ft_other.setSelectPositon(otherLists);
    }

    private void setBloodPressureDialog() {
        // The checked row is taken again from the visible label each time the dialog opens, so a
        // choice made and then cancelled does not carry over. When the label is the placeholder,
        // no branch matches and the last index stays.
        if (StringUtils.isNotEmptyWithTrim(tv_bloodpressure.getText().toString())) {
            if ("高血压在用药".equals(tv_bloodpressure.getText().toString())) {
                bloodpressureIndex = 0;
            } else if ("高血压未用药".equals(tv_bloodpressure.getText().toString())) {
                bloodpressureIndex = 1;
            } else if ("血压正常".equals(tv_bloodpressure.getText().toString())) {
                bloodpressureIndex = 2;
            }else if ("不清楚".equals(tv_bloodpressure.getText().toString())) {
                bloodpressureIndex = 3;
            }
        }
        final String arrayFruit[] = new String[]{"高血压在用药", "高血压未用药", "血压正常", "不清楚"};
        new AlertDialog.Builder(this).setTitle("")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button applies the index, which the radio rows update at
                        // once on each tap. Cancel leaves the label alone.
                        tv_bloodpressure.setText(arrayFruit[bloodpressureIndex]);
                        // Choosing "on medication" shows the medicine panel unless the user had
                        // collapsed it, because a true flag means collapsed. It also re-enables
                        // the collapse row.
                        if (bloodpressureIndex == 0) {
                            if (!bloodpressurevisiable) {
                                ll_medcineinfo.setVisibility(View.VISIBLE);
                            } else {
                                ll_medcineinfo.setVisibility(View.GONE);
                            }
                            rl_bloodpressure.setEnabled(true);
                        } else {
                            ll_medcineinfo.setVisibility(View.GONE);
                            rl_bloodpressure.setEnabled(false);
                        }
                    }
                })
                .setSingleChoiceItems(arrayFruit, bloodpressureIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // whichButton is the tapped row's position in arrayFruit, so it always
                        // falls within the label array used on OK.
                        bloodpressureIndex = whichButton;
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
    }

    /**
     * Works like setBloodPressureDialog, but without a panel to show or hide.
     */
    private void setBloodSuagrDialog() {
        if (StringUtils.isNotEmptyWithTrim(tv_bloodsugar.getText().toString())) {
            if ("已确诊糖尿病".equals(tv_bloodsugar.getText().toString())) {
                bloodsugarIndex = 0;
                // This swaps in a fresh object and drops any loaded level. SaveData sets both
                // option and level again from the screen before serializing, so the upload is not
                // affected.
                myHealthOtherBloodSugarData = new MyHealthOtherBloodSugarData();
                myHealthOtherBloodSugarData.option = "diabetes";
            } else if ("无糖尿病".equals(tv_bloodsugar.getText().toString())) {
                bloodsugarIndex = 1;
                myHealthOtherBloodSugarData = new MyHealthOtherBloodSugarData();
                myHealthOtherBloodSugarData.option = "no_diabetes";
            } else if ("不清楚".equals(tv_bloodsugar.getText().toString())) {
                bloodsugarIndex = 2;
                myHealthOtherBloodSugarData = new MyHealthOtherBloodSugarData();
                myHealthOtherBloodSugarData.option = "not_known";
            }
        }
        final String arrayFruit[] = new String[]{"已确诊糖尿病", "无糖尿病", "不清楚"};
        new AlertDialog.Builder(this).setTitle("")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the label changes here. The option code is derived from it in
                        // SaveData.
                        tv_bloodsugar.setText(arrayFruit[bloodsugarIndex]);
                    }
                })
                .setSingleChoiceItems(arrayFruit, bloodsugarIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        bloodsugarIndex = whichButton;
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
    }

    /**
     * Turns the current screen state into the four payloads and then uploads. The labels shown are
     * mapped back to the codes getALLData read, so the label strings here must stay in step with
     * those in getALLData and the dialogs.
     */
    private void SaveData() {
        //三类选中的id合并后一起提交
        List<Integer> alloptionlist = new ArrayList<Integer>(sleepoptionlist);
        // Merged order is sleep ids, then accompanying-disease ids, then other ids. For example,
        // [3, 5] + [12] + [] gives [3, 5, 12].
        for (int i = 0; i < bansuioptionlist.size(); i++) {
            alloptionlist.add(bansuioptionlist.get(i));
        }
        for (int i = 0; i < otheroptionlist.size(); i++) {
            alloptionlist.add(otheroptionlist.get(i));
        }
        option = JsonUtils.toJson(alloptionlist);
        // The label-to-code mapping mirrors the one in getALLData. If no label matches, the
        // earlier bloodsugaroption value is kept.
        if (StringUtils.isNotEmptyWithTrim(tv_bloodsugar.getText().toString())) {
            if ("已确诊糖尿病".equals(tv_bloodsugar.getText().toString())) {
                bloodsugaroption = "diabetes";
            } else if ("无糖尿病".equals(tv_bloodsugar.getText().toString())) {
                bloodsugaroption = "no_diabetes";
            } else if ("不清楚".equals(tv_bloodsugar.getText().toString())) {
                bloodsugaroption = "not_known";
            }
        }
        myHealthOtherBloodSugarData.option = bloodsugaroption;
        // The level is taken as raw text, so an empty or non-numeric entry is sent as typed.
        myHealthOtherBloodSugarData.bloodsuger_level = et_kongfuxuetang.getText().toString();
        bloodsugar_data = JsonUtils.toJson(myHealthOtherBloodSugarData);

        // The four pressure labels map to the same four codes getALLData recognises. Only the
        // option field is set, and the other fields parsed from the server are kept.
        if (StringUtils.isNotEmptyWithTrim(tv_bloodpressure.getText().toString())) {
            if ("高血压在用药".equals(tv_bloodpressure.getText().toString())) {
                bloodpressureoption = "ill_medicine";
            } else if ("高血压未用药".equals(tv_bloodpressure.getText().toString())) {
                bloodpressureoption = "ill_no_medicine";
            } else if ("血压正常".equals(tv_bloodpressure.getText().toString())) {
                bloodpressureoption = "normal";
            }else if ("不清楚".equals(tv_bloodpressure.getText().toString())) {
                bloodpressureoption = "not_known";
            }
        }
        myHealthOtherBloodpressureData.option = bloodpressureoption;
        bloodpressure_data = JsonUtils.toJson(myHealthOtherBloodpressureData);

        gaomidudanguchun = et_gaomidudanguchun.getText().toString();
        dimidudanguchun = et_dimidudanguchun.getText().toString();
        ganyousanzhi = et_ganyousanzhi.getText().toString();
        alldanguchun = et_alldanguchun.getText().toString();
        // The total, HDL, LDL and triglyceride texts go into the object parsed at load, or a new
        // one if nothing was stored.
        myHealthOtherBloodFatData.total_cholesterol = alldanguchun;
        myHealthOtherBloodFatData.high_cholesterol = gaomidudanguchun;
        myHealthOtherBloodFatData.low_cholesterol = dimidudanguchun;
        myHealthOtherBloodFatData.triglyceride = ganyousanzhi;
        bloodfat_data = JsonUtils.toJson(myHealthOtherBloodFatData);

        UploadHealthInfo();
    }

    /**
     * Sends the merged option ids and the three JSON payloads. Only on success does it update the
     * cached user and close the screen, so a failed save keeps the user on this screen with their
     * edits.
     */
    public void UploadHealthInfo() {
        baseVolley.SaveMyHealthInfo(option, bloodsugar_data, bloodpressure_data, bloodfat_data, new BaseVolley.ResponseListener<Object>() {
            @Override
            public void onResponse(Result<Object> response) {
                // The option ids are not written to the cached user. Only the three JSON strings
                // are.
                if (response.isSuccess()) {
                    showSuccessNotify("保存成功");
                    //同步更新本地用户信息中的健康档案数据
                    newUser.real_info.bloodfat_data = bloodfat_data;
                    newUser.real_info.bloodpressure_data = bloodpressure_data;
                    newUser.real_info.bloodsugar_data = bloodsugar_data;
                    // Persisting the updated user keeps the cached record in line with what the
                    // server now holds for these three fields.
                    Preferences.saveUser(newUser);
                    finish();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    //删除药品
    public void DeleteData(String id) {
        // After the server confirms the delete, only the medicine list is reloaded. Unsaved edits
        // in the other sections stay on screen.
        baseVolley.DeleteMyMedcine(id, new BaseVolley.ResponseListener<Object>() {
            @Override
            public void onResponse(Result<Object> response) {
                if (response.isSuccess()) {
                    Refresh();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Either request code (0 add, 1 edit) triggers the same medicine
        // reload.
        if (resultCode == -1) {//返回成功时重新获取用药数据
            Refresh();
        }
    }

    /**
     * Fetches the whole record again but uses only its medicine array. Tags, blood values and
     * labels on screen are left untouched, so unsaved edits survive adding, editing or deleting a
     * medicine.
     */
    private void Refresh() {
        baseVolley.getMyHealthData(new BaseVolley.ResponseListener<MyHealthMainData>() {
            @Override
            public void onResponse(Result<MyHealthMainData> response) {
                response.isToast = 1;
                if (response.isSuccess() && response.data != null) {
                    // The shared list is cleared before refilling, so item positions again match
                    // the new server order used by the click and long-press handlers.
                    medcinedata.clear();
                    for (int i = 0; i < response.data.medicine.size(); i++) {
                        medcinedata.add(response.data.medicine.get(i));
                    }
                    adapter = new MyHealthMedcineAdapter(context, medcinedata);
                    lv_medcinelist.setAdapter(adapter);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }
}
