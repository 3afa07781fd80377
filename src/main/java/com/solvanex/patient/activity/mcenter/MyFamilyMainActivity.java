/*
 * Lists the user's family members and handles the actions on each row. getData fetches the list
 * through BaseVolley and refills the datas list that the adapter shows. Adding through
 * MyFamilyAddActivity, unbinding on a long press and renaming through MyFamilyEditNameDialog each
 * call getData again once the server reports success. Row buttons report to MyFamilyClickLIstener,
 * which reads the row's data from the view tag and opens the report screen, the live-reading
 * screen or the rename dialog.
 */
package com.solvanex.patient.activity.mcenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.mcenter.Adapter.MyFamilyMainAdapter;
import com.solvanex.patient.activity.mcenter.Data.MyFamilyMainData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.fragment.MyReportActivity;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.StringUtils;

import java.util.ArrayList;

/**
 * 家人管理
 */
public class MyFamilyMainActivity extends BaseActivity {

    private ImageView barLeftImage;
    private TextView title;
    private TextView rightText;
    private ListView datalist;
    /**
     * Shared with the adapter built in initData. getData clears and refills this same list, so
     * notifyDataSetChanged is enough to redraw it.
     */
    private ArrayList<MyFamilyMainData> datas = new ArrayList<>();
    private MyFamilyMainAdapter adapter;
    private BaseVolley baseVolley;
    private TextView tv_add;
    /**
     * The current rename dialog and its text field. Each call to ShowEditNameDialog replaces both,
     * and the ok handler reads et_name.
     */
    MyFamilyEditNameDialog myFamilyEditNameDialog=null;
    EditText et_name;
    String name;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_myfamilymain);
    }

    @Override
    public void findIDs() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("家人管理");
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        rightText = (TextView) findViewById(R.id.bar_right_text);
        rightText.setText("添加");
        // Stays hidden until getData succeeds; the result handler then shows or hides it together
        // with the list.
        rightText.setVisibility(View.GONE);
        rightText.setOnClickListener(this);
        datalist = (ListView) findViewById(R.id.datalist);
        tv_add = (TextView) findViewById(R.id.tv_add);
    }

    @Override
    public void initData() {
        baseVolley = new BaseVolley(this);
        getData();
        adapter = new MyFamilyMainAdapter(this, datas);
        // Clicks on row buttons come back to MyFamilyClickLIstener, which dispatches them by view
        // id.
        adapter.setMyListener(new MyFamilyClickLIstener());
        datalist.setAdapter(adapter);
    }

    /**
     * Every case casts the clicked view's tag to MyFamilyMainData, so the adapter must tag
     * rl_name, tv_checkrepot and tv_yuanchengjianhu with that row's data. Both target screens
     * receive family_uid as the "uid" extra, and MyFamilyJianHuActivity later parses it as an int.
     */
    private class MyFamilyClickLIstener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_name:
                    MyFamilyMainData myFamilyMainData = (MyFamilyMainData) v.getTag();
                      ShowEditNameDialog(myFamilyMainData);
                    break;
                case R.id.tv_checkrepot:
                    MyFamilyMainData data = (MyFamilyMainData) v.getTag();
                    startActivity(new Intent(MyFamilyMainActivity.this, MyReportActivity.class)
                            .putExtra("uid", data.family_uid)
                            .putExtra("familyname", data.nickname));
                    break;
                case R.id.tv_yuanchengjianhu:
                    MyFamilyMainData familyMainData = (MyFamilyMainData) v.getTag();
                    startActivity(new Intent(MyFamilyMainActivity.this, MyFamilyJianHuActivity.class).putExtra("uid", familyMainData.family_uid));
                    break;
            }
        }
    }


    @Override
    public void setListener() {
        tv_add.setOnClickListener(this);
        // A long press asks for confirmation, then unbinds the pressed row's family_uid. The list
        // refreshes only after the server reports success.
        datalist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MyFamilyMainActivity.this);
                builder.setTitle("请您确认是否删除此条数据?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        unbind(datas.get(position).family_uid);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                builder.create().show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add:
                // Both add entries use request code 1. onActivityResult does not check the code
                // and refreshes on RESULT_OK.
                startActivityForResult(new Intent(MyFamilyMainActivity.this, MyFamilyAddActivity.class), 1);
                break;
            case R.id.bar_right_text:
                startActivityForResult(new Intent(MyFamilyMainActivity.this, MyFamilyAddActivity.class), 1);
                break;
        }
    }

    /**
     * A successful result with non-null data replaces the list and shows both the list view and
     * the top-bar add button; an empty array still counts as success and shows an empty list. A
     * failed result or null data hides both, and a Volley error changes nothing.
     */
    private void getData() {
        baseVolley.getMyFamilyList(new BaseVolley.ResponseListener<MyFamilyMainData[]>() {
            @Override
            public void onResponse(Result<MyFamilyMainData[]> result) {
                if (result.isSuccess() && result.data != null) {
                    datas.clear();
                    for (int i = 0; i < result.data.length; i++) {
                        datas.add(result.data[i]);
                    }
                    rightText.setVisibility(View.VISIBLE);
                    datalist.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                } else {
                    rightText.setVisibility(View.GONE);
                    datalist.setVisibility(View.GONE);
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * On success it shows a notice and refetches the list. On failure or a Volley error the list
     * stays as it is.
     */
    private void unbind(String family_uid) {
        baseVolley.unbindMyFamily(family_uid, new BaseVolley.ResponseListener<Object>() {
            @Override
            public void onResponse(Result<Object> result) {
                if (result != null && result.isSuccess()) {
                    showSuccessNotify("解绑成功");
                    getData();
                }
            }
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

    }
    /**
     * Sends the new name for one member, then follows the same rule as unbind: a notice and a
     * refetch on success only.
     */
    private void EditMyFamilyName(String family_uid,String name) {
        baseVolley.EditMyFamilyName(family_uid,name,new BaseVolley.ResponseListener<Object>() {
            @Override
            public void onResponse(Result<Object> result) {
                if (result != null && result.isSuccess()) {
                    showSuccessNotify("修改成功");
                    getData();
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
        // Any request code refreshes the list when the called screen returned RESULT_OK; a
        // cancelled add leaves the list alone.
        if (resultCode == RESULT_OK) {
            getData();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the rename dialog for one member. Ok sends the name only if
     * StringUtils.isNotEmptyWithTrim accepts it, then closes the dialog; otherwise a toast asks
     * for a name and the dialog stays open.
     */
    private void ShowEditNameDialog(final MyFamilyMainData myFamilyMainData) {
        myFamilyEditNameDialog=new MyFamilyEditNameDialog(this, new MyFamilyEditNameDialog.PayDialogListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.tv_cancel:
                        myFamilyEditNameDialog.dismiss();
                        break;
                    case R.id.tv_ok:
                        name = et_name.getText().toString();
                        if (StringUtils.isNotEmptyWithTrim(name))
                        {
                            EditMyFamilyName(myFamilyMainData.family_uid,name);
                            myFamilyEditNameDialog.dismiss();
                        }else
                        {
                            Toast.makeText(MyFamilyMainActivity.this, "请填写新的姓名", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
        myFamilyEditNameDialog.show();
        // et_name is looked up right after show(), before any button tap can run the ok handler
        // that reads it.
        et_name = (EditText) myFamilyEditNameDialog.findViewById(R.id.et_name);
        myFamilyEditNameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Display d=this.getWindowManager().getDefaultDisplay();
        int height=d.getHeight();
        int width=d.getWidth();
        WindowManager.LayoutParams params=myFamilyEditNameDialog.getWindow().getAttributes();
        // The dialog is sized from the display: on a 1080x1920 screen it becomes 864 wide and 768
        // high, centred, with a transparent window background.
        params.width=(int)(width*0.8);
        params.height=(int)(height*0.4);
        myFamilyEditNameDialog.getWindow().setGravity(Gravity.CENTER);
        myFamilyEditNameDialog.getWindow().setAttributes(params);
    }
}
