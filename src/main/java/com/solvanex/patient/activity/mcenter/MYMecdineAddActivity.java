/*
 * Runs the screen for creating a current-medication entry with a name, a tag, and one to eight
 * dose rows, each holding a time and a dosage. Tags come from the server and are kept in two
 * parallel lists, tagLists for names and tagData for objects, whose indexes also match the
 * children of mTagFlowLayout. A trailing "+" entry opens a panel that creates a tag. An edit mode
 * lets tags of type "2" be renamed or deleted. Picking a count in tv_times adds or removes rows
 * through a text watcher, and the row dialogs write time, dosage and unit into each row's
 * MyMedcineAddData. SaveData turns the rows into TakeData, serialises them to JSON and sends them.
 */
package com.solvanex.patient.activity.mcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.solvanex.patient.widget.TagFlow.OnTagSelectListener;

import java.util.ArrayList;
import java.util.List;

public class MYMecdineAddActivity extends BaseActivity {
    private TextView title;
    private FlowTagLayout mTagFlowLayout;
    private BaseVolley baseVolley;
    private MyTagAdapter<String> mTagAdapter;
    private ArrayList<String> tagLists = new ArrayList<String>();
    /**
     * count is the number of dose rows wanted, parsed from tv_times. oldcount is the count last
     * applied to medcineAddData, so the watcher only adds or removes the difference.
     */
    private int count = 0;
    private int oldcount = 0;
    /**
     * Name of the last selected tag; the value "+" marks the entry that opens the create-tag
     * panel.
     */
    private String medcinetag;
    /**
     * Holds the same entries as tagLists in the same order. Index i here is assumed to be child i
     * of mTagFlowLayout, so both lists must always be changed together.
     */
    private ArrayList<MyMedcineAddTagData> tagData = new ArrayList<MyMedcineAddTagData>();
    private MyMedcineAddTagData myMedcineAddTagData;
    private RelativeLayout rl_edittag;
    private ImageView iv_close;
    private TextView tv_sure;
    private EditText et_tag;
    private String newtag;
    private ListView lv_data;
    private TextView tv_times;
    private MyAddMedcineAdapter adapter;
    private ArrayList<MyMedcineAddData> medcineAddData;
    private MyMedcineAddData myMedcineAddData;
    private ImageView iv_edit;
    /**
     * 0 means normal mode and 1 means tag edit mode, where deletable tags show a delete icon and
     * saving is disabled.
     */
    private int editstatue = 0;
    private TextView tv_add;
    /**
     * Id of the selected tag sent with the save. It is "1" by default, and null while nothing is
     * selected or during edit mode; SaveData refuses to send when it is empty.
     */
    private String tagid;
    /**
     * Becomes 1 once AddTag succeeds. From then on, tag reloads and leaving edit mode no longer
     * append the "+" entry.
     */
    private int addstatue = 0;
    private CustomTimePickerDialog timePickerDialog;
    private ArrayList<TakeData> takeDatas = new ArrayList<TakeData>();
    private TakeData takeData;
    private EditText et_medcinename;
    private String medcinename;
    /**
     * Counts the rows that lack a time or a dosage during SaveData; the save is sent only when it
     * is zero.
     */
    private int medcineTruecount = 0;
    MyMedcineCountDialog myMedcineCountDialog = null;
    private TextView tv_take_dosage;
    EditText et_count;
    String dosage;
    double newdosage;
    /**
     * Unit chosen in the dosage dialog, one of "mg", "ml", "U" or "万U". The dialog resets it from
     * the row's stored unit each time it opens.
     */
    String unit = "mg";

    MyFamilyEditNameDialog myFamilyEditNameDialog = null;
    EditText et_name;
    String name;
    private TextView tv_usetime;
    private String inttime;
    /**
     * inithour and intmin hold the last time picked or parsed. They seed the picker when a row has
     * no time yet, and when both are 0 the picker opens at 6:00 instead.
     */
    private int inithour;
    private int intmin;
    /**
     * Number of loaded tags whose type is "2"; iv_edit is shown only when this is above zero.
     */
    private int editstatuecount = 0;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_addmedcine);
    }

    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("新建当前用药");
        mTagFlowLayout = (FlowTagLayout) findViewById(R.id.id_tag);
        rl_edittag = (RelativeLayout) findViewById(R.id.rl_edittag);
        tv_sure = (TextView) findViewById(R.id.tv_sure);
        et_tag = (EditText) findViewById(R.id.et_tag);
        lv_data = (ListView) findViewById(R.id.lv_data);
        tv_times = (TextView) findViewById(R.id.tv_times);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        tv_add = (TextView) findViewById(R.id.tv_add);
        et_medcinename = (EditText) findViewById(R.id.et_medcinename);
    }

    @Override
    public void initData() {
        // Defaulting tagid to "1" lets a save go through even if the user never taps a tag.
        tagid = "1";
        baseVolley = new BaseVolley(this);
        // Sets up the tag adapter and listener and starts the tag request before the dose list is
        // built; the rows do not depend on the tags.
        SetTag();
        medcineAddData = new ArrayList<MyMedcineAddData>();
        adapter = new MyAddMedcineAdapter(this, medcineAddData);
        lv_data.setAdapter(adapter);
        // count is still 0 here, so this adds no rows; it only attaches the adapter and row
        // listener and sizes the list.
        SetList(count);
    }

    @Override
    public void setListener() {
        tv_sure.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tv_times.setOnClickListener(this);
        iv_edit.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        et_tag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The confirm button for a new tag is enabled only while the field holds text that
                // is not blank.
                if (StringUtils.isNotEmptyWithTrim(et_tag.getText().toString())) {
                    tv_sure.setBackgroundResource(R.drawable.bg_btn_download_open_normal);
                    tv_sure.setEnabled(true);
                } else {
                    tv_sure.setBackgroundResource(R.drawable.bg_btn_download_open_pressed);
                    tv_sure.setEnabled(false);
                }
            }
        });
        tv_times.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: choosing 3 rows from 0 adds three blank rows through SetList(3); then
                // choosing 1 removes two from the end through ReMoveList(2), and oldcount becomes
                // 1.
                if (StringUtils.isNotEmptyWithTrim(tv_times.getText().toString())) {
                    count = Integer.parseInt(tv_times.getText().toString());
                    if (count - oldcount > 0) {
                        SetList(count - oldcount);
                    } else if (count - oldcount < 0) {
                        ReMoveList(oldcount - count);
                    }
                    oldcount = count;
                    lv_data.setVisibility(View.VISIBLE);
                } else {
                    // If the text is blank, one more row is added, and oldcount is left as it was.
                    count = 1;
                    SetList(count);
                    lv_data.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.iv_close:
                rl_edittag.setVisibility(View.GONE);
                // Selecting position 0 moves the selection away from "+" after the create panel is
                // closed.
                mTagFlowLayout.setSelectPositon(0);
                break;
            case R.id.tv_sure:
                newtag = et_tag.getText().toString();
                if (StringUtils.isNotEmptyWithTrim(newtag)) {
                    AddTag(newtag);
                } else {
                    Toast.makeText(this, "请输入正确标签名称", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_times:
                // The picker starts at the current count, or at 1 when tv_times is still blank.
                int times = 1;
                if (StringUtils.isNotEmptyWithTrim(tv_times.getText().toString()) == true) {
                    times = Integer.parseInt(tv_times.getText().toString());
                }
                // Writing the picked value into tv_times fires the row-count watcher set in
                // setListener, which resizes the row list.
                new NumberPickerDialog(this, new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        ((TextView) findViewById(R.id.tv_times)).setText(newVal + "");
                    }
                }, 8, 1, 0).setCurrentValue(times).show();
                break;
            case R.id.iv_edit:
                // Entering edit mode first drops a trailing "+" so that only real tags remain.
                // Then, for each tag of type "2", it shows the delete icon on flow-layout child i
                // and makes tapping the label open the rename dialog.
                if (editstatue == 0) {
                    if ("+".equals(tagLists.get(tagLists.size() - 1))) {
                        tagLists.remove(tagLists.size() - 1);
                        tagData.remove(tagData.size() - 1);
                        mTagAdapter.clearAndAddAll(tagLists);
                    }
                    for (int i = 0; i < tagData.size(); i++) {
                        if ("2".equals(tagData.get(i).type)) {
                            View v1 = mTagFlowLayout.getChildAt(i);
                            ImageView iv_tagdelete = (ImageView) v1.findViewById(R.id.iv_tagdelete);
                            TextView tv_tag = (TextView) v1.findViewById(R.id.tv_tag);
                            iv_tagdelete.setVisibility(View.VISIBLE);
                            final TextView finalTv_tag = tv_tag;
                            tv_tag.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The cast expects the adapter to have stored each tag's
                                    // MyMedcineAddTagData as the view's tag.
                                    myMedcineAddTagData = (MyMedcineAddTagData) finalTv_tag.getTag();
                                    ShowEditNameDialog(myMedcineAddTagData);
                                }
                            });
                            final ImageView finalIv_tagdelete = iv_tagdelete;
                            iv_tagdelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    myMedcineAddTagData = (MyMedcineAddTagData) finalIv_tagdelete.getTag();
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                    dialog.setTitle("确定删除此标签");
                                    dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Deletes using the shared myMedcineAddTagData field,
                                            // which holds the tag whose delete icon was tapped
                                            // last.
                                            DeleteTag(myMedcineAddTagData.id);
                                        }
                                    });
                                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {

                                        }
                                    });
                                    dialog.create().show();
                                }
                            });
                        }
                    }
                    iv_edit.setImageDrawable(context.getResources().getDrawable(R.drawable.medcine_sure));
                    editstatue = 1;
                    // Clearing the selection and tagid, and greying out tv_add, keeps a save from
                    // being sent while tags are being edited.
                    mTagFlowLayout.clearAllOption();
                    tagid = null;
                    tv_add.setBackground(getResources().getDrawable(R.drawable.bg_btn_grey_10dp));
                    tv_add.setClickable(false);
                } else {
                    // Leaving edit mode appends "+" again unless a tag has already been created,
                    // hides every delete icon, reselects position 0 and restores tagid to "1".
                    if (addstatue != 1) {
                        this.tagLists.add("+");
                        this.myMedcineAddTagData = new MyMedcineAddTagData();
                        this.myMedcineAddTagData.name = "+";
                        this.tagData.add(myMedcineAddTagData);
                        mTagAdapter.clearAndAddAll(tagLists);
                    }
                    for (int i = 0; i < tagData.size(); i++) {
                        View v1 = mTagFlowLayout.getChildAt(i);
                        ImageView iv_tagdelete = (ImageView) v1.findViewById(R.id.iv_tagdelete);
                        iv_tagdelete.setVisibility(View.GONE);
                    }
                    iv_edit.setImageDrawable(context.getResources().getDrawable(R.drawable.medcine_eidt));
                    editstatue = 0;
                    if (mTagFlowLayout != null) {
                        mTagFlowLayout.setSelectPositon(0);
                    }
                    tagid = "1";
                    tv_add.setBackground(getResources().getDrawable(R.drawable.bg_btn_orange_10dp));
                    tv_add.setClickable(true);
                }
                break;
            case R.id.tv_add:
                SaveData();
                break;
        }
    }

    /**
     * Creates a tag on the server. On success, the last entry, which is expected to be "+", is
     * replaced by the new tag; for example, [A, B, +] becomes [A, B, New]. Because addstatue
     * becomes 1, "+" is not appended again. Request errors are ignored.
     */
    private void AddTag(String newtag) {
        baseVolley.AddMyMedcineTag(newtag, new BaseVolley.ResponseListener<MyMedcineAddTagData>() {
            @Override
            public void onErrorResponse(VolleyError e) {

            }

            @Override
            public void onResponse(Result<MyMedcineAddTagData> response) {
                if (response.isSuccess()) {
                    addstatue = 1;
                    tagLists.remove(tagLists.size() - 1);
                    tagData.remove(tagData.size() - 1);
                    tagLists.add(response.data.name);
                    tagData.add(response.data);
                    mTagAdapter.clearAndAddAll(tagLists);
                    rl_edittag.setVisibility(View.GONE);
                    iv_edit.setVisibility(View.VISIBLE);
                    tv_add.setBackground(getResources().getDrawable(R.drawable.bg_btn_orange_10dp));
                    tv_add.setClickable(true);
                    tagid = "1";
                }
            }
        });
    }

    /**
     * Builds the tag adapter over tagData, installs the selection listener, then loads the tags
     * from the server. In the listener, when several indexes are selected, the last one sets
     * medcinetag and tagid. Selecting "+" opens the create panel and disables saving, and an empty
     * selection clears the tag.
     */
    private void SetTag() {
        mTagAdapter = new MyTagAdapter<>(this, tagData);
        mTagFlowLayout.setTagCheckedMode(1);
        mTagFlowLayout.setAdapter(mTagAdapter);
        mTagFlowLayout.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
                StringBuilder sb = new StringBuilder();
                if (selectedList != null && selectedList.size() > 0) {
                    for (int index : selectedList) {
                        medcinetag = tagData.get(index).name;
                        tagid = tagData.get(index).id;
                    }
                    if ("+".equals(medcinetag)) {
                        rl_edittag.setVisibility(View.VISIBLE);
                        tv_add.setBackground(getResources().getDrawable(R.drawable.bg_btn_grey_10dp));
                        tv_add.setClickable(false);
                        iv_edit.setVisibility(View.GONE);
                        et_tag.requestFocus();
                    } else {
                        rl_edittag.setVisibility(View.GONE);
                        iv_edit.setVisibility(View.VISIBLE);
                        tv_add.setBackground(getResources().getDrawable(R.drawable.bg_btn_orange_10dp));
                        tv_add.setClickable(true);
                    }
                } else {
                    rl_edittag.setVisibility(View.GONE);
                    iv_edit.setVisibility(View.VISIBLE);
                    tv_add.setBackground(getResources().getDrawable(R.drawable.bg_btn_orange_10dp));
                    tv_add.setClickable(true);
                    medcinetag = null;
                    tagid = null;
                }
            }
        });
        // On success, this rebuilds both lists from the response and appends "+" unless a tag was
        // already created. The type "2" count below runs even when the request fails, over
        // whatever tagData then holds.
        baseVolley.getMyMedcineTagList(new BaseVolley.ResponseListener<MyMedcineAddTagData[]>() {
            @Override
            public void onErrorResponse(VolleyError e) {

            }

            @Override
            public void onResponse(Result<MyMedcineAddTagData[]> response) {
                if (response.isSuccess()) {
                    if (response.data != null) {
                        tagLists.clear();
                        tagData.clear();
                        for (int i = 0; i < response.data.length; i++) {
                            myMedcineAddTagData = new MyMedcineAddTagData();
                            myMedcineAddTagData = response.data[i];
                            tagLists.add(response.data[i].name);
                            tagData.add(myMedcineAddTagData);
                        }
                        if (addstatue != 1) {
                            myMedcineAddTagData = new MyMedcineAddTagData();
                            myMedcineAddTagData.name = "+";
                            tagData.add(myMedcineAddTagData);
                            tagLists.add("+");
                        }
                        if (tagLists != null) {
                            mTagAdapter.onlyAddAll(tagLists);
                        }
                    }
                }
                for (int j = 0; j < tagData.size(); j++) {
                    if ("2".equals(tagData.get(j).type)) {
                        editstatuecount++;
                    }
                }
                if (editstatuecount == 0) {
                    iv_edit.setVisibility(View.GONE);
                } else {
                    iv_edit.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Appends infcount blank rows and builds a new adapter each time, so the row click listener
     * must be set again. The list height is then recomputed to fit every row.
     */
    public void SetList(int infcount) {
        for (int i = 0; i < infcount; i++) {
            myMedcineAddData = new MyMedcineAddData();
            medcineAddData.add(myMedcineAddData);
        }
        adapter = new MyAddMedcineAdapter(this, medcineAddData);
        lv_data.setAdapter(adapter);
        adapter.setMyListener(new MyMedcineCountListener());
        setListViewHeightBasedOnChildren(lv_data);
    }

    /**
     * Removes infcount rows from the end. infcount must not exceed the current row count, or
     * remove(size - 1) throws.
     */
    public void ReMoveList(int infcount) {
        for (int i = 0; i < infcount; i++) {
            medcineAddData.remove(medcineAddData.size() - 1);
        }
        adapter.notifyDataSetChanged();
        adapter.setMyListener(new MyMedcineCountListener());
        setListViewHeightBasedOnChildren(lv_data);
    }

    /**
     * 动态设置ListView的高度
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Measures each row with the adapter and adds the heights, plus one divider between each
        // pair of rows. Example: 3 rows of 100 px with 2 px dividers give 300 + 2 × 2 = 304 px.
        // The adapter must already be set, or nothing changes.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Handles clicks coming from the adapter's rows. View.findViewById returns the view itself
     * when its id matches, so the field that matches the tapped view's id receives that view, and
     * the dialogs then read the row data from its tag.
     */
    private class MyMedcineCountListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            tv_take_dosage = (TextView) v.findViewById(R.id.tv_take_dosage);
            tv_usetime = (TextView) v.findViewById(R.id.tv_usetime);
            switch (v.getId()) {
                case R.id.tv_take_dosage:
                    ShowMeacineCountDialog();
                    break;
                case R.id.tv_usetime:
                    if (StringUtils.isNotEmptyWithTrim(tv_usetime.getText().toString()) == true) {
                        inttime = tv_usetime.getText().toString();
                        // Splits an "HH:mm" text at the colon; for example, "08:30" gives hour 8
                        // and minute 30.
                        inithour = Integer.parseInt(inttime.substring(0, inttime.indexOf(":")));
                        intmin = Integer.parseInt(inttime.substring(inttime.indexOf(":") + 1));
                        showTimepickdialog(tv_usetime, inithour, intmin);
                    } else if (inithour == 0 && intmin == 0) {
                        showTimepickdialog(tv_usetime, 6, 0);
                    } else {
                        showTimepickdialog(tv_usetime, inithour, intmin);
                    }
                    break;
            }
        }
    }

    /**
     * Opens the dosage dialog for the row held in tv_take_dosage. Minus and plus change the amount
     * by 1, the radio group sets unit, and OK writes the dosage and unit into the row's data. The
     * listener reads et_count, which is looked up below after show().
     */
    private void ShowMeacineCountDialog() {
        myMedcineCountDialog = new MyMedcineCountDialog(this, new MyMedcineCountDialog.PayDialogListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_reduce:
                        dosage = et_count.getText().toString();
                        if (StringUtils.isNotEmptyWithTrim(dosage)) {
                            try {
                                newdosage = Double.parseDouble(dosage);
                            } catch (NumberFormatException e) {
                                break;
                            }
                            // Minus applies only if the result stays above 0: 1.5 becomes 0.5, but
                            // 1 would reach 0, so a toast is shown instead.
                            if (newdosage - 1 > 0) {
                                // Joining a double with "" gives text such as "2.0", which is what
                                // appears in the field.
                                dosage = (newdosage - 1)+"";
                                et_count.setText(dosage);
                            } else {
                                Toast.makeText(context, "用量不得小于0", Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    case R.id.tv_cancel:
                        myMedcineCountDialog.dismiss();
                        break;
                    case R.id.tv_ok:
                        dosage = et_count.getText().toString();
                        double value;
                        try {
                            value = Double.parseDouble(dosage);
                        } catch (NumberFormatException e) {
                            value = 0;
                        }
                        // The value is compared as a double, so a dosage below 1 such as 0.5
                        // is accepted, as the minus button allows it; zero or text that is no
                        // number is rejected.
                        if (StringUtils.isNotEmptyWithTrim(dosage) && value!=0 && StringUtils.isNotEmptyWithTrim(unit)) {
                            // Shows, for example, "2.0mg" in the row, while the row data keeps the
                            // raw text that was typed as usecount.
                            tv_take_dosage.setText(Double.parseDouble(dosage) + unit);
                            MyMedcineAddData m = (MyMedcineAddData) tv_take_dosage.getTag();
                            m.usecount = dosage;
                            m.unit = unit;

                            myMedcineCountDialog.dismiss();
                        } else {
                            Toast.makeText(context, "请完善填写信息", Toast.LENGTH_SHORT).show();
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
                            dosage = (newdosage + 1)+"";
                            et_count.setText(dosage);
                        }
                        break;
                }
            }
        });
        myMedcineCountDialog.show();
        // The window is given a transparent background and sized to 80% of the display width and
        // 70% of its height.
        myMedcineCountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        WindowManager m = getWindowManager();
        Display defaultDisplay = m.getDefaultDisplay();
        int h = defaultDisplay.getHeight();
        int w = defaultDisplay.getWidth();
        WindowManager.LayoutParams params = myMedcineCountDialog.getWindow().getAttributes();
        params.width = (int) (w * 0.8);
        params.height = (int) (h * 0.7);
        myMedcineCountDialog.getWindow().setAttributes(params);
        et_count = (EditText) myMedcineCountDialog.findViewById(R.id.et_count);
        MyRadioGroup rg_unit = (MyRadioGroup) myMedcineCountDialog.findViewById(R.id.rg_unit);
        MyMedcineAddData mdata = (MyMedcineAddData) tv_take_dosage.getTag();
        // The dialog is prefilled from the row's stored dosage and unit. A stored unit that
        // matches none of the four leaves both the radio group and unit unchanged.
        et_count.setText(mdata.usecount);
        if (StringUtils.isNotEmptyWithTrim(mdata.unit)) {
            if ("mg".equals(mdata.unit)) {
                rg_unit.check(R.id.rb_mg);
                unit = "mg";
            } else if ("ml".equals(mdata.unit)) {
                rg_unit.check(R.id.rb_ml);
                unit = "ml";
            } else if ("U".equals(mdata.unit)) {
                rg_unit.check(R.id.rb_U);
                unit = "U";
            } else if ("万U".equals(mdata.unit)) {
                rg_unit.check(R.id.rb_wanU);
                unit = "万U";
            }
        } else {
            rg_unit.check(R.id.rb_mg);
            unit = "mg";
        }
        // Keeps unit in step with the checked radio button, so OK uses whichever unit was picked
        // last.
        rg_unit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
     * Deletes a tag on the server. On success, it reloads the tags and leaves edit mode, turning
     * saving back on; errors are ignored.
     */
    public void DeleteTag(String id) {
        baseVolley.DeleteMyMedcineTag(id, new BaseVolley.ResponseListener<Object>() {
            @Override
            public void onErrorResponse(VolleyError e) {

            }

            @Override
            public void onResponse(Result<Object> response) {
                if (response.isSuccess()) {
                    getNewData();
                    iv_edit.setImageDrawable(context.getResources().getDrawable(R.drawable.medcine_eidt));
                    editstatue = 0;
                    tv_add.setBackground(getResources().getDrawable(R.drawable.bg_btn_orange_10dp));
                    tv_add.setClickable(true);
                }
            }
        });
    }

    /**
     * Renames a tag on the server. On success, it reloads the tags and leaves edit mode in the
     * same way as DeleteTag; errors are ignored.
     */
    public void ReEditTag(String id, String name) {
        baseVolley.ReEditMyMedcineTag(id, name, new BaseVolley.ResponseListener<Object>() {
            @Override
            public void onErrorResponse(VolleyError e) {

            }

            @Override
            public void onResponse(Result<Object> response) {
                if (response.isSuccess()) {
                    getNewData();
                    iv_edit.setImageDrawable(context.getResources().getDrawable(R.drawable.medcine_eidt));
                    editstatue = 0;
                    tv_add.setBackground(getResources().getDrawable(R.drawable.bg_btn_orange_10dp));
                    tv_add.setClickable(true);
                }
            }
        });
    }

    /**
     * Opens the rename dialog. OK with a name that is not blank closes it and sends the rename for
     * the given tag. The window is centred and sized to 80% of the display width and 40% of its
     * height.
     */
    private void ShowEditNameDialog(MyMedcineAddTagData myMedcineAddTagData) {
        myFamilyEditNameDialog = new MyFamilyEditNameDialog(this, new MyFamilyEditNameDialog.PayDialogListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_cancel:
                        myFamilyEditNameDialog.dismiss();
                        break;
                    case R.id.tv_ok:
                        name = et_name.getText().toString();
                        if (StringUtils.isNotEmptyWithTrim(name)) {
                            myFamilyEditNameDialog.dismiss();
                            ReEditTag(myMedcineAddTagData.id, name);
                        } else {
                            Toast.makeText(context, "请填写新的名称", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
        myFamilyEditNameDialog.show();
        et_name = (EditText) myFamilyEditNameDialog.findViewById(R.id.et_name);
        myFamilyEditNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        WindowManager m = getWindowManager();
        Display defaultDisplay = m.getDefaultDisplay();
        int h = defaultDisplay.getHeight();
        int w = defaultDisplay.getWidth();
        WindowManager.LayoutParams params = myFamilyEditNameDialog.getWindow().getAttributes();
        params.width = (int) (w * 0.8);
        params.height = (int) (h * 0.4);
        myFamilyEditNameDialog.getWindow().setGravity(Gravity.CENTER);
        myFamilyEditNameDialog.getWindow().setAttributes(params);
    }

    /**
     * Reloads the tags after a delete or rename. It differs from the load in SetTag in four ways:
     * it resets editstatuecount first, replaces the adapter contents, counts type "2" tags only on
     * success, and resets tagid to "1".
     */
    public void getNewData() {
        baseVolley.getMyMedcineTagList(new BaseVolley.ResponseListener<MyMedcineAddTagData[]>() {
            @Override
            public void onErrorResponse(VolleyError e) {

            }

            @Override
            public void onResponse(Result<MyMedcineAddTagData[]> response) {
                if (response.isSuccess()) {
                    if (response.data != null) {
                        editstatuecount = 0;
                        tagLists.clear();
                        tagData.clear();
                        for (int i = 0; i < response.data.length; i++) {
                            myMedcineAddTagData = new MyMedcineAddTagData();
                            myMedcineAddTagData = response.data[i];
                            tagLists.add(response.data[i].name);
                            tagData.add(myMedcineAddTagData);
                        }
                        if (addstatue != 1) {
                            myMedcineAddTagData = new MyMedcineAddTagData();
                            myMedcineAddTagData.name = "+";
                            tagData.add(myMedcineAddTagData);
                            tagLists.add("+");
                        }
                        if (tagLists != null) {
                            mTagAdapter.clearAndAddAll(tagLists);
                        }
                        for (int j = 0; j < tagData.size(); j++) {
                            if ("2".equals(tagData.get(j).type)) {
                                editstatuecount++;

                            }
                        }
                        if (editstatuecount == 0) {
                            iv_edit.setVisibility(View.GONE);
                        } else {
                            iv_edit.setVisibility(View.VISIBLE);
                        }
                        tagid = "1";
                    }
                }
            }
        });
    }

    /**
     * Copies every row into a TakeData entry with its time, unit and dosage. The save is sent only
     * if the name is not blank, there is at least one row, a tag id is set, and every row has both
     * a time and a dosage; the unit is not checked. On success, the screen returns RESULT_OK and
     * closes; on a request error, the error message is shown.
     */
    private void SaveData() {
        medcinename = et_medcinename.getText().toString();
        takeDatas.clear();
        medcineTruecount = 0;
        for (int j = 0; j < medcineAddData.size(); j++) {
            takeData = new TakeData();
            takeData.take_time = medcineAddData.get(j).usemedcinetime;
            takeData.unit = medcineAddData.get(j).unit;
            takeData.take_dosage = medcineAddData.get(j).usecount;
            takeDatas.add(takeData);
        }
        for (int j = 0; j < takeDatas.size(); j++) {
            if (StringUtils.isEmptyWithTrim(takeDatas.get(j).take_time) || StringUtils.isEmptyWithTrim(takeDatas.get(j).take_dosage)) {
                medcineTruecount++;
            }
        }
        if (StringUtils.isNotEmptyWithTrim(medcinename) && takeDatas.size() > 0 && StringUtils.isNotEmptyWithTrim(tagid) && medcineTruecount == 0) {
            baseVolley.ADDMyMedcine(medcinename, JsonUtils.toJson(takeDatas), tagid, new BaseVolley.ResponseListener<MyMedcineData[]>() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Result<MyMedcineData[]> response) {
                    if (response.isSuccess()) {
                        showSuccessNotify("添加成功");
                        MYMecdineAddActivity.this.setResult(Activity.RESULT_OK);
                        finish();

                    }
                }
            });
        } else {
            Toast.makeText(context, "请完善用药信息", Toast.LENGTH_SHORT).show();
        }
    }

    // Minute values offered by the time picker: 00 or 30
    public String time[] = {"00", "30", "00", "30", "00", "30", "00", "30"};

    /**
     * Opens the time picker at the given start time; 30 and the time array are passed to
     * CustomTimePickerDialog along with the 24-hour flag.
     */
    private void showTimepickdialog(final TextView tv, int inithour, int intmin) {
        timePickerDialog = new CustomTimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                // Pads the hour to two digits, so 7 becomes "07".
                String hourText = hour < 10 ? "0" + hour : "" + hour;
                String minuteText = "";
                // The minute text is "30" when the text of StringUtils.div(minute, 60.0, 1)
                // contains ".5", and "00" otherwise.
                minuteText = ("" + StringUtils.div(minute, 60.0, 1)).contains(".5") ? "30" : "00";
                tv.setText(hourText + ":" + minuteText);
                // Remembers this time so the next picker for a row without a time starts here.
                MYMecdineAddActivity.this.inithour = Integer.parseInt(hourText);
                MYMecdineAddActivity.this.intmin = Integer.parseInt(minuteText);
                // tv is tv_usetime when called from the row listener, so its tag is that row's
                // MyMedcineAddData, which SaveData later reads.
                MyMedcineAddData addData = (MyMedcineAddData) tv_usetime.getTag();
                addData.usemedcinetime = hourText + ":" + minuteText;

            }
        }, inithour, intmin, true, 30, time);
        timePickerDialog.show();
    }
}
