/*
 * Builds the screen for adding a medication: a name field, a daily-dose count chosen in a dialog,
 * and one list row per dose whose time and amount are filled in through further dialogs, with
 * everything posted through BaseVolley. Changing the count text fires a TextWatcher that appends
 * or trims entries of medcineAddData, the list the adapter shows, and the ListView is then resized
 * to fit all rows. The dosage and time views return their row's MyMedcineAddData from getTag().
 * MyMedcineCountListener must store the clicked view in tv_take_dosage or tv_usetime before a
 * dialog opens, because the dialog callbacks write through those fields. SaveData copies the rows
 * into TakeData objects and sends them only when the name and every row's time and amount are
 * filled in.
 */
package com.solvanex.patient.activity.mcenter;

import android.app.TimePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Adapter.MyAddMedcineAdapter;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineAddData;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineAddTagData;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;
import com.solvanex.patient.activity.mcenter.Data.TakeData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.CustomTimePickerDialog;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.NumberPickerDialog;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.MyRadioGroup;
import com.solvanex.patient.widget.TagFlow.FlowTagLayout;
import com.solvanex.patient.widget.TagFlow.MyTagAdapter;

import java.util.ArrayList;

public class MYHealthAddMedcineActivity extends BaseActivity {

    private ListView lv_data;
    private TextView tv_times;
    private TextView tv_add;
    private TextView title;
    private EditText et_medcinename;
    private TextView tv_take_dosage;
    private TextView tv_usetime;
    private String medcinetag;
    private MyTagAdapter<String> mTagAdapter;
    private FlowTagLayout mTagFlowLayout;
    private MyAddMedcineAdapter adapter;
    /**
     * One entry per dose row, shared with the adapter; the dialogs edit these entries in place and
     * SaveData reads them.
     */
    private ArrayList<MyMedcineAddData> medcineAddData;
    private ArrayList<String> tagLists = new ArrayList<>();
    private String medcinename;
    /**
     * Sent with the save request; initData sets it to "1" and nothing else here changes it.
     */
    private String tagid;
    private MyMedcineAddData myMedcineAddData = new MyMedcineAddData();
    /**
     * count is the row count last read from tv_times, and oldcount is the value before it, so the
     * TextWatcher adds or removes only the difference.
     */
    private int count = 0;
    private int oldcount = 0;
    private ArrayList<MyMedcineAddTagData> tagData = new ArrayList<>();
    private ArrayList<TakeData> takeDatas = new ArrayList<>();
    private TakeData takeData;
    MyMedcineCountDialog myMedcineCountDialog = null;
    String dosage;
    double newdosage;
    /**
     * Unit currently chosen in the dosage dialog; it is reset from the row's saved unit each time
     * the dialog opens.
     */
    String unit = "mg";
    /**
     * Reassigned each time the dosage dialog opens, so the button handlers read the field of the
     * dialog now on screen.
     */
    EditText et_count;
    /**
     * Number of rows missing a time or an amount, recounted on each save; the request is sent only
     * when it is zero.
     */
    private int medcineTruecount = 0;
    private BaseVolley baseVolley;
    private CustomTimePickerDialog timePickerDialog;
    /**
     * Last time parsed from or written to a time view; it seeds the picker when the clicked row
     * has no time yet.
     */
    private int inithour;
    private int intmin;
    private String inttime;


    @Override
    public void setContentView() {
        setContentView(R.layout.activity_myhealthaddmedcine);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("新建高血压用药");
        mTagFlowLayout = (FlowTagLayout) findViewById(R.id.id_tag);
        lv_data = (ListView) findViewById(R.id.lv_data);
        tv_times = (TextView) findViewById(R.id.tv_times);
        tv_add = (TextView) findViewById(R.id.tv_add);
        et_medcinename = (EditText) findViewById(R.id.et_medcinename);
    }

    @Override
    public void initData() {
        tagid = "1";
        baseVolley = new BaseVolley(this);

        medcineAddData = new ArrayList<>();
        adapter = new MyAddMedcineAdapter(this, medcineAddData);
        lv_data.setAdapter(adapter);
        // count is still 0 here, so no rows are added; the call only installs the adapter with its
        // click listener and sizes the list.
        SetList(count);

    }

    /**
     * Passed, with the number 30, to CustomTimePickerDialog in showTimepickdialog; its entries
     * alternate between the two minute strings that onTimeSet can write.
     */
    public String[] time = {"00", "30","00", "30","00", "30","00", "30"};

    @Override
    public void setListener() {
        tv_times.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        tv_times.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text appends a single row and leaves oldcount unchanged.
                if (!StringUtils.isNotEmptyWithTrim(tv_times.getText().toString())) {
                    count = 1;
                    SetList(count);
                    lv_data.setVisibility(View.VISIBLE);
                } else {
                    // Only the difference is applied, so entries already filled in are kept: going
                    // from 3 to 5 appends 2 empty rows, and going from 5 to 2 removes the last 3.
                    count = Integer.parseInt(tv_times.getText().toString());
                    if (count - oldcount > 0) {
                        SetList(count - oldcount);
                    } else if (count - oldcount < 0) {
                        ReMoveList(oldcount - count);
                    }
                    oldcount = count;
                    lv_data.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_left_image:
                this.finish();
                break;
            case R.id.tv_times:
                // A local that shadows the count field; it only seeds the picker, with 1 when
                // tv_times is empty.
                int count;
                if (StringUtils.isNotEmptyWithTrim(tv_times.getText().toString())) {
                    count = Integer.parseInt(tv_times.getText().toString());
                } else {
                    count = 1;
                }
                // Choosing a value writes it into tv_times, which fires the TextWatcher in
                // setListener to resize the row list.
                NumberPickerDialog numberPickerDialog = new NumberPickerDialog(this, new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                        ((TextView) findViewById(R.id.tv_times)).setText(newValue + "");
                    }
                }, 8, 1, 0);

                numberPickerDialog.setCurrentValue(count);
                numberPickerDialog.show();

                break;
            case R.id.tv_add:
                SaveData();
                break;
        }
    }

    /**
     * Appends i empty entries, then wraps the same list in a new adapter, so earlier entries keep
     * their data; the click listener has to be attached to each new adapter.
     */
    public void SetList(int i) {
        for (int j = 0; j < i; j++) {
            myMedcineAddData = new MyMedcineAddData();
            medcineAddData.add(myMedcineAddData);
        }
        adapter = new MyAddMedcineAdapter(this, medcineAddData);
        lv_data.setAdapter(adapter);
        adapter.setMyListener(new MyMedcineCountListener());
        setListViewHeightBasedOnChildren(lv_data);
    }

    /**
     * Removes j entries from the end of the list; j must not exceed the list size, or remove(-1)
     * throws.
     */
    public void ReMoveList(int j) {
        for (int i = 0; i < j; i++) {
            medcineAddData.remove(medcineAddData.size() - 1);
        }
        adapter.notifyDataSetChanged();
        adapter.setMyListener(new MyMedcineCountListener());
        setListViewHeightBasedOnChildren(lv_data);
    }

    /**
     * Sets the ListView's height to the sum of all item heights plus the dividers between them, so
     * every row is laid out at once. For 3 items of 100px with a 2px divider the height becomes
     * 300 + 2 * 2 = 304.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取listview的adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        View listItem = null;
        int measureSpec;
        measureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous item is passed back as the convertView, so one view is reused for
            // measuring every position.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                ViewGroup.LayoutParams para = new ViewGroup.LayoutParams(measureSpec, ViewGroup.LayoutParams.WRAP_CONTENT);
                listItem.setLayoutParams(para);
            }
            // A height spec of 0 is UNSPECIFIED with size 0, so each item reports its natural
            // height.
            listItem.measure(measureSpec, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        // listView.getDividerHeight()获取子项间分隔符占用的高度,listAdapter.getCount()返回数据项的个数
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Reads and writes the row data through tv_take_dosage, so MyMedcineCountListener must set
     * that field before this runs.
     */
    private void ShowMeacineCountDialog() {
        myMedcineCountDialog = new MyMedcineCountDialog(this, new MyMedcineCountDialog.PayDialogListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_cancel:
                        myMedcineCountDialog.dismiss();
                        break;
                    case R.id.tv_ok:

                        // Unparsable text is treated as 0 and is therefore rejected by the check
                        // below.
                        dosage = et_count.getText().toString();
                        double value;
                        try {
                            value = Double.parseDouble(dosage);
                        } catch (NumberFormatException e) {
                            value = 0;
                        }
                        // The amount must be a non-zero number, so an amount below 1 such as
                        // "0.5" is accepted. The display goes through Double, so "2" shows as
                        // "2.0mg".
                        if (StringUtils.isNotEmptyWithTrim(dosage) && value != 0 && StringUtils.isNotEmptyWithTrim(unit)) {


                            tv_take_dosage.setText(Double.parseDouble(dosage) + unit);
                            // The amount and unit go into the row's own data object, which
                            // SaveData later copies into TakeData.
                            MyMedcineAddData data = (MyMedcineAddData) tv_take_dosage.getTag();
                            data.usecount = dosage;
                            data.unit = unit;
                            myMedcineCountDialog.dismiss();
                        } else {
                            Toast.makeText(context, "请完善填写信息", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.tv_add:
                        // Adds 1 to the amount shown, so "2" becomes "3.0"; empty or non-numeric
                        // text is left as it is.
                        dosage = et_count.getText().toString();
                        if (StringUtils.isNotEmptyWithTrim(dosage)) {
                            try {
                                newdosage = Double.parseDouble(dosage);
                            } catch (NumberFormatException e) {
                                break;
                            }
                            dosage = (newdosage + 1) + "";
                            et_count.setText(dosage);
                        }

                        break;
                    case R.id.tv_reduce:
                        // Subtracts 1 only while the result stays above zero: "1.5" becomes "0.5",
                        // while "1" shows a toast and stays.
                        dosage = et_count.getText().toString();
                        if (StringUtils.isNotEmptyWithTrim(dosage)) {
                            try {
                                newdosage = Double.parseDouble(dosage);
                            } catch (NumberFormatException e) {
                                break;
                            }
                            if (newdosage - 1 <= 0) {
                                Toast.makeText(context, "用量不得小于0", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            dosage = (newdosage - 1) + "";
                            et_count.setText(dosage);
                        }
                        break;
                }
            }
        });
        // The views are looked up only after show(), and the button handlers that use et_count run
        // only on later clicks, after it has been assigned.
        myMedcineCountDialog.show();
        myMedcineCountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Display display = this.getWindowManager().getDefaultDisplay();
        int h = display.getHeight();
        int w = display.getWidth();
        WindowManager.LayoutParams params = myMedcineCountDialog.getWindow().getAttributes();
        // Sizes the dialog to 80% of the screen width and 70% of its height, for example 864 x
        // 1344 on a 1080 x 1920 display.
        params.width = (int) (w * 0.8);
        params.height = (int) (h * 0.7);
        myMedcineCountDialog.getWindow().setAttributes(params);

        et_count = (EditText) myMedcineCountDialog.findViewById(R.id.et_count);
        MyRadioGroup radioGroup = (MyRadioGroup) myMedcineCountDialog.findViewById(R.id.rg_unit);
        // Prefills the amount and unit from the clicked row; a row without a unit defaults to mg,
        // and an unrecognised unit leaves unit and the radio check as they were.
        MyMedcineAddData data = (MyMedcineAddData) tv_take_dosage.getTag();
        et_count.setText(data.usecount);
        if (StringUtils.isNotEmptyWithTrim(data.unit)) {
            if ("mg".equals(data.unit)) {
                radioGroup.check(R.id.rb_mg);
                unit = "mg";
            } else if ("ml".equals(data.unit)) {
                radioGroup.check(R.id.rb_ml);
                unit = "ml";
            } else if ("U".equals(data.unit)) {
                radioGroup.check(R.id.rb_U);
                unit = "U";
            } else if ("万U".equals(data.unit)) {
                radioGroup.check(R.id.rb_wanU);
                unit = "万U";
            }
        } else {
            radioGroup.check(R.id.rb_mg);
            unit = "mg";
        }
        // Registered after the initial check() so that prefilling does not go through this
        // listener; unit was already set alongside each check.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_mg) {
                    unit = "mg";
                }
                if (checkedId == R.id.rb_ml) {
                    unit = "ml";
                }
                if (checkedId == R.id.rb_U) {
                    unit = "U";
                }
                if (checkedId == R.id.rb_wanU) {
                    unit = "万U";
                }
            }
        });
    }


    /**
     * Handles clicks on both the dosage and the time view of every row, and v is the clicked view.
     */
    private class MyMedcineCountListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // When v itself carries the searched id, findViewById returns v, so the field matching
            // the clicked view points at that row's view.
            tv_take_dosage = (TextView) v.findViewById(R.id.tv_take_dosage);
            tv_usetime = (TextView) v.findViewById(R.id.tv_usetime);
            switch (v.getId()) {
                case R.id.tv_take_dosage:
                    ShowMeacineCountDialog();


                    break;
                case R.id.tv_usetime:
                    if (StringUtils.isNotEmptyWithTrim(tv_usetime.getText().toString())) {
                        inttime = tv_usetime.getText().toString();
                        // Splits "HH:mm" at the colon, so "08:30" opens the picker at 8 and 30.
                        inithour = Integer.parseInt(inttime.substring(0, inttime.indexOf(":")));
                        intmin = Integer.parseInt(inttime.substring(inttime.indexOf(":") + 1));
                        showTimepickdialog(tv_usetime, inithour, intmin);
                    } else {
                        // 0 hours and 0 minutes count as not chosen yet and open the picker at
                        // 6:00, so a previously chosen 00:00 also gives 6:00 for an empty row.
                        if (inithour == 0 && intmin == 0) {
                            showTimepickdialog(tv_usetime, 6, 0);
                        } else {
                            showTimepickdialog(tv_usetime, inithour, intmin);
                        }

                    }


                    break;

            }
        }
    }

    /**
     * Validates every row, then posts the name, the rows as JSON and tagid; on success it returns
     * RESULT_OK and closes the screen.
     */
    private void SaveData() {
        medcinename = et_medcinename.getText().toString();
        // Cleared first so that tapping save again does not send rows twice.
        takeDatas.clear();
        medcineTruecount = 0;
        for (int i = 0; i < medcineAddData.size(); i++) {
            takeData = new TakeData();
            takeData.take_time = medcineAddData.get(i).usemedcinetime;
            takeData.unit = medcineAddData.get(i).unit;
            takeData.take_dosage = medcineAddData.get(i).usecount;

            takeDatas.add(takeData);
        }
        for (int i = 0; i < takeDatas.size(); i++) {
            // Only the time and the amount are checked; a row without a unit still counts as
            // complete.
            if (StringUtils.isEmptyWithTrim(takeDatas.get(i).take_time) || StringUtils.isEmptyWithTrim(takeDatas.get(i).take_dosage)) {
                medcineTruecount = medcineTruecount + 1;
            }
        }
        if (StringUtils.isNotEmptyWithTrim(medcinename) && StringUtils.isNotEmptyWithTrim(JsonUtils.toJson(takeDatas))
                && StringUtils.isNotEmptyWithTrim(tagid) && medcineTruecount == 0) {
            baseVolley.ADDMyMedcine(medcinename, JsonUtils.toJson(takeDatas), tagid, new BaseVolley.ResponseListener<MyMedcineData[]>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request shows the error's message, and a response that is not a
                    // success shows nothing.
                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Result<MyMedcineData[]> response) {
                    if (response.isSuccess()) {
                        showSuccessNotify("添加成功");
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        } else {
            Toast.makeText(context, "请完善用药信息", Toast.LENGTH_SHORT).show();
        }
    }

    // 时间的弹出
    private void showTimepickdialog(final TextView tv, int hour, int mon) {
        // onTimeSet writes the chosen time into tv as "HH:mm" and into the row data, and remembers
        // it in inithour and intmin for the next empty row.
        timePickerDialog = new CustomTimePickerDialog(this, 3, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String inith = hourOfDay + "";
                // Pads single-digit hours, so 7 becomes "07".
                if (hourOfDay < 10) {
                    inith = "0" + hourOfDay;
                }
                String initmin;
                // Minute 30 gives 0.5, which is written as "30"; minute 0 gives 0.0, which is
                // written as "00".
                double divNum = StringUtils.div(minute, 60.0, 1);//保留一位小数
                String s = divNum + "";
                if (s.contains(".5")) {
                    initmin = "30";
                } else {
                    initmin = "00";
                }
                tv.setText(inith + ":" + initmin);
                inithour = Integer.parseInt(inith);
                intmin = Integer.parseInt(initmin);
                // Looks up the row through tv_usetime, the view that every call in this class
                // passes in as tv.
                MyMedcineAddData myMedcineAddData = (MyMedcineAddData) tv_usetime.getTag();
                myMedcineAddData.usemedcinetime = inith + ":" + initmin;
            }
        }, hour, mon, true, 30, time);
        timePickerDialog.show();
    }

}
