/*
 * Lets the user edit one medication entry received through the intent's "data" extra. The editable
 * parts are the name, the take time, the dosage with its unit, and one tag chosen from a tag list
 * loaded from the server. initData fills the views and keeps dosage, unit, id and tagid in fields.
 * The dosage dialog, the time picker and tag selection then update those fields or views, and
 * SaveData reads them back to send the edit request. Selecting a tag named "+" opens an inline
 * panel where a new tag is created on the server and swapped into the list.
 */
package com.solvanex.patient.activity.mcenter;

import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import com.solvanex.patient.widget.TagFlow.FlowTagLayout;
import com.solvanex.patient.widget.TagFlow.MyTagAdapter;
import com.solvanex.patient.widget.TagFlow.OnTagSelectListener;
import com.solvanex.patient.widget.TagFlow.TagAdapter;

import java.util.ArrayList;
import java.util.List;

public class MYMecdineEditActivity extends BaseActivity{

    private TagAdapter<String> mTagAdapter;
    private FlowTagLayout mTagFlowLayout;
    //标签
    private RelativeLayout rl_edittag;
    private EditText et_tag;
    private TextView title,tv_sure;
    private ImageView iv_close;
    /**
     * unit starts as "mg", but initData replaces it with the unit of the entry being edited.
     */
    String medcinename,unit="mg",taketime;//药品名字,单位，服药时间
    /**
     * Hour and minute parsed from the take-time text, used as the time picker's starting value.
     */
    private int intmin,inithour;//时间选择器
    private String inttime;
    private TextView tv_take_dosage,tv_take_time,tv_save;
    private ShowHalfTimeDialog showHalfTimeDialog=new ShowHalfTimeDialog(this);
    private EditText et_medicine_name;//名称
    /**
     * Dosage kept as text; it holds the loaded value until the dosage dialog is confirmed, and it
     * is what SaveData sends.
     */
    String dosage;//用量
    /**
     * Unit picked in the dosage dialog but not yet confirmed; it is copied into unit only when OK
     * is tapped.
     */
    String dialogunit;
    EditText et_count;
    private MyTagAdapter<String> myTagAdapter;
    /**
     * Tag names shown by the adapter, kept in the same order as tag so that one index means the
     * same tag in both lists.
     */
    private ArrayList<String> tagLists;
    private MyMedcineData myMedcineData;
    MyMedcineCountDialog myMedcineCountDialog=null;
    double newdosage;//用量
    private BaseVolley baseVolley;
    private MyMedcineAddTagData myMedcineAddTagData;
    /**
     * Tag records behind the flow layout; the selection callback reads name and id from here by
     * position.
     */
    private ArrayList<MyMedcineAddTagData> tag;
    String medcinetag;
    /**
     * id identifies the entry being edited; tagid is the selected tag's id and is set to null when
     * nothing is selected, which stops SaveData from sending.
     */
    String id,tagid;//标签的id
    private String newtag;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_editmedcine);
    }

    @Override
    public void findIDs() {
       findViewById(R.id.bar_left_image).setOnClickListener(this);
        title=(TextView) findViewById(R.id.bar_title);
        title.setText("编辑当前用药");
        mTagFlowLayout = (FlowTagLayout) findViewById(R.id.id_tag);
        rl_edittag=(RelativeLayout)findViewById(R.id.rl_edittag);
        tv_sure=(TextView)findViewById(R.id.tv_sure);
        et_tag=(EditText)findViewById(R.id.et_tag);
        et_medicine_name=(EditText)findViewById(R.id.et_medicine_name);
        tv_take_time=(TextView)findViewById(R.id.tv_take_time);
        tv_take_dosage=(TextView)findViewById(R.id.tv_take_dosage);
        tv_save=(TextView)findViewById(R.id.tv_save);
        iv_close=(ImageView)findViewById(R.id.iv_close);

    }

    @Override
    public void initData() {
        tag=new ArrayList<>();
         baseVolley = new BaseVolley(this);
        // Every line below reads myMedcineData, so this screen expects the "data" extra to be
        // present.
        myMedcineData=(MyMedcineData)getIntent().getSerializableExtra("data");
        // SetTag starts loading tags before tagid is assigned below; its response handler compares
        // each tag against tagid when it runs.
        SetTag();
        et_medicine_name.setText(myMedcineData.medicine_name);
        tv_take_time.setText(myMedcineData.take_time);
        // Dosage and unit are shown joined together, e.g. "5" and "mg" give "5mg".
        tv_take_dosage.setText(myMedcineData.take_dosage+myMedcineData.unit);
        dosage=myMedcineData.take_dosage;
        unit=myMedcineData.unit;
        id=myMedcineData.id;
        tagid=myMedcineData.label_id;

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
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_left_image:
                this.finish();
                break;
            case R.id.iv_close:
                rl_edittag.setVisibility(View.GONE);
                // Closing the add-tag panel moves the selection back to position 0, so the "+" tag
                // does not stay selected.
                mTagFlowLayout.setSelectPositon(0);
                break;
            case R.id.tv_save:
                SaveData();
                break;
            case R.id.tv_sure://添加
                newtag=et_tag.getText().toString();
                // Only empty or whitespace-only input is rejected; the text is sent exactly as
                // typed, without trimming.
                if (StringUtils.isNotEmptyWithTrim(newtag)){
                    AddTag(newtag);
                }else {
                    Toast.makeText(this,"请输入正确标签名称",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_take_dosage:
                ShowMeacineCountDialog();
                break;
            case R.id.tv_take_time:
                inttime=tv_take_time.getText().toString();
                // Take time is read as "hour:minute" split at the first colon, e.g. "08:30" gives
                // hour 8 and minute 30.
                inithour=Integer.parseInt(inttime.substring(0,inttime.indexOf(":")));
                intmin= Integer.parseInt(inttime.substring(inttime.indexOf(":")+1));
                // The picker writes its result straight into tv_take_time, which SaveData later
                // reads.
                showHalfTimeDialog.showTimepickdialog(tv_take_time, inithour, intmin);
                break;
        }
    }

    private void AddTag(String newtag) {
        // On a failed or error response the panel stays open and both lists are left unchanged.
        baseVolley.AddMyMedcineTag(newtag,new BaseVolley.ResponseListener<MyMedcineAddTagData>() {

            @Override
            public void onResponse(Result<MyMedcineAddTagData> response) {
                if (response.isSuccess()){
                    // This assumes the last entry in tagLists is the "+" placeholder. It is
                    // replaced by the new tag name, so the "+" slot is consumed and not appended
                    // again. The tag data list read by the select callback is updated the same
                    // way, so selection by index matches the shown tags.
                    tagLists.remove(tagLists.size()-1);
                    tagLists.add(response.data.name);
                    tag.remove(tag.size()-1);
                    tag.add(response.data);
                    myTagAdapter.clearAndAddAll(tagLists);
                    rl_edittag.setVisibility(View.GONE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Position of the entry's current tag in the loaded list; it stays 0 when no id matches.
     */
    int tagindex=0;

    private void SetTag() {
        myTagAdapter = new MyTagAdapter<>(this,tag);
        mTagFlowLayout.setTagCheckedMode(1);
        mTagFlowLayout.setAdapter(myTagAdapter);
        mTagFlowLayout.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {

                if (selectedList != null && selectedList.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for(int i : selectedList){
                       medcinetag=tag.get(i).name;
                        tagid=tag.get(i).id;
                    }
                    // Picking "+" only opens the entry panel and focuses its text field; the new
                    // tag is created when tv_sure is tapped.
                    if ("+".equals(medcinetag)){//如果点击的是+，需要添加
                            rl_edittag.setVisibility(View.VISIBLE);
                            et_tag.requestFocus();

                    }else {
                        rl_edittag.setVisibility(View.GONE);
                    }

                } else {
                    // An empty selection clears both the name and the id, so saving is refused
                    // until a tag is picked again.
                    rl_edittag.setVisibility(View.GONE);
                    medcinetag=null;
                    tagid=null;
                }
            }
        });

        // tagLists and tag are filled in the same loop in server order, which keeps their indexes
        // aligned.
        baseVolley.getMyMedcineTagList(new BaseVolley.ResponseListener<MyMedcineAddTagData[]>() {

            @Override
            public void onResponse(Result<MyMedcineAddTagData[]> response) {
                if (response.isSuccess()&&response.data!=null){
                    tagLists=new ArrayList<>();
                    for (int i=0;i<response.data.length;i++){
                        tagLists.add(response.data[i].name);
                        myMedcineAddTagData=new MyMedcineAddTagData();
                        myMedcineAddTagData=response.data[i];
                        tag.add(myMedcineAddTagData);
                        // If several records share the entry's id, the index of the last one is
                        // kept.
                        if (tagid.equals(response.data[i].id))tagindex=i;
                    }
                    if(tagLists!=null)myTagAdapter.onlyAddAll(tagLists);
                    // Preselects the entry's existing tag, or the first tag when no id matched.
                    mTagFlowLayout.setSelectPositon(tagindex);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    //弹出用量dialog
    private void ShowMeacineCountDialog() {
        // All of the dialog's buttons go through this one listener, and each case starts from the
        // current text in et_count.
        myMedcineCountDialog = new MyMedcineCountDialog(MYMecdineEditActivity.this, new MyMedcineCountDialog.PayDialogListener() {

            @Override
            public void onClick(View v) {
                String count = et_count.getText().toString();
                switch (v.getId()) {
                    case R.id.tv_add://增加
                        if (StringUtils.isNotEmptyWithTrim(count)) {
                            try {
                                newdosage = Double.parseDouble(count);
                            } catch (NumberFormatException e) {
                                break;
                            }
                            // Adding works on the parsed double, so "2" becomes "3.0"; text that
                            // fails to parse is left unchanged.
                            count = (newdosage + 1)+"";
                            et_count.setText(count);
                        }
                        break;
                    case R.id.tv_cancel://关闭
                        myMedcineCountDialog.dismiss();
                        break;
                    case R.id.tv_ok://确定
                        // dosage and unit take the dialog values only once they are confirmed.
                        if (StringUtils.isNotEmptyWithTrim(count) && StringUtils.isNotEmptyWithTrim(dialogunit)) {
                            try {
                                // The label shows the parsed number plus the unit, e.g. "2" with
                                // "ml" shows "2.0ml", while dosage keeps the raw text "2".
                                tv_take_dosage.setText(Double.parseDouble(count) + dialogunit);
                            } catch (NumberFormatException e) {
                                Toast.makeText(MYMecdineEditActivity.this.context, "请完善填写信息", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            dosage = count;
                            unit = dialogunit;
                            myMedcineCountDialog.dismiss();
                        } else {
                            Toast.makeText(MYMecdineEditActivity.this.context, "请完善填写信息", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.tv_reduce://减少
                        if (StringUtils.isNotEmptyWithTrim(count)) {
                            try {
                                newdosage = Double.parseDouble(count);
                            } catch (NumberFormatException e) {
                                break;
                            }
                            // A step that would reach zero or below is refused, e.g. 1 stays at 1
                            // while 1.5 becomes 0.5.
                            if (newdosage - 1 <= 0) {
                                Toast.makeText(MYMecdineEditActivity.this.context, "用量不得小于0", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            count = (newdosage - 1)+"";
                            et_count.setText(count);
                        }
                        break;


                }
            }

        });
        myMedcineCountDialog.show();
        // Colour 0 is fully transparent, so no window background is drawn behind the dialog's own
        // layout.
        myMedcineCountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Display d = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        int H = d.getHeight();
        int W = d.getWidth();

        android.view.WindowManager.LayoutParams p = myMedcineCountDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        // The dialog takes 80% of the screen width and 70% of its height, e.g. a 1080x1920 screen
        // gives 864x1344.
        p.width = (int) (W * 0.8); // 宽度设置为屏幕的0.8
        p.height = (int) (H * 0.7); // 高度设置为屏幕的0.7

        myMedcineCountDialog.getWindow().setAttributes(p); // 设置生效
        // et_count is assigned here, after show(), and the button listener reads this field when a
        // button is tapped.
        et_count = (EditText) myMedcineCountDialog.findViewById(R.id.et_count);
        MyRadioGroup rg_unit=(MyRadioGroup)myMedcineCountDialog.findViewById(R.id.rg_unit);
        // The dialog opens on the last confirmed dosage and unit, not on values left over from an
        // earlier cancelled dialog.
        et_count.setText(dosage);
        dialogunit=unit;
        // The radio button matching the current unit is checked; a unit outside these four checks
        // nothing, although dialogunit still holds it.
        if ("mg".equals(unit)){
            rg_unit.check(R.id.rb_mg);
            unit="mg";
        }else if ("ml".equals(unit)){
            rg_unit.check(R.id.rb_ml);
            unit="ml";
        }else if ("U".equals(unit)){
            rg_unit.check(R.id.rb_U);
            unit="U";
        }else if ("万U".equals(unit)){
            rg_unit.check(R.id.rb_wanU);
            unit="万U";
        }
        // The listener is attached after the initial check, so that preselection does not pass
        // through it; dialogunit already holds that unit.
        rg_unit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                    if (i == R.id.rb_mg) {
                        dialogunit = "mg";

                    }
                if (i == R.id.rb_ml) {
                    dialogunit = "ml";



                }
                if (i == R.id.rb_U) {
                    dialogunit = "U";

                }
                if (i == R.id.rb_wanU) {
                    dialogunit = "万U";

                }
            }
        });
    }
    //获取用药后保存
    private void SaveData() {
        medcinename=et_medicine_name.getText().toString();
        taketime=tv_take_time.getText().toString();
        // Every value must be non-blank, tagid included; otherwise nothing is sent and a toast
        // asks the user to complete the entry.
        if (StringUtils.isNotEmptyWithTrim(medcinename)&&StringUtils.isNotEmptyWithTrim(taketime)&&StringUtils.isNotEmptyWithTrim(dosage)&&StringUtils.isNotEmptyWithTrim(unit)&&StringUtils.isNotEmptyWithTrim(tagid)){
            // Only a success response closes the screen; failures and error responses leave it
            // open with no message.
            baseVolley.EditMyMedcineInfo(id,medcinename,taketime,dosage, tagid,unit, new BaseVolley.ResponseListener<Object>() {

                @Override
                public void onResponse(Result<Object> response) {
                    if (response.isSuccess()) {
                        showSuccessNotify("修改成功");
                         setResult(RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }else {
            Toast.makeText(context,"请完善用药信息",Toast.LENGTH_SHORT).show();
        }


    }

}
