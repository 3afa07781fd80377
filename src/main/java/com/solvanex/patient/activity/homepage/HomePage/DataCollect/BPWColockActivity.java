/*
 * Edits a device's timed measurement windows. A list shows the current windows passed in as
 * "colocklist", two fields hold a start and an end time, and an interval is chosen from a bottom
 * dialog. The add and reset paths fill the starttime, endtime and timenum fields, then call
 * setTime. After a 500 ms delay, setTime builds a command with BaseDeviceCommond.SETSPOTime and
 * sends it through DeviceDetail4BPWActivity.sendCMD. The static instance exposes this screen to
 * other code, and refrsh is the way back: it swaps in the new list, clears the time fields and
 * hides the loading overlay that setTime showed.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.adapter.BPWColockAdapter;
import com.solvanex.patient.bluetooth.BPWBluetoothLeService;
import com.solvanex.patient.data.BPWColockData;
import com.solvanex.patient.data.BaseDeviceCommond;
import com.solvanex.patient.utils.CustomTimePickerDialog;
import com.solvanex.patient.utils.StringUtils;

import java.util.ArrayList;

public class BPWColockActivity extends BaseActivity {


    private ListView lv_colock;
    private TextView tv_setstarttime, tv_setendtime, tv_setjiange, title, tv_reset, tv_addtime;
    private RelativeLayout rl_starttime, rl_endtime, rl_jiange, rl_loading;
    private BPWColockAdapter bpwColockAdapter;
    private ArrayList<BPWColockData> timelist = new ArrayList<>();
    private int hour, minute;
    private String times, starttime, endtime;
    /**
     * Set in initData and cleared in onDestroy, so it is non-null only while this screen exists.
     * Code reaching refrsh through it must check for null first.
     */
    public static BPWColockActivity instance;

    public BPWBluetoothLeService mBluetoothLeService;
    private CustomTimePickerDialog timePickerDialog;
    /**
     * Passed as the last argument of CustomTimePickerDialog in showTimepickdialog; this class
     * reads it nowhere else.
     */
    public String[] time = {"00", "30", "00", "30", "00", "30", "00", "30"};
    /**
     * Slot code written by the reset and add paths. setTime's delayed runnable reads it when the
     * runnable runs, not when setTime is called, so a change within the 500 ms delay is what gets
     * sent.
     */
    public byte timenum;

    public ChooseNumDialog chooseNumDialog = null;
    public ListView lv_chossenum;
    public TextView tv_num;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_bpw_colock);
    }

    @Override
    public void findIDs() {
        lv_colock = (ListView) findViewById(R.id.lv_colock);
        tv_setstarttime = (TextView) findViewById(R.id.tv_setstarttime);
        tv_setendtime = (TextView) findViewById(R.id.tv_setendtime);
        tv_setjiange = (TextView) findViewById(R.id.tv_setjiange);
        rl_starttime = (RelativeLayout) findViewById(R.id.rl_starttime);
        rl_endtime = (RelativeLayout) findViewById(R.id.rl_endtime);
        rl_jiange = (RelativeLayout) findViewById(R.id.rl_jiange);
        title = (TextView) findViewById(R.id.bar_title);
        tv_reset = (TextView) findViewById(R.id.tv_reset);
        tv_addtime = (TextView) findViewById(R.id.tv_addtime);
        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);

    }

    @Override
    public void initData() {
        instance = this;
        mBluetoothLeService = DeviceDetail4BPWActivity.mBluetoothLeService;
        title.setVisibility(View.VISIBLE);
        title.setText("动态血压测量设置");
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        // The starting intent must carry extras holding an ArrayList of BPWColockData under
        // "colocklist"; the adapter is built over that list.
        timelist = (ArrayList<BPWColockData>) getIntent().getExtras().getSerializable("colocklist");
        bpwColockAdapter = new BPWColockAdapter(BPWColockActivity.this, timelist);
        lv_colock.setAdapter(bpwColockAdapter);
    }

    @Override
    public void setListener() {
        rl_starttime.setOnClickListener(this);
        rl_endtime.setOnClickListener(this);
        rl_jiange.setOnClickListener(this);
        tv_reset.setOnClickListener(this);
        tv_addtime.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.rl_starttime:
                // The field text must be digits on both sides of a colon. Without a colon, indexOf
                // gives -1 and substring throws; non-digits make parseInt throw. Example: "22:30"
                // opens the picker at hour 22, minute 30.
                times = tv_setstarttime.getText().toString();
                hour = Integer.parseInt(times.substring(0, times.indexOf(":")));
                minute = Integer.parseInt(times.substring(times.indexOf(":") + 1));
                showTimepickdialog(tv_setstarttime, hour, minute);
                break;
            case R.id.rl_endtime:
                times = tv_setendtime.getText().toString();
                hour = Integer.parseInt(times.substring(0, times.indexOf(":")));
                minute = Integer.parseInt(times.substring(times.indexOf(":") + 1));
                showTimepickdialog(tv_setendtime, hour, minute);
                break;
            case R.id.rl_jiange:
                ShowDialog();
                break;
            case R.id.tv_reset:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("是否恢复默认设置");

                //	设置确定按钮
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset uses fixed values: the window 22:00 to 06:00, slot code 0x12 and
                        // interval 60. They go straight to setTime, skipping the span checks of
                        // the add path.
                        starttime = "22:00";
                        endtime = "06:00";
                        timenum = 0x12;
                        setTime(starttime, endtime, 60);
                        dialog.dismiss();
                    }

                });
                //	设置取消按钮
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                });
                //	监听窗口取消事件
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }

                });

                //	创建窗口对象
                AlertDialog alertDialog = builder.create();

                //	显示窗口对象
                alertDialog.show();
                break;
            case R.id.tv_addtime:
                starttime = tv_setstarttime.getText().toString();
                endtime = tv_setendtime.getText().toString();
                int start_hour = Integer.parseInt(starttime.substring(0, starttime.indexOf(":")));
                int end_hour = Integer.parseInt(endtime.substring(0, endtime.indexOf(":")));

                int start_min = Integer.parseInt(starttime.substring(starttime.indexOf(":") + 1));
                int end_min = Integer.parseInt(endtime.substring(endtime.indexOf(":") + 1));
                // Only a minute value of exactly 30 counts as half an hour; any other minute is
                // dropped. This matches the 00/30 text that the picker callback writes.
                double hour1 = ((start_min == 30) ? (start_hour + 0.5) : start_hour);
                double hour2 = ((end_min == 30) ? (end_hour + 0.5) : end_hour);
                // A window may cross midnight but may span at most 12 hours. 22:00 to 06:00 gives
                // hour1 22 and hour2 6, a difference of 16, so no rule fires and the 8-hour
                // overnight window is accepted. 08:30 to 22:00 gives 13.5 and is rejected. 20:00
                // to 10:00 gives 10, a 14-hour overnight span, and is also rejected. A span of
                // exactly 12 passes both checks.
                if (endtime.equals(starttime)) {
                    Toast.makeText(this, "请选择正确的时间", Toast.LENGTH_SHORT).show();
                } else if ((hour2 > hour1) && (hour2 - hour1 > 12)) {
                    Toast.makeText(this, "结束时间不得大于开始时间12小时", Toast.LENGTH_SHORT).show();
                } else if ((hour2 < hour1) && (hour1 - hour2 < 12)) {
                    Toast.makeText(this, "结束时间不得大于开始时间12小时", Toast.LENGTH_SHORT).show();
                } else {
                    // The slot code follows the current list size; setTime sends it with the window.
                    if (timelist.size() == 1) {
                        timenum = 0X22;
                    } else if (timelist.size() == 2) {
                        timenum = 0X033;
                    } else {
                        timenum = 0X11;
                    }
                    // The interval field holds whatever the choose-number dialog last copied in
                    // (30 or 60) or its initial text, and it must parse as an int.
                    setTime(starttime, endtime, Integer.parseInt(tv_setjiange.getText().toString()));
                }
                break;
            default:
                break;
        }
    }

    public void setTime(final String starttime, final String endtime, final int jiange) {
        // A Handler created without a Looper binds to the calling thread, here the UI thread. The
        // command is therefore built and sent there 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Parsing happens inside the runnable, so malformed time text throws after the
                // delay rather than in the caller of setTime.
                int start_hour = Integer.parseInt(starttime.substring(0, starttime.indexOf(":")));
                int start_min = Integer.parseInt(starttime.substring(starttime.indexOf(":") + 1));
                int end_hour = Integer.parseInt(endtime.substring(0, endtime.indexOf(":")));
                int end_min = Integer.parseInt(endtime.substring(endtime.indexOf(":") + 1));
                byte[] cmd= BaseDeviceCommond.SETSPOTime(
                        start_hour,
                        start_min,
                        end_hour,
                        end_min,
                        timenum,
                        jiange
                );
                DeviceDetail4BPWActivity.sendCMD(cmd, DeviceDetail4BPWActivity.CmdCode.SETSPOTIME);
            }
        }, 500);
        // The overlay appears at once and stays until refrsh sets it back to GONE.
        rl_loading.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the starttime and endtime fields left by the last reset or add, so one of those must
     * have run first. It passes endtime as the first hour/minute pair and starttime as the second,
     * with slot code 0x22 and interval 30.
     */
    public void setSpoTime() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] cmd = BaseDeviceCommond.SETSPOTime(
                        Integer.parseInt(endtime.substring(0, endtime.indexOf(":"))),
                        Integer.parseInt(endtime.substring(endtime.indexOf(":") + 1)),
                        Integer.parseInt(starttime.substring(0, starttime.indexOf(":"))),
                        Integer.parseInt(starttime.substring(starttime.indexOf(":") + 1)),
                        (byte)0x22,
                        30
                );
                DeviceDetail4BPWActivity.sendCMD(cmd, DeviceDetail4BPWActivity.CmdCode.SETSPOTIME);
            }
        }, 500);
    }

    private void ShowDialog() {
        // show() runs the dialog's onCreate, which sets its layout. The list lookup below must
        // therefore come after show(), or it would find nothing.
        chooseNumDialog = new ChooseNumDialog(BPWColockActivity.this);
        chooseNumDialog.show();
        chooseNumDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        lv_chossenum = (ListView) chooseNumDialog.findViewById(R.id.lv_choosenum);
        // Copies the tapped row's number into the interval field, which the add path later parses
        // as the interval in setTime.
        lv_chossenum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_num = (TextView) view.findViewById(R.id.tv_num);
                String str = tv_num.getText().toString();
                tv_setjiange.setText(tv_num.getText().toString());
                chooseNumDialog.dismiss();
            }
        });
        Display d = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        int height = d.getHeight();
        int width = d.getWidth();
        WindowManager.LayoutParams p = chooseNumDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = width;    //宽度设置为屏幕
        // The cast truncates the result; on a 1920-pixel-high display, 1920 × 0.2 gives a height
        // of 384 pixels.
        p.height = (int) (height * 0.2);    //高度设置为屏幕的0.2
        chooseNumDialog.getWindow().setGravity(Gravity.BOTTOM);
        chooseNumDialog.getWindow().setAttributes(p);     //设置生效
    }

    /**
     * 显示时间选择器
     */
    private void showTimepickdialog(final TextView te, int h, int m) {
        int minInter = 30;

        timePickerDialog = new CustomTimePickerDialog(BPWColockActivity.this,//context
                AlertDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view,
                                          int hourOfDay, int minute) {
                        String hour;
                        String min;
                        String time;
                        // Hours below 10 get a leading zero, so 7 becomes "07". The minute becomes
                        // "30" only when the string form of StringUtils.div(minute, 60, 1)
                        // contains ".5", and "00" otherwise. The field therefore always ends in
                        // :00 or :30.
                        hour = (hourOfDay < 10 ? "0" : "") + hourOfDay;
                        min = ((((""+StringUtils.div(minute,60,1))
                                .contains(".5"))
                                ? "30" : "00"));
                        time = hour + ":" + min;
                        te.setText(time);
                    }
                }, h, m, true, minInter, time);//倒数第二个参数设置分钟间隔
        timePickerDialog.show();
    }

    /**
     * 刷新时间列表
     */
    public void refrsh(ArrayList<BPWColockData> timelist) {
        // Builds a new adapter over the new list rather than updating the old one. Both time
        // fields are then reset to "00:00". Because the two times are now equal, pressing add at
        // once hits the equal-times check until a new time is picked.
        this.timelist = timelist;
        bpwColockAdapter = new BPWColockAdapter(BPWColockActivity.this, this.timelist);
        lv_colock.setAdapter(bpwColockAdapter);
        showSuccessNotify("设置成功");
        tv_setstarttime.setText("00:00");
        tv_setendtime.setText("00:00");
        rl_loading.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops it from pointing at a destroyed activity.
        this.instance = null;
    }
}
