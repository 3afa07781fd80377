/*
 * Shows live body temperature from a Bluetooth multi-parameter device and raises an on-screen and
 * audible warning when a reading crosses the stored high or low limit. Raw bytes arrive in
 * onHeadDataReceived and go to DataParser. Whole packets come back in OnRecvivedPackage, which
 * updates the readout, colours and alarm state through RefreshUi and adds a chart point. The field
 * dialogstautes is shared by RefreshUi, getDeviceInfo and the dialog callbacks, and it decides
 * whether a new warning may appear. findIDs must run before initData, which uses the controller,
 * parser and views that findIDs creates; a one-minute timer counts monitoring time.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.bluetooth.BleController;
import com.solvanex.patient.bluetooth.DataParser;
import com.solvanex.patient.data.DuoCanBaseDeviceCommond;
import com.solvanex.patient.data.TempInfo;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.widget.DynamicLineChartManager;
import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DuoCanTempDataActivity extends BaseActivity implements BleController.StateListener, DataParser.onPackageReceivedListener {
    /**
     * Created in findIDs; it sends commands to the device and reports raw data and connection
     * changes back to this activity as its StateListener.
     */
    private BleController bleController;
    /**
     * Assembles raw Bluetooth bytes into packets and hands each complete one to OnRecvivedPackage.
     */
    private DataParser mDataParser;
    private RadioGroup rg_tempchoose;
    private RadioButton rb_2min, rb_30min, rb_1hour, rb_6hour, rb_12hour;
    private LinearLayout ll_temptop, ll_tempbottom;
    private ImageView leftImage, rightImage;
    private TextView tv_temp, tv_tempdanwei, tv_jianceshijian, tv_temptishi, tv_tempstautes;
    private LineChart lineChart_temp;
    private DynamicLineChartManager dynamicLineChartManager;

    /**
     * Holds the single colour passed to the chart manager as its starting line colour.
     */
    private List<Integer> colour = new ArrayList<>();

    /**
     * Chart span passed to addEntry and ResetData; it starts at 120, matching the preselected
     * two-minute choice, and is changed only by the range radio group.
     */
    private float tempmaxsize = 120;
    private TextView title;
    private TimerTask task;

    /**
     * 高值
     */
    private float highvalue;
    /**
     * 低值
     */
    private float lowvalue;

    private int tempstatues;  //正常为0，高为1，低为2

    /**
     * A warning dialog is offered only while this is 0. A high reading sets it to 1 and a low
     * reading to 2, and either value blocks repeat dialogs until a normal reading resets it.
     * Disconnection sets 3, which makes the dialog's OK button close the screen.
     */
    private int dialogstautes = 0; //正常为0，警告为1，低为2，断开为3

    private boolean isHeadYuancheng = false;  //为true时退出不关闭监护参数

    /**
     * Number of timer ticks so far; the handler shows one less than this as elapsed minutes.
     */
    private int time = 0; //时间

    /**
     * Created once per activity and cancelled in onDestroy, so the task scheduled in startMethod1
     * runs for this screen's lifetime only.
     */
    private final Timer timer = new Timer();
    private boolean receiversRegistered;
    /**
     * One dialog instance reused for every high, low and disconnect warning;
     * ShowRecordStautesDialog rewrites its texts and colours each time.
     */
    MyDuocanStartStautesDialog dialog;
    /**
     * Alarm sound, created at the end of initData; once played through, it loops until paused.
     */
    MediaPlayer mediaPlayer;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_duocantempdata);
    }

    @Override
    public void findIDs() {
        ll_temptop = (LinearLayout) findViewById(R.id.ll_temptop);
        ll_tempbottom = (LinearLayout) findViewById(R.id.ll_tempbottom);
        lineChart_temp = (LineChart) findViewById(R.id.lineChart_temp);
        leftImage = (ImageView) findViewById(R.id.bar_left_image);
        rightImage = (ImageView) findViewById(R.id.bar_right_image);
        findViewById(R.id.bar_left_image).setOnClickListener(this);

        // Controller and parser are created here, not in initData, so both exist before initData
        // binds the service.
        bleController = new BleController(this);
        mDataParser = new DataParser(this);

        tv_temp = (TextView) findViewById(R.id.tv_temp);
        tv_tempdanwei = (TextView) findViewById(R.id.tv_tempdanwei);
        tv_jianceshijian = (TextView) findViewById(R.id.tv_jianceshijian);
        tv_temptishi = (TextView) findViewById(R.id.tv_temptishi);
        tv_tempstautes = (TextView) findViewById(R.id.tv_tempstautes);

        rb_2min = (RadioButton) findViewById(R.id.rb_2min);
        rb_30min = (RadioButton) findViewById(R.id.rb_30min);
        rb_1hour = (RadioButton) findViewById(R.id.rb_1hour);
        rb_6hour = (RadioButton) findViewById(R.id.rb_6hour);
        rb_12hour = (RadioButton) findViewById(R.id.rb_12hour);
        rg_tempchoose = (RadioGroup) findViewById(R.id.rg_tempchoose);
    }

    /**
     * Depends on findIDs having run, because it uses bleController and the looked-up views. The
     * dialog and media player are created last, and RefreshUi dereferences both, so packets must
     * not be processed before this method finishes.
     */
    @Override
    public void initData() {

        bleController.bindService(this);
        colour.add(getResources().getColor(R.color.tempnomal));
        //设置探头状态
        tempstatues = 0;

        title = (TextView) findViewById(R.id.bar_title);
        title.setText("多参体温计");
        leftImage.setImageDrawable(getResources().getDrawable(R.drawable.tempnormalrow));
        rightImage.setVisibility(View.VISIBLE);
        rightImage.setImageDrawable(getResources().getDrawable(R.drawable.tempnormal));
        rightImage.setOnClickListener(this);

        // When true, onDestroy leaves device monitoring switched on.
        isHeadYuancheng = getIntent().getBooleanExtra("isHeadYuancheng", false);

        // Reads the stored limits before SetTishi, which prints them.
        TempInfo tempInfo = Preferences.getTempInfo();
        highvalue = tempInfo.highvalue;
        lowvalue = tempInfo.lowvalue;
        SetTishi();
        SetTempBackground(tempstatues);

        dynamicLineChartManager = new DynamicLineChartManager(lineChart_temp, "", colour.get(0), getResources().getColor(R.color.tempnomal));
        // The chart manager must exist before RefreshUi or the range radio group call into it.
        dynamicLineChartManager.setYAxis(40, 20, 5, true);

        // Starts the minute counter now, so the first tick fires at once and shows 0 minutes.
        startMethod1();
        dialog = new MyDuocanStartStautesDialog(DuoCanTempDataActivity.this, new MyDuocanStartStautesDialog.MyDialogListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_ok:

                        if (dialog != null) {
                            // In the disconnected state, OK closes the screen. finish() does not
                            // return early, so the dialog is still dismissed and the state still
                            // becomes 1.
                            if (dialogstautes == 3) {
                                finish();
                            }

                            dialog.dismiss();
                            // State 1 blocks new warnings until a reading falls back inside the
                            // limits and RefreshUi resets the state to 0.
                            dialogstautes = 1;
                        }
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                        }
                        break;
                }
            }
        }, R.layout.dialog_temptishistautes);

        mediaPlayer = MediaPlayer.create(this, R.raw.ring_default);
    }

    private void alert(String string) {
        Log.i("Alert: ", "" + string);
    }

    @Override
    public void setListener() {

        // Each choice sets both the local span and the manager's tempstart to the span in seconds,
        // for example 30 minutes = 1800 and 12 hours = 43200. It then calls ResetData with the
        // normal colour, whatever the current alarm colour is.
        rg_tempchoose.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.rb_2min:
                        tempmaxsize = 120;
                        dynamicLineChartManager.tempstart = 120;
                        dynamicLineChartManager.ResetData(tempmaxsize, getResources().getColor(R.color.tempnomal));
                        break;
                    case R.id.rb_30min:
                        tempmaxsize = 1800;
                        dynamicLineChartManager.tempstart = 1800;
                        dynamicLineChartManager.ResetData(tempmaxsize, getResources().getColor(R.color.tempnomal));
                        break;
                    case R.id.rb_1hour:
                        tempmaxsize = 3600;
                        dynamicLineChartManager.tempstart = 3600;
                        dynamicLineChartManager.ResetData(tempmaxsize, getResources().getColor(R.color.tempnomal));
                        break;
                    case R.id.rb_6hour:
                        tempmaxsize = 21600;
                        dynamicLineChartManager.tempstart = 21600;
                        dynamicLineChartManager.ResetData(tempmaxsize, getResources().getColor(R.color.tempnomal));
                        break;
                    case R.id.rb_12hour:
                        tempmaxsize = 43200;
                        dynamicLineChartManager.tempstart = 43200;
                        dynamicLineChartManager.ResetData(tempmaxsize, getResources().getColor(R.color.tempnomal));
                        break;
                }
            }
        });
    }

    /**
     * The left bar image closes the screen. The right one opens the limit settings with the
     * current limits as extras, and onResume reloads the saved limits on return.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.bar_right_image:
                Intent intent4 = new Intent(DuoCanTempDataActivity.this, DuoCanTempSettingActivity.class);
                startActivity(intent4.putExtra("highvalue", highvalue).putExtra("lowvalue", lowvalue));
                break;
        }
    }

    /**
     * 设置背景颜色
     */
    public void SetTempBackground(int tempstatues) {
        //正常状态
        if (tempstatues == 0) {
            // Codes follow the tempstatues field: 0 normal, 1 high, 2 low. Any other value leaves
            // both backgrounds unchanged.
            ll_temptop.setBackgroundColor(getResources().getColor(R.color.tempzhengchangtop));
            ll_tempbottom.setBackgroundColor(getResources().getColor(R.color.tempzhengchangbottom));
        }
        //高状态
        else if (tempstatues == 1) {
            ll_temptop.setBackgroundColor(getResources().getColor(R.color.temphightop));
            ll_tempbottom.setBackgroundColor(getResources().getColor(R.color.temphighbottom));
        }
        //低状态
        else if (tempstatues == 2) {
            ll_temptop.setBackgroundColor(getResources().getColor(R.color.templowtop));
            ll_tempbottom.setBackgroundColor(getResources().getColor(R.color.templowbottom));
        }
    }


    /**
     * Runs on first start and after every return, for example from the settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag stops a second receiver registration when onResume runs again.
        if (!receiversRegistered) {
            bleController.registerBtReceiver(DuoCanTempDataActivity.this);
            receiversRegistered = true;
        }

        // Each resume schedules another monitoring-on command, sent two seconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bleController.sendCMD(DuoCanBaseDeviceCommond.GetJianHuCanShuOn(), 0);
            }
        }, 2000);
        // Picks up limits that may have been changed on the settings screen, and updates the hint
        // text to match.
        TempInfo tempInfo = Preferences.getTempInfo();
        highvalue = tempInfo.highvalue;
        lowvalue = tempInfo.lowvalue;
        SetTishi();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Turns monitoring off only when isHeadYuancheng is false. It then removes the receiver and
     * service binding set up in onResume and initData, and stops the alarm if it is still
     * sounding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isHeadYuancheng) {
            bleController.sendCMD(DuoCanBaseDeviceCommond.GetJianHuCanShuOff(), 0);
        }

        bleController.unregisterBtReceiver(DuoCanTempDataActivity.this);
        bleController.unbindService(DuoCanTempDataActivity.this);
        // The timer is cancelled here, so its task stops posting minute ticks to the handler
        // after the screen is gone.
        timer.cancel();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

    }

    /**
     * 画图
     */
    public void Draw(float value, float max) {
        // Passes the converted Celsius value and the current span to the chart manager.
        dynamicLineChartManager.addEntry(value, max);
    }

    /**
     * 接收解析后的数据包
     */
    @Override
    public void OnRecvivedPackage(byte[] packData, int packLength) {
        // Only packets with 0x0c at index 2 and 0x0e at index 3 carry a temperature. Byte 10 is
        // read unsigned, so its raw value is 0 to 255. Other packets are ignored.
        if (packData[3] == 0x0e && packData[2] == 0x0c) {
            //取出温度
            Float temp = Float.valueOf(packData[10] & 0xFF);
            // RefreshUi gets the raw value and converts it itself, while Draw gets the already
            // converted value. Both use (raw + 200) / 10, so raw 165 becomes 36.5.
            RefreshUi(temp);
            //画图
            Draw((temp + 200) / 10, tempmaxsize);
        }
    }

    /**
     * 刷新UI
     */
    private void RefreshUi(Float temp) {
        // Same conversion as the chart uses: raw 0 to 255 maps to 20.0 to 45.5. Comparisons are
        // strict, so with highvalue 37.5, raw 175 (37.5) counts as normal and raw 176 (37.6) as
        // high.
        float tempf = (temp + 200) / 10;
        tv_temp.setText(StringUtils.FloatSaveONE(tempf));
        //高于
        if (tempf > highvalue) {
            // The high-state UI is applied on every high reading, but the dialog and sound depend
            // on the state check below.
            tv_tempstautes.setText("当前体温偏高");
            SetTempBackground(1);
            ModelHigh();
            //显示警告dialog
            if (!dialog.isShowing() && dialogstautes == 0) {
                // The dialog appears only when none is already showing and the previous reading
                // was normal. A high reading that follows a low one therefore raises no new
                // dialog.
                ShowRecordStautesDialog("温度异常", "当前测量温度偏高", 1);
                //警告音
                if (!mediaPlayer.isPlaying()) {
                    PlayMusic();
                }

            }
            // Set even when no dialog was shown, so later high readings stay silent until a normal
            // reading arrives.
            dialogstautes = 1;
        }
        //低于
        else if (tempf < lowvalue) {
            // Mirrors the high branch, using the low colours and the low dialog type.
            tv_tempstautes.setText("当前体温偏低");
            SetTempBackground(2);
            ModelLow();
            //显示警告dialog
            if (!dialog.isShowing() && dialogstautes == 0) {
                ShowRecordStautesDialog("温度异常", "当前测量温度偏低", 2);
                //警告音
                if (!mediaPlayer.isPlaying()) {
                    PlayMusic();
                }

            }
            // The value 2 is nonzero, so it blocks further dialogs just as 1 does.
            dialogstautes = 2;
        } else {
            // The state is reset before dismissing, so the dismiss listener sees 0 and leaves it
            // at 0.
            dialogstautes = 0;
            tv_tempstautes.setText("当前体温正常");
            ModelNormal();
            SetTempBackground(0);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Decides from bleController.headconnectstautes and ignores both arguments. A value of 0 shows
     * the disconnect dialog with the high-warning colours, and state 3 makes its OK button finish
     * the activity.
     */
    @Override
    public void getDeviceInfo(boolean isConnected, int statues) {
        //如果断开
        if (bleController.headconnectstautes == 0) {
            dialogstautes = 3;
            ShowRecordStautesDialog("连接异常", "当前设备连接断开", 1);
        }
    }

    /**
     * 集结设备包
     *
     * @param data 设备数据
     */
    @Override
    public void onHeadDataReceived(byte[] data, int length) {
        // Each chunk is passed to the parser, which calls OnRecvivedPackage for every complete
        // packet it assembles.
        mDataParser.ProcessData(data, 0);

    }

    /**
     * 温度提示
     */
    private void SetTishi() {
        // Builds the hint from the float limits, so 37.5 prints as "37.5" and 38 as "38.0".
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append("宝宝体温高于");
        style.append(highvalue + "");
        style.append("或低于");
        style.append(lowvalue + "");
        style.append("时将会提醒您");

        tv_temptishi.setText(style);
    }

    /**
     * 低温度模式
     */
    private void ModelLow() {
        // The limit line is drawn at the low limit truncated to an int, so 35.9 becomes 35.
        dynamicLineChartManager.setLowLimitLine((int) lowvalue, "", getResources().getColor(R.color.templow));
        SetLowTextColor(tv_temptishi, 2);
        SetLowTextColor(tv_tempstautes, 2);
        SetLowTextColor(tv_temp, 2);
        SetLowTextColor(tv_tempdanwei, 2);
        SetLowTextColor(tv_jianceshijian, 2);
        leftImage.setImageDrawable(getResources().getDrawable(R.drawable.templowrow));
        rightImage.setImageDrawable(getResources().getDrawable(R.drawable.templow));
        title.setTextColor(getResources().getColor(R.color.templow));
        rb_2min.setBackground(getResources().getDrawable(R.drawable.rb_shape_left_low));
        rb_30min.setBackground(getResources().getDrawable(R.drawable.rb_shape_center_low));
        rb_1hour.setBackground(getResources().getDrawable(R.drawable.rb_shape_center_low));
        rb_6hour.setBackground(getResources().getDrawable(R.drawable.rb_shape_center_low));
        rb_12hour.setBackground(getResources().getDrawable(R.drawable.rb_shape_right_low));
        rb_2min.setTextColor(getResources().getColorStateList(R.color.temptextcolor));
        rb_30min.setTextColor(getResources().getColorStateList(R.color.temptextcolor));
        rb_1hour.setTextColor(getResources().getColorStateList(R.color.temptextcolor));
        rb_6hour.setTextColor(getResources().getColorStateList(R.color.temptextcolor));
        rb_12hour.setTextColor(getResources().getColorStateList(R.color.temptextcolor));
    }

    /**
     * 正常模式
     */
    private void ModelNormal() {
        // Removes the limit line and restores the normal colours and drawables on every view the
        // high and low modes change.
        dynamicLineChartManager.RemoveLimitLine();
        leftImage.setImageDrawable(getResources().getDrawable(R.drawable.tempnormalrow));
        rightImage.setImageDrawable(getResources().getDrawable(R.drawable.tempnormal));
        title.setTextColor(getResources().getColor(R.color.tempnomal));
        SetLowTextColor(tv_temptishi, 0);
        SetLowTextColor(tv_tempstautes, 0);
        SetLowTextColor(tv_temp, 0);
        SetLowTextColor(tv_tempdanwei, 0);
        SetLowTextColor(tv_jianceshijian, 0);
        rb_2min.setBackground(getResources().getDrawable(R.drawable.rb_shape_left_normal));
        rb_30min.setBackground(getResources().getDrawable(R.drawable.rb_shape_center_normal));
        rb_1hour.setBackground(getResources().getDrawable(R.drawable.rb_shape_center_normal));
        rb_6hour.setBackground(getResources().getDrawable(R.drawable.rb_shape_center_normal));
        rb_12hour.setBackground(getResources().getDrawable(R.drawable.rb_shape_right_normal));
        rb_2min.setTextColor(getResources().getColorStateList(R.color.tempnomal));
        rb_30min.setTextColor(getResources().getColorStateList(R.color.tempnomal));
        rb_1hour.setTextColor(getResources().getColorStateList(R.color.tempnomal));
        rb_6hour.setTextColor(getResources().getColorStateList(R.color.tempnomal));
        rb_12hour.setTextColor(getResources().getColorStateList(R.color.tempnomal));

    }

    /**
     * 高温度模式
     */
    private void ModelHigh() {
        // Same as the low mode but with the high colours. The line again goes through
        // setLowLimitLine at the truncated high limit, so 37.5 becomes 37.
        dynamicLineChartManager.setLowLimitLine((int) highvalue, "", getResources().getColor(R.color.temphigh));
        leftImage.setImageDrawable(getResources().getDrawable(R.drawable.temphighrow));
        rightImage.setImageDrawable(getResources().getDrawable(R.drawable.temphigh));
        title.setTextColor(getResources().getColor(R.color.temphigh));
        SetLowTextColor(tv_temptishi, 1);
        SetLowTextColor(tv_tempstautes, 1);
        SetLowTextColor(tv_temp, 1);
        SetLowTextColor(tv_tempdanwei, 1);
        SetLowTextColor(tv_jianceshijian, 1);
        rb_2min.setBackground(getResources().getDrawable(R.drawable.rb_shape_left_high));
        rb_30min.setBackground(getResources().getDrawable(R.drawable.rb_shape_center_high));
        rb_1hour.setBackground(getResources().getDrawable(R.drawable.rb_shape_center_high));
        rb_6hour.setBackground(getResources().getDrawable(R.drawable.rb_shape_center_high));
        rb_12hour.setBackground(getResources().getDrawable(R.drawable.rb_shape_right_high));
        rb_2min.setTextColor(getResources().getColorStateList(R.color.temptexthighcolor));
        rb_30min.setTextColor(getResources().getColorStateList(R.color.temptexthighcolor));
        rb_1hour.setTextColor(getResources().getColorStateList(R.color.temptexthighcolor));
        rb_6hour.setTextColor(getResources().getColorStateList(R.color.temptexthighcolor));
        rb_12hour.setTextColor(getResources().getColorStateList(R.color.temptexthighcolor));

    }

    /**
     * 设置字体颜色
     */
    private void SetLowTextColor(TextView tv, int type) {
        // Besides the text colour, each call also sets the chart line colour. Callers pass the
        // same type for all five views, so the chart ends in that type's colour. A type outside 0
        // to 2 changes nothing.
        switch (type) {
            case 0:
                tv.setTextColor(getResources().getColor(R.color.tempnomal));
                dynamicLineChartManager.setLineChartColor(getResources().getColor(R.color.tempnomal));
                break;
            case 1:
                tv.setTextColor(getResources().getColor(R.color.temphigh));
                dynamicLineChartManager.setLineChartColor(getResources().getColor(R.color.temphigh));

                break;
            case 2:
                tv.setTextColor(getResources().getColor(R.color.templow));
                dynamicLineChartManager.setLineChartColor(getResources().getColor(R.color.templow));

                break;
        }
    }

    /**
     * Created with the activity on the main thread, so timer messages posted from the timer's
     * thread update the label on the UI thread. Message contents are ignored.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            time++;
            tv_jianceshijian.setText("已监测" + (time - 1) + "分钟");
            super.handleMessage(msg);
        }
    };

    /**
     * Run once from initData. Calling it again would schedule a second task on the same timer and
     * double the count.
     */
    private void startMethod1() {
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // A zero delay and a 60000 ms period give ticks at 0, 1, 2 minutes and so on. The third
        // tick sets time to 3 and shows 2 minutes.
        timer.schedule(task, 0, 60000);
    }

    /**
     * 播放声音
     */
    private void PlayMusic() {
        //开始播放
        mediaPlayer.start();
        // The first playback runs once. Its completion restarts it and turns on looping, so the
        // sound repeats until the dialog's OK button or its dismissal pauses it.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                //播放完成之后再次播放
                mediaPlayer.start();
                //循环播放
                mediaPlayer.setLooping(true);
            }
        });
    }

    /**
     * Shared by the high, low and disconnect warnings. type 1 colours the OK and message text with
     * the high colour and type 2 with the low colour; any other type keeps the layout colours.
     */
    public void ShowRecordStautesDialog(String ttitle, String messagecontent, final int type) {
        // The dismiss listener is replaced on every call. Any dismiss, including the one RefreshUi
        // makes when the reading becomes normal, pauses the sound and sets state 1 unless the
        // state is 0. The normal branch has already set state 0, so that dismissal leaves the
        // state at 0.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mediaPlayer.pause();
                if (dialogstautes != 0) {
                    dialogstautes = 1;
                }
            }
        });
        // Showing on a finishing activity is skipped, but the window and views below are still
        // configured.
        if (!this.isFinishing()) {
            dialog.show();
        }
        // Makes the window background transparent so the layout's own shape shows.
        Window dialogWindow = dialog.getWindow();
        //设置透明背景
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        TextView tv_ttitle = (TextView) dialog.findViewById(R.id.tv_tv_ttitle);
        TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);
        if (tv_ttitle != null) {
            tv_ttitle.setText(ttitle);
        }
        TextView tv_message = (TextView) dialog.findViewById(R.id.tv_message);
        if (tv_message != null) {
            tv_message.setText(messagecontent);
        }
        // Colours are set only when both views exist in the dialog layout.
        if (tv_ok != null & tv_message != null) {
            if (type == 1) {
                tv_ok.setTextColor(getResources().getColor(R.color.temphigh));
                tv_message.setTextColor(getResources().getColor(R.color.temphigh));
            } else if (type == 2) {
                tv_ok.setTextColor(getResources().getColor(R.color.templow));
                tv_message.setTextColor(getResources().getColor(R.color.templow));
            }
        }
        //设置显示的宽高
        Display d = getWindowManager().getDefaultDisplay();  // 获取屏幕宽、高用
        int height = d.getHeight();
        int width = d.getWidth();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  // 获取对话框当前的参数值
        // Sizes the dialog from the display: on a 1080 × 1920 screen it becomes 648 × 576.
        p.width = (int) (width * 0.6);    // 宽度设置为屏幕的0.6
        p.height = (int) (height * 0.3);   // 高度设置为屏幕的0.3
        dialog.getWindow().setAttributes(p);
    }


    /**
     * Required by the StateListener interface; this screen handles only head data, so chest data,
     * found devices and scan stop are ignored.
     */
    @Override
    public void onChestDataReceived(byte[] data, int length) {


    }

    @Override
    public void onFoundDevice(BluetoothDevice device) {

    }

    @Override
    public void onScanStop() {

    }
}
