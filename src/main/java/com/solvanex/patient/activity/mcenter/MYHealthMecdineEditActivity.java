/*
 * Edits one medication record passed in the launching intent under "data", showing its name, take
 * time, dosage and unit in the form and sending the changed values to the server. The dosage and
 * unit live in the shared fields dosage and unit. The dosage dialog rewrites them as the user
 * types, steps or picks a unit, and SaveData later sends them unchanged. SaveData reads the take
 * time back as text from tv_take_time. findIDs must have run before initData, because initData
 * writes straight into the views it looks up.
 */
package com.solvanex.patient.activity.mcenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineAddTagData;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.ShowHalfTimeDialog;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.MyRadioGroup;

import java.util.ArrayList;

/**
 * 编辑高血压用药
 *
 */
public class MYHealthMecdineEditActivity extends BaseActivity {

    private TextView title;
    private TextView tv_sure;
    private ImageView iv_close;
    private EditText et_medicine_name;
    private TextView tv_take_time;
    private TextView tv_take_dosage;
    private TextView tv_save;

    private ArrayList<MyMedcineAddTagData> tag;

    private BaseVolley baseVolley;
    /**
     * Record being edited; its id and label_id are copied into id and tagid once in initData and
     * do not change afterwards on this screen.
     */
    private MyMedcineData myMedcineData;

    /**
     * Scratch values parsed from tv_take_time on each tap to seed the time picker.
     */
    private String inttime;
    private int inithour;
    private int intmin;
    private ShowHalfTimeDialog showHalfTimeDialog = new ShowHalfTimeDialog(this);

    /**
     * Dosage as raw text, shared by the dosage dialog and SaveData; it holds whatever the dialog
     * last wrote, even before OK is pressed, until a cancel restores it.
     */
    String dosage;
    /**
     * The "mg" default is replaced by the record's unit in initData.
     */
    String unit = "mg";
    double newdosage;
    /**
     * Input box of the current dosage dialog, looked up again on each opening; the dialog's button
     * handlers read it, so it is only set once ShowMeacineCountDialog has run.
     */
    EditText et_count;
    String id;
    String tagid;
    String taketime;
    String medcinename;
    String medcinetag;

    @Override
    public void setContentView() {

        setContentView(R.layout.activity_myhealtheditmedcine);

    }

    @Override
    public void findIDs() {

        findViewById(R.id.bar_left_image).setOnClickListener(this);

        this.title = (TextView) findViewById(R.id.bar_title);
        title.setText("编辑高血压用药");
        this.tv_sure = (TextView) findViewById(R.id.tv_sure);
        this.et_medicine_name = (EditText) findViewById(R.id.et_medicine_name);
        this.tv_take_time = (TextView) findViewById(R.id.tv_take_time);
        this.tv_take_dosage = (TextView) findViewById(R.id.tv_take_dosage);
        this.tv_save = (TextView) findViewById(R.id.tv_save);
        this.iv_close = (ImageView) findViewById(R.id.iv_close);

    }

    @Override
    public void initData() {


        tag = new ArrayList<MyMedcineAddTagData>();
        baseVolley = new BaseVolley(this);

        // The launching intent must carry a MyMedcineData under "data", since the lines below read
        // it without a null check.
        myMedcineData = (MyMedcineData) getIntent().getSerializableExtra("data");
        et_medicine_name.setText(myMedcineData.medicine_name);
        tv_take_time.setText(myMedcineData.take_time);
        // Number and unit are joined with no space, so "5" and "mg" show as "5mg".
        tv_take_dosage.setText(myMedcineData.take_dosage + myMedcineData.unit);

        // These fields, not the label text, are what SaveData sends.
        dosage = myMedcineData.take_dosage;
        unit =  myMedcineData.unit;

        id = myMedcineData.id;
        tagid = myMedcineData.label_id;
    }

    @Override
    public void setListener() {
        tv_sure.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tv_take_time.setOnClickListener(this);
        tv_take_dosage.setOnClickListener(this);
        tv_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_left_image:
                finish();
                break;

            case R.id.tv_take_time:
                // The text must be "hour:minute" with integers on both sides of the first colon;
                // "08:30" gives inithour 8 and intmin 30.
                inttime = tv_take_time.getText().toString();
                inithour = Integer.parseInt(inttime.substring(0, inttime.indexOf(":")));
                intmin = Integer.parseInt(inttime.substring(inttime.indexOf(":") + 1));
                showHalfTimeDialog.showTimepickdialog(tv_take_time, inithour, intmin);
                break;
            case R.id.tv_take_dosage:
                ShowMeacineCountDialog();
                break;
            case R.id.tv_save:
                SaveData();
                break;
        }
    }


    //设置用药剂量dialog
    MyMedcineCountDialog myMedcineCountDialog = null;

    private void ShowMeacineCountDialog() {

        // Snapshot of the values at opening for the cancel listener below; OK closes with
        // dismiss(), which does not fire that listener, so confirmed values are kept.
        final String oldDosage = dosage;
        final String oldUnit = unit;
        myMedcineCountDialog = new MyMedcineCountDialog(this, new MyMedcineCountDialog.PayDialogListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.tv_cancel:
                        myMedcineCountDialog.cancel();
                        break;
                    case R.id.tv_ok:
                        // dosage is overwritten before validation, so a rejected entry stays in
                        // the field until the dialog is cancelled or a later tap rewrites it.
                        dosage = et_count.getText().toString();
                        if (StringUtils.isNotEmptyWithTrim(dosage) && StringUtils.isNotEmptyWithTrim(unit)) {
                            try {
                                // Parsing only checks and normalises the label, so "2" shows as
                                // "2.0mg" while dosage keeps "2" for saving; text such as "abc"
                                // shows the toast and leaves the dialog open.
                                tv_take_dosage.setText(Double.parseDouble(dosage) + unit);
                            } catch (NumberFormatException e) {
                                Toast.makeText(context, "请完善填写信息", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            myMedcineCountDialog.dismiss();
                        } else {
                            Toast.makeText(context, "请完善填写信息", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.tv_reduce:
                        dosage = et_count.getText().toString();
                        if (StringUtils.isNotEmptyWithTrim(dosage)) {
                            try {
                                newdosage = Double.parseDouble(dosage);
                            } catch (NumberFormatException e) {
                                break;
                            }
                            // The dosage steps down only while the result stays above zero, so
                            // "2.5" becomes "1.5", while "1" or "0.5" keep their value and show
                            // the toast. Blank or non-numeric text is ignored.
                            if (newdosage - 1 > 0) {
                                dosage = (newdosage - 1) + "";
                                et_count.setText(dosage);
                            } else {
                                Toast.makeText(context, "用量不得小于0", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case R.id.tv_add:
                        dosage = et_count.getText().toString();
                        if (StringUtils.isNotEmptyWithTrim(dosage)) {
                            try {
                                newdosage = Double.parseDouble(dosage);
                            } catch (NumberFormatException e) {
                                break;
                            }
                            // The step goes through a double, so "2" becomes "3.0".
                            dosage = (newdosage + 1) + "";
                            et_count.setText(dosage);
                        }
                        break;
                }
            }
        });
        // Cancelling by the button, the back key or an outside touch restores the opening values.
        myMedcineCountDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dosage = oldDosage;
                unit = oldUnit;
            }
        });


        myMedcineCountDialog.show();
        // A zero colour gives a transparent window background. The window is then sized to 80% of
        // the screen width and 70% of its height, e.g. 864 by 1344 on a 1080 by 1920 display.
        myMedcineCountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Display screenDisplay = getWindowManager().getDefaultDisplay();
        int screenHeight = screenDisplay.getHeight();
        int screenWidth = screenDisplay.getWidth();
        WindowManager.LayoutParams layoutParams = myMedcineCountDialog.getWindow().getAttributes();
        layoutParams.width = (int) (screenWidth * 0.8);
        layoutParams.height = (int) (screenHeight * 0.7);
        myMedcineCountDialog.getWindow().setAttributes(layoutParams);

        // The views are looked up after show(), and et_count is reassigned on each opening so the
        // handlers read this dialog's box.
        et_count = (EditText) myMedcineCountDialog.findViewById(R.id.et_count);
        MyRadioGroup rg_unit = (MyRadioGroup) myMedcineCountDialog.findViewById(R.id.rg_unit);
        // The last dosage text (either the original or the last confirmed value) fills the input
        // box.
        et_count.setText(dosage);

        // The radio button matching the current unit is checked; a unit outside these four leaves
        // no button checked and the unit as it was.
        if ("mg".equals(unit)) {
            rg_unit.check(R.id.rb_mg);
            unit = "mg";
        } else if ("ml".equals(unit)) {
            rg_unit.check(R.id.rb_ml);
            unit = "ml";
        } else if ("U".equals(unit)) {
            rg_unit.check(R.id.rb_U);
            unit = "U";
        } else if ("万U".equals(unit)) {
            rg_unit.check(R.id.rb_wanU);
            unit = "万U";
        }

        // The unit changes as soon as a button is checked, before OK is pressed. Cancelling the
        // dialog restores the unit it opened with.
        rg_unit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.rb_mg) {
                    unit = "mg";
                }
                if (i == R.id.rb_ml) {
                    unit = "ml";
                }
                if (i == R.id.rb_U) {
                    unit = "U";
                }
                if (i == R.id.rb_wanU) {
                    unit = "万U";
                }
            }
        });

    }

    /**
     * Sends the record only when name, time, dosage, unit and label id are all non-blank after
     * trimming; id is not checked. Name and time come from the views at this moment, while dosage
     * and unit come from the shared fields.
     */
    private void SaveData() {

        medcinename = et_medicine_name.getText().toString();
        taketime = tv_take_time.getText().toString();

//        进行数据填写完整信息的校验

        if (StringUtils.isNotEmptyWithTrim(medcinename) &&
                StringUtils.isNotEmptyWithTrim(taketime) &&
                StringUtils.isNotEmptyWithTrim(dosage) &&
                StringUtils.isNotEmptyWithTrim(unit) &&
                StringUtils.isNotEmptyWithTrim(tagid)) {

            //请求服务器数据
            baseVolley.EditMyMedcineInfo(id, medcinename, taketime, dosage, tagid, unit, new BaseVolley.ResponseListener<Object>() {
                @Override
                public void onResponse(Result<Object> result) {

                    // Only a successful result closes the screen; any other result leaves the form
                    // open with the values entered.
                    if (result.isSuccess()) {
                        showSuccessNotify("修改成功");
                        // This lets the caller tell a save from the back button, which finishes
                        // without setting a result.
                        setResult(Activity.RESULT_OK);
                        finish();
                        return;
                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

        } else {
            Toast.makeText(context, "请完善用药信息", Toast.LENGTH_SHORT).show();
        }

    }

}
