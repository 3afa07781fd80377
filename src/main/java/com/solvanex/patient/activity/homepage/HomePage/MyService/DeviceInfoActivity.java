/*
 * Shows a patient's device and therapy settings in a form, lets the user edit them and sends them
 * to the server. The patient record arrives as a serialized UserInfo extra. getDeatilData parses
 * its two JSON strings, para_info and device_info, into Para_info and DeviceInfo objects and fills
 * the form. Choice fields open a single-choice dialog through ShowDialog, which writes the picked
 * label back into the TextView. On save, SaveInfo reads every field back into the same two
 * objects, turns chosen labels into stored codes, re-serializes both into the UserInfo and posts
 * it; a 200 reply shows the server's message and closes the screen.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.DeviceInfo;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.Para_info;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.PatientInfo;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.RequestResult;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.UserInfo;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.StringUtils;

import org.json.JSONObject;

/**
 * All click handling runs through onClick: the two bar buttons and all seven choice TextViews
 * register this same listener.
 */
public class DeviceInfoActivity extends BaseActivity {
    /**
     * Preselected position for the next choice dialog, set in onClick from the tapped field's
     * current text. It is not reset between clicks, so a text that matches no entry leaves the
     * value set by the previous dialog.
     */
    private int index;
    /**
     * Position currently checked in the open dialog. Its single-choice and OK listeners share it,
     * so OK writes whichever item was tapped last.
     */
    private int finalIndex;
    private TextView title;
    private TextView rightText;
    /**
     * Replaced in initData by the record from the intent; SaveInfo writes the edited JSON back
     * into this same object before posting it.
     */
    private UserInfo userInfo = new UserInfo();
    private PatientInfo patientInfo = new PatientInfo();
    /**
     * Created up front so SaveInfo can fill and serialize it even when the incoming record had no
     * device_info JSON to parse.
     */
    private DeviceInfo deviceInfo = new DeviceInfo();
    private BaseVolley volley;
    /**
     * Like deviceInfo, it starts empty so saving works when the record had no para_info; otherwise
     * getDeatilData replaces it with the parsed object.
     */
    private Para_info para_info = new Para_info();
    /**
     * Despite the tv_ prefix, these pressure fields are EditTexts, and their text is saved as-is
     * into para_info strings.
     */
    private EditText tv_IPAPvalue;
    private EditText tv_EPAPvalue;
    private EditText tv_maxpressvalue;
    private EditText tv_minpressvalue;
    private EditText tv_maxPSvalue;
    private EditText tv_minPSvalue;
    /**
     * TextView-typed fields are choice fields changed only through ShowDialog; the EditText fields
     * are typed in directly.
     */
    private TextView tv_monitor_device_model;
    private EditText et_monitor_device_num;
    private EditText et_ventilato_brand;
    private EditText et_ventilator_model;
    private EditText et_ventilator_num;
    private EditText et_humidifier_num;
    private TextView tv_use_type;
    private EditText et_mask_brand;
    private TextView tv_mask_style;
    private EditText et_mask_model;
    private TextView tv_mask_size;
    private TextView tv_ventilation_mode;
    private TextView tv_temp_control;
    private TextView tv_humidity_control;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_deviceinfo);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("设备参数");
        rightText = (TextView) findViewById(R.id.bar_right_text);
        rightText.setText("保存");
        // The save text becomes visible and is wired to onClick, where its id triggers SaveInfo.
        rightText.setVisibility(View.VISIBLE);
        rightText.setOnClickListener(this);

        tv_IPAPvalue = (EditText) findViewById(R.id.tv_IPAPvalue);
        tv_EPAPvalue = (EditText) findViewById(R.id.tv_EPAPvalue);
        tv_maxpressvalue = (EditText) findViewById(R.id.tv_maxpressvalue);
        tv_minpressvalue = (EditText) findViewById(R.id.tv_minpressvalue);
        tv_maxPSvalue = (EditText) findViewById(R.id.tv_maxPSvalue);
        tv_minPSvalue = (EditText) findViewById(R.id.tv_minPSvalue);
        tv_monitor_device_model = (TextView) findViewById(R.id.tv_monitor_device_model);
        et_monitor_device_num = (EditText) findViewById(R.id.et_monitor_device_num);
        et_ventilato_brand = (EditText) findViewById(R.id.et_ventilato_brand);
        et_ventilator_model = (EditText) findViewById(R.id.et_ventilator_model);
        et_ventilator_num = (EditText) findViewById(R.id.et_ventilator_num);
        et_humidifier_num = (EditText) findViewById(R.id.et_humidifier_num);
        tv_use_type = (TextView) findViewById(R.id.tv_use_type);
        et_mask_brand = (EditText) findViewById(R.id.et_mask_brand);
        tv_mask_style = (TextView) findViewById(R.id.tv_mask_style);
        et_mask_model = (EditText) findViewById(R.id.et_mask_model);
        tv_mask_size = (TextView) findViewById(R.id.tv_mask_size);
        tv_ventilation_mode = (TextView) findViewById(R.id.tv_ventilation_mode);
        tv_temp_control = (TextView) findViewById(R.id.tv_temp_control);
        tv_humidity_control = (TextView) findViewById(R.id.tv_humidity_control);
    }

    @Override
    public void initData() {
        volley = BaseVolley.getInstance(context);
        // Requires the launching intent to carry extras with a serialized UserInfo under "info";
        // getExtras() returns null when there are no extras, and then this line throws.
        userInfo = ( UserInfo) getIntent().getExtras().getSerializable("info");

        // Uses the views looked up in findIDs, so they must already be bound when this runs.
        getDeatilData();
    }

    @Override
    public void setListener() {
        tv_monitor_device_model.setOnClickListener(this);
        tv_mask_style.setOnClickListener(this);
        tv_mask_size.setOnClickListener(this);
        tv_ventilation_mode.setOnClickListener(this);
        tv_temp_control.setOnClickListener(this);
        tv_humidity_control.setOnClickListener(this);
        tv_use_type.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Holds the option labels for whichever choice field was tapped; the same array goes to
        // ShowDialog and is indexed by the chosen position.
        String[] text ;
        switch (v.getId()) {
            case R.id.bar_left_image:
                // The back arrow closes the screen without saving edits.
                finish();
                break;
            case R.id.bar_right_text:
                // Save reads every field, untouched ones included, so values loaded in
                // getDeatilData are sent again unchanged.
                SaveInfo();
                break;
            case R.id.tv_monitor_device_model:
                text =  new String[]{"飞利浦腕表", "50S腕表"};

                // Maps the current label to its list position. For example, "50S腕表" gives index 1,
                // so that item opens checked. "多参监护仪" gives index 2, which lies beyond this
                // two-item list, so ShowDialog then starts finalIndex at 0.
                if (StringUtils.isNotEmptyWithTrim(tv_monitor_device_model.getText().toString()) &&
                        "飞利浦腕表".equals(tv_monitor_device_model.getText().toString())) {
                    index = 0;
                }else
                if (StringUtils.isNotEmptyWithTrim(tv_monitor_device_model.getText().toString()) &&
                        "50S腕表".equals(tv_monitor_device_model.getText().toString())) {
                    index = 1;
                }else
                if (StringUtils.isNotEmptyWithTrim(tv_monitor_device_model.getText().toString()) &&
                        "多参监护仪".equals(tv_monitor_device_model.getText().toString())) {
                    index = 2;
                }


                ShowDialog(index, tv_monitor_device_model, text);
                break;
            case R.id.tv_mask_style:
                // The order of this array fixes each label's index, and the chosen label is what
                // SaveInfo later passes to getMask_styleindex.
                text =  new String[]{"鼻罩", "口鼻罩", "鼻枕"};

                if (StringUtils.isNotEmptyWithTrim(tv_mask_style.getText().toString()) &&
                        "鼻罩".equals(tv_mask_style.getText().toString())) {
                    index = 0;
                }else
                if (StringUtils.isNotEmptyWithTrim(tv_mask_style.getText().toString()) &&
                        "口鼻罩".equals(tv_mask_style.getText().toString())) {
                    index = 1;
                }else
                if (StringUtils.isNotEmptyWithTrim(tv_mask_style.getText().toString()) &&
                        "鼻枕".equals(tv_mask_style.getText().toString())) {
                    index = 2;
                }

                ShowDialog(index, tv_mask_style, text);
                break;
            case R.id.tv_mask_size:
                // For example, a field showing "中号" opens with index 1 checked; tapping "小号" and
                // then OK puts "小号" in the field.
                text =  new String[]{"大号", "中号", "小号"};

                if (StringUtils.isNotEmptyWithTrim(tv_mask_size.getText().toString()) &&
                        "大号".equals(tv_mask_size.getText().toString())) {
                    index = 0;
                }else
                if (StringUtils.isNotEmptyWithTrim(tv_mask_size.getText().toString()) &&
                        "中号".equals(tv_mask_size.getText().toString())) {
                    index = 1;
                }else
                if (StringUtils.isNotEmptyWithTrim(tv_mask_size.getText().toString()) &&
                        "小号".equals(tv_mask_size.getText().toString())) {
                    index = 2;
                }
                ShowDialog(index, tv_mask_size, text);
                break;
            case R.id.tv_ventilation_mode:
                // Four modes at positions 0 to 3; SaveInfo turns the picked label back into a code
                // with getVentilation_modeIndex.
                text =  new String[]{"CPAP", "APAP", "AutoB","BiPAP"};

                if (StringUtils.isNotEmptyWithTrim(tv_ventilation_mode.getText().toString()) &&
                        "CPAP".equals(tv_ventilation_mode.getText().toString())) {
                    index = 0;
                }else
                if (StringUtils.isNotEmptyWithTrim(tv_ventilation_mode.getText().toString()) &&
                        "APAP".equals(tv_ventilation_mode.getText().toString())) {
                    index = 1;
                }else
                    if (StringUtils.isNotEmptyWithTrim(tv_ventilation_mode.getText().toString()) &&
                            "AutoB".equals(tv_ventilation_mode.getText().toString())) {
                        index = 2;
                    }else
                    if (StringUtils.isNotEmptyWithTrim(tv_ventilation_mode.getText().toString()) &&
                            "BiPAP".equals(tv_ventilation_mode.getText().toString())) {
                    index = 3;
                }
                ShowDialog(index, tv_ventilation_mode, text);
                break;
            case R.id.tv_temp_control:
                // Each level label "0" to "5" sits at its own numeric position, so a field showing
                // "3" opens with index 3 checked; the chosen digit is saved as text in
                // para_info.temp_control.
                text =  new String[]{"0", "1", "2","3","4","5"};

                if (StringUtils.isNotEmptyWithTrim(tv_temp_control.getText().toString()) &&
                        "0".equals(tv_temp_control.getText().toString())) {
                    index = 0;
                }else
                if (StringUtils.isNotEmptyWithTrim(tv_temp_control.getText().toString()) &&
                        "1".equals(tv_temp_control.getText().toString())) {
                    index = 1;
                }else
                    if (StringUtils.isNotEmptyWithTrim(tv_temp_control.getText().toString()) &&
                            "2".equals(tv_temp_control.getText().toString())) {
                        index = 2;
                    }else
                    if (StringUtils.isNotEmptyWithTrim(tv_temp_control.getText().toString()) &&
                            "3".equals(tv_temp_control.getText().toString())) {
                        index = 3;
                    }else
                    if (StringUtils.isNotEmptyWithTrim(tv_temp_control.getText().toString()) &&
                            "4".equals(tv_temp_control.getText().toString())) {
                        index = 4;
                    }else
                    if (StringUtils.isNotEmptyWithTrim(tv_temp_control.getText().toString()) &&
                            "5".equals(tv_temp_control.getText().toString())) {
                        index = 5;
                    }
                ShowDialog(index, tv_temp_control, text);
                break;
            case R.id.tv_humidity_control:
                // Same 0 to 5 scale as temperature, saved as text into para_info.humidity_control.
                text =  new String[]{"0", "1", "2","3","4","5"};

                if (StringUtils.isNotEmptyWithTrim(tv_humidity_control.getText().toString()) &&
                        "0".equals(tv_humidity_control.getText().toString())) {
                    index = 0;
                }else
                if (StringUtils.isNotEmptyWithTrim(tv_humidity_control.getText().toString()) &&
                        "1".equals(tv_humidity_control.getText().toString())) {
                    index = 1;
                }else
                    if (StringUtils.isNotEmptyWithTrim(tv_humidity_control.getText().toString()) &&
                            "2".equals(tv_humidity_control.getText().toString())) {
                        index = 2;
                    }else
                    if (StringUtils.isNotEmptyWithTrim(tv_humidity_control.getText().toString()) &&
                            "3".equals(tv_humidity_control.getText().toString())) {
                        index = 3;
                    }else
                    if (StringUtils.isNotEmptyWithTrim(tv_humidity_control.getText().toString()) &&
                            "4".equals(tv_humidity_control.getText().toString())) {
                        index = 4;
                    }else
                    if (StringUtils.isNotEmptyWithTrim(tv_humidity_control.getText().toString()) &&
                            "5".equals(tv_humidity_control.getText().toString())) {
                        index = 5;
                    }
                ShowDialog(index, tv_humidity_control, text);
                break;
            case R.id.tv_use_type:
                // Three use types; when saving, DeviceInfo.GetUseType converts the chosen label.
                text =  new String[]{"租用", "购买", "自备"};

                if (StringUtils.isNotEmptyWithTrim(tv_use_type.getText().toString()) &&
                        "租用".equals(tv_use_type.getText().toString())) {
                    index = 0;
                }else
                if (StringUtils.isNotEmptyWithTrim(tv_use_type.getText().toString()) &&
                        "购买".equals(tv_use_type.getText().toString())) {
                    index = 1;
                }else
                    if (StringUtils.isNotEmptyWithTrim(tv_use_type.getText().toString()) &&
                            "自备".equals(tv_use_type.getText().toString())) {
                        index = 2;
                    }

                ShowDialog(index, tv_use_type, text);
                break;
            default:
                break;

        }
    }

    private void getDeatilData()
    {
        // para_info is parsed and shown only when the record holds non-blank JSON. Otherwise the
        // fields keep their layout defaults, and the empty Para_info from the field initializer is
        // used on save.
        if (StringUtils.isNotEmptyWithTrim(userInfo.para_info))
        {
            para_info = JsonUtils.fromJson(userInfo.para_info, Para_info.class);
            // Each string goes straight into its EditText; TextView shows a null value from the
            // JSON as empty text.
            tv_IPAPvalue.setText(para_info.IPAPmax);
            tv_EPAPvalue.setText(para_info.EPAPmin);
            tv_maxpressvalue.setText(para_info.greatest_pressure);
            tv_minpressvalue.setText(para_info.minimum_pressure);
            tv_maxPSvalue.setText(para_info.ps_max);
            tv_minPSvalue.setText(para_info.ps_min);
            tv_temp_control.setText(para_info.temp_control);
            tv_humidity_control.setText(para_info.humidity_control);
            tv_ventilation_mode.setText(para_info.getVentilation_mode());
        }

        if (StringUtils.isNotEmptyWithTrim(userInfo.device_info))
        {
            deviceInfo = JsonUtils.fromJson(userInfo.device_info, DeviceInfo.class);
            // Monitor model and use type pass through DeviceInfo helpers before display. SaveInfo
            // maps the shown labels back with GetDeviceModelIndex and GetUseType.
            tv_monitor_device_model.setText(deviceInfo.GetDeviceModel(deviceInfo.monitor_device_model));
            et_monitor_device_num.setText(deviceInfo.monitor_device_num);
            et_ventilato_brand.setText(deviceInfo.ventilato_brand);
            et_ventilator_model.setText(deviceInfo.ventilator_model);
            et_ventilator_num.setText(deviceInfo.ventilator_num);
            et_humidifier_num.setText(deviceInfo.humidifier_num);
            tv_use_type.setText(deviceInfo.GetUseTypeString(deviceInfo.use_type));
            et_mask_brand.setText(deviceInfo.mask_brand);
            tv_mask_style.setText(deviceInfo.getMask_style());
            tv_mask_size.setText(deviceInfo.getMask_size());
            et_mask_model.setText(deviceInfo.mask_model);
        }
    }
    /**
     * Opens a single-choice dialog over array with the item at index checked. OK copies the item
     * at finalIndex into view, and Cancel leaves view untouched. Tapping an item only moves
     * finalIndex; nothing reaches view until OK.
     */
    public void ShowDialog(int index, final TextView view, final String[] array) {
        // Start from the preselected item so a stale choice from another dialog is never applied
        finalIndex = index < array.length ? index : 0;
        // The title is an empty string; only the item list and the buttons carry text.
        new AlertDialog.Builder(this).setTitle("")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the shared field rather than which, because here which identifies
                        // the button pressed, not the checked item.
                        view.setText(array[finalIndex]);
                    }
                })
                .setSingleChoiceItems(array, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here which is the tapped item's position in array.
                        finalIndex = which;
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create().show();
    }

    private  void SaveInfo()
    {
        // Choice fields are stored as codes derived from their labels, while free-text fields are
        // copied verbatim, empty strings included.
        deviceInfo.monitor_device_model = deviceInfo.GetDeviceModelIndex(tv_monitor_device_model.getText().toString());
        deviceInfo.monitor_device_num = et_monitor_device_num.getText().toString();
        deviceInfo.ventilato_brand = et_ventilato_brand.getText().toString();
        deviceInfo.ventilator_model = et_ventilator_model.getText().toString();
        deviceInfo.ventilator_num = et_ventilator_num.getText().toString();
        deviceInfo.humidifier_num = et_humidifier_num.getText().toString();
        deviceInfo.use_type = deviceInfo.GetUseType(tv_use_type.getText().toString());
        deviceInfo.mask_brand = et_mask_brand.getText().toString();
        deviceInfo.mask_style = deviceInfo.getMask_styleindex(tv_mask_style.getText().toString());
        deviceInfo.mask_model = et_mask_model.getText().toString();
        deviceInfo.mask_size = deviceInfo.getMask_sizeindex(tv_mask_size.getText().toString());
        // Pressure and level values are copied as the entered text.
        para_info.ventilation_mode = para_info.getVentilation_modeIndex(tv_ventilation_mode.getText().toString());
        para_info.IPAPmax =tv_IPAPvalue.getText().toString();
        para_info.EPAPmin = tv_EPAPvalue.getText().toString();
        para_info.greatest_pressure = tv_maxpressvalue.getText().toString();
        para_info.minimum_pressure = tv_minpressvalue.getText().toString();
        para_info.ps_max = tv_maxPSvalue.getText().toString();
        para_info.ps_min = tv_minPSvalue.getText().toString();
        para_info.temp_control = tv_temp_control.getText().toString();
        para_info.humidity_control = tv_humidity_control.getText().toString();
        // Both objects are serialized into userInfo's JSON string fields, so the request carries
        // the full edited record rather than only the changed values.
        userInfo.device_info = JsonUtils.toJson(deviceInfo);
        userInfo.para_info = JsonUtils.toJson(para_info);
        volley.editPaientInfo(userInfo, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply is parsed into RequestResult, and its data field becomes the toast
                // text.
                RequestResult requestResult = JsonUtils.fromJson(response.toString(),RequestResult.class);
                if (requestResult.code == 200) {
                    Toast.makeText(context,requestResult.data,Toast.LENGTH_SHORT).show();
                    // finish runs only on code 200; any other code leaves the form open with no
                    // message.
                    finish();
                }
            }
        });
    }
}
