/*
 * Shows and edits a patient's medical history: body measurements, smoking, drinking, nasal check,
 * comorbid and other diseases, examination findings, and snoring frequency and loudness, then
 * sends them back to the server. initData takes a UserInfo from the launching intent. SetInfo
 * copies it into the views and parses its patient_info JSON into patientInfo, and only after that
 * do the five tag setup methods read patientInfo to preselect tags. Tag taps update the id lists,
 * the flags inside the TagData lists, or patientInfo's snoring degrees, and any change to the
 * height or weight text recomputes the BMI text. SaveInfo gathers all of this into userInfo and
 * patientInfo, serializes patientInfo back into userInfo.patient_info, posts it through BaseVolley
 * and closes the screen on a 200 reply.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.PatientInfo;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.RequestResult;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.UserInfo;
import com.solvanex.patient.data.TagData;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.MyInfoDialog;
import com.solvanex.patient.widget.TagFlow.FlowTagLayout;
import com.solvanex.patient.widget.TagFlow.MyServiceWrapTagAdapter;
import com.solvanex.patient.widget.TagFlow.OnTagSelectListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 病史信息
 */
public class BingShiActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {

	private TextView title, rightText;
	//合并疾病  闻诊指标 其他疾病 鼾声程度
	private FlowTagLayout hebinjibingtag, wenxunzhibiaotag, otherjibingtag,
			hanshengtag,chengdutag;
	//身高 体重 体质 血压 血氧 脉率 颈围 腰围
	private TextView tv_heighvalue, tv_weightvalue, tv_tizhivalue,
			tv_bloodvalue, tv_spo2value, tv_mailvvalue, tv_jingweivalue,
			tv_yaoweivalue, tv_smokevalue;
	private EditText et_smokecount, et_smokeyear, et_yinjiu, et_yongyao;
	private RelativeLayout rl_smoke, rl_nose, rl_height, rl_weight, rl_blood,
			rl_spo2, rl_mailv, rl_neck_girth, rl_waist;
	private LinearLayout ll_smoketips, ll_drink;
	private Switch switch_nose, switch_drink;

	private BaseVolley volley;

	private UserInfo userInfo = new UserInfo();
	/**
	 * Stays this blank instance when the incoming patient_info is blank. The snoring tag listeners
	 * write into it directly, and SaveInfo fills the rest and serializes it.
	 */
	private PatientInfo patientInfo = new PatientInfo();

	/**
	 * 合并疾病id数组
	 */
	private List<String> comorbiditieslist = new ArrayList();
	private int comorbiditiesid;
	private ArrayList<TagData> comorbiditiesTagData = new ArrayList<>();
	/**
	 * Reassigned by each tag setup method, so after initData it holds the loudness adapter. Each
	 * method calls Refresh right after building its own adapter, so every refresh reaches the
	 * adapter just created.
	 */
	private MyServiceWrapTagAdapter<String> mTagAdapter;

	/**
	 * 闻诊指标id
	 */
	private int wenxunid;
	private ArrayList<TagData> wenxunTagData = new ArrayList<>();
	/**
	 * Only used inside the examination tag listener to rebuild the isselect flags; SaveInfo reads
	 * those flags, not this list.
	 */
	private List<Integer> wenxunlist = new ArrayList();

	/**
	 * 其他疾病id
	 */
	private int otherid;
	private ArrayList<TagData> otherTagData = new ArrayList<>();
	private List<String> otherlist = new ArrayList();

	/**
	 * 鼾声程度 频次   打鼾
	 */
	private ArrayList<TagData> hanshengTagData = new ArrayList<>();

	/**
	 * 鼾声程度  程度   响亮
	 */
	private ArrayList<TagData> hanshengChengduTagData = new ArrayList<>();

	// 身高（米），用于计算体质指数
	float h;


	@Override
	public void setContentView() {
		setContentView(R.layout.activity_bingshi);
	}

	@Override
	public void findIDs() {
		// The back arrow and the save text both route to onClick below through this activity.
		findViewById(R.id.bar_left_image).setOnClickListener(this);
		title = (TextView) findViewById(R.id.bar_title);
		title.setText("病史采集");
		rightText = (TextView) findViewById(R.id.bar_right_text);
		rightText.setText("保存");
		rightText.setVisibility(View.VISIBLE);
		rightText.setOnClickListener(this);

		hebinjibingtag = (FlowTagLayout) findViewById(R.id.id_hebinjibingtag);
		wenxunzhibiaotag = (FlowTagLayout) findViewById(R.id.id_wenxunzhibiaotag);
		otherjibingtag = (FlowTagLayout) findViewById(R.id.id_otherjibingtag);
		hanshengtag = (FlowTagLayout) findViewById(R.id.id_hanshengtag);
		chengdutag = (FlowTagLayout) findViewById(R.id.id_chengdutag);


		tv_heighvalue = (TextView) findViewById(R.id.tv_heighvalue);
		tv_weightvalue = (TextView) findViewById(R.id.tv_weightvalue);
		tv_tizhivalue = (TextView) findViewById(R.id.tv_tizhivalue);
		tv_bloodvalue = (TextView) findViewById(R.id.tv_bloodvalue);
		tv_spo2value = (TextView) findViewById(R.id.tv_spo2value);
		tv_mailvvalue = (TextView) findViewById(R.id.tv_mailvvalue);
		tv_jingweivalue = (TextView) findViewById(R.id.tv_jingweivalue);
		tv_yaoweivalue = (TextView) findViewById(R.id.tv_yaoweivalue);
		tv_smokevalue = (TextView) findViewById(R.id.tv_smokevalue);

		et_smokecount = (EditText) findViewById(R.id.et_smokecount);
		et_smokeyear = (EditText) findViewById(R.id.et_smokeyear);

		ll_smoketips = (LinearLayout) findViewById(R.id.ll_smoketips);

		rl_smoke = (RelativeLayout) findViewById(R.id.rl_smoke);


		switch_nose = (Switch) findViewById(R.id.switch_nose);
		switch_drink = (Switch) findViewById(R.id.switch_drink);

		rl_nose = (RelativeLayout) findViewById(R.id.rl_nose);

		ll_drink = (LinearLayout) findViewById(R.id.ll_drink);
		et_yinjiu = (EditText) findViewById(R.id.et_yinjiu);
		et_yongyao = (EditText) findViewById(R.id.et_yongyao);

		rl_height = (RelativeLayout) findViewById(R.id.rl_height);
		rl_weight = (RelativeLayout) findViewById(R.id.rl_weight);
		rl_blood = (RelativeLayout) findViewById(R.id.rl_blood);
		rl_spo2 = (RelativeLayout) findViewById(R.id.rl_spo2);
		rl_mailv = (RelativeLayout) findViewById(R.id.rl_mailv);
		rl_neck_girth = (RelativeLayout) findViewById(R.id.rl_neck_girth);
		rl_waist = (RelativeLayout) findViewById(R.id.rl_waist);
	}

	@Override
	public void initData() {
		volley = BaseVolley.getInstance(context);
		// getExtras() is dereferenced directly, so the launching intent must carry extras. A
		// missing "info" key gives a null userInfo, which SetInfo skips.
		userInfo = (UserInfo) getIntent().getExtras().getSerializable("info");

		// Must run before the tag setup calls, because they read the patientInfo that SetInfo
		// parses from userInfo.patient_info.
		SetInfo();
		//合并疾病
		SetComorbiditiesTag();

		//闻诊指标
		SetWenXunTag();

		//其他疾病
		SetOtherTag();

		//鼾声程度
		SetHanShengTag();
		// Snoring is kept as two single-choice groups: frequency, then loudness.
		SetHanShengChengduTag();
	}

	@Override
	public void setListener() {
		// The switches are handled in onCheckedChanged, and the clickable rows in onClick.
		switch_nose.setOnCheckedChangeListener(this);
		switch_drink.setOnCheckedChangeListener(this);

		rl_smoke.setOnClickListener(this);

		rl_height.setOnClickListener(this);
		rl_weight.setOnClickListener(this);
		rl_blood.setOnClickListener(this);
		rl_spo2.setOnClickListener(this);
		rl_mailv.setOnClickListener(this);
		rl_neck_girth.setOnClickListener(this);
		rl_waist.setOnClickListener(this);

		//添加身高TEXT改变监听事件
		tv_heighvalue.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				/**
				 * 當設置高度之後體質按照體重和高度重新設置
				 */
				try {
					// Height is entered in centimetres and converted to metres. For example, 170
					// and 65 give h = 1.7 and 65 / 2.89 = 22.49, shown as "22.5". Blank or
					// non-numeric height or weight text throws NumberFormatException, so the BMI
					// text keeps its previous value.
					h = Float.parseFloat(tv_heighvalue.getText().toString()) / 100;
					tv_tizhivalue.setText(String.format("%.1f", (Float.parseFloat(tv_weightvalue.getText().toString())) / (h * h)));
				} catch (NumberFormatException e) {
					// the other of height and weight is not set yet: no BMI until both are
				}


			}
		});
		//添加体重TEXT改变监听事件
		tv_weightvalue.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				/**
				 * 當設置體重時體質隨著體重變化重新計算出變化后的體質
				 */
				try {
					// The same calculation runs here so the BMI follows whichever of the two
					// values changes last. Both watchers write the shared field h.
					h = Float.parseFloat(tv_heighvalue.getText().toString()) / 100;
					tv_tizhivalue.setText(String.format("%.1f", (Float.parseFloat(tv_weightvalue.getText().toString())) / (h * h)));
				} catch (NumberFormatException e) {
					// the other of height and weight is not set yet: no BMI until both are
				}


			}
		});
	}

	@Override
	public void onClick(View v) {
		String[] sexArray;
		switch (v.getId()) {
			case R.id.bar_left_image:
				finish();
				break;
			case R.id.bar_right_text:
				SaveInfo();
				break;

			case R.id.rl_smoke:
				sexArray = new String[]{"吸烟", "不吸烟", "已戒烟"};
				// When the smoke text is blank, smokeIndex keeps its last value, which is 0 before
				// any choice. "吸烟" maps to 0, "不吸烟" to 1, and any other non-blank text to 2.
				if (StringUtils.isNotEmptyWithTrim(tv_smokevalue.getText()
						.toString())) {
					if ("吸烟".equals(tv_smokevalue.getText().toString()))
						smokeIndex = 0;
					else if ("不吸烟".equals(tv_smokevalue.getText().toString()))
						smokeIndex = 1;
					else
						smokeIndex = 2;
				}
				ShowDialog(smokeIndex, tv_smokevalue, sexArray);
				break;
			case R.id.rl_height:
				// Each measurement row opens a MyInfoDialog handed that row's value view. The
				// integer argument differs per row and is passed through as is.
				new MyInfoDialog(this, 3, "", tv_heighvalue).show();
				break;
			case R.id.rl_weight:
				new MyInfoDialog(this, 4, "", tv_weightvalue).show();
				break;
			case R.id.rl_blood:
				new MyInfoDialog(this, 12, "", tv_bloodvalue).show();
				break;
			case R.id.rl_spo2:
				new MyInfoDialog(this, 13, "", tv_spo2value).show();
				break;
			case R.id.rl_mailv:
				new MyInfoDialog(this, 8, "", tv_mailvvalue).show();
				break;
			case R.id.rl_neck_girth://颈围
				new MyInfoDialog(this, 14, "", tv_jingweivalue).show();
				break;
			case R.id.rl_waist:
				new MyInfoDialog(this, 9, "", tv_yaoweivalue).show();
				break;

		}

	}

	private void SetInfo() {
		if (userInfo != null) {
			tv_heighvalue.setText(userInfo.height);
			tv_weightvalue.setText(userInfo.weight);
			tv_tizhivalue.setText(userInfo.bmi);
			tv_yaoweivalue.setText(userInfo.waist);
			tv_mailvvalue.setText(userInfo.calibration_mpr);

			// Blood pressure, SpO2, neck girth, the drink and medication texts, and both switches
			// are filled only from patient_info. With a blank patient_info they keep their layout
			// state and patientInfo stays blank.
			if (StringUtils.isNotEmptyWithTrim(userInfo.patient_info)) {
				patientInfo = JsonUtils.fromJson(userInfo.patient_info,
						PatientInfo.class);
				tv_smokevalue.setText(userInfo.GetSmokeString());
				tv_bloodvalue.setText(patientInfo.blood);
				tv_spo2value.setText(patientInfo.spo2);
				tv_jingweivalue.setText(patientInfo.neck_girth);


				et_yinjiu.setText(patientInfo.drink_history);
				et_yongyao.setText(patientInfo.medication_history);


				// Any non-blank value other than "0" counts as checked. A blank value leaves the
				// switch and its row as laid out.
				if (StringUtils.isNotEmptyWithTrim(patientInfo.is_nasal_check)) {//鼻腔检查 1检查了 0没检查
					if ("0".equals(patientInfo.is_nasal_check)) {
						switch_nose.setChecked(false);
						rl_nose.setVisibility(View.GONE);
					} else {
						switch_nose.setChecked(true);
						rl_nose.setVisibility(View.VISIBLE);
					}

				}
				if (StringUtils.isNotEmptyWithTrim(patientInfo.is_drink)) {//是否饮酒 1、饮酒 0、不饮
					if ("0".equals(patientInfo.is_drink)) {
						switch_drink.setChecked(false);
						ll_drink.setVisibility(View.GONE);
					} else {
						switch_drink.setChecked(true);
						ll_drink.setVisibility(View.VISIBLE);
					}
				}
			}

			// 0 shows the smoking detail row, and 1 or 2 hide it. Any other value leaves its
			// visibility unchanged.
			if (userInfo.is_smoke == 0) {
				ll_smoketips.setVisibility(View.VISIBLE);
			} else if (userInfo.is_smoke == 1) {
				ll_smoketips.setVisibility(View.GONE);
			} else if (userInfo.is_smoke == 2) {
				ll_smoketips.setVisibility(View.GONE);
			}

			et_smokecount.setText(userInfo.smoke_count);
			et_smokeyear.setText(userInfo.smoke_year);
		}
	}

	/**
	 * 合并疾病
	 */
	private void SetComorbiditiesTag() {
		// SaveInfo stores the selected ids joined by commas, for example "1,5". stringToList turns
		// that string into the list matched against tag ids below.
		if (StringUtils.isNotEmptyWithTrim(patientInfo.comorbidities)) {
			comorbiditieslist = StringUtils
					.stringToList(patientInfo.comorbidities);
		}

		mTagAdapter = new MyServiceWrapTagAdapter<>(this, comorbiditiesTagData);
		hebinjibingtag.setTagCheckedMode(2);// 多选
		hebinjibingtag.setAdapter(mTagAdapter);

		ArrayList<String> tag = new ArrayList<>();
		tag.add("高血压");
		tag.add("Ⅱ型糖尿病");
		tag.add("脑出血");
		tag.add("脑缺血");
		tag.add("冠心病");
		tag.add("胃食管反流");
		tag.add("心律不齐");
		tag.add("CO2潴留");

		for (int i = 0; i < tag.size(); i++) {
			TagData item = new TagData();
			item.name = tag.get(i);
			// Ids are 1-based positions in label order, so id "3" is 脑出血. Saved ids depend on this
			// order, so reordering or inserting labels changes what stored data means.
			item.id = (i + 1) + "";
			for (int loop = 0; loop < comorbiditieslist.size(); loop++) {
				if (item.id.equals(comorbiditieslist.get(loop))) {
					item.isselect = "1";
				}
			}
			comorbiditiesTagData.add(item);
		}

		hebinjibingtag.setOnTagSelectListener(new OnTagSelectListener() {
			@Override
			public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
				// Rebuilds the id list from the selected positions: positions [0, 4] give ["1",
				// "5"], and a null or empty selection gives an empty list. The isselect flags are
				// not touched here; SaveInfo uses only this list.
				if (selectedList != null && selectedList.size() > 0) {
					comorbiditieslist = new ArrayList<>();
					for (int index : selectedList) {
						comorbiditiesid = Integer.parseInt(comorbiditiesTagData
								.get(index).id);
						comorbiditieslist.add(comorbiditiesid + "");
					}
				} else {
					comorbiditieslist = new ArrayList<>();
				}
			}
		});

		// The adapter was built over the list before items were added, so it is refreshed now. The
		// layout is then given the data with its isselect flags set.
		mTagAdapter.Refresh();
		hebinjibingtag.setSelectPositons(comorbiditiesTagData);
	}

	/**
	 * 闻诊指标
	 */
	private void SetWenXunTag() {
		mTagAdapter = new MyServiceWrapTagAdapter<>(this, wenxunTagData);
		wenxunzhibiaotag.setTagCheckedMode(2);// 多选
		wenxunzhibiaotag.setAdapter(mTagAdapter);

		ArrayList<String> tag = new ArrayList<>();
		tag.add("下颌后缩(小下颌)");
		tag.add("扁桃体Ⅱ度肥大");
		tag.add("悬雍垂肥大");
		tag.add("舌体肥大");
		tag.add("腺样体肥大");
		tag.add("鼻息肉");
		tag.add("鼻甲肥大");
		tag.add("鼻中隔偏曲");
		for (int i = 0; i < tag.size(); i++) {
			TagData item = new TagData();
			item.name = tag.get(i);
			item.id = (i + 1) + "";
			wenxunTagData.add(item);
		}

		// The eight fields are added in label order, so value j belongs to tag j. SaveInfo writes
		// the flags back in this same order.
		ArrayList<String> selects = new ArrayList<String>();
		if (patientInfo != null) {
			selects.add(patientInfo.is_Jaw_contraction);
			selects.add(patientInfo.is_second_degree_tonsils);
			selects.add(patientInfo.is_uvula_hypertrophy);
			selects.add(patientInfo.is_tongue_hypertrophy);
			selects.add(patientInfo.is_adenoid_hypertrophy);
			selects.add(patientInfo.is_nasal_polyps);
			selects.add(patientInfo.is_turbinate_hypertrophy);
			selects.add(patientInfo.is_deviated_nasal_septum);

			for (int j = 0; j < selects.size(); j++) {
				// Stored strings are copied into isselect as they are, so the flag holds whatever
				// patient_info had for that finding.
				wenxunTagData.get(j).isselect = selects.get(j);
			}

		}
		wenxunzhibiaotag.setOnTagSelectListener(new OnTagSelectListener() {
			@Override
			public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
				// Unlike the disease listeners, this rewrites the flags: all are set to "0", then
				// each selected id is set to "1". For example, positions [1, 5] give ids 2 and 6,
				// which mark flags 1 and 5.
				if (selectedList != null && selectedList.size() > 0) {
					wenxunlist = new ArrayList<>();
					for (int index : selectedList) {
						wenxunid = Integer.parseInt(wenxunTagData
								.get(index).id);
						wenxunlist.add(wenxunid);
					}
					for (int j = 0; j < wenxunTagData.size(); j++) {
						wenxunTagData.get(j).isselect = "0";
					}
					for (int j = 0; j < wenxunTagData.size(); j++) {
						for (int k = 0; k < wenxunlist.size(); k++) {
							if (Integer.parseInt(wenxunTagData.get(j).id) == wenxunlist
									.get(k)) {
								wenxunTagData.get(j).isselect = "1";
							}
						}
					}

				} else {
					// An empty selection leaves all eight flags at "0", and SaveInfo then stores
					// "0" for every finding.
					for (int a = 0; a < wenxunTagData.size(); a++) {
						wenxunTagData.get(a).isselect = "0";
					}
					wenxunlist = new ArrayList<>();
				}
			}
		});
		mTagAdapter.Refresh();
		wenxunzhibiaotag.setSelectPositons(wenxunTagData);
	}

	/**
	 * 其他疾病
	 */
	private void SetOtherTag() {
		// Same scheme as the comorbidities: three labels with ids "1" to "3", stored as a
		// comma-joined string.
		if (StringUtils.isNotEmptyWithTrim(patientInfo.else_disease)) {
			otherlist = StringUtils.stringToList(patientInfo.else_disease);
		}

		mTagAdapter = new MyServiceWrapTagAdapter<>(this, otherTagData);
		otherjibingtag.setTagCheckedMode(2);// 多选
		otherjibingtag.setAdapter(mTagAdapter);

		ArrayList<String> tag = new ArrayList<>();
		tag.add("甲状腺功能低下");
		tag.add("肢端肥大症");
		tag.add("神经肌肉疾病");
		for (int i = 0; i < tag.size(); i++) {
			TagData item = new TagData();
			item.name = tag.get(i);
			item.id = (i + 1) + "";
			for (int loop = 0; loop < otherlist.size(); loop++) {
				if (item.id.equals(otherlist.get(loop))) {
					item.isselect = "1";
				}
			}
			otherTagData.add(item);
		}

		otherjibingtag.setOnTagSelectListener(new OnTagSelectListener() {
			@Override
			public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
				if (selectedList != null && selectedList.size() > 0) {
					otherlist = new ArrayList<>();
					for (int index : selectedList) {
						otherid = Integer.parseInt(otherTagData
								.get(index).id);
						otherlist.add(otherid + "");
					}
				} else {
					otherlist = new ArrayList<>();
				}
			}
		});

		mTagAdapter.Refresh();
		otherjibingtag.setSelectPositons(otherTagData);
	}

	/**
	 * 鼾声频次
	 */
	private void SetHanShengTag() {
		mTagAdapter = new MyServiceWrapTagAdapter<>(this, hanshengTagData);
		hanshengtag.setTagCheckedMode(1);// 单选
		hanshengtag.setAdapter(mTagAdapter);

		ArrayList<String> tag = new ArrayList<>();
		tag.add("无打鼾");
		tag.add("轻度打鼾");
		tag.add("中度打鼾");
		tag.add("重度打鼾");
		for (int i = 0; i < tag.size(); i++) {
			TagData item = new TagData();
			item.name = tag.get(i);
			// These ids are 0-based, but they are not read. The stored degree is position + 1.
			item.id = i + "";

			hanshengTagData.add(item);
		}

		hanshengtag.setOnTagSelectListener(new OnTagSelectListener() {
			@Override
			public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
				// In single-choice mode the loop leaves the last selected position. The degree is
				// position + 1, so 中度打鼾 at position 2 stores 3, and 0 means nothing chosen.
				if (selectedList != null && selectedList.size() > 0) {
					for (int index : selectedList) {
						patientInfo.degree_snoring = index + 1;
					}
				}
				else{
					// Clearing the selection resets the degree to 0 and reselects position 0 in
					// the layout.
					patientInfo.degree_snoring = 0;
					hanshengtag.setSelectPositon(0);
				}
			}
		});

		mTagAdapter.Refresh();
		// Degree 0 leaves the group unselected, and degree n preselects position n - 1.
		if (patientInfo != null && patientInfo.degree_snoring != 0) {// 鼾声频次
			hanshengtag.setSelectPositon(patientInfo.degree_snoring - 1);
		}
	}

	/**
	 * 鼾声程度
	 */
	private void SetHanShengChengduTag() {
		mTagAdapter = new MyServiceWrapTagAdapter<>(this, hanshengChengduTagData);
		chengdutag.setTagCheckedMode(1);// 单选
		chengdutag.setAdapter(mTagAdapter);

		ArrayList<String> tag = new ArrayList<>();
		tag.add("正常呼吸音");
		tag.add("较正常呼吸音粗重");
		tag.add(" 鼾声响亮，程度大于普通人说话声音");
		tag.add("鼾声响亮，以至于同一房间的人无法入睡");
		for (int i = 0; i < tag.size(); i++) {
			TagData item = new TagData();
			item.name = tag.get(i);
			item.id = i + "";

			hanshengChengduTagData.add(item);
		}

		chengdutag.setOnTagSelectListener(new OnTagSelectListener() {
			@Override
			public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
				if (selectedList != null && selectedList.size() > 0) {
					for (int index : selectedList) {
						// Same encoding as frequency: loudness is stored as position + 1, with 0
						// meaning unset.
						patientInfo.degree_snoring2 = index + 1;
					}
				}
				else{
					chengdutag.setSelectPositon(0);
					patientInfo.degree_snoring2=0;
				}
			}
		});

		mTagAdapter.Refresh();
		if (patientInfo != null && patientInfo.degree_snoring2 != 0) {// 鼾声程度
			chengdutag.setSelectPositon(patientInfo.degree_snoring2- 1);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each branch reads its switch's current state, which matches isChecked, and shows or
		// hides the related detail row.
		switch (buttonView.getId()) {
			case R.id.switch_nose:
				if (switch_nose.isChecked()) {
					rl_nose.setVisibility(View.VISIBLE);
				} else {
					rl_nose.setVisibility(View.GONE);
				}
				break;

			case R.id.switch_drink://饮酒
				if (switch_drink.isChecked()) {
					ll_drink.setVisibility(View.VISIBLE);
				} else {
					ll_drink.setVisibility(View.GONE);
				}
				break;
		}

	}

	/**
	 * smokeIndex is the last confirmed smoke option and is reused as the preselection when the
	 * text is blank. finalIndex tracks the pending choice while the dialog is open.
	 */
	int smokeIndex, finalIndex;

	/**
	 * 吸烟 是否戒烟 选择弹窗
	 */
	public int ShowDialog(int checkedIndex, final TextView view, final String[] items) {
		// Starting from the preselected item means confirming without tapping keeps that item.
		finalIndex = checkedIndex;

		new AlertDialog.Builder(this).setTitle("")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// finalIndex starts at checkedIndex and is updated by the single-choice
						// listener below, so this uses the preselected or last tapped item.
						view.setText(items[finalIndex]);
						smokeIndex = finalIndex;

						// Every choice except index 1 (不吸烟) shows the smoking detail row, so both
						// 吸烟 and 已戒烟 reveal count and years.
						if(smokeIndex!=1){
							ll_smoketips.setVisibility(View.VISIBLE);
						}else{
							ll_smoketips.setVisibility(View.GONE);
						}
					}
				}).setSingleChoiceItems(items, checkedIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						finalIndex = item;
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
		// show() returns at once, so this value is still checkedIndex. The confirmed choice
		// reaches the screen only through the view and smokeIndex.
		return finalIndex;
	}

	/**
	 * 保存数据
	 */
	private void SaveInfo() {
		//基本信息
		userInfo.height = tv_heighvalue.getText().toString();
		// Values are saved as the displayed text. BMI is either the watchers' computed text or the
		// loaded value.
		userInfo.weight = tv_weightvalue.getText().toString();
		userInfo.bmi = tv_tizhivalue.getText().toString();

		patientInfo.blood = tv_bloodvalue.getText().toString();
		patientInfo.spo2 = tv_spo2value.getText().toString();

		userInfo.calibration_mpr = tv_mailvvalue.getText().toString();

		patientInfo.neck_girth = tv_jingweivalue.getText().toString();

		userInfo.waist = tv_yaoweivalue.getText().toString();

		userInfo.smoke_count = et_smokecount.getText().toString();
		userInfo.smoke_year = et_smokeyear.getText().toString();

		// is_smoke is derived from the displayed smoke label through GetSmoke.
		userInfo.is_smoke = userInfo.GetSmoke(tv_smokevalue.getText()
				.toString());//是否吸烟

		//合并疾病
		StringBuffer sb = new StringBuffer();
		// Each id gets a trailing comma, and the last one is trimmed below: ["1", "5"] becomes
		// "1,5", and an empty list becomes "". SetComorbiditiesTag reads this format back.
		for (int i = 0; i < comorbiditieslist.size(); i++) {
			sb.append(comorbiditieslist.get(i) + ",");
		}
		if (sb.length() > 0) {
			patientInfo.comorbidities = sb.substring(0, sb.length() - 1);
		} else {
			patientInfo.comorbidities = "";
		}

		//其他疾病
		StringBuffer sb2 = new StringBuffer();
		for (int i = 0; i < otherlist.size(); i++) {
			sb2.append(otherlist.get(i) + ",");
		}
		if (sb2.length() > 0) {
			patientInfo.else_disease = sb2.substring(0, sb2.length() - 1);
		} else {
			patientInfo.else_disease = "";
		}

		//闻诊指标

		patientInfo.is_Jaw_contraction = wenxunTagData.get(0).isselect;
		// Indices 0 to 7 must match the field order used in SetWenXunTag, or findings are saved
		// under the wrong fields.
		patientInfo.is_second_degree_tonsils = wenxunTagData.get(1).isselect;
		patientInfo.is_uvula_hypertrophy = wenxunTagData.get(2).isselect;
		patientInfo.is_tongue_hypertrophy = wenxunTagData.get(3).isselect;
		patientInfo.is_adenoid_hypertrophy = wenxunTagData.get(4).isselect;
		patientInfo.is_nasal_polyps = wenxunTagData.get(5).isselect;
		patientInfo.is_turbinate_hypertrophy = wenxunTagData.get(6).isselect;
		patientInfo.is_deviated_nasal_septum = wenxunTagData.get(7).isselect;
		//鼻腔检查
		if (switch_nose.isChecked()) {
			// Switches are saved as "1" or "0", the same strings SetInfo tests when loading.
			patientInfo.is_nasal_check = "1";
		} else {
			patientInfo.is_nasal_check = "0";
		}
		//饮酒
		if (switch_drink.isChecked()) {
			patientInfo.is_drink = "1";
		} else {
			patientInfo.is_drink = "0";
		}
//                            饮酒史
		patientInfo.drink_history = et_yinjiu.getText().toString();
		patientInfo.medication_history = et_yongyao.getText().toString();

		// Must come after every patientInfo field is set, including the snoring degrees written by
		// the tag listeners, since only this serialized string is sent.
		userInfo.patient_info = JsonUtils.toJson(patientInfo);

		// Only a success listener is passed. A reply with a code other than 200 leaves the screen
		// open with no message, while 200 shows result.data as a toast and closes the screen.
		volley.editPaientInfo(userInfo, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				RequestResult result = JsonUtils.fromJson(
						response.toString(), RequestResult.class);
				if (result.code == 200) {
					Toast.makeText(context, result.data, Toast.LENGTH_SHORT).show();
					BingShiActivity.this.finish();
				}
			}
		});
	}

}
