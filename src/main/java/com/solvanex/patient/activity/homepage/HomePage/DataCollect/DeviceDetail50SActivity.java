/*
 * Drives a pulse oximeter over Bluetooth LE. The screen scans for the device whose address came in
 * the launching intent, connects, and then runs a chain of device-SDK calls: battery, set time,
 * read time, firmware version, SDK version, data status, device state. From there the user can
 * either watch live SpO2 and pulse or pull the stored record; a pulled record is cached in
 * SharedPreferences, deleted from the device, completed with patient details from MyInfoSubmit,
 * and uploaded as compressed Base64 JSON. Boolean fields shared by the callbacks (mConnected,
 * isRealTime, canreturn, isBack, isCaijiSuccess, startCaiji) coordinate the steps, and a
 * five-minute inactivity timer offers to disconnect.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.DeviceData;
import com.solvanex.patient.data.DeviceTestData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceSpo2Data;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.data.NewResponseDeviceData;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DeviceApi;
import com.solvanex.patient.utils.Base64;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.solvanex.patient.utils.Utils;
import com.solvanex.patient.widget.CircleProgressbar;
import com.valberia.cms50s.code.bean.ResultData;
import com.valberia.cms50s.code.bean.ValberiaSdkProfile;
import com.valberia.cms50s.code.callback.BluetoothSearchCallback;
import com.valberia.cms50s.code.callback.CancelConnectCallback;
import com.valberia.cms50s.code.callback.CommunicateCallback;
import com.valberia.cms50s.code.callback.ConnectCallback;
import com.valberia.cms50s.code.callback.DeleteDataCallback;
import com.valberia.cms50s.code.callback.DeviceStateCallback;
import com.valberia.cms50s.code.callback.GetDeviceBatteryCallback;
import com.valberia.cms50s.code.callback.GetDeviceTimeCallback;
import com.valberia.cms50s.code.callback.GetFirmwareVersionCallback;
import com.valberia.cms50s.code.callback.GetSdkVersionCallback;
import com.valberia.cms50s.code.callback.QueryDataStatusCallback;
import com.valberia.cms50s.code.callback.RealtimeCallback;
import com.valberia.cms50s.code.callback.SetDeviceTimeCallback;
import com.valberia.cms50s.code.connect.ValberiaSdk;

import java.util.ArrayList;

public class DeviceDetail50SActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceDetail50SActivity";
    /**
     * Any broadcast with this action finishes the screen, but only while the receiver is
     * registered, which runs from the end of initData until onDestroy.
     */
    public static final String RECEIVER_ACTION_FINISH_50S = "receiver_action_finish_50s";
    /**
     * 5 * 60 * 1000 = 300000 ms. startOutTime posts the timeout dialog after this delay. Taps on
     * the device image, the switch and the refresh button restart it only while mConnected is
     * true.
     */
    private static final long OUT_TIME_TIME = 5*60*1000L;//超时时间为5分钟

    private NewUser newuser = new NewUser();
    private User user = new User();
    SharedPreferences datasp;
    private NewDeviceAllData allData;
    /**
     * Filled by initData. did holds the address that scan results are matched against, name is the
     * device name with "SpO211" replaced by "PU", and deviceType comes from the name prefix.
     */
    private DeviceData mDeviceData = new DeviceData();
    private DeviceApi mApi = new DeviceApi(this);
    private DeviceTestData allssp = new DeviceTestData();

    private Switch setswitch;
    private TextView tv_spo2, tv_pluse, tv_battery;
    private TextView connection_state;
    private ImageView bar_right_image, iv_device, bar_left_image;
    private TextView device_name, tv_datetime, tv_status, tv_upload;
    private TextView tvDeviceName;//设备名称
    private TextView tvDeviceSN;//设备SN号
    private TextView title;

    /**
     * The one SDK instance that sends every device command in this screen. Its callbacks make
     * their UI changes through runOnUiThread.
     */
    private ValberiaSdk sdk = new ValberiaSdk(this);
    /**
     * Set to true when caijiData sends a communicate request and back to false when that request
     * succeeds or fails. While it is true, caijiData does not send a second request.
     */
    private boolean isCaijiSuccess = false;
    private boolean mGradeOnePlus = false;//一代+
    /**
     * mStartCollectTime and mEndCollectTime bound a collection. Their difference, in milliseconds,
     * is passed to the upload call as the duration.
     */
    private long mStartUploadTime = 0;
    private long mStartCollectTime = 0;
    private long mEndUploadTime = 0;
    private long mEndCollectTime = 0;

    /**
     * Becomes true only on the SDK's NOTIFY_SUCCESS status. ChangStatueView("设备未连接") and onDestroy
     * clear it. Most device actions check it before sending a command.
     */
    private boolean mConnected = false;
    /**
     * Stays true until the first device-time reply arrives. Until then the battery reply leads to
     * setDeviceTime and the time reply leads to the firmware query. After that, the same callbacks
     * only show toasts.
     */
    private boolean isFirstBattery = true;//第一次获取电量用于跳转至同步时间

    static final int COUNTS = 5;//点击数
    static final long DURATION = 10 * 1000;//规定有效时间
    /**
     * Sliding window of the last COUNTS tap times on the device image. The oldest entry is at
     * index 0 and the newest at the end.
     */
    long[] mHits = new long[COUNTS];//记录点击次数用于弹出设备信息的视图
    private String device_version, sdk_version;//设备固件版本及sdk版本

    /**
     * Set to true by caijiData and back to false when the communicate callback succeeds or fails.
     * While it is true, onBackPressed asks for confirmation instead of finishing.
     */
    private boolean canreturn = false;
    private boolean isRealTime = false;//是否正在进行实时显示
    /**
     * Set when the user agrees to leave live mode in order to upload. onRealtimeEnd sees it,
     * starts caijiData and clears it; onFail of the live callback clears it too.
     */
    private boolean startCaiji = false;//是否开始采集数据
    private String datatype; //数据类型：sleepdata 或 nosleepdata

    /**
     * Carries only the inactivity runnable. Every removeCallbacksAndMessages(null) on it cancels
     * that timer.
     */
    private Handler handlerOutTime = new Handler();//超时handler
    /**
     * Carries only the one-minute search runnable. That runnable is removed as soon as the
     * connection succeeds.
     */
    private Handler searchTimeOutHandler = new Handler();//连接超时handler 1分钟无法连接蓝牙时显示设备未连接
    private static final int SEARCH_TIME_OUT = 1 * 60 * 1000;//连接超时时间 单位毫秒
    private BluetoothDevice mCurrentDevice;//当前设备
    private Toast mToast;//提示

    private AlertDialog timeOutAlertDialog;
    /**
     * While it is true, a finished collection is not cached and the data-type dialog is not shown.
     * The cancel listener of the back dialog resets it and then runs those steps itself.
     */
    private boolean isBack = false;//只有当点击返回时 为真
    private ChooseDataTypeDialog chooseDataTypeDialog;//No Sleep or Sleep数据
    private View dianliangTishiLayout, saveTishiLayout;//电量、存储提示边栏
    private TextView dianliangTishiText, saveTishiText;
    private boolean mReceiverRegistered = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Compares the action with equals on intent.getAction(). The filter registered in initData
        // only lets RECEIVER_ACTION_FINISH_50S through.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECEIVER_ACTION_FINISH_50S)) {
                finish();
            }
        }
    };

    /**
     * Scan results are filtered by address, so the only device connected to is the one passed in
     * the intent. Devices whose name is null are ignored before the address is checked.
     */
    public BluetoothSearchCallback bluetoothSearchCallback = new BluetoothSearchCallback() {

        @Override
        public void onSearchError(int i) {
            Log.e(TAG, "搜索错误" + i);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChangStatueView("设备未连接");
                }
            });
        }

        @Override
        public void onValberiaDeviceFound(final ScanResult scanResult) {
            BluetoothDevice bluetoothDevice = scanResult.getDevice();
            if (null == bluetoothDevice.getName()) {
                return;
            }
            Log.e(TAG, bluetoothDevice.getName());
            // Exact, case-sensitive string comparison between the scanned address and
            // mDeviceData.did.
            if (bluetoothDevice.getAddress().equals(mDeviceData.did)) {
                Log.e(TAG, bluetoothDevice.getAddress());
                // When the check passes, the scan is stopped before connect is called. When it
                // fails, the status switches to disconnected and the scan is not stopped.
                if (Utils.isBluetoothAvailable()) {
                    sdk.stopBluetoothSearch();//连接时停止搜索
                    sdk.connect(scanResult, new ConnectCallback() {
                        @Override
                        public void onConnectStatus(int status) {
                            Log.e(TAG, "设备连接状态: " + status);
                            // NOTIFY_SUCCESS is handled as connected, and STATE_DISCONNECTED or
                            // STATE_ABNORMAL_DISCONNECTED as disconnected. Other statuses are only
                            // logged.
                            if (status == ValberiaSdkProfile.NOTIFY_SUCCESS) {//连接成功
                                mConnected = true;
                                Log.e(TAG, "设备连接成功");
                                runOnUiThread(new Runnable() {//UI 相关操作放在ui线程 下同
                                    @Override
                                    public void run() {
                                        ChangStatueView("已连接");
                                        // Removes the pending one-minute timeout so the "not
                                        // connected" text cannot overwrite "已连接" later.
                                        searchTimeOutHandler.removeCallbacksAndMessages(null);//取消连接超时回调
                                        // First call of the setup chain. The battery reply then
                                        // triggers the time sync, because isFirstBattery is still
                                        // true.
                                        sdk.getDeviceBattery(getDeviceBatteryCallback);
                                    }
                                });
                            } else if (status == ValberiaSdkProfile.STATE_DISCONNECTED || status == ValberiaSdkProfile.STATE_ABNORMAL_DISCONNECTED) {
                                //连接断开
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChangStatueView("设备未连接");
                                    }
                                });
                                Log.e(TAG, "设备断开连接");
                            }
                        }
                    });
                } else {
                    ChangStatueView("设备未连接");
                }
            }
        }

        @Override
        public void onSearchComplete() {
            Log.e(TAG, "搜索完成");
        }

    };

    /**
     * Turns the stored record read from the device into the upload payload. The payload is held in
     * allData and used again later by onActivityResult and by the back-dialog path.
     */
    private CommunicateCallback communicateCallback = new CommunicateCallback() {
        @Override
        public void onSuccess(ResultData resultData) {
            // A null record counts as a failure. canreturn is reset so Back leaves the screen
            // directly, but isCaijiSuccess stays true on this path.
            if (null == resultData) {
                showInfoNotify("采集数据错误");
                canreturn = false;
                return;
            }

            resultData.getCheckCode();
            NewDeviceSpo2Data ndsd = new NewDeviceSpo2Data();
            // start_time is the value from DateUtils.StringTOLong divided by 1000. The same
            // number, as text, is the SharedPreferences key for this record.
            ndsd.start_time = DateUtils.StringTOLong(resultData.getStartTime())/1000;
            ndsd.Data = new ArrayList<>();

            int len = resultData.getLength();
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            // Reads index i of both the SpO2 and pulse arrays for each i up to getLength. The two
            // arrays must therefore hold at least that many entries.
            for (int i = 0; i < len; i++) {
                if (!isFirst) {
                    sb.append(",");
                }
                int spo2 = resultData.getSpo2Data()[i];
                int pr = resultData.getPrData()[i];
                sb.append(spo2);
                sb.append(",");
                sb.append(pr);

                isFirst = false;
            }

            // Each sample is written as "spo2,pr" with commas between samples, then split back to
            // ints, so Data ends up interleaved as spo2, pr, spo2, pr. For two samples (97,72) and
            // (96,70) the text is "97,72,96,70" and Data holds [97,72,96,70]. With zero length the
            // text is empty and nothing is parsed.
            String[] dataArr = sb.length() == 0 ? new String[0] : sb.toString().split(",");
            for (int i = 0; i < dataArr.length; i++) {
                ndsd.Data.add(Integer.parseInt(dataArr[i]));
            }

            // Fixed header values written into every record. The remaining fields copy the
            // collection times, the device identity from mDeviceData and the firmware version from
            // the setup chain.
            ndsd.element_num = 2;
            ndsd.verify = "0a4a0a00257d0c00";
            ndsd.associate = 0;
            ndsd.spo2check = 0;
            ndsd.pulsecheck = 0;
            ndsd.calibration_mpr = "0";
            ndsd.mStartCollectTime = mStartCollectTime;
            ndsd.mEndCollectTime = mEndCollectTime;

            ndsd.did = mDeviceData.did;
            ndsd.sn_name = mDeviceData.name;
            ndsd.deviceType = mDeviceData.deviceType;
            ndsd.version = device_version;
            allData = new NewDeviceAllData();
            allData.spos = ndsd;
            allData.key = "spos";
            allData.spos.PatientInfo = new NewPatientInfo();
            // Integer.parseInt throws NumberFormatException if DateUtils.getAge does not return
            // digits. The age, like the other fields here, comes from the user stored in
            // Preferences; onActivityResult overwrites most of them later.
            allData.spos.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newuser.real_info.birthday)));
            allData.spos.PatientInfo.setHeight("" + newuser.real_info.height);
            allData.spos.PatientInfo.setWeight("" + newuser.real_info.weight);
            allData.spos.PatientInfo.setMobile("" + newuser.mobile);
            allData.spos.PatientInfo.setUserName(newuser.nickname);
            allData.spos.PatientInfo.setGender(newuser.real_info.sex + "");
            // Clears the in-flight flag and canreturn so another collection can start and Back now
            // finishes directly. The end time is stamped here, after it has already been copied
            // into ndsd.
            isCaijiSuccess = false;
            mEndCollectTime = System.currentTimeMillis();
            canreturn = false;
            // When Back has opened its confirm dialog, caching and the next dialog are left to
            // that dialog's cancel listener.
            if (!isBack) {//只有点击返回采集数据后，才不执行以下操作
                // The preferences file is named after the user's mobile. The record is written
                // with commit, which is synchronous, before deleteData runs, so the local copy
                // exists before the device copy is removed. UploadResult deletes the key again
                // after a successful upload.
                datasp = getSharedPreferences(user.mobile, Context.MODE_PRIVATE);
                datasp.edit().putString("" + allData.spos.start_time, JsonUtils.toJson(allData)).commit();
                sdk.deleteData(deleteDataCallback);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowChooseDataTypeDialog();
                    }
                });
            }
        }

        @Override
        public void onFail(final int errorCode) {
            Log.e(TAG, "采集数据失败, errorCode = " + errorCode);
            isCaijiSuccess = false;
            canreturn = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (errorCode == 16) {
                        mToast.setText("设备识别到手指插入\n不支持同步数据");
                        mToast.show();
                    }
                    if (mConnected) {
                        sdk.disconnect();
                        ChangStatueView("设备未连接");
                    }
                }
            });
        }
    };

    /**
     * A result of 0 is only logged and 1 shows a toast. onFail shows the code in a toast and logs
     * codes 0, 8 and 9 with their own messages.
     */
    private DeleteDataCallback deleteDataCallback = new DeleteDataCallback() {
        @Override
        public void onSuccess(int result) {
            if (result == 0) {//成功
                Log.e(TAG, "删除数据成功");
            } else if (result == 1) {//失败
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToast.setText("删除数据失败");
                        mToast.show();
                    }
                });
                Log.e(TAG, "删除数据失败");
            }
        }

        @Override
        public void onFail(final int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToast.setText("删除数据失败:" + errorCode);
                    mToast.show();
                }
            });
            if (errorCode == 0) {
                Log.e(TAG, "未进行connect()方法操作");
            } else if (errorCode == 8) {
                Log.e(TAG, "删除脉率数据超时");
            } else if (errorCode == 9) {
                Log.e(TAG, "删除血氧数据超时");
            }
        }
    };

    @Override
    public void setContentView() {
        setContentView(R.layout.device_detail_50s);
    }

    @Override
    public void findIDs() {
        connection_state = findViewById(R.id.connection_state);
        tv_spo2 = findViewById(R.id.tv_spo2);
        tv_battery = findViewById(R.id.tv_battery);
        tv_pluse = findViewById(R.id.tv_pluse);
        setswitch = findViewById(R.id.setswitch);
        tv_upload = findViewById(R.id.tv_upload);
        device_name = findViewById(R.id.device_name);
        tv_datetime = findViewById(R.id.tv_datetime);
        tv_status = findViewById(R.id.tv_status);
        bar_right_image = findViewById(R.id.bar_right_image);
        iv_device = findViewById(R.id.iv_device);
        bar_right_image.setImageDrawable(getResources().getDrawable(R.drawable.refresh));
        bar_right_image.setVisibility(View.VISIBLE);
        bar_left_image = findViewById(R.id.bar_left_image);
        title = findViewById(R.id.bar_title);
        tvDeviceName = findViewById(R.id.tv_devicename);
        tvDeviceSN = findViewById(R.id.device_name);

        iv_device.setImageResource(R.drawable.device_50s);

        dianliangTishiLayout = findViewById(R.id.layout_dianliang_tishi);
        saveTishiLayout = findViewById(R.id.layout_save_tishi);
        dianliangTishiText = findViewById(R.id.dianliang_tishi);
        saveTishiText = findViewById(R.id.save_tishi);

        // The progress notice stays up until ChangStatueView reports a disconnect or the
        // data-status reply hides it.
        showProgressNotify("请稍候...");
    }

    @Override
    public void initData() {

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCurrentDevice = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            if (null == mCurrentDevice) {
                finish();
                return;
            }
            String deviceName = mCurrentDevice.getName();
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = bundle.getString("EXTRA_device_name");
            }
            if (TextUtils.isEmpty(deviceName)) {
                finish();
                return;
            } else {
                mDeviceData.name = deviceName.replace("SpO211", "PU");//替换字符
                mDeviceData.did = mCurrentDevice.getAddress();
                if (deviceName.startsWith("SpO202")) {
                    mDeviceData.deviceType = 1;
                } else if (deviceName.startsWith("SpO209")) {
                    mDeviceData.deviceType = 2;
                } else if (deviceName.startsWith("SpO211")){
                    mDeviceData.deviceType = 17;
                }
            }
            tvDeviceName.setText(R.string.device_4);
            tvDeviceSN.setText(deviceName.replace("SpO211", "PU"));
        }

        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);//初始化提示

        user = Preferences.getUserInfo();
        newuser = Preferences.getUser();

        // Any text other than "设备未连接" makes ChangStatueView enable the switch and the upload
        // button, so both become clickable while the connection is still pending.
        ChangStatueView("连接中");//搜索蓝牙前修改自身界面
        bar_right_image.setOnClickListener(this);
        bar_left_image.setOnClickListener(this);
        title.setVisibility(View.VISIBLE);
        title.setText("数据采集");
        // Starts the scan whose results go to bluetoothSearchCallback. The second argument is
        // passed to the SDK as 0.
        sdk.startBluetoothSearch(bluetoothSearchCallback, 0);//开始搜索设备

        // After 60000 ms without a connection, the status changes to disconnected. The runnable
        // only updates the view; it does not stop the scan.
        searchTimeOutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChangStatueView("设备未连接");
            }
        }, SEARCH_TIME_OUT);//1分钟之内未连接蓝牙 提示用户操作

        IntentFilter filter = new IntentFilter();
        filter.addAction(RECEIVER_ACTION_FINISH_50S);
        registerReceiver(mReceiver, filter);
        // Records that registration happened, so onDestroy only unregisters a receiver that was
        // actually registered.
        mReceiverRegistered = true;
    }

    @Override
    public void setListener() {
        tv_upload.setOnClickListener(this);

        iv_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap restarts the inactivity timer only while connected, and it always feeds
                // the five-tap counter below.
                if (mConnected)
                    startOutTime();
                //规定时间内连续点击COUNTS次弹出设备信息
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                // Example: five taps at 0, 2, 4, 6 and 8 s leave mHits[0] at 0 s, which is within
                // 10 s of the last tap, so the dialog opens. The dialog also needs device_version
                // and sdk_version, which only exist after the setup chain has reached the SDK
                // version step.
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION) && StringUtils.isNotEmptyWithTrim(device_version) && StringUtils.isNotEmptyWithTrim(sdk_version)) {
                    ShowSuccessDialog();
                }
            }
        });

        // Turning the switch on starts live data only when connected; otherwise it shows a toast
        // and the switch stays checked. Turning it off always calls stopRealtime and clears
        // isRealTime, and it also runs when code calls setChecked(false).
        setswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//实时体征开关
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mConnected)
                    startOutTime();
                if (isChecked) {
                    if (mConnected) {
                        sdk.startRealtime(realtimeCallback);
                    } else {
                        mToast.setText("请连接设备");
                        mToast.show();
                    }
                } else {
                    sdk.stopRealtime();
                    isRealTime = false;
                }
            }
        });
    }

    MyDeviceInfoDialog myPaySuccessDialog = null;

    /**
     * Resetting mHits means the dialog needs five new taps before it opens again. The version
     * texts are looked up after show(), once the dialog's layout exists. The window is sized to
     * 60% of the screen width and 30% of its height.
     */
    private void ShowSuccessDialog() {
        mHits = new long[COUNTS];//清空已点击次数
        myPaySuccessDialog = new MyDeviceInfoDialog(this, new MyDeviceInfoDialog.PayDialogListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.tv_ok:
                        myPaySuccessDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        myPaySuccessDialog.setCanceledOnTouchOutside(false);
        myPaySuccessDialog.show();
        myPaySuccessDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        TextView tvver = (TextView) myPaySuccessDialog.findViewById(R.id.tv_ver);
        tvver.setText(device_version);
        TextView tvsdk = (TextView) myPaySuccessDialog.findViewById(R.id.tv_sdk);
        tvsdk.setText(sdk_version);
        Display d = this.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        int h = d.getHeight();
        int w = d.getWidth();
        WindowManager.LayoutParams p = myPaySuccessDialog.getWindow().getAttributes(); //获取对话框当前的参数值
        p.width = (int) (w * 0.6);
        p.height = (int) (h * 0.3);
        myPaySuccessDialog.getWindow().setAttributes(p);
    }

    /**
     * Maps the device's numeric status codes to text and colour, green for good states and red for
     * the others. A code not listed here leaves that row as the layout defines it. The custom view
     * is set on the window after show() and sized to 320 by 220 dp through Utils.dip2px.
     */
    private void Show50SDeviceStatusDialog(int battery, int storage, int probe) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_cms50s_device_status, null);
        TextView tv_dianliang = (TextView) view.findViewById(R.id.tv_dianliang_status);
        TextView tv_storage = (TextView) view.findViewById(R.id.tv_save_status);
        TextView tv_zhitao = (TextView) view.findViewById(R.id.tv_zhitao_status);

        if (battery == 0) {
            tv_dianliang.setText("电量正常");
            tv_dianliang.setTextColor(getResources().getColor(R.color.color_green));
        } else if (battery == 1) {
            tv_dianliang.setText("电量不足8小时储存");
            tv_dianliang.setTextColor(getResources().getColor(R.color.color_E5351C));
        } else if (battery == 127) {
            tv_dianliang.setText("电量低，即将关闭");
            tv_dianliang.setTextColor(getResources().getColor(R.color.color_E5351C));
        }

        if (storage == 0) {
            tv_storage.setText("储存空间充足");
            tv_storage.setTextColor(getResources().getColor(R.color.color_green));
        } else if (storage == 1) {
            tv_storage.setText("储存空间不足8小时存储");
            tv_storage.setTextColor(getResources().getColor(R.color.color_E5351C));
        } else if (storage == 2) {
            tv_storage.setText("储存空间已满");
            tv_storage.setTextColor(getResources().getColor(R.color.color_E5351C));
        } else if (storage == 127) {
            tv_storage.setText("不支持储存功能");
            tv_storage.setTextColor(getResources().getColor(R.color.color_E5351C));
        }

        if (probe == 0) {
            tv_zhitao.setText("未识别手指插入");
            tv_zhitao.setTextColor(getResources().getColor(R.color.color_E5351C));
        } else if (probe == 1) {
            tv_zhitao.setText("识别手指插入");
            tv_zhitao.setTextColor(getResources().getColor(R.color.color_green));
        } else if (probe == 2) {
            tv_zhitao.setText("未识别到探头插入");
            tv_zhitao.setTextColor(getResources().getColor(R.color.color_E5351C));
        } else if (probe == 3) {
            tv_zhitao.setText("探头错误");
            tv_zhitao.setTextColor(getResources().getColor(R.color.color_E5351C));
        } else if (probe == 4) {
            tv_zhitao.setText("识别到手指插入，得到测量值");
            tv_zhitao.setTextColor(getResources().getColor(R.color.color_green));
        } else if (probe == 127) {
            tv_zhitao.setText("设备不支持外接探头");
            tv_zhitao.setTextColor(getResources().getColor(R.color.color_E5351C));
        }

        Dialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = Utils.dip2px(this, 320);//dp
        params.height = Utils.dip2px(this, 220);//dp
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        window.setContentView(view);
    }

    /**
     * Only the exact text "设备未连接" counts as disconnected. That branch clears mConnected, unchecks
     * the switch if live data is active, disables the switch and upload button, cancels the
     * inactivity timer and hides the progress notice. Any other text turns the controls green and
     * clickable.
     */
    public void ChangStatueView(String msg) {
        if (msg.equals("设备未连接")) {
            mConnected = false;
            tv_status.setBackgroundResource(R.color.grgray);
            if (isRealTime)
                setswitch.setChecked(false);
            setswitch.setClickable(false);
            tv_upload.setBackgroundResource(R.drawable.cancel_circle_bg);
            tv_upload.setClickable(false);
            handlerOutTime.removeCallbacksAndMessages(null);
            hideProgressNotify();
        } else {
            tv_status.setBackgroundResource(R.color.color_green);
            setswitch.setClickable(true);
            tv_upload.setBackgroundResource(R.drawable.maincolor_circle);
            tv_upload.setClickable(true);
        }
        tv_status.setText(msg);
    }

    @Override
    public void onClick(View view) {
        // The upload case first dismisses any timeout dialog and cancels the inactivity timer, so
        // the timer does not fire during a collection. In live mode it asks to stop live data
        // first; otherwise it collects at once.
        switch (view.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.bar_right_image:
                if (mConnected)
                    startOutTime();
                showRefresh(bar_right_image);
                break;
            case R.id.tv_upload:
                if (null != timeOutAlertDialog && timeOutAlertDialog.isShowing()) {//超时提示是否还在，若存在则关闭
                    timeOutAlertDialog.dismiss();
                }
                handlerOutTime.removeCallbacksAndMessages(null);

                if (isRealTime) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("上传提示");
                    builder.setMessage("实时显示模式下不支持上传数据，是否关闭实时显示并上传数据？");
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //若用户选择是 则在实时采集关闭之后会自动进行采集
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unchecking the switch runs its listener, which calls
                                    // stopRealtime. When onRealtimeEnd later sees startCaiji, it
                                    // calls caijiData. The upload button stays disabled in the
                                    // meantime.
                                    startCaiji = true;
                                    setswitch.setChecked(false);
                                    tv_upload.setClickable(false);
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    caijiData();
                }
                break;
        }
    }

    /**
     * Always shows progress and sets canreturn. The communicate request, with a 10000 ms connect
     * timeout, is only sent when no collection is already in flight. The result arrives in
     * communicateCallback.
     */
    private void caijiData() {//采集数据
        Log.e(TAG, "caijiData: " + isCaijiSuccess);
        showProgressNotify("请稍候...");
        canreturn = true;
        if (!isCaijiSuccess) {
            mStartCollectTime = System.currentTimeMillis();
            isCaijiSuccess = true;

            sdk.setConnectTimeout(10000);
            sdk.communicate(communicateCallback);
        }
    }

    /**
     * During setup, the reply shows the time and moves the chain on to the firmware version. After
     * setup, the same reply only confirms a manual sync from the refresh popup.
     */
    public GetDeviceTimeCallback getDeviceTimeCallback = new GetDeviceTimeCallback() {
        @Override
        public void onSuccess(final String time) {
            Log.e(TAG, "设备时间 = " + time);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_datetime.setText(time);
                    if (isFirstBattery) {
                        sdk.getFirmwareVersion(getFirmwareVersionCallback);//获取设备软件版本号
                        isFirstBattery = false;
                    } else {
                        mToast.setText("同步时间成功");
                        mToast.show();
                    }
                }
            });
        }

        @Override
        public void onFail(int i) {
            Log.e(TAG, "同步时间失败：errorCode = " + i);
        }
    };

    /**
     * A result of 0 means the device accepted the time, and the time is read back to show it. Any
     * other result shows the failure toast.
     */
    public SetDeviceTimeCallback setDeviceTimeCallback = new SetDeviceTimeCallback() {
        @Override
        public void onSuccess(int result) {
            Log.e(TAG, "对时码 = " + result);
            if (result == 0) {
                sdk.getDeviceTime(getDeviceTimeCallback);
            } else {
                mToast.setText("同步时间失败");
                mToast.show();
            }
        }

        @Override
        public void onFail(int i) {
            Log.e(TAG, "设置时间失败：errorCode = " + i);
        }
    };

    /**
     * Values above 100 are shown as charging; 85, for example, is shown as "85%". During setup the
     * reply moves the chain on to setDeviceTime; after setup it only confirms a manual refresh.
     */
    public GetDeviceBatteryCallback getDeviceBatteryCallback = new GetDeviceBatteryCallback() {
        @Override
        public void onSuccess(final int battery) {
            Log.e(TAG, "设备剩余电量 = " + battery);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (battery > 100) {
                        tv_battery.setText("充电中");
                    } else {
                        tv_battery.setText(battery + "%");
                    }

                    if (isFirstBattery) {
                        sdk.setDeviceTime(setDeviceTimeCallback);
                    } else {
                        mToast.setText("同步电量成功");
                        mToast.show();
                    }
                }
            });
        }

        @Override
        public void onFail(int i) {
            Log.e(TAG, "同步电量失败：errorCode = " + i);
        }
    };

    /**
     * Stores the firmware version for the upload payload and the info dialog, then asks for the
     * SDK version.
     */
    public GetFirmwareVersionCallback getFirmwareVersionCallback = new GetFirmwareVersionCallback() {

        @Override
        public void onSuccess(String version) {
            Log.e(TAG, "固件版本号 = " + version);
            device_version = version;
            sdk.getSdkVersion(getSdkVersionCallback);
        }

        @Override
        public void onFail(int i) {
            Log.e(TAG, "获取固件版本失败 i = " + i);
        }
    };

    /**
     * Stores the SDK version, the last value the five-tap dialog needs, then queries whether the
     * device holds stored data.
     */
    public GetSdkVersionCallback getSdkVersionCallback = new GetSdkVersionCallback() {

        @Override
        public void onSuccess(String sdkVersion) {
            Log.e(TAG, "sdk版本号 = " + sdkVersion);
            sdk_version = sdkVersion;
            sdk.queryDataStatus(queryDataStatusCallback);
        }

    };

    /**
     * Always asks for the device state first, which fills the warning banners. A result of 0 only
     * hides progress. A result of 1 starts live data, checks the switch and disables upload.
     * Checking the switch also runs its listener, which calls startRealtime again when connected.
     */
    public QueryDataStatusCallback queryDataStatusCallback = new QueryDataStatusCallback() {
        @Override
        public void onSuccess(int result) {
            sdk.queryDeviceState(deviceStateCallback);
            if (result == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressNotify();
                    }
                });
            } else if (result == 1) {
                sdk.startRealtime(realtimeCallback);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setswitch.setChecked(true);
                        tv_upload.setBackgroundResource(R.drawable.cancel_circle_bg);
                        tv_upload.setClickable(false);
                        hideProgressNotify();
                    }
                });
            }
        }

        @Override
        public void onFail(int errorCode) {
            Log.e(TAG, "查询设备历史数据状态失败, errorCode = " + errorCode);
        }
    };

    /**
     * Shows or hides the battery and storage banners according to the reported codes. Codes not
     * handled here leave a banner as it was, and the probe and vibration values are ignored.
     */
    private DeviceStateCallback deviceStateCallback = new DeviceStateCallback() {
        @Override
        public void onDeviceStatus(final int storage, final int battery, int probe, int vibration) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (battery == 1) {//电量不足
                        dianliangTishiLayout.setVisibility(View.VISIBLE);
                        dianliangTishiText.setText("电量不足，不足8小时储存");
                    } else if (battery == 127) {//电量低，将要关闭
                        dianliangTishiLayout.setVisibility(View.VISIBLE);
                        dianliangTishiText.setText("电量低，即将关机");
                    } else if (battery == 0) {//电量正常
                        dianliangTishiLayout.setVisibility(View.GONE);
                    }

                    if (storage == 1) {
                        saveTishiLayout.setVisibility(View.VISIBLE);
                        saveTishiText.setText("储存空间不足，不足8小时储存");
                    } else if (storage == 2) {
                        saveTishiLayout.setVisibility(View.VISIBLE);
                        saveTishiText.setText("储存空间已满");
                    } else if (storage == 127) {
                        saveTishiLayout.setVisibility(View.VISIBLE);
                        saveTishiText.setText("设备不支持存储功能");
                    } else if (storage == 0) {
                        saveTishiLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onFail(int errorCode) {
            Log.e(TAG, "获取设备状态失败, errorCode = " + errorCode);
        }
    };

    /**
     * isRealTime becomes true with the first live sample. A value of -1 for SpO2 or pulse is shown
     * as "--".
     */
    private RealtimeCallback realtimeCallback = new RealtimeCallback() {
        @Override
        public void onSpo2Data(int i, final int spo2, final int pr, int extra) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isRealTime = true;
                    if (spo2 != -1) {
                        tv_spo2.setText(spo2 + "");
                    } else {
                        tv_spo2.setText("--");
                    }
                    if (pr != -1) {
                        tv_pluse.setText(pr + "");
                    } else {
                        tv_pluse.setText("--");
                    }
                }
            });
        }

        @Override
        public void onRealtimeWaveData(int i, int i1, int i2, int i3, int i4) {

        }

        // Clears isRealTime. If an upload was waiting on the end of live mode, it starts the
        // collection and clears the request flag. The readings are then reset to "--".
        @Override
        public void onRealtimeEnd() {
            Log.e(TAG, "实时数据成功结束");
            isRealTime = false;
            if (startCaiji) {
                caijiData();//开始采集数据
                startCaiji = false;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_spo2.setText("--");
                    tv_pluse.setText("--");
                }
            });
        }


        @Override
        public void onFail(final int i) {
            startCaiji = false;
            isRealTime = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (setswitch.isChecked()) {
                        setswitch.setChecked(false);
                    }
                }
            });
            Log.e(TAG, "实时数据失败, errorCode = " + i);
        }
    };

    public CancelConnectCallback cancelConnectCallback = new CancelConnectCallback() {
        @Override
        public void onFail(int i) {
            Log.e(TAG, "取消设备连接失败, errorCode = " + i);
        }
    };

    /**
     * The popup offers a battery refresh, a time sync and a status check. Each sends its command
     * only while connected, shows a toast otherwise, and always closes the popup.
     */
    private void showRefresh(ImageView refresh) {

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.popwindow_xdt_refresh, null);

        final TextView sycntime = view.findViewById(R.id.sycn_time);
        final TextView refrbat = view.findViewById(R.id.refresh_batter);
        final TextView tvZhenduan = view.findViewById(R.id.device_zhenduan);
        tvZhenduan.setVisibility(View.VISIBLE);
        final PopupWindow popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xffffffff));
        popupWindow.setClippingEnabled(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAsDropDown(refresh);

        refrbat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnected) {
                    sdk.getDeviceBattery(getDeviceBatteryCallback);
                } else {
                    mToast.setText("请连接设备");
                    mToast.show();
                }
                popupWindow.dismiss();
            }
        });

        // 设备时间的设置
        sycntime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnected) {
                    sdk.setDeviceTime(setDeviceTimeCallback);
                } else {
                    mToast.setText("请连接设备");
                    mToast.show();
                }
                popupWindow.dismiss();
            }
        });

        tvZhenduan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnected) {
                    // Uses its own callback, so this reply opens the status dialog instead of
                    // updating the banners that deviceStateCallback manages.
                    sdk.queryDeviceState(new DeviceStateCallback() {
                        @Override
                        public void onDeviceStatus(final int storage, final int battery, final int probe, int vibration) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Show50SDeviceStatusDialog(battery, storage, probe);
                                }
                            });
                        }

                        @Override
                        public void onFail(int errorCode) {
                            Log.e(TAG, "查询设备状态失败, errorCode = " + errorCode);
                        }
                    });
                } else {
                    mToast.setText("请连接设备");
                    mToast.show();
                }
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Stops live data if it is running, stops the scan when Bluetooth is available, disconnects,
     * and unregisters the receiver if it was registered. All of this happens before the superclass
     * call.
     */
    @Override
    public void onDestroy() {
        if (isRealTime)
            sdk.stopRealtime();
        if (Utils.isBluetoothAvailable()) {
            sdk.stopBluetoothSearch();
        }
        sdk.disconnect();
        mConnected = false;
        if (mReceiver != null && mReceiverRegistered) {//注销广播
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /**
     * Handles any request code that returns RESULT_OK. Here only MyInfoSubmit is started for a
     * result. The age still comes from the stored user, while birthday, height, weight, name and
     * gender come from the "new_user" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            mStartUploadTime = System.currentTimeMillis();
            NewUser nu = (NewUser) data.getExtras().getSerializable("new_user");

            allData.spos.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newuser.real_info.birthday)));
            allData.spos.PatientInfo.setBirthday(nu.real_info.birthday + "");
            allData.spos.PatientInfo.setHeight(nu.real_info.height + "");
            allData.spos.PatientInfo.setWeight(nu.real_info.weight + "");
            allData.spos.PatientInfo.setUserName(nu.nickname);
            allData.spos.PatientInfo.setGender(nu.real_info.sex + "");

            try {
                // The JSON is turned into bytes, compressed with Utils.Compress and encoded with
                // Base64. If any step throws, the exception is only printed and allssp keeps its
                // earlier base64 value.
                allssp.base64 = Base64.encode(Utils.Compress.byteCompress(JsonUtils.toJson(allData).getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // "nosleepdata" goes to the NewuploadNewSp02String endpoint; "sleepdata", or any other
            // value, goes to NewuploadSP10String. Both receive the collection duration in
            // milliseconds.
            if("nosleepdata".equals(datatype)) {
                mApi.NewuploadNewSp02String(user.patient_uid, mDeviceData.name, mDeviceData.name, "17", device_version, user.nickname, (mEndCollectTime - mStartCollectTime), "3", 1, mStartUploadTime, allssp, new UploadResult());
            }else {
                mApi.NewuploadSP10String(user.patient_uid, mDeviceData.name, mDeviceData.name, "17", device_version, user.nickname, (mEndCollectTime - mStartCollectTime), "3", 1, mStartUploadTime, allssp, new UploadResult());
            }

            showProgressNotify(R.string.loading);
        }
    }

    /**
     * On success the cached record is removed under the same start_time key it was stored with.
     * Every outcome, failure included, disconnects a connected device and resets the status.
     */
    private class UploadResult implements BaseVolley.ResponseListener<NewResponseDeviceData> {

        @Override
        public void onResponse(Result<NewResponseDeviceData> result) {
            mEndUploadTime = System.currentTimeMillis();
            if (null != result && result.isSuccess()) {
                showSuccessNotify(getString(R.string.device_upload_success) + "...");
                datasp.edit().remove("" + allData.spos.start_time).commit();
            } else {
                showFailureNotify(getString(R.string.device_upload_fail) + "...");
            }
            if (mConnected) {
                sdk.disconnect();
                ChangStatueView("设备未连接");
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            showFailureNotify(getString(R.string.device_upload_fail) + "...");
            mEndUploadTime = System.currentTimeMillis();

            if (mConnected) {
                sdk.disconnect();
                ChangStatueView("设备未连接");
            }
        }

    }

    /**
     * With no collection in progress, Back finishes at once. Otherwise a confirm dialog opens:
     * "确定" finishes, while "取消", the back key or a touch outside runs the cancel listener.
     */
    @Override
    public void onBackPressed() {
        isBack = true;
        if (!canreturn) {//无数据采集 点击返回直接冲出当前
            finish();
        } else {
            android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
            dialogBuilder.setTitle("确定放弃上传数据？");
            dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The button does what the back key or a touch outside does.
                    dialog.cancel();
                }

            });
            // Clears isBack. If the collection finished while the dialog was open, the caching,
            // device delete and data-type choice that the success callback skipped are done here.
            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isBack = false;
                    if (!canreturn) {
                        datasp = getSharedPreferences(user.mobile, Context.MODE_PRIVATE);
                        datasp.edit().putString("" + allData.spos.start_time, JsonUtils.toJson(allData)).commit();
                        sdk.deleteData(deleteDataCallback);
                        ShowChooseDataTypeDialog();
                    }
                }
            });
            dialogBuilder.create().show();
        }
    }

    /**
     * Starts the inactivity timer on every start, whether or not a device is connected. onStop
     * cancels it.
     */
    @Override
    protected void onStart() {
        startOutTime();
        super.onStart();
    }

    @Override
    protected void onStop() {
        handlerOutTime.removeCallbacksAndMessages(null);//取消超时计时

        super.onStop();
    }

    /**
     * 5分钟未操作时弹出超时提示
     */
    public void startOutTime() {//开始超时计时
        // Removing the old runnable first means repeated calls keep only one pending timeout, each
        // starting a fresh five-minute delay.
        handlerOutTime.removeCallbacksAndMessages(null);
        handlerOutTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                showOutTimeDialog();
            }
        }, OUT_TIME_TIME);
    }

    /**
     * Shows a 15-second countdown. The positive button disconnects a connected device. The
     * negative button stops the countdown and restarts the five-minute timer. The dialog is not
     * shown if the activity is finishing, but its listeners are still set.
     */
    private void showOutTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_cms50s_outtime, null);
        TextView mPositive = view.findViewById(R.id.positive_textview);
        TextView mNegative = view.findViewById(R.id.negative_textview);
        final CircleProgressbar circleProgressbar = view.findViewById(R.id.m_circle_progressbar);
        circleProgressbar.setOutLineColor(context.getResources().getColor(R.color.color_F2F2F2));
        circleProgressbar.setProgressColor(context.getResources().getColor(R.color.color_green));
        circleProgressbar.setProgress(15);
        circleProgressbar.setTimeMillis(15 * 1000);
        circleProgressbar.start();
        builder.setView(view);
        timeOutAlertDialog = builder.create();
        timeOutAlertDialog.setCanceledOnTouchOutside(false);
        if (!isFinishing())//若是已经销毁则不弹出
            timeOutAlertDialog.show();
        mPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConnected) {
                    ChangStatueView("设备未连接");
                    sdk.disconnect();
                }
                timeOutAlertDialog.dismiss();
            }
        });
        mNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeOutAlertDialog.dismiss();
                circleProgressbar.setProgress(0);
                circleProgressbar.stop();
                startOutTime();
            }
        });


        // Shows the remaining count. At 0 it does the same as the positive button: it disconnects
        // if connected and closes the dialog.
        circleProgressbar.setCountdownProgressListener(0, new CircleProgressbar.OnCountdownProgressListener() {
            @Override
            public void onProgress(int total, int progress) {
                circleProgressbar.setText(progress + "");
                if (progress == 0) {
                    if (mConnected) {
                        ChangStatueView("设备未连接");
                        sdk.disconnect();
                    }
                    timeOutAlertDialog.dismiss();
                }
            }
        });
    }


    /**
     * 选择数据类型 是sleep算法数据  还是 nosleep算法数据
     */
    private void ShowChooseDataTypeDialog() {
        // Either choice records datatype and opens MyInfoSubmit for a result, which leads to
        // onActivityResult and the upload. The window is sized to 80% of the screen width and 70%
        // of its height.
        chooseDataTypeDialog = new ChooseDataTypeDialog(this, new ChooseDataTypeDialog.ChooseDataTypeDialogListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.nosleepdata:
                        datatype = "nosleepdata";
                        chooseDataTypeDialog.dismiss();
                        startActivityForResult(new Intent(DeviceDetail50SActivity.this, MyInfoSubmit.class), MyInfoSubmit.REQUEST_CODE);
                        break;
                    case R.id.sleepdata:
                        datatype = "sleepdata";
                        chooseDataTypeDialog.dismiss();
                        startActivityForResult(new Intent(DeviceDetail50SActivity.this, MyInfoSubmit.class), MyInfoSubmit.REQUEST_CODE);
                        break;
                }
            }
        });
        chooseDataTypeDialog.show();
        chooseDataTypeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Display d = this.getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        int h = d.getHeight();
        int w = d.getWidth();
        WindowManager.LayoutParams p = chooseDataTypeDialog.getWindow().getAttributes(); //获取对话框当前的参数值
        p.width = (int) (w * 0.8);
        p.height = (int) (h * 0.7);
        chooseDataTypeDialog.getWindow().setAttributes(p);
    }
}
