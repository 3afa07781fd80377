/*
 * Lets the user pick one temperature threshold with two number pickers, one from 33 to 39 and one
 * from 0 to 9, combined as first + second × 0.1. The incoming "value" is split with StringUtils
 * helpers to preset the pickers, and change listeners keep zhengshu and xiaoshu in step with the
 * wheels. On confirm, the picked value is checked against "comparevalue" according to the
 * "tempszie" mode: in mode 0 it must be above it, in mode 1 below it. An accepted value is
 * returned as "tempvalue" with RESULT_OK; otherwise a toast explains the rejection and the screen
 * stays open.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.MyNumberPicker;

import java.lang.reflect.Field;

public class DuoCanTempSettingChooseActivity extends BaseActivity {
    private MyNumberPicker np_zhengshu;
    private MyNumberPicker np_xiaoshu;
    private Button bt_tempsure;
    private float value;
    /**
     * The other threshold, used only as the strict bound checked in onClick.
     */
    private float comparevalue;
    private int zhengshu;
    private int xiaoshu;
    private TextView tv_temptishi;
    /**
     * 0 when editing the high threshold and 1 for the low one; it chooses both the hint text and
     * the direction of the comparison.
     */
    private int tempsize;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_tempsettingchoose);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        ((TextView) findViewById(R.id.bar_title)).setText("高低温设置");
        np_zhengshu = findViewById(R.id.np_zhengshu);
        np_xiaoshu = findViewById(R.id.np_xiaoshu);
        bt_tempsure = findViewById(R.id.bt_tempsure);
        tv_temptishi = findViewById(R.id.tv_temptishi);
    }

    @Override
    public void initData() {
        value = getIntent().getFloatExtra("value",0);
        comparevalue = getIntent().getFloatExtra("comparevalue",0);
        // Both parts are cast to int only to preset the pickers; initNumberPicker then replaces
        // them with whatever the pickers actually hold.
        zhengshu  = (int) StringUtils.FloatZhengShu(value);
        xiaoshu = (int) StringUtils.FloatXiaoShu(value);
        tempsize = getIntent().getIntExtra("tempszie",0);
        if (tempsize==0){
            tv_temptishi.setText("体温高于此温度时将会提醒你");
        }else {
            tv_temptishi.setText("体温低于此温度时将会提醒你");
        }
        initNumberPicker();
    }

    @Override
    public void setListener() {
        bt_tempsure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.bt_tempsure:
                // Example: pickers at 37 and 5 give 37 + 5 × 0.1 = 37.5, computed as a double and
                // narrowed to float before the comparison and the return.
                float tempvalue = (float) (zhengshu+xiaoshu*0.1);
                if (tempsize==0){
                    // The check is strictly greater, so a high value equal to the low threshold is
                    // rejected with the toast.
                    if (tempvalue>comparevalue){
                        StartIntent(tempvalue);
                    }else {
                        Toast.makeText(DuoCanTempSettingChooseActivity.this,"高温报警值不能低于低温报警值",Toast.LENGTH_SHORT).show();
                    }
                }else if (tempsize==1){
                    // Strictly less, so an equal value is rejected here too; with any tempszie
                    // other than 0 or 1, confirming does nothing.
                    if (tempvalue<comparevalue){
                        StartIntent(tempvalue);
                    }else {
                        Toast.makeText(DuoCanTempSettingChooseActivity.this," 低温报警值不能高于高温报警值",Toast.LENGTH_SHORT).show();
                    }
                }

                break;
        }
    }

    /**
     * Setting the result before finish lets DuoCanTempSettingActivity.onActivityResult see
     * RESULT_OK and read the "tempvalue" extra.
     */
    private void StartIntent(float tempvalue) {
        Intent intent = new Intent();
        intent.putExtra("tempvalue",tempvalue);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    private void initNumberPicker() {
        // The ranges are set before setValue so the preset from the intent is placed within the
        // 33–39 and 0–9 bounds.
        np_zhengshu.setMaxValue(39);
        np_zhengshu.setMinValue(33);
        np_xiaoshu.setMinValue(0);
        np_xiaoshu.setMaxValue(9);
        np_zhengshu.setValue(zhengshu);
        np_xiaoshu.setValue(xiaoshu);
        // Reading back from the pickers keeps the fields equal to what is shown when the preset
        // lay outside a picker's range, for example a value of 0 passed in when no threshold is
        // set.
        zhengshu = np_zhengshu.getValue();
        xiaoshu = np_xiaoshu.getValue();
        setNumberPickerDividerColor(np_zhengshu);
        setNumberPickerDividerColor(np_xiaoshu);
        np_zhengshu.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                zhengshu = newVal;
            }
        });
        np_xiaoshu.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                xiaoshu = newVal;
            }
        });
    }
    // Recolours the picker's divider through its private field.
    private void setNumberPickerDividerColor(NumberPicker numberPicker) {
        NumberPicker picker = numberPicker;
        // Looks for a declared field named mSelectionDivider by name; if none exists, the loop
        // ends and the picker keeps its default divider.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // The replacement is a solid ColorDrawable in R.color.bantouming.
                    ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.bantouming));
                    pf.set(picker, colorDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

        }
    }

}
