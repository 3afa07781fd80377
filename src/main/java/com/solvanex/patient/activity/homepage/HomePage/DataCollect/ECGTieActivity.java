/*
 * Drives an ECG patch over Bluetooth through the shared IBLEConnection: buttons connect, start and
 * stop sampling and disconnect, and every JSON status from the connection's callback reaches
 * setText on the UI thread, which redraws the buttons and labels. A separate import path opens
 * CustomProgressDialog to pull a recording into rootPath under a random UUID name, then fileRead
 * parses its "-INF.inf" header. The result is saved as JSON in per-user SharedPreferences, and
 * MyInfoSubmit is opened for patient details. On RESULT_OK, onActivityResult renames the
 * "-ECG.dat" file, records its size and starts FTPService. A status-0 broadcast to StatusReceiver
 * then removes the saved record, so allData, fileName and datasp must be set by the import before
 * the result and the broadcast arrive.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.Manifest;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.ECGTieDetailData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceXDTData;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.User;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.PermissionUtils;
import com.solvanex.patient.utils.Preferences;
import com.cynenix.micms.bean.CallResult;
import com.cynenix.micms.bean.SuccessResult;
import com.cynenix.micms.connection.BLEConnection;
import com.cynenix.micms.interfaces.ConnectCallBack;
import com.cynenix.micms.interfaces.IBLEConnection;
import com.cynenix.micms.interfaces.IBLEWatcher;
import com.cynenix.micms.utils.StringUtil;
import com.cynenix.micms.view.CustomProgressDialog;
import com.cynenix.mirhythm.algthm.SArrhymiaResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Description: 心电贴数据采集页面
 */

public class ECGTieActivity extends BaseActivity implements IBLEWatcher {

    /**
     * Only checkPermissions reads this list; the import path checks storage through
     * PermissionUtils instead.
     */
    public static String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String TAG = "ECGTieActivity";
    /**
     * isConnected and isJilu are copied from the last SuccessResult in setText, and the buttons
     * use them to decide whether to send a command or only show a toast.
     */
    private boolean isConnected;
    private boolean isJilu;
    private IBLEConnection mBLEConnection;
    private TextView mRecordTime;
    private Toast mToast;
    /**
     * mHits keeps the uptimes of the last COUNTS title taps, and DURATION is the window in
     * milliseconds those taps must fall within.
     */
    static final int COUNTS = 5; // 点击次数
    static final long DURATION = 1000;
    private SurfaceView mSurfaceView;
    private Button mBtnInitConnect;
    private Button mBtnStartSample;
    private Button mBtnStopSample;
    private Button mBtnCloseConnect;
    private TextView mHR;
    private TextView snTextView;
    private TextView connectStatus;
    private TextView batteryText;
    private TextView jiluStatus;
    private TextView chuanshuStatus;
    private TextView title;
    private ImageView barLeftImage;
    private ImageView barRightImage;
    private ImageView barBottomLine;
    /**
     * Set when a time sync is sent, so that only the next setText reports whether the device
     * accepted the time, and then clears it.
     */
    private boolean isSetTime = false;
    long[] mHits = new long[COUNTS];

    private TextView importBtn;
    private CustomProgressDialog mCustomProgressDialog;
    /**
     * The UUID string that names the imported files and also serves as their record's key in
     * datasp.
     */
    private String fileName;
    private String snCode;
    /**
     * True only when the launching intent carried a non-empty "sn" extra; it changes the import
     * rule and the sn_name saved with the record.
     */
    private boolean hasCode;
    private String rootPath;
    /**
     * Built by fileRead during import and completed with patient data and file size in
     * onActivityResult, so it is null until an import succeeds.
     */
    private NewDeviceAllData allData;
    private SharedPreferences datasp;
    /**
     * Serial number from the last parsed header, used as sn_name when no "sn" extra was given.
     */
    private String deviceDid;

    private TextView fenxiBtn;
    private StatusReceiver statisReceiver;

    /**
     * Flipped by mUsbReceiver on USB device attach and detach; when hasCode is true, import is
     * refused while it is false.
     */
    private boolean isOtg;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_ecgtie);
        // Read here, before findIDs and initData, because initData shows snCode in snTextView and
        // the connect button reads the address back from that view.
        snCode = getIntent().getStringExtra("sn");
        if (snCode != null && !snCode.equals("")) {
            hasCode = true;
        } else {
            hasCode = false;
        }
    }

    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("数据采集");
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count and time passed here are not read; continuousClick uses COUNTS and
                // DURATION, which hold the same 5 and 1000.
                continuousClick(5, 1000);
            }
        });

        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as onBackPressed: the activity finishes, and then the whole process exits.
                finish();
                System.exit(0);
            }
        });

        barRightImage = (ImageView) findViewById(R.id.bar_right_image);
        barRightImage.setImageResource(R.drawable.xdt_right_refresh);
        barRightImage.setVisibility(View.VISIBLE);
        barRightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRefresh(barRightImage);
            }
        });

        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
    }

    private void showRefresh(ImageView v) {
        // The popup is anchored under the refresh icon, and each of its two actions dismisses it
        // whether or not a device is connected.
        View view = LayoutInflater.from(this).inflate(R.layout.popwindow_xdt_refresh, null);
        TextView syncTime = (TextView) view.findViewById(R.id.sycn_time);
        TextView refreshBatter = (TextView) view.findViewById(R.id.refresh_batter);
        final PopupWindow popupWindow = new PopupWindow(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(view);
        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setClippingEnabled(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAsDropDown(v);

        refreshBatter.setOnClickListener(new View.OnClickListener() {  //查询电池
            @Override
            public void onClick(View v) {
                if (isConnected) {
                    // The level is not returned here; it is shown when a later connectResult
                    // reaches setText, which writes getBatteryLevel into batteryText.
                    mBLEConnection.readBattery();
                } else {
                    mToast.setText("请连接设备");
                    mToast.show();
                }
                popupWindow.dismiss();
            }
        });

        syncTime.setOnClickListener(new View.OnClickListener() {  //同步时间
            @Override
            public void onClick(View v) {
                if (isConnected) {
                    Calendar now = Calendar.getInstance();
                    mBLEConnection.setDeviceTime(now);
                    // Lets the next setText check isDeviceTimeSet and show the success toast once.
                    isSetTime = true;
                } else {
                    mToast.setText("请连接设备");
                    mToast.show();
                }
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void findIDs() {
        initActionBar();
        mBtnInitConnect = (Button) findViewById(R.id.init_connect_btn);
        mBtnStartSample = (Button) findViewById(R.id.start_sampling_btn);
        mBtnStopSample = (Button) findViewById(R.id.stop_sampling_btn);
        mBtnCloseConnect = (Button) findViewById(R.id.close_connect_btn);
        mHR = (TextView) findViewById(R.id.hr_btn);
        mRecordTime = (TextView) findViewById(R.id.record_time_show);
        snTextView = (TextView) findViewById(R.id.device_address);
        connectStatus = (TextView) findViewById(R.id.status);
        batteryText = (TextView) findViewById(R.id.dianliang_id);
        jiluStatus = (TextView) findViewById(R.id.jilu);
        chuanshuStatus = (TextView) findViewById(R.id.chuanshu);
        mSurfaceView = (SurfaceView) findViewById(R.id.wave_draw_sv);
        importBtn = (TextView) findViewById(R.id.serial_port_import_button);
        //不从otg读数据
        isOtg = false;
        fenxiBtn = (TextView) findViewById(R.id.report_analysis);

        IntentFilter mintfil = new IntentFilter();
        mintfil.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mintfil.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mintfil.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        mintfil.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // Only device attach and detach change isOtg; the accessory and USB_STATE actions still
        // reach onReceive but match no branch.
        mintfil.addAction("android.hardware.usb.action.USB_STATE");
        this.registerReceiver(mUsbReceiver, mintfil);
    }

    @Override
    public void initData() {
        // One Toast is reused with setText and show, so a new message replaces the one on screen
        // instead of queuing behind it.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        snTextView.setText(snCode);
        mBLEConnection = BLEConnection.getInstance();
        // The "user_flag1" tag given here is the same tag passed to clearAbNormalEcg when sampling
        // stops; this activity is added as the watcher whose update method receives heart rate.
        mBLEConnection.init(this, mConnectCallBack)
                .addWatcher(this)
                .setSurfaceView(mSurfaceView)
                .enableAbnormalShow("user_flag1");
        // Every import file path is built from this directory plus fileName and a suffix.
        rootPath = this.getExternalFilesDir("Mi-Rhythm").getAbsolutePath();

        // Registered here and unregistered in onDestroy, along with mUsbReceiver.
        statisReceiver = new StatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.status");
        this.registerReceiver(statisReceiver, filter);
    }

    @Override
    public void setListener() {
        // The activity itself handles all six buttons through the onClick switch below.
        mBtnInitConnect.setOnClickListener(this);
        mBtnStartSample.setOnClickListener(this);
        mBtnStopSample.setOnClickListener(this);
        mBtnCloseConnect.setOnClickListener(this);
        importBtn.setOnClickListener(this);
        fenxiBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.init_connect_btn: {     //连接蓝牙
                // snCode is checked, but the address actually used is read back from snTextView,
                // which initData filled with snCode.
                if (snCode != null && !snCode.equals("")) {
                    if (!isConnected) {
                        // The connect call and the "connecting" label both wait one second; the
                        // outcome comes back through connectResult, not from this call.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectStatus.setText("连接中...");
                                connectStatus.setTextColor(getResources().getColor(R.color.gray_normal));
                                String addr = snTextView.getText().toString();
                                if (!StringUtil.isEmpty(addr)) {
                                    mBLEConnection.connect(addr);
                                }
                            }
                        }, 1000);
                    } else {
                        mToast.setText("已连接");
                        mToast.show();
                    }
                } else {
                    mToast.setText("请先搜索设备");
                    mToast.show();
                }
                break;
            }
            case R.id.start_sampling_btn: {   //开始记录
                if (isConnected) {
                    // isJilu reflects the last status the device reported, so a second tap before
                    // that status arrives can send startSampling again.
                    if (!isJilu) {
                        mBLEConnection.startSampling();
                    } else {
                        mToast.setText("已记录");
                        mToast.show();
                    }
                } else {
                    mToast.setText("已断开连接");
                    mToast.show();
                }
                break;
            }
            case R.id.stop_sampling_btn: {     //停止记录
                if (isConnected) {
                    if (isJilu) {
                        // Stopping also clears the abnormal-ECG data kept under the same tag and
                        // device address used when it was enabled.
                        mBLEConnection.stopSampling().clearAbNormalEcg("user_flag1", snTextView.getText().toString());
                    } else {
                        mToast.setText("已停止");
                        mToast.show();
                    }
                } else {
                    mToast.setText("已断开连接");
                    mToast.show();
                }
                break;
            }
            case R.id.close_connect_btn: {      //断开连接
                if (isConnected) {
                    // No state changes here; isConnected becomes false only when the next
                    // connectResult reaches setText.
                    mBLEConnection.disConnect(false);
                } else {
                    mToast.setText("已断开");
                    mToast.show();
                }
                break;
            }
            case R.id.serial_port_import_button: {
                if (hasCode) {   //存在sn码时需先通过otg连接设备
                    if (isOtg) {
                        // If permission is missing, isStoragePermission returns false here, and
                        // importData is run later from onRequestPermissionsResult when code 321 is
                        // granted.
                        boolean ret = PermissionUtils.isStoragePermission(this, 321);
                        if (ret) {
                            importData();
                        }
                    } else {
                        mToast.setText("请先连接设备");
                        mToast.show();
                    }
                } else {
                    boolean ret = PermissionUtils.isStoragePermission(this, 321);
                    if (ret) {
                        importData();
                    }
                }
                break;
            }
            case R.id.report_analysis:
                // Works with or without a connection, since this case has no isConnected check.
                mBLEConnection.showAbNormalEcg();
                break;
            default:
                break;
        }
    }

    private void importData() {
        // The list only ever holds this one file name and is stored as xdt.Data once parsing
        // succeeds.
        final ArrayList<String> dataArray = new ArrayList<>();
        // The UUID keeps its dashes, because getUUID returns the UUID object and the caller calls
        // toString.
        fileName = getUUID().toString();
        dataArray.add(fileName);
        // The dialog receives rootPath and fileName, and the later steps look for
        // rootPath/fileName with the "-INF.inf" and "-ECG.dat" suffixes.
        mCustomProgressDialog = CustomProgressDialog
                .createDialog(this, rootPath, fileName).setCustomTitle("正在导入...");
        // The import outcome is read only when the dialog is dismissed, so everything after it
        // runs from this listener.
        mCustomProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean ret = mCustomProgressDialog.importResult();
                if (ret) {
                    User user = Preferences.getUserInfo();
                    // Records are kept in a preferences file named after the logged-in user's
                    // mobile number, keyed by fileName.
                    datasp = getSharedPreferences(user.mobile, Context.MODE_PRIVATE);
                    File minFile = new File(rootPath + "/" + fileName + "-INF.inf");
                    if (minFile.exists()) {
                        try {
                            allData = fileRead(minFile);
                            // Fields set after fileRead returns overwrite nothing in it, since
                            // fileRead leaves Data, key, sn_name and filename unset.
                            allData.xdt.Data = dataArray;
                            allData.key = "xdt";
                            if (hasCode) {
                                allData.xdt.sn_name = snCode;
                            } else {
                                allData.xdt.sn_name = deviceDid;
                            }
                            // filename is stored without a suffix, while the upload later uses the
                            // renamed ".dat" path.
                            allData.xdt.filename = rootPath + "/" + fileName;
                            // commit writes synchronously, so the record exists before
                            // MyInfoSubmit opens.
                            datasp.edit().putString(fileName, JsonUtils.toJson(allData)).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showFailureNotify("导入数据失败");
                            return;
                        }

                        // Reached only when parsing and saving succeeded.
                        Intent intent = new Intent(ECGTieActivity.this, MyInfoSubmit.class);
                        // Request code MyInfoSubmit.REQUEST_CODE; onActivityResult switches on resultCode only.
                        startActivityForResult(intent, MyInfoSubmit.REQUEST_CODE);
                    } else {
                        // The import reported success, but without the header file no record is
                        // saved and no patient details are requested.
                        Toast.makeText(ECGTieActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    showFailureNotify("导入数据失败，请检查设备是否连接");
                }
            }
        });
        mCustomProgressDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 321 is the request code passed to isStoragePermission in onClick; a grant retries
        // importData, so the user does not have to tap import again.
        if (requestCode == 321) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                importData();
            } else {
                Toast.makeText(this, "读取权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The RESULT_OK branch relies on allData, datasp and fileName left by the import that
        // opened MyInfoSubmit.
        switch (resultCode) {
            case RESULT_OK:
                allData.xdt.PatientInfo = new NewPatientInfo();
                NewUser newUser = (NewUser) data.getExtras().getSerializable("new_user");
                // getAge returns text that is parsed with Integer.parseInt, so any non-numeric
                // text throws NumberFormatException here.
                allData.xdt.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newUser.real_info.birthday)));
                // The empty-string concatenation turns each value into text; a null reference
                // would become the string "null".
                allData.xdt.PatientInfo.setBirthday("" + newUser.real_info.birthday);
                allData.xdt.PatientInfo.setHeight("" + newUser.real_info.height);
                allData.xdt.PatientInfo.setWeight("" + newUser.real_info.weight);
                allData.xdt.PatientInfo.setUserName(newUser.nickname);
                allData.xdt.PatientInfo.setGender("" + newUser.real_info.sex);
                allData.xdt.PatientInfo.setMobile("" + newUser.mobile);
                showProgressNotify(getString(R.string.uploading) + getString(R.string.loading));
                // Only one upload runs at a time: the running services are searched for
                // FTPService's class name before another is started.
                if (!isMyServiceRunning(FTPService.class)) {
                    //文件全名
                    File file = new File(rootPath + "/" + fileName + "-ECG.dat");
                    //判断文件是否存在
                    if (file.exists()) {
                        // With Locale.US the separator is always a dot, so Double.valueOf can
                        // parse the text; for example, 1536 bytes gives 1.5 KB, formatted as
                        // "1.50" and stored as 1.5, and 512 bytes gives ".50", which parses to
                        // 0.5.
                        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
                        File to = new File(rootPath + "/" + fileName + ".dat");
                        // Renaming drops the "-ECG" part of the name, so the uploaded file is
                        // fileName plus ".dat"; its size is then read from the new path.
                        file.renameTo(to);
                        Double size = Double.valueOf(df.format(to.length() / 1024.0));
                        allData.xdt.size = size;
                        // The record is saved again so the stored JSON now includes the patient
                        // info and size.
                        datasp.edit().putString(fileName, JsonUtils.toJson(allData)).commit();
                        ArrayList<String> list = new ArrayList<>();
                        list.add(rootPath + "/" + fileName + ".dat");
                        // FTPService gets the one renamed file path and the full record; its
                        // outcome is expected back through StatusReceiver.
                        startService(FTPService.newIntent(this, list, allData));
                    } else {
                        Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(this, "An FTP transfer already running", Toast.LENGTH_SHORT).show();
                }
                break;
            case RESULT_CANCELED:
                break;
        }
    }

    //实时显示心率
    @Override
    public void update(final short src, final short wave, final boolean leadOff, final int hr) {
        // runOnUiThread lets the watcher call this from any thread; only hr is shown, and the
        // other arguments are ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHR.setText("心率：" + hr);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection is closed only if the last status said it was connected; both receivers
        // are unregistered because findIDs and initData always register them.
        if (isConnected) {
            mBLEConnection.disConnect(true);
        }
        unregisterReceiver(mUsbReceiver);
        unregisterReceiver(statisReceiver);
    }

    @Override
    public void onBackPressed() {
        finish();
        System.exit(0);
    }

    private String getFileName() {
        String str = "";
        // Math.random() * 26 is in [0, 26), so adding 'a' and casting gives 'a' to 'z'; the result
        // is nine lowercase letters.
        for (int i = 0; i < 9; i++) {
            str = str + (char) (Math.random() * 26 + 'a');
        }
        return str;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // A service matches only when its full class name equals serviceClass.getName().
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 连续点击标题读取设备信息
     */
    private void continuousClick(int count, long time) {
        // Shifts the timestamps left by one and puts this tap last, so mHits[0] holds the tap made
        // COUNTS - 1 taps earlier.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // The check passes when five taps fall within DURATION; for example, taps at 0, 200, 400,
        // 600 and 900 ms give mHits[0] = 0, which is at least 900 - 1000.
        if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
            // The array is reset so that a sixth quick tap does not count the previous four again
            // and trigger a second read.
            mHits = new long[COUNTS];
            if (isConnected) {
                mBLEConnection.readDeviceInfo();
                // The info arrives later, so this flag tells the next setText to open the detail
                // screen.
                isDeviceInfo = true;
            } else {
                mToast.setText("请先连接设备");
                mToast.show();
            }
        }
    }

    /**
     * Called on the UI thread from connectResult only when the result code is 0; it also clears
     * the one-shot time and device-info flags.
     */
    private void setText(SuccessResult result) {
        isConnected = result.isConnected();
        isJilu = result.isSampling();
        Log.d(TAG, "setText: isConnected = " + isConnected);
        if (isConnected) {
            mBtnInitConnect.setBackground(getResources().getDrawable(R.drawable.userheader_circle));
            mBtnInitConnect.setTextColor(getResources().getColor(R.color.text_grey_light));
            mBtnCloseConnect.setBackground(getResources().getDrawable(R.drawable.orange_outside_bg));
            mBtnCloseConnect.setTextColor(getResources().getColor(R.color.main_color));
            connectStatus.setTextColor(getResources().getColor(R.color.color_28AB27));
            connectStatus.setText("已连接");
            mBtnStartSample.setBackground(getResources().getDrawable(R.drawable.orange_outside_bg));
            mBtnStartSample.setTextColor(getResources().getColor(R.color.main_color));
            // isDianliang starts true, so only the first connected status asks the device for its
            // battery level.
            if (isDianliang) {
                mBLEConnection.readBattery();
                isDianliang = false;
            }
            // The int cast truncates; a level of 87.9 is shown as "87%".
            batteryText.setText((int) result.getBatteryLevel() + "%");
        } else {
            // The disconnected look is applied after one second, while the connected look is
            // applied at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBtnInitConnect.setBackground(getResources().getDrawable(R.drawable.orange_outside_bg));
                    mBtnInitConnect.setTextColor(getResources().getColor(R.color.main_color));
                    mBtnCloseConnect.setBackground(getResources().getDrawable(R.drawable.userheader_circle));
                    mBtnCloseConnect.setTextColor(getResources().getColor(R.color.text_grey_light));
                    mBtnStartSample.setBackground(getResources().getDrawable(R.drawable.userheader_circle));
                    mBtnStartSample.setTextColor(getResources().getColor(R.color.text_grey_light));
                    connectStatus.setTextColor(getResources().getColor(R.color.red));
                    connectStatus.setText("未连接");
                }
            }, 1000);
        }
        // Runs after the connection block, so the start button style set here replaces the one set
        // above; connected and sampling leaves it grey.
        if (isJilu) {
            jiluStatus.setTextColor(getResources().getColor(R.color.color_28AB27));
            jiluStatus.setText("记录中");
            mBtnStartSample.setBackground(getResources().getDrawable(R.drawable.userheader_circle));
            mBtnStartSample.setTextColor(getResources().getColor(R.color.text_grey_light));
            mBtnStopSample.setBackground(getResources().getDrawable(R.drawable.orange_outside_bg));
            mBtnStopSample.setTextColor(getResources().getColor(R.color.main_color));
        } else {
            jiluStatus.setTextColor(getResources().getColor(R.color.red));
            jiluStatus.setText("未记录");
            mBtnStartSample.setBackground(getResources().getDrawable(R.drawable.orange_outside_bg));
            mBtnStartSample.setTextColor(getResources().getColor(R.color.main_color));
            mBtnStopSample.setBackground(getResources().getDrawable(R.drawable.userheader_circle));
            mBtnStopSample.setTextColor(getResources().getColor(R.color.text_grey_light));
        }
        if (result.isReceivingData()) {
            chuanshuStatus.setTextColor(getResources().getColor(R.color.color_28AB27));
            chuanshuStatus.setText("传输中");
        } else {
            // Like the disconnected look, the "not transmitting" label changes one second late,
            // while "transmitting" shows at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    chuanshuStatus.setTextColor(getResources().getColor(R.color.red));
                    chuanshuStatus.setText("未传输");
                }
            }, 1000);
        }
        if (isSetTime) {
            if (result.isDeviceTimeSet()) {
                mToast.setText("设置时间成功");
                mToast.show();
            }
            isSetTime = false;
        }
        // The same ecgTieDetailData instance is filled each time and passed as the "ecg_detail"
        // extra to ECGTieDetailActivity.
        if (isDeviceInfo) {
            isDeviceInfo = false;
            ecgTieDetailData.setManuaFacturerName("" + result.getManuaFacturerName());
            ecgTieDetailData.setSerialNum("" + result.getSerialNum());
            ecgTieDetailData.setHardwareVersion("" + result.getHardwareVersion());
            ecgTieDetailData.setFirmwareVersion("" + result.getFirmwareVersion());
            Log.d(TAG, "setText: 设备信息：" + ecgTieDetailData.getManuaFacturerName() + "\n"
                    + ecgTieDetailData.getSerialNum() + "\n" + ecgTieDetailData.getHardwareVersion() + "\n"
                    + ecgTieDetailData.getFirmwareVersion());
            Intent intent = new Intent(ECGTieActivity.this, ECGTieDetailActivity.class);
            intent.putExtra("ecg_detail", ecgTieDetailData);
            startActivity(intent);
        }
    }

    private ECGTieDetailData ecgTieDetailData = new ECGTieDetailData();

    /**
     * connectResult gets JSON text that is parsed into CallResult; code 0 carries a SuccessResult
     * for setText, and any other code shows its error message.
     */
    ConnectCallBack mConnectCallBack = new ConnectCallBack() {

        @Override
        public void connectResult(String result) {
            final CallResult result1 = JSON.parseObject(result, CallResult.class);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (result1.getCode() == 0)
                        setText(result1.getSuccessResult());
                    else {
                        mToast.setText(result1.getErrorMsg());
                        mToast.show();
                    }
                }
            });
        }

        @Override
        public void diagnoseResult(final SArrhymiaResult diagnoseResult) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The arrhythmia code is cast to int and added to the toast text.
                    mToast.setText("Abnormal Rhythm found!" + (int) diagnoseResult.geteArrhymiaCode());
                    mToast.show();
                }
            });
        }

        @Override
        public void recordTime(final long time) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecordTime.setText("记录时长：" + time + "s");
                }
            });
        }
    };

    /**
     * checkSelfPermission returns 0 for granted, so the loop returns false on the first missing
     * permission and returns true for an empty list.
     */
    public static boolean checkPermissions(Context context) {
        String[] permissionList = ECGTieActivity.permissions;
        for (String permission : permissionList) {
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                return false;
            }
        }

        return true;
    }

    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { // 接收到 接入广播
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only intents that carry a UsbDevice extra change isOtg; any USB device counts,
                // not only the patch.
                if (usbDevice != null) {
                    Toast.makeText(ECGTieActivity.this, "is connected", Toast.LENGTH_SHORT).show();
                    isOtg = true;
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {// 接收到 断开广播

                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    Toast.makeText(ECGTieActivity.this, "no connected", Toast.LENGTH_SHORT).show();
                    isOtg = false;
                }

            }
        }
    };

    /**
     * isDianliang starts true so the first connected status requests the battery once;
     * isDeviceInfo is set by continuousClick and cleared by setText.
     */
    private boolean isDianliang = true;
    private boolean isDeviceInfo = false;

    public UUID getUUID() {
        // The dash-free string is built but not returned; the UUID object is returned, and its
        // toString keeps the dashes.
        UUID uuid = UUID.randomUUID();
        String str = uuid.toString();
        String uuidStr = str.replace("-", "");
        return uuid;
    }

    /**
     * Reads key=value header lines and keeps the text after the last '=' in each; lines are tested
     * in the order below, so any line that starts with "Device" sets deviceType.
     */
    public NewDeviceAllData fileRead(File file) throws Exception {

        NewDeviceAllData xdtAllData = new NewDeviceAllData();
        NewDeviceXDTData data = new NewDeviceXDTData();
        xdtAllData.xdt = data;
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        String str = null;
        String recordDate = "";
        String startTime = "";
        String endTime = "";
        String deviceType = "";
        String serialNumber = "";
        while ((str = br.readLine()) != null) {
            Log.d(TAG, "fileRead: s = " + str);
            if (str.startsWith("Record Date")) {
                int number = str.lastIndexOf("=");
                // The date is appended and the time is added after a space, so "Record Date=D"
                // followed by "Record Time=T" gives "D T"; if the time line came first, the space
                // would come before the date.
                recordDate += str.substring(number + 1, str.length());
            } else if (str.startsWith("Record Time")) {
                int number = str.lastIndexOf("=");
                recordDate = recordDate + " " + str.substring(number + 1, str.length());
            } else if (str.startsWith("Stop time")) {
                int number = str.lastIndexOf("=");
                endTime = str.substring(number + 1, str.length());
            } else if (str.startsWith("Device")) {
                int number = str.lastIndexOf("=");
                deviceType = str.substring(number + 1, str.length());
            } else if (str.startsWith("SERIAL NUMBER")) {
                int number = str.lastIndexOf("=");
                serialNumber = str.substring(number + 1, str.length());
            }
        }
        br.close();

        // The start time comes only from the combined date and time, and the stop time only from
        // the "Stop time" line.
        startTime = recordDate;

        xdtAllData.xdt.start_time = DateUtils.dateToStamp(startTime) / 1000;
        xdtAllData.xdt.end_time = DateUtils.dateToStamp(endTime) / 1000;
        xdtAllData.xdt.verify = "00000000000";
        xdtAllData.xdt.deviceType = 14;
        // The device type and serial number are joined with nothing between them; for example, "A"
        // and "123" give "A123".
        xdtAllData.xdt.devicename = deviceType + serialNumber;
        // Side effect: importData uses this serial number as sn_name when no "sn" extra was given.
        deviceDid = serialNumber;
        return xdtAllData;
    }

    /**
     * Handles "android.intent.action.status" broadcasts registered in initData: 0 removes the
     * saved record and shows success, 1 and 2 show failure messages, and any other value,
     * including -1 for a missing extra, is ignored.
     */
    public class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", -1);
            Log.d("===", "===> " + status);
            if (status == 0) {
                // Uses datasp and fileName set during import (the record's key), so a broadcast
                // that arrives before any import has nothing to read.
                datasp.edit().remove(fileName).commit();
                showSuccessNotify(getString(R.string.device_upload_success) + "...");
            } else if (status == 1) {
                showFailureNotify(getString(R.string.device_upload_fail) + "...");
            } else if (status == 2) {
                showFailureNotify(getString(R.string.lianjie_timeout) + "...");
            }
        }

    }
}
