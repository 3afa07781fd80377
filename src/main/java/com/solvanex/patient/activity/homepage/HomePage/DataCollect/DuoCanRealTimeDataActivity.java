/*
 * Shows live readings from a two-channel Bluetooth monitor, where channel 0 carries head data and
 * channel 1 chest data, and lets the user switch between a head view and a chest view with a radio
 * group. setContentView creates the BleController and reads the device tag, findIDs wires the
 * radio group and a DataParser, and initData binds the service and picks the starting view. Raw
 * bytes from onHeadDataReceived and onChestDataReceived go through the parser and come back as
 * packages in OnRecvivedPackage, which passes waveform points and numeric values to the head or
 * chest fragment. Picking a view sends stream on/off commands one second later, and onDestroy
 * sends off commands before unregistering and unbinding.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.bluetooth.BleController;
import com.solvanex.patient.bluetooth.DataParser;
import com.solvanex.patient.data.DuoCanBaseDeviceCommond;
import com.solvanex.patient.data.DuoCanData;
import com.solvanex.patient.fragment.ChestFragment;
import com.solvanex.patient.fragment.HeadFragment;
import com.solvanex.patient.utils.Utils;

/**
 * 多参监测实时数据界面
 */
public class DuoCanRealTimeDataActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, BleController.StateListener, DataParser.onPackageReceivedListener {

    private RadioButton rb_chest, rb_head;
    /**
     * One shared object, cleared and refilled for each numeric package in OnRecvivedPackage.
     */
    private DuoCanData duoCanData = new DuoCanData();
    /**
     * Read from the intent in initData; when true, onDestroy leaves the monitoring-parameter
     * stream running on channel 0. The chest flag below does the same for channel 1.
     */
    private boolean isHeadYuancheng = false;
    private boolean isChestYuancheng = false;
    /**
     * Keeps onResume, which runs on every return to the foreground, from registering the receiver
     * more than once; onDestroy also uses it to decide whether to unregister.
     */
    private boolean receiversRegistered;

    Fragment fragment = null;
    private HeadFragment headFragment;
    private ChestFragment chestFragment;
    private RadioGroup rg_duocan;

    private DataParser mDataParser;
    /**
     * Seeded in initData from the container, so a fragment already sitting there is hidden and
     * removed by the first switch.
     */
    private Fragment mCurrentFragment;
    private BleController bleController;
    private final Handler mHandler = new Handler();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private int devicetag;
    @Override
    public void setContentView() {
        setContentView(R.layout.activity_duocanrealtimedata);
        bleController = new BleController(this);

        TextView bar_title = findViewById(R.id.bar_title);
        bar_title.setText("多参监测");
        // Defaults to 3 when the extra is missing; in initData any tag other than 0 or 1 keeps
        // both buttons visible and starts on the head view.
        devicetag = getIntent().getIntExtra("devicetag", 3);
    }


    @Override
    public void findIDs() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);

        rg_duocan = (RadioGroup) findViewById(R.id.rg_duocan);
        rb_head = (RadioButton) findViewById(R.id.rb_head);
        rb_chest = findViewById(R.id.rb_chest);
        rg_duocan.setOnCheckedChangeListener(this);

        mDataParser = new DataParser(this);
    }

    @Override
    public void setListener() {

    }

    @Override
    public void initData() {
        bleController.bindService(this);
        mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.framelayout_ids);
        //选择显示哪个界面
        if (devicetag==0){
            rb_chest.setVisibility(View.GONE);
            rg_duocan.getChildAt(0).setClickable(true);
            rg_duocan.check(R.id.rb_head);
        }
        // Not an else-if: for tag 0 the else branch below also runs and checks the head button
        // again, while tag 1 hides the head button and starts on the chest view.
        if (devicetag==1){
            rb_head.setVisibility(View.GONE);
            rg_duocan.check(R.id.rb_chest);
            rg_duocan.getChildAt(1).setClickable(true);
        }else {
            rg_duocan.getChildAt(0).setClickable(true);
            rg_duocan.check(R.id.rb_head);
        }
        isHeadYuancheng = getIntent().getBooleanExtra("isHeadYuancheng", false);
        isChestYuancheng = getIntent().getBooleanExtra("isChestYuancheng", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiversRegistered) {
            bleController.registerBtReceiver(this);
            receiversRegistered = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image: //返回箭头
                finish();
                break;
            default:
                break;
        }
    }

    //多参监测单选按钮改变事件
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_head: //点击头部实时数据
                // A new fragment is built on every selection, so a view's drawing state is not
                // kept between switches.
                fragment = new HeadFragment();
                headFragment = (HeadFragment) fragment;
                getFragment(fragment);
                //延时1秒执行任务
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Head view: monitoring parameters on for both channels, EEG on for
                        // channel 0 and ECG off for channel 1, sent 1000 ms after the fragment
                        // swap is queued.
                        bleController.sendCMD(DuoCanBaseDeviceCommond.GetJianHuCanShuOn(), 0);
                        bleController.sendCMD(DuoCanBaseDeviceCommond.GetJianHuCanShuOn(), 1);
                        bleController.sendCMD(DuoCanBaseDeviceCommond.GetEEGOn(), 0);
                        bleController.sendCMD(DuoCanBaseDeviceCommond.GetECGOff(), 1);
                    }
                }, 1000);

                break;

            case R.id.rb_chest://点击胸部实时数据
                fragment = new ChestFragment();
                chestFragment = (ChestFragment) fragment;
                getFragment(fragment);
                //延时1秒执行任务
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Chest view: EEG off for channel 0, monitoring parameters on for both
                        // channels and ECG on for channel 1.
                        bleController.sendCMD(DuoCanBaseDeviceCommond.GetEEGOff(), 0);
                        bleController.sendCMD(DuoCanBaseDeviceCommond.GetJianHuCanShuOn(), 0);
                        bleController.sendCMD(DuoCanBaseDeviceCommond.GetJianHuCanShuOn(), 1);
                        bleController.sendCMD(DuoCanBaseDeviceCommond.GetECGOn(), 1);
                    }
                }, 1000);

                break;
        }
    }


    /**
     * Hides and removes the previous fragment and adds the new one in a single transaction. The
     * commit runs later on the main thread, but mCurrentFragment is updated at once, so the next
     * switch removes the right fragment.
     */
    private void getFragment(Fragment fragment) {
        //获取到所有Fragment的管理着fragmentManager
        FragmentManager fragmentManager = getSupportFragmentManager();
        //开启事务
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (mCurrentFragment != null) {
            fragmentTransaction.hide(mCurrentFragment);
            fragmentTransaction.remove(mCurrentFragment);
        }
        //添加Fragment到FrameLayout
        fragmentTransaction.add(R.id.framelayout_ids, fragment);
        //提交事务
        fragmentTransaction.commit();
        //保存当前的Fragment
        mCurrentFragment = fragment;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending delayed command runnables are dropped first, so none of them can turn streams
        // back on after the off commands below.
        mHandler.removeCallbacksAndMessages(null);
        // EEG on channel 0 and ECG on channel 1 are always turned off, whatever view was shown.
        bleController.sendCMD(DuoCanBaseDeviceCommond.GetEEGOff(), 0);
        bleController.sendCMD(DuoCanBaseDeviceCommond.GetECGOff(), 1);

        //原来是否打开连头的实时监测，没打开就先关闭。
        if (!isHeadYuancheng) {
            // The channel 0 parameter stream is stopped only if the intent did not say it was
            // already on.
            bleController.sendCMD(DuoCanBaseDeviceCommond.GetJianHuCanShuOff(), 0);
        }
        //原来是否打开连胸的实时监测，没打开就先关闭。
        if (!isChestYuancheng) {
            bleController.sendCMD(DuoCanBaseDeviceCommond.GetJianHuCanShuOff(), 1);
        }
        // The receivers registered in onResume and the services bound in initData are let go only
        // here, after the last commands have gone out.
        if (receiversRegistered) {
            bleController.unregisterBtReceiver(this);
        }
        bleController.unbindService(this);
    }

    @Override
    public void getDeviceInfo(boolean success, int code) {

    }

    /**
     * 搜索停止
     */
    @Override
    public void onScanStop() {

    }
    /**
     * 扫到蓝牙设备
     */
    @Override
    public void onFoundDevice(BluetoothDevice device) {
    }

    @Override
    public void onHeadDataReceived(byte[] data, int advertise) {
        // The second argument is the track index, 0 for head and 1 for chest; the parser reports
        // finished packages back through OnRecvivedPackage.
        mDataParser.ProcessData(data,0);
    }

    @Override
    public void onChestDataReceived(byte[] data, int advertise) {

        mDataParser.ProcessData(data,1);
    }

    /**
     * 处理接收到的数据
     */

    @Override
    public void OnRecvivedPackage(byte[] data, int track) {

        // Byte 3 selects the package type and byte 2 bounds the payload loop, which reads from
        // index 4 through data[2] inclusive; for example data[2] = 8 draws bytes 4 to 8, five
        // points.
        switch (data[3]) {

            // Type 0x0A carries chest waveform points and 0x0D head waveform points; each point is
            // drawn only if that fragment has been created.
            case 0x0A:
                for (int i = 4; i < data[2] + 1; i++) {
                    if (chestFragment != null) {
                        chestFragment.Draw(Utils.Byte2Int(data[i]));
                    }
                }
                break;

            case 0x0D:
                for (int i = 4; i < data[2] + 1; i++) {
                    if (headFragment != null) {
                        headFragment.Draw(Utils.Byte2Int(data[i]));
                    }

                }
                break;
            // Numeric values: a byte 2 of 0x0C is parsed as head values with FromByteArray, and
            // 0x09 as chest values with ChestRealDataFromByteArray.
            case 0x0E: // 更新界面数值
                if (data[2] == 0x0C) {
                    duoCanData.Clear();
                    duoCanData.FromByteArray(data, 0);
                    if (headFragment != null) {
                        if (duoCanData != null) {
                            headFragment.SetHeadTextValue(duoCanData, this);
                        }
                    }
                }
                if (data[2] == 0x09) {
                    duoCanData.Clear();
                    duoCanData.ChestRealDataFromByteArray(data, 0);
                    if (chestFragment != null) {
                        if (duoCanData != null) {
                            // Both fragments take the parsed object and this activity through the
                            // same SetHeadTextValue call.
                            chestFragment.SetHeadTextValue(duoCanData, this);
                        }
                    }
                }
                break;
        }
    }

}
