/*
 * Loads the signed-in patient's profile from the server and shows it in a header, a measurement
 * list and several tappable fields, lets the user edit avatar, name, sex, birthday, region,
 * smoking status and list measurements, and sends the whole profile back when Save is tapped. Each
 * edit is written into two objects: the server profile held in mycenterPaientInfo and the locally
 * cached NewUser read from Preferences. The cached copy is stored again only after a successful
 * save. Most editors do nothing until the first profile response has arrived. The avatar takes its
 * own path: a permission check, picking and cropping in the base class, then an immediate upload
 * in onCropImageResult that does not wait for Save.
 */
package com.solvanex.patient.activity.mcenter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.blankj.utilcode.util.AppUtils;
import com.solvanex.patient.Const;
import com.solvanex.patient.R;
import com.solvanex.patient.adapter.mycenter.MyInfoListAdapter;
import com.solvanex.patient.data.MycenterPaientInfo;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.GlideLoadUtils;
import com.solvanex.patient.utils.ImageLoaderCreateor;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;
import com.solvanex.patient.widget.MyListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher generates MyInfoActivityPermissionsDispatcher from this annotation and the
 * annotated methods at the bottom. AvatarDialog starts the permission checks through that class,
 * and onRequestPermissionsResult hands the system's answer back to it.
 */
@RuntimePermissions
public class MyInfoActivity extends PickImageActivity implements
		AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener {
	/**
	 * getImageName returns this file name to the image-picking base class for the picked avatar.
	 */
	public static final String AVATAR_IMAGE_NAME = "chengyi_avatar.jpg";

	private ImageView headImage;
	private View headerView;
	private View nameView;
	private View sexView;
	private View birthdayView;

	private TextView nameText;
	private TextView sexText;
	private TextView tv_cityvalue;
	private TextView tv_smokevalue;

	// 吸烟相关信息
	private LinearLayout ll_smoketips;
	private EditText et_smokecount;
	private EditText et_smokeyear;

	private TextView birthdayText;

	private TextView telphoneText;

	private MyInfoListAdapter mAdapter;
	/**
	 * Stays null until getPaientInfo gets a successful response with data. saveInfo, setSex,
	 * showDatePicker and the name editor all return early or do nothing while it is null.
	 */
	private MycenterPaientInfo mycenterPaientInfo;

	private MyListView mListView;
	private ImageView barBottomLine;
	private TextView title;
	private TextView rightText;
	private ImageView barLeftImage;

	/**
	 * Holds the row chosen in the sex dialog between the single-choice listener and the confirm
	 * button. cityIndex and smokeIndex do the same for the region and smoking dialogs.
	 */
	private int selectedIndex;
	private int cityIndex;
	private int smokeIndex;

	private BaseVolley volley;
	private ImageLoader mLoader = ImageLoaderCreateor.getUniversalIimageLoader();
	private ProgressBar loading;
	private RelativeLayout rl_loading;
	/**
	 * Loaded in findIDs. Editors change its nickname and real_info fields, and saveInfo writes it
	 * back to Preferences only when the server accepts the save.
	 */
	private NewUser newUser; // 用户信息

	/**
	 * initActionBar runs here because it looks up views that exist only after the layout is
	 * inflated.
	 */
	@Override
	public void setContentView() {
		setContentView(R.layout.activity_myinfo);
		initActionBar();
	}

	/**
	 * Also loads the cached user into newUser, which every editor later writes to. This must run
	 * before initData, because that method uses volley and the loading views set here.
	 */
	@Override
	public void findIDs() {
		//获取用户数据
		newUser = Preferences.getUser();

		headerView = findViewById(R.id.header_set);
		nameView = findViewById(R.id.user_name_set);
		sexView = findViewById(R.id.user_sex_set);
		headImage = (ImageView) findViewById(R.id.header_id);
		birthdayView = findViewById(R.id.title_birthday_set);

		nameText = (TextView) findViewById(R.id.name_id);
		sexText = (TextView) findViewById(R.id.sex_id);
		tv_cityvalue = (TextView) findViewById(R.id.tv_cityvalue);
		tv_smokevalue = (TextView) findViewById(R.id.tv_smokevalue);
		ll_smoketips = (LinearLayout) findViewById(R.id.ll_smoketips);
		et_smokecount = (EditText) findViewById(R.id.et_smokecount);
		et_smokeyear = (EditText) findViewById(R.id.et_smokeyear);

		birthdayText = (TextView) findViewById(R.id.birthday_id);
		telphoneText = (TextView) findViewById(R.id.phone_text);
		mListView = (MyListView) findViewById(R.id.m_listview);
		mListView.setOnItemClickListener(this);

		headerView.setOnClickListener(this);
		nameView.setOnClickListener(this);
		sexView.setOnClickListener(this);
		birthdayView.setOnClickListener(this);
		volley = BaseVolley.getInstance(this);
		loading = (ProgressBar) findViewById(R.id.loading);
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
		// On API 23 and above the spinner's indeterminate drawable is replaced. Older versions
		// keep the one from the layout.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
			Drawable drawable = getResources().getDrawable(R.drawable.loading_api23);
			loading.setIndeterminateDrawable(drawable);
		}
	}

	@Override
	public void initData() {
		// The request is sent first and the spinner shown second. Both callbacks in getPaientInfo
		// call hideLoading, which is the counterpart to showLoading.
		getPaientInfo();
		showLoading();
	}

	private void getPaientInfo(){
		volley.getProfileInfo(new BaseVolley.ResponseListener<MycenterPaientInfo>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
			}

			@Override
			public void onResponse(Result<MycenterPaientInfo> response) {
				// A failed result or one with null data leaves mycenterPaientInfo null. mAdapter
				// then stays null too, so the list and most editors stay empty and inactive.
				if(response.isSuccess() && response.data != null){
					mycenterPaientInfo = response.data;
					if(mycenterPaientInfo != null){
						// Turns the height and weight strings into whole numbers, dropping any
						// fraction. For example, "172.5" gives high = 172. A non-numeric string
						// makes Double.valueOf throw NumberFormatException.
						if(StringUtils.isNotEmptyWithTrim(mycenterPaientInfo.height))
							mycenterPaientInfo.high = Double.valueOf(mycenterPaientInfo.height).intValue();

						if(StringUtils.isNotEmptyWithTrim(mycenterPaientInfo.weight))
							mycenterPaientInfo.wigh = Double.valueOf(mycenterPaientInfo.weight).intValue();

						// The adapter is only created here. ModifyDialog calls mAdapter without a
						// null check, and that works because its dialogs open only from list rows
						// or the name field, which need a loaded profile.
						mAdapter = new MyInfoListAdapter(context, mycenterPaientInfo);
						mListView.setAdapter(mAdapter);
						if (mycenterPaientInfo != null) {
							// The avatar is not requested while the device is offline, so
							// headImage keeps whatever the layout shows.
							if (mycenterPaientInfo.avatar != null && Utils.isNetworkConnected(context)) {
								GlideLoadUtils.getInstance().glideCircleLoad(MyInfoActivity.this,Utils.getContainsIpUrl(mycenterPaientInfo.avatar),headImage);
							}

							//设置用户名
							nameText.setText(mycenterPaientInfo.realname);
							//设置用户性别
							if (mycenterPaientInfo.sex == 1) {
								// A sex of 1 shows 男 (male). Every other value, including 0 and 2,
								// shows 女 (female). setSex writes 1 or 2 back.
								sexText.setText("男");
							} else {
								sexText.setText("女");
							}

							//设置用户出生年月日
							if(StringUtils.isNotEmptyWithTrim(mycenterPaientInfo.birthday)){
                                birthdayText.setText(mycenterPaientInfo.birthday);
							}

							//设置手机号
							if(StringUtils.isNotEmptyWithTrim(mycenterPaientInfo.mobile)){
								telphoneText.setText(mycenterPaientInfo.mobile);
							}

							//设置吸烟数量

							if(StringUtils.isNotEmptyWithTrim(mycenterPaientInfo.smoke_count) && !"0".equals(mycenterPaientInfo.smoke_count)){
								// A count of "0" is treated like no value, so the field keeps its
								// empty state instead of showing 0. smoke_year below follows the
								// same rule.
								et_smokecount.setText(mycenterPaientInfo.smoke_count);
							}

							//设置吸烟年份

							if(StringUtils.isNotEmptyWithTrim(mycenterPaientInfo.smoke_year) && !"0".equals(mycenterPaientInfo.smoke_year)){
								et_smokeyear.setText(mycenterPaientInfo.smoke_year);
							}

							//设置地域
							if(StringUtils.isNotEmptyWithTrim(mycenterPaientInfo.country) || "南方".equals(mycenterPaientInfo.country) || "北方".equals(mycenterPaientInfo.country)){
								// The text is shown whenever the region is non-blank. A blank
								// value leaves the layout's own text in place, and saveInfo
								// compares that text with "请选择".
								tv_cityvalue.setText(mycenterPaientInfo.country);
							}

							// 设置吸烟情况
							if(StringUtils.isNotEmptyWithTrim(mycenterPaientInfo.is_smoke)){
								// Codes: "0" smokes (吸烟), "1" does not smoke (不吸烟), "2" has quit
								// (已戒烟). The count and years row is visible for 0 and 2 and hidden
								// for 1. Any other code leaves both the label and the row as the
								// layout set them.
								if("0".equals(mycenterPaientInfo.is_smoke)){
                                    tv_smokevalue.setText("吸烟");
                                    ll_smoketips.setVisibility(View.VISIBLE);
                                }
                                if("1".equals(mycenterPaientInfo.is_smoke)){
                                    tv_smokevalue.setText("不吸烟");
                                    ll_smoketips.setVisibility(View.GONE);
                                }
                                if("2".equals(mycenterPaientInfo.is_smoke)){
                                    tv_smokevalue.setText("已戒烟");
                                    ll_smoketips.setVisibility(View.VISIBLE);
                                }
							}
						}
					}
				}
				// The spinner is hidden once any response or a network error arrives.
				hideLoading();
			}
		});
	}

	/**
	 * The region and smoking labels act as buttons. The other clickable views were wired in
	 * findIDs, and the Save text in initActionBar.
	 */
	@Override
	public void setListener() {
		tv_smokevalue.setOnClickListener(this);
		tv_cityvalue.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every view in this switch registers the activity itself as its click listener, so the
		// view id is the only thing that tells the actions apart.
		switch (v.getId()) {
		case R.id.bar_right_text:// 保存信息
			saveInfo();
			break;
		case R.id.header_set:// 设置头像
			new AvatarDialog(MyInfoActivity.this).show();
			break;
		case R.id.user_name_set:// 更改用户名
			// The name editor opens only when a profile has loaded and its real name is non-blank.
			// That name is passed in as the starting text.
			if(mycenterPaientInfo != null && StringUtils.isNotEmptyWithTrim(mycenterPaientInfo.realname)){
				new ModifyDialog(MyInfoActivity.this, ModifyDialog.MODIFY_NAME, mycenterPaientInfo.realname).show();
			}
			break;
		case R.id.user_sex_set:// 更改用户性别
			setSex();
			break;
		case R.id.title_birthday_set:
			// ParseException can only come from showDatePicker's fallback parse of the fixed
			// default date. It is printed, and no picker appears.
			try {
				showDatePicker();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
			case R.id.tv_cityvalue:
			setCity();
			break;
			case R.id.tv_smokevalue:
			setSmoke();
			break;
		}
	}

	/**
	 * 保存信息
	 */
	private void saveInfo() {
		// Nothing is sent until a profile has loaded, because the request body is the
		// mycenterPaientInfo object itself.
		if(mycenterPaientInfo == null)
			return;
		// The adapter's body-fat value replaces bmi only when it is non-blank. Otherwise the value
		// from the server is sent back unchanged.
		if(mAdapter != null && StringUtils.isNotEmptyWithTrim(mAdapter.getTizhi()))
			mycenterPaientInfo.bmi = mAdapter.getTizhi();

		// The region comes from the label, not from cityIndex. The placeholder "请选择" is sent as an
		// empty string, and any other label text is sent as it is.
		if(!"请选择".equals(tv_cityvalue.getText().toString())){
			mycenterPaientInfo.country = tv_cityvalue.getText().toString();
		}else mycenterPaientInfo.country = "";
		// A null or whitespace-only waist, height or weight is sent as "". For example, "  "
		// becomes "". Non-blank values are sent untrimmed.
		if(StringUtils.isEmptyWithTrim(mycenterPaientInfo.waist)){
			mycenterPaientInfo.waist = "";
		}
		if(StringUtils.isEmptyWithTrim(mycenterPaientInfo.height)){
			mycenterPaientInfo.height = "";
		}
		if(StringUtils.isEmptyWithTrim(mycenterPaientInfo.weight)){
			mycenterPaientInfo.weight = "";
		}
		// The smoking count and years are read straight from the edit texts into both objects. An
		// empty field sends "", even when the server earlier had "0".
		mycenterPaientInfo.smoke_count = et_smokecount.getText().toString();
		mycenterPaientInfo.smoke_year = et_smokeyear.getText().toString();
		newUser.real_info.smoke_year = et_smokeyear.getText().toString();
		newUser.real_info.smoke_count = et_smokecount.getText().toString();

		// 存储吸烟
		if(!"请选择".equals(tv_smokevalue.getText().toString())){
			// is_smoke is rebuilt from the label text rather than from smokeIndex, using the same
			// 0/1/2 codes getPaientInfo reads. The placeholder and any unknown non-blank label
			// send "". A blank label leaves the loaded code unchanged.
			if(StringUtils.isNotEmptyWithTrim(tv_smokevalue.getText().toString())){
				if("吸烟".equals(tv_smokevalue.getText().toString())){
                    mycenterPaientInfo.is_smoke = "0";
                }else if("不吸烟".equals(tv_smokevalue.getText().toString())){
                    mycenterPaientInfo.is_smoke = "1";
                } else if("已戒烟".equals(tv_smokevalue.getText().toString())){
					mycenterPaientInfo.is_smoke = "2";
				} else {
					mycenterPaientInfo.is_smoke = "";
				}
			}
		} else{
			mycenterPaientInfo.is_smoke = "";
		}
		// The whole profile object is sent. A network error shows the generic failure text and
		// keeps the screen open, so the edits are still there to retry.
		volley.SaveProfileInfo(mycenterPaientInfo, new BaseVolley.ResponseListener<Object>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showFailureNotify(R.string.modify_failed);
			}

			@Override
			public void onResponse(Result<Object> response) {
				// The cached user is stored only on success, and the activity then closes. When
				// the server rejects the save, its message is shown and nothing is stored locally.
				if(response != null && response.isSuccess()){
					showSuccessNotify(getResources().getString(R.string.modify_succ));
					//保存用户基本信息
					Preferences.saveUser(newUser);
					if(Preferences.getUserInfo() != null){
						Object data = response.data;
					}
					finish();
				}else{
					showFailureNotify(response.msg);
				}
			}
		});
	}

	/**
	 * Opens a two-row sex picker. Confirming writes the numeric code into both objects at once;
	 * Save sends it later.
	 */
	private void setSex() {
		if(mycenterPaientInfo == null)
			return;
        // Preselects the row that matches the label: 男 gives 0 and any other non-blank text gives
        // 1. A blank label keeps the current selectedIndex, which is 0 after any earlier confirm
        // or cancel.
        if(StringUtils.isNotEmptyWithTrim(sexText.getText().toString())){
            if("男".equals(sexText.getText().toString())){
                selectedIndex = 0;
            } else {
                selectedIndex = 1;
            }
        }
		final String[] arrayFruit = new String[] { "男", "女" };
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("修改性别")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Index 0 (男) becomes sex 1 and index 1 (女) becomes sex 2. This matches
						// how getPaientInfo displays the code.
						sexText.setText(arrayFruit[selectedIndex]);
						if(selectedIndex==0){
							mycenterPaientInfo.sex = 1;
							newUser.real_info.sex = 1;
						}else{
							mycenterPaientInfo.sex = 2;
							newUser.real_info.sex = 2;
						}
						// Resetting to 0 here matters little, because the next setSex call
						// recomputes the index from the label whenever it is non-blank.
						selectedIndex = 0;
					}
				})
				.setSingleChoiceItems(arrayFruit, selectedIndex,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								selectedIndex = which;
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedIndex = 0;
					}

				}).create();
		alertDialog.show();
	}

	/**
	 * Opens a South/North picker. A non-blank label other than 南方 preselects index 1, so "请选择"
	 * starts on 北方.
	 */
	private void setCity(){
        if(StringUtils.isNotEmptyWithTrim(tv_cityvalue.getText().toString())){
            if("南方".equals(tv_cityvalue.getText().toString())){
                cityIndex = 0;
            } else {
                cityIndex = 1;
            }
        }
		String[] arrayFruit = new String[] { "南方", "北方" };
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Only the label and newUser change here. mycenterPaientInfo.country is
						// read from the label later, in saveInfo.
						tv_cityvalue.setText(arrayFruit[cityIndex]);
						newUser.real_info.country = arrayFruit[cityIndex];
					}
				})
				.setSingleChoiceItems(arrayFruit, cityIndex,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cityIndex = which;
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel resets the index to 0, but confirm does not. The preselection
						// code above then overrides it whenever the label is non-blank.
						cityIndex = 0;
					}

				}).create();
		alertDialog.show();
	}

	/**
	 * Opens the smoking-status picker. The row order matches the is_smoke codes, so an index can
	 * be written straight out as a code, for example 2 becomes "2".
	 */
	private void setSmoke(){
		if(StringUtils.isNotEmptyWithTrim(tv_smokevalue.getText().toString())){
			if("吸烟".equals(tv_smokevalue.getText().toString())){
				smokeIndex = 0;
			} else if("不吸烟".equals(tv_smokevalue.getText().toString())) {
				smokeIndex = 1;
			} else {
				smokeIndex = 2;
			}
		}
		String[] arrayFruit = new String[] { "吸烟", "不吸烟", "已戒烟"};
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Confirm shows the count and years row for every index except 1 (does not
						// smoke). newUser gets the code at once; mycenterPaientInfo gets it in
						// saveInfo, from the label.
						tv_smokevalue.setText(arrayFruit[smokeIndex]);
						newUser.real_info.is_smoke = smokeIndex+"";
						if(smokeIndex != 1){
							ll_smoketips.setVisibility(View.VISIBLE);
						} else {
							ll_smoketips.setVisibility(View.GONE);
						}
					}
				})
				.setSingleChoiceItems(arrayFruit, smokeIndex,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								smokeIndex = which;
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						smokeIndex = 0;
					}

				}).create();
		alertDialog.show();
	}


	/**
	 * Initialize action bar.
	 */
	private void initActionBar() {
		// Sets up the title bar from the just-inflated layout. The left image closes the screen
		// without saving, and the right text is the Save action.
		title = (TextView) findViewById(R.id.bar_title);
		title.setText("个人信息");
		barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
		barLeftImage.setVisibility(View.VISIBLE);
		barLeftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightText = (TextView) findViewById(R.id.bar_right_text);
		rightText.setText("保存");
		rightText.setVisibility(View.VISIBLE);
		// The right text shares the activity's click listener, and onClick sends its id to
		// saveInfo.
		rightText.setOnClickListener(this);

		barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
		barBottomLine.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Maps list positions to editors: 0 height, 1 weight, 3 pulse rate, 4 waist. These editors
		// open with empty text rather than the current value. Reordering the adapter's rows means
		// changing these cases too.
		switch (position) {
		case 0:// 修改身高
			new ModifyDialog(MyInfoActivity.this, ModifyDialog.MODIFY_HEIGHT, "").show();
			break;
		case 1:// 修改体重
			new ModifyDialog(MyInfoActivity.this, ModifyDialog.MODIFY_WEIGHT, "").show();
			break;
		// The body-fat row opens no editor; saveInfo reads its value from the adapter instead.
		case 2:// 体脂
			break;
		case 3:// 脉率
			new ModifyDialog(MyInfoActivity.this, ModifyDialog.MODIFY_MYMPR, "").show();
			break;
		case 4:// 腰围
			new ModifyDialog(MyInfoActivity.this, ModifyDialog.MODIFY_WAIST, "").show();
			break;
		}

	}

	/**
	 * A bottom sheet with camera, gallery and cancel choices. It closes itself after starting
	 * either permission check.
	 */
	private class AvatarDialog extends Dialog implements View.OnClickListener {

		private View mFromGallery;
		private View mFromCamera;
		private View mCancel;

		public AvatarDialog(Context context) {
			super(context, R.style.transparentDialog);

			setCanceledOnTouchOutside(true);

			this.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
			setContentView(R.layout.dialog_avatar);

			// Bottom gravity, full width and content height together make the dialog sit as a
			// sheet along the bottom edge of the screen.
			getWindow().setGravity(Gravity.BOTTOM);

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			getWindow().setAttributes(params);

			initWidgets();
		}

		private void initWidgets() {
			mFromCamera = findViewById(R.id.from_camera);
			mFromGallery = findViewById(R.id.from_gallery);
			mCancel = findViewById(R.id.cancel);

			mFromGallery.setOnClickListener(this);
			mFromCamera.setOnClickListener(this);
			mCancel.setOnClickListener(this);

		}

		@Override
		public void onClick(View v) {
			if (v == mFromCamera) {
				// The camera needs CAMERA plus both storage permissions, while the gallery needs
				// only storage. The generated dispatcher calls OpenCamera or OpenGallery only once
				// the permissions are granted.
				MyInfoActivityPermissionsDispatcher.OpenCameraWithPermissionCheck(MyInfoActivity.this);
				dismiss();
			} else if (v == mFromGallery) {
				MyInfoActivityPermissionsDispatcher.OpenGalleryWithPermissionCheck(MyInfoActivity.this);
				dismiss();
			} else if (v == mCancel) {
				this.dismiss();
			}
		}
	}

	@Override
	protected void onCropImageResult(String path) {
		if (!new File(path).exists())
			return;

		volley.uploadAvatar(path, new BaseVolley.ResponseListener<User>() {
			@Override
			public void onResponse(Result<User> result) {
				if(result != null && result.isSuccess()){
					Toast.makeText(MyInfoActivity.this, "修改成功",Toast.LENGTH_SHORT).show();
					User user = Preferences.getUserInfo();
					// The new avatar URL from the response goes into the cached User and is then
					// shown with a circle crop. The server profile object is not updated here.
					user.avatar = result.data.avatar;
					Preferences.saveUserInfo(user);
					GlideLoadUtils.getInstance().glideCircleLoad(MyInfoActivity.this,Utils.getContainsIpUrl(result.data.avatar),headImage);
				}
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(MyInfoActivity.this, "修改失败",Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A single-field editor whose type constant picks the title, the keyboard and the validation
	 * rule. Confirming writes the value into the label or adapter row, mycenterPaientInfo and, for
	 * some types, newUser.
	 */
	private class ModifyDialog extends Dialog implements TextWatcher,View.OnClickListener {
		public static final int MODIFY_NAME = 1;
		public static final int MODIFY_PHONE = 2;
		public static final int MODIFY_HEIGHT = 3;
		public static final int MODIFY_WEIGHT = 4;
		public static final int MODIFY_MYDP = 5;
		public static final int MODIFY_MYSP = 6;
		public static final int MODIFY_MYPR = 7;
		public static final int MODIFY_MYMPR = 8;
		public static final int MODIFY_WAIST = 9;

		private EditText mEdit;
		private Button mConfrim;
		private Button mCancel;
		private int type;

		/**
		 * Types with no case here keep the generic title and the layout's default keyboard. Waist
		 * alone allows decimal input.
		 */
		public ModifyDialog(Context context, int type, String text) {
			super(context, R.style.mydialog);
			this.type = type;
			setContentView(R.layout.activity_myinfo_modify);
			TextView mTextView = (TextView) findViewById(R.id.wifi_dialog_title);

			mConfrim = (Button) findViewById(R.id.confirm);
			mCancel = (Button) findViewById(R.id.cancel);
			mEdit = (EditText) findViewById(R.id.modify_edit);
			int modify_title = R.string.modify_information;
			switch (type) {
			case MODIFY_NAME:
				modify_title = R.string.modify_name;
				break;
			case MODIFY_PHONE:
				modify_title = R.string.modify_phone_number;
				mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case MODIFY_HEIGHT:
				modify_title = R.string.modify_height;
				mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case MODIFY_WEIGHT:
				modify_title = R.string.modify_weight;
				mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case MODIFY_MYDP:
				modify_title = R.string.modify_mydp;
				mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case MODIFY_MYSP:
				modify_title = R.string.modify_mysp;
				mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case MODIFY_MYPR:
				modify_title = R.string.modify_mypr;
				mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case MODIFY_MYMPR:
				modify_title = R.string.modify_mympr;
				mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case MODIFY_WAIST:
				modify_title = R.string.modify_waist;
				mEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			default:

				break;
			}
			mTextView.setText(modify_title);
			mCancel.setOnClickListener(this);
			mConfrim.setOnClickListener(this);
			mEdit.addTextChangedListener(this);
			// The listener is attached before the starting text is set, so afterTextChanged runs
			// for it. The setEnabled(false) that follows still disables confirm, so even a valid
			// pre-filled name needs an edit before it can be confirmed.
			mEdit.setText(text);
			mConfrim.setEnabled(false);
			setCanceledOnTouchOutside(true);

			Window window = getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			// The dialog takes five sixths of the display width. For example, a 1080-pixel-wide
			// screen gives 900 pixels.
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth() * 5 / 6;
			lp.gravity = Gravity.CENTER;
			window.setAttributes(lp);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit. Empty text always disables confirm; otherwise the rule for
			// the current type decides, and invalid input also shows an error on the field.
			int length = s.toString().length();
			if (length == 0) {
				mConfrim.setEnabled(false);
			} else {
				if (type == MODIFY_PHONE) {
					boolean validNumber = isValidPhoneNumber(s.toString());
					mConfrim.setEnabled(validNumber);
					if (!validNumber) {
						mEdit.setError(getString(R.string.phone_number_error));
					}
				} else if (type == MODIFY_NAME) {
					boolean validNickname = isValidNickname(s.toString());
					mConfrim.setEnabled(validNickname);
					if (!validNickname) {
						mEdit.setError(getString(R.string.name_error));
					}
				} else if (type == MODIFY_HEIGHT || type == MODIFY_WEIGHT || type == MODIFY_MYDP
						|| type == MODIFY_MYSP || type == MODIFY_MYPR) {
					boolean validNumber = isValidNumber(s.toString().trim());
					mConfrim.setEnabled(validNumber);
					if (!validNumber) {
						mEdit.setError(getString(R.string.number_error));
					}
				} else if (type == MODIFY_MYMPR) {
					String number = s.toString().trim();
					// Because && evaluates left to right and stops early, Integer.parseInt runs
					// only on text that passed isValidNumber with no '.', so it cannot throw on
					// input such as "6.5". The error check below relies on the same ordering.
					boolean validNumber = isValidNumber(number) && number.indexOf('.') < 0;
					// Confirm needs at most three characters, a match of isValidNumber with no
					// decimal point and a value from 0 to 250: "72" enables it, but "251", "1000"
					// and "6.5" do not.
					mConfrim.setEnabled(number.length() <= 3 && validNumber && Integer.parseInt(number) <= 250 && Integer.parseInt(number) >= 0);

					if (number.length() > 3 || !(validNumber && Integer.parseInt(number) <= 250 && Integer.parseInt(number) >= 0)) {
						mEdit.setError(getString(R.string.number_error));
					}
				} else if(type == MODIFY_WAIST){
					// Waist has no format check: any non-empty text enables confirm, and the value
					// is stored exactly as typed.
					mConfrim.setEnabled(true);
				} else {
					// Types without their own rule need 2 to 6 characters. For example, "a" stays
					// disabled and "abc" enables confirm.
					int len = s.toString().length();
					if (len < 2 || len > 6) {
						mConfrim.setEnabled(false);
					} else {
						mConfrim.setEnabled(true);
					}
				}
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		private boolean isValidNickname(String nickname) {
			// Requires 2 to 20 characters, each a digit, an ASCII letter or a CJK ideograph in the
			// range U+4E00 to U+9FA5. Spaces and punctuation fail.
			return match("^[0-9a-zA-Z\u4e00-\u9fa5]{2,20}", nickname);
		}

		private boolean isValidPhoneNumber(String number) {
			// Exactly 11 digits, the first of which must be 1. For example, "13800000000" passes
			// and "2380000000" fails.
			return match("^[1][0-9]{10}", number);
		}

		private boolean isValidNumber(String number) {
			// Accepts 1 to 999 with no leading zero and an optional one or two decimal places. For
			// example, "175.5" passes, while "0", "07", "1000" and "60.123" fail.
			return match("^([1-9][0-9]{0,2}){1}(\\.[0-9]{1,2})?", number);
		}

		/**
		 * matches() must cover the whole input, so the ^ anchors in the patterns above add
		 * nothing. A new Pattern is compiled on every keystroke.
		 */
		private Boolean match(String regex, String string) {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(string);
			return matcher.matches();
		}

		@Override
		public void onClick(View v) {
			if (v == mCancel) {
				dismiss();
			} else if (v == mConfrim) {
				// The text variable declared under MODIFY_NAME is visible in the later cases,
				// because the whole switch body is one scope, and each case assigns it before
				// using it.
				switch (type) {
				case MODIFY_NAME:
					String text = mEdit.getText().toString();
					nameText.setText(text);
					mycenterPaientInfo.realname = text;
					newUser.nickname = text;
					break;
				case MODIFY_HEIGHT:
				{
					text = mEdit.getText().toString();
					if( text != null ){
						mAdapter.setHeight(text);
						mycenterPaientInfo.height = text;
						// Height keeps the typed string and also a whole-number copy. For example,
						// "175.5" gives high = 175. Weight below does the same for wigh.
						mycenterPaientInfo.high = Double.valueOf(text).intValue();
						newUser.real_info.height = text;
					}
					break;
				}
				case MODIFY_WEIGHT:
				{
				    text = mEdit.getText().toString();
					if( text != null ){
						mAdapter.setWeight(text);
						mycenterPaientInfo.weight = text;
						mycenterPaientInfo.wigh = Double.valueOf(text).intValue();
						newUser.real_info.weight = text;
					}
					break;
				}
				case MODIFY_MYMPR:
				{
					text = mEdit.getText().toString();
					if( text != null ){
						mAdapter.setMmailv(text);
						mycenterPaientInfo.calibration_mpr = text;
					}
					break;
				}
				case MODIFY_WAIST:
				{
					text = mEdit.getText().toString();
					if( text != null ){
						mAdapter.setYaowei(text);
						mycenterPaientInfo.waist = text;
						newUser.real_info.waist = text;
					}
					break;
				}
				}
				// The adapter is refreshed for every confirmed type, including name, so changed
				// rows are redrawn before the dialog closes.
				mAdapter.notifyDataSetChanged();
				dismiss();
			}
		}
	}

	//在onRequestPermissionsResult中进行权限管理
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passing the result to the generated dispatcher is what triggers OpenCamera, OpenGallery
		// or one of the denial handlers below.
		MyInfoActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/**
	 * Runs only after the dispatcher confirms all three permissions. It then hands over to the
	 * base class's camera flow.
	 */
	@NeedsPermission({Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
	public void OpenCamera() {
		pickFromCamera();
	}

	@NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
	public void OpenGallery() {
		pickFromGallery();
	}

	/**
	 * Loads an avatar with Universal Image Loader. A non-empty path is expanded to a full URL
	 * through Utils.getContainsIpUrl.
	 */
	private void displayAvatar(final String avatarPath, final ImageView imageView){
		if(!TextUtils.isEmpty(avatarPath)){
			mLoader.displayImage(Utils.getContainsIpUrl(avatarPath),
					imageView, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri,
											  View view, Bitmap loadedImage){
					super.onLoadingComplete(imageUri, view, loadedImage);
				}
			});
		}else {
			// With no avatar path, a default image under the server base URL is shown instead.
			String url = Const.ServerUrl.Base_url + "/addons/theme/stv1/_static/image/noavatar/big.jpg";
			mLoader.displayImage(url, imageView, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// This listener also sets the loaded bitmap on the view directly, after the
					// loader has finished.
					imageView.setImageBitmap(loadedImage);
				}
			});
		}
	}

	/**
	 * Opens the date picker at the stored birthday. It does nothing until a profile has loaded.
	 */
	private void showDatePicker() throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		if (mycenterPaientInfo != null){
			String time = mycenterPaientInfo.birthday;
			// Dashes become slashes so dates from the server parse with the yyyy/MM/dd pattern.
			// For example, "1990-05-20" becomes "1990/05/20". A null or empty birthday falls back
			// to 1980/01/01.
			if(time != null && time.contains("-")){
				time = time.replace("-","/");
			}
			if(TextUtils.isEmpty(time)){
				time = "1980/01/01";
			}
			Date date;
			try {
				date = sdf.parse(time);
			} catch (ParseException e) {
				// Text that still fails to parse, such as "May 1990", also opens the picker at
				// 1980/01/01 instead of failing.
				date = sdf.parse("1980/01/01");
			}

			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			calendar.setTime(date);

			int year = calendar.get(Calendar.YEAR);
			// Calendar months start at 0, the same as DatePickerDialog expects. For example, May
			// is passed as 4.
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, 3,this, year, month, day);
			datePickerDialog.show();
		}
	}


	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
						  int dayOfMonth) {
		// The chosen date is built on a Calendar that still carries the current time of day. The
		// result is stored as yyyy/MM/dd, for example year 2001, month 0, day 9 gives
		// "2001/01/09", even when the server had sent dashes.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.set(Calendar.YEAR,year);
		calendar.set(Calendar.MONTH,monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
		// A future date clears the label and shows an error, but leaves both stored birthdays
		// unchanged, so Save still sends the earlier value.
		if (!isValidBirthday(calendar.getTime())) {
			birthdayText.setText("");
			birthdayText.setError(getString(R.string.date_error));
			Toast.makeText(this,"请选择正确的日期",Toast.LENGTH_SHORT).show();
		} else {
			birthdayText.setError(null);
			String time = sdf.format(calendar.getTime());
			birthdayText.setText(time);
			mycenterPaientInfo.birthday = time;
			newUser.real_info.birthday = time;
		}
	}

	/**
	 * Today counts as valid: the picked date carries a time read a moment before this one, so
	 * compareTo returns a positive number or zero.
	 */
	private boolean isValidBirthday(Date date) {
		Date today = new Date(System.currentTimeMillis());
		return today.compareTo(date) >= 0;
	}

	@Override
	protected String getImageName() {
		return AVATAR_IMAGE_NAME;
	}

	/**
	 * The spinner itself is made visible here as well as its container.
	 */
	public void showLoading(){
		rl_loading.setVisibility(View.VISIBLE);
		loading.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the container is hidden, and the spinner inside it disappears with it.
	 */
	public void hideLoading(){
		rl_loading.setVisibility(View.GONE);
	}

	@OnShowRationale({Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void OnShow(final PermissionRequest request) {
		new android.app.AlertDialog.Builder(this).setPositiveButton("好的", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					AppUtils.launchAppDetailsSettings();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setCancelable(false).setMessage("您已禁止相机或者存储权限，是否现在去开启").show();
	}

	@OnPermissionDenied({Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void OnDenied() {
		Toast.makeText(this,"上传头像需要相机以及存储权限",Toast.LENGTH_LONG).show();
	}

	@OnNeverAskAgain({Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void OnNeverAsk() {
		new android.app.AlertDialog.Builder(this).setPositiveButton("好的", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.launchAppDetailsSettings();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setCancelable(false).setMessage("您已禁止相机或者存储权限，是否现在去开启").show();
	}

}
