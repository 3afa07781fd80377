/*
 * Runs a monitoring session with two Bluetooth LE devices, a head device and a chest device. Each
 * device has its own bound service and its own broadcast receiver. Binding both services connects
 * each device to its stored address. The receivers then report connection, record state and pull
 * progress back to this activity through its listener callbacks. Commands go out through static
 * sendCMD and send2CMD, which share the static service fields and cmdTag. An upload pulls both
 * devices' records, collects patient details from MyInfoSubmit, posts a compressed JSON payload
 * and, on success, deletes the records on both devices.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.bluetooth.BluetoothSPP;
import com.solvanex.patient.bluetooth.DuoCan2BluetoothLeService;
import com.solvanex.patient.bluetooth.DuoCanBluetoothLeService;
import com.solvanex.patient.data.DeviceSearchData;
import com.solvanex.patient.data.DeviceTestData;
import com.solvanex.patient.data.DuoCanBaseDeviceCommond;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceDuoCanAllData;
import com.solvanex.patient.data.NewDeviceDuoCanHeadData;
import com.solvanex.patient.data.NewDeviceDuoCanIChestData;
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
import com.orhanobut.logger.Logger;

/**
 * 多参监测
 */
public class DeviceDetail4DuoCanActivity extends BaseActivity implements BluetoothSPP.BluetoothStateListener, MyHeadReciver.StateListener, MyChestRevicer.MyChestStateListener {

    private static final String TAG = "DuoCan";
    /**
     * Request code for the MyInfoSubmit form; onActivityResult only builds and uploads the payload
     * when this code comes back with RESULT_OK.
     */
    private static final int DuoCanCode = 777;
    /**
     * Outer wrapper that is serialised for upload; onActivityResult sets its dc part to the
     * session payload and its key to "dc".
     */
    private NewDeviceAllData newDeviceAllData = new NewDeviceAllData();
    /**
     * Session payload. An upload tap replaces it with a fresh instance, the receiver data
     * callbacks fill its Head and Chest parts, and onActivityResult fills PatientInfo and
     * start_time.
     */
    private NewDeviceDuoCanAllData newDeviceDuoCanAllData = new NewDeviceDuoCanAllData();
    /**
     * Set just before the upload call: "27" when the user chose nosleepdata in the chooser, "25"
     * for any other value, including a null datatype.
     */
    String case_type;
    private ProgressBar loading;
    private RelativeLayout rl_loading;
    public TextView tv_headbattery, tv_headsystime, tv_headnum, tv_headrecordstatues, tv_headconnectstautes;
    public TextView tv_chestbattery, tv_chestsystime, tv_chestnum, tv_chestrecordstatues, tv_chestconnectstautes;
    public ImageView iv_headconnect, iv_chestconnect;
    private RelativeLayout rl_realtime;
    private TextView tv_uploaddata, tv_startrecord;
    private TextView tv_devicecount;
    /**
     * Placeholder until initData replaces it with the stored user; the upload reads patient_uid
     * and nickname from it.
     */
    private User user = new User();
    private NewUser newuser = new NewUser();
    private DeviceApi mApi = new DeviceApi(this);
    private String deviceSN, deviceName;
    private DeviceSearchData mCurrentDevice;
    /**
     * Wall-clock milliseconds; onActivityResult sets the start-upload and end-collect times
     * together once the form returns.
     */
    private long mStartUploadTime = 0;
    private long mEndCollectTime = 0;
    /**
     * Set when the upload button is tapped, so the duration sent is the time from that tap until
     * the patient form returns.
     */
    private long mStartCollectTime = 0;
    /**
     * Created in initData and shown by ShowWaitDialog while records are pulled; the chest
     * callback, getDeviceInfo and the progress callbacks all dereference it, so it must exist
     * before any receiver callback arrives.
     */
    MyUploadWaitDialog myuploaddialog = null;
    ProgressBar waitingbar;
    private String deviceversion;
    /**
     * Holds only the latest status dialog; each ShowRecordStautesDialog call replaces it, and its
     * OK button dismisses whichever instance is current.
     */
    MyDuocanStartStautesDialog dialog;
    private  ChooseDataTypeDialog chooseDataTypeDialog;
    /**
     * Stays null until the chooser dialog sets it to "nosleepdata" or "sleepdata";
     * onActivityResult maps it to case_type.
     */
    private String datatype;
    private TextView tv_reconnecthead,tv_reconnectchest;

    /**
     * Only passed through updateStatus to updateUIStatus.
     */
    public enum PROCESS_STATUS {
        PROCESSING_CONNECTING, PROCESSING_CONNECTED, PROCESSING_DISCONNECTED
    }

    /**
     * Tags recorded in cmdTag each time a command is written to either device.
     */
    public static enum CmdCode {
        NOTHING, GETDEVICETYPE, GETDEVICENAME, GETBATTERY,
        GETDEVICETIME, GetRecordAllCount, GETRECORD, STARTRECORD, FINISHRECORD, JIANHUCANSHUON, JIANHUCANSHUOFF, SETDEVICETIME, GETSTARTTIME,
        DELETERECORDDATA, GETRECORDSTATUES, GETEEGON, GETEEGOFF,GETHARDVERSION, GETEMGON, SETADJUSTPARAM;
    }

    /**
     * Static so that the static sendCMD and send2CMD can reach them without an instance. Each
     * ServiceConnection sets its field, and onDestroy or a system disconnect clears it.
     */
    public static DuoCanBluetoothLeService mBluetoothLeService;
    public static DuoCan2BluetoothLeService m2BluetoothLeService;
    /**
     * One tag shared by both devices: whichever of sendCMD or send2CMD ran last decides its value,
     * and it is set even when the matching service is null and nothing is written.
     */
    public static CmdCode cmdTag;
    private MyHeadReciver myHeadReciver;
    private MyChestRevicer myChestRevicer;
    /**
     * Guards the receiver pair so that onResume registers them once and onDestroy unregisters them
     * only if they were registered.
     */
    private boolean receiversRegistered;

    /**
     * Upload body built in onActivityResult; only its base64 field is filled here.
     */
    private DeviceTestData alldc;

    /**
     * Head-device connection. It casts the binder to the DuoCan service, initialises Bluetooth and
     * connects to the head address. Binding happens in findIDs after mCurrentDevice is read, so
     * the address is available by the time this runs.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            Logger.t(TAG, 1).d("onServiceConnected: Bluetooth service connected.");
            mBluetoothLeService = ((DuoCanBluetoothLeService.LocalBinder) service)
                    .getService();
            // A failed initialise calls finish(), which only schedules teardown; the lines below
            // still run in this callback.
            if (!mBluetoothLeService.initialize()) {
                Logger.t(TAG, 1).e("onServiceConnected: Unable to initialize Bluetooth");
                finish();
            }

            Logger.t(TAG, 1).i("onServiceConnected: startSyncData");
            if (DeviceDetail4DuoCanActivity.mBluetoothLeService != null) {
                DeviceDetail4DuoCanActivity.mBluetoothLeService
                        .connect(mCurrentDevice.getHeadaddress());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.t(TAG, 1).e("onServiceDisconnected：Bluetooth service disconnected.");
            mBluetoothLeService = null;
        }
    };
    /**
     * Chest-device connection. It mirrors the head connection but uses the second service class
     * and connects to mCurrentDevice.chestaddress.
     */
    private final ServiceConnection m2ServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            Logger.t(TAG, 1).d("onServiceConnected: Bluetooth service connected.");
            m2BluetoothLeService = ((DuoCan2BluetoothLeService.LocalBinder) service)
                    .getService();
            if (!m2BluetoothLeService.initialize()) {
                Logger.t(TAG, 1).e("onServiceConnected: Unable to initialize Bluetooth");
                finish();
            }

            Logger.t(TAG, 1).i("onServiceConnected: startSyncData");
            if (DeviceDetail4DuoCanActivity.m2BluetoothLeService != null) {
                DeviceDetail4DuoCanActivity.m2BluetoothLeService.connect(mCurrentDevice.chestaddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.t(TAG, 1).e("onServiceDisconnected：Bluetooth service disconnected.");
            m2BluetoothLeService = null;
        }
    };


    /**
     * Either service may be null if it was never connected, or was disconnected by the system, so
     * each is checked before use.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBluetoothLeService != null)
            mBluetoothLeService.disconnect();
        if (m2BluetoothLeService != null)
            m2BluetoothLeService.disconnect();
        mBluetoothLeService = null;
        m2BluetoothLeService = null;
        // Both services are bound unconditionally in findIDs, so both are unbound here.
        unbindService(mServiceConnection);
        unbindService(m2ServiceConnection);
        if (receiversRegistered && myHeadReciver != null)
            unregisterReceiver(myHeadReciver);
        if (receiversRegistered && myChestRevicer != null)
            unregisterReceiver(myChestRevicer);
        receiversRegistered = false;
    }

    /**
     * Lists the five GATT actions that the head receiver listens for.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Lists the same five actions as the head filter, so each receiver is registered for these
     * broadcasts whichever service sends them.
     */
    private static IntentFilter make2GattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered once in onResume and unregistered only in onDestroy. A later resume does not
        // register the same receiver again.
        if (!receiversRegistered) {
            registerReceiver(myHeadReciver, makeGattUpdateIntentFilter());
            registerReceiver(myChestRevicer, make2GattUpdateIntentFilter());
            receiversRegistered = true;
        }
    }

    private void updateStatus(PROCESS_STATUS status) {
        updateStatus(status, "");
    }

    /**
     * Does nothing once the activity is finishing; otherwise it posts the update to the UI thread,
     * so it may be called from any thread.
     */
    private void updateStatus(final PROCESS_STATUS status, final String message) {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUIStatus(status, message);
            }
        });
    }

    private void updateUIStatus(PROCESS_STATUS status, String message) {
        switch (status) {
            case PROCESSING_CONNECTING:
                break;
            case PROCESSING_CONNECTED:

                break;
            case PROCESSING_DISCONNECTED:
                break;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled form, takes the else branch, which only clears
        // the progress indicators.
        if (requestCode == DuoCanCode && resultCode == Activity.RESULT_OK) {

            // 记录一值提交的时间
            mStartUploadTime = System.currentTimeMillis();
            mEndCollectTime = System.currentTimeMillis();

            // The form's result must carry a serialised NewUser under "new_user"; a null intent or
            // missing extras would throw here.
            Bundle bundle = data.getExtras();
            NewUser bean_user = (NewUser) bundle.getSerializable("new_user");

            // Age comes from the stored newuser's birthday through DateUtils, while every other
            // patient field comes from the form's bean_user. The age string must parse as an int.
            newDeviceDuoCanAllData.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newuser.real_info.birthday)));
            newDeviceDuoCanAllData.PatientInfo.setBirthday(bean_user.real_info.birthday + "");//生日
            newDeviceDuoCanAllData.PatientInfo.setHeight(bean_user.real_info.height + "");//身高
            newDeviceDuoCanAllData.PatientInfo.setWeight(bean_user.real_info.weight + "");//体重
            newDeviceDuoCanAllData.PatientInfo.setUserName(bean_user.nickname);//姓名
            newDeviceDuoCanAllData.PatientInfo.setGender(bean_user.real_info.sex + "");//性别
            newDeviceDuoCanAllData.PatientInfo.setMobile(bean_user.mobile);//电话
            newDeviceDuoCanAllData.PatientInfo.setDeviceName("");//手环设备名
            // Session start time: the head's value wins when non-zero, else the chest's, else the
            // payload keeps its default. Example: head 0, chest 1700 gives start_time 1700.
            if (newDeviceDuoCanAllData.Data.Head.start_time != 0) {
                newDeviceDuoCanAllData.start_time = newDeviceDuoCanAllData.Data.Head.start_time;
            } else if (newDeviceDuoCanAllData.Data.Chest.start_time != 0) {
                newDeviceDuoCanAllData.start_time = newDeviceDuoCanAllData.Data.Chest.start_time;
            }
            // The head's version is used when it is non-blank, else the chest's; if both are
            // blank, deviceversion keeps its value from any earlier upload.
            if (StringUtils.isNotEmptyWithTrim(newDeviceDuoCanAllData.Data.Head.DeviceVersion)) {
                deviceversion = newDeviceDuoCanAllData.Data.Head.DeviceVersion;
            } else if (StringUtils.isNotEmptyWithTrim(newDeviceDuoCanAllData.Data.Chest.DeviceVersion)) {
                deviceversion = newDeviceDuoCanAllData.Data.Chest.DeviceVersion;
            }
            newDeviceAllData.dc = newDeviceDuoCanAllData;
            newDeviceAllData.key = "dc";

            alldc = new DeviceTestData();
            try {
                // The payload is turned into JSON, encoded to bytes in the platform charset,
                // compressed and Base64-encoded. If any step throws, the trace is printed and
                // alldc is sent with base64 unset.
                alldc.base64 = Base64.encode(Utils.Compress.byteCompress(JsonUtils.toJson(newDeviceAllData).getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ("nosleepdata".equals(datatype)) {
                case_type = "27";
            } else {
                case_type = "25";
            }
            // The first 11 characters of deviceName are sent in both device fields, so deviceName
            // needs at least 11 characters or substring throws. The duration is end-collect minus
            // start-collect: for example, a tap at 10 000 ms and a form return at 105 000 ms give
            // 95 000.
            this.mApi.NewuploadDuocanString(this.user.patient_uid, deviceName.substring(0,11), deviceName.substring(0,11), "18", deviceversion,
                    this.user.nickname, this.mEndCollectTime - this.mStartCollectTime, "3 ", 1,
                    this.mStartUploadTime, alldc, case_type,
                    new UploadResult());

            // Shown after the request is queued; UploadResult clears it through hideLoading.
            showProgressNotify(R.string.loading);

        } else {
            hideProgressNotify();
            hideLoading();
        }
    }

    /**
     * Handles the upload response. On success it asks both devices to delete their stored records,
     * so the pulled data is not uploaded twice; on failure it only notifies the user.
     */
    private class UploadResult implements BaseVolley.ResponseListener<NewResponseDeviceData> {

        @Override
        public void onErrorResponse(VolleyError error) {
            hideLoading();
        }

        @Override
        public void onResponse(Result<NewResponseDeviceData> result) {
            if (result.isSuccess()) {

                showSuccessNotify(getString(R.string.device_upload_success) + "...");
                // Both deletes set cmdTag to DELETERECORDDATA, and each is written only if its
                // service is still bound.
                sendCMD(DuoCanBaseDeviceCommond.DeleteRecordData(), CmdCode.DELETERECORDDATA);
                send2CMD(DuoCanBaseDeviceCommond.DeleteRecordData(), CmdCode.DELETERECORDDATA);

                hideLoading();
            } else {

                showFailureNotify("上传失败");

                hideLoading();
            }
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.device_detail_duocan);
    }

    @Override
    public void findIDs() {
        TextView title = (TextView) findViewById(R.id.bar_title);
        title.setText("多参监测");
        loading = (ProgressBar) findViewById(R.id.loading);
        rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
        // From API 23 on, a separate indeterminate drawable replaces the layout's default.
        if (Build.VERSION.SDK_INT > 22) {
            Drawable drawable = getResources().getDrawable(R.drawable.loading_api23);
            loading.setIndeterminateDrawable(drawable);
        }
        tv_headbattery = (TextView) findViewById(R.id.tv_headbattery);
        tv_headsystime = (TextView) findViewById(R.id.tv_headsystime);
        tv_headnum = (TextView) findViewById(R.id.tv_headnum);
        tv_chestbattery = (TextView) findViewById(R.id.tv_chestbattery);
        tv_chestsystime = (TextView) findViewById(R.id.tv_chestsystime);
        tv_chestnum = (TextView) findViewById(R.id.tv_chestnum);
        tv_headrecordstatues = (TextView) findViewById(R.id.tv_headrecordstatues);
        tv_chestrecordstatues = (TextView) findViewById(R.id.tv_chestrecordstatues);
        tv_headconnectstautes = (TextView) findViewById(R.id.tv_headconnectstautes);
        tv_chestconnectstautes = (TextView) findViewById(R.id.tv_chestconnectstautes);
        iv_headconnect = (ImageView) findViewById(R.id.iv_headconnect);
        iv_chestconnect = (ImageView) findViewById(R.id.iv_chestconnect);
        rl_realtime = (RelativeLayout) findViewById(R.id.rl_realtime);
        tv_uploaddata = (TextView) findViewById(R.id.tv_uploaddata);
        tv_startrecord = (TextView) findViewById(R.id.tv_startrecord);
        tv_reconnecthead = (TextView) findViewById(R.id.tv_reconnecthead);
        tv_reconnectchest = (TextView) findViewById(R.id.tv_reconnectchest);
        tv_devicecount = (TextView) findViewById(R.id.tv_devicecount);

        // Head-data callback. It stores the head records, tagged with deviceName, in the payload.
        // It then continues the pull chain: if the chest has records, it asks the chest for its
        // start time; otherwise it opens the patient form at once.
        myHeadReciver = new MyHeadReciver(new MyHeadReciver.DataCallBack() {
            @Override
            public void onDataChanged(NewDeviceDuoCanHeadData data) {
                // A null result leaves the earlier Head part in place but still moves the chain
                // on.
                if (data != null) {
                    newDeviceDuoCanAllData.Data.Head = data;
                    newDeviceDuoCanAllData.Data.Head.DeviceCode = deviceName;
                }
                if (myChestRevicer != null && myChestRevicer.GetDataCount() > 0) {
                    send2CMD(DuoCanBaseDeviceCommond.GetStartRecordtime(), CmdCode.GETSTARTTIME);
                } else {
                    startActivityForResult(new Intent(context, MyInfoSubmit.class), DuoCanCode);
                }

            }
        }, this);

        // Chest-data callback, the last step of the pull chain. It stores the chest records tagged
        // with otherName, closes the wait dialog and opens the patient form. Unlike the head
        // callback, it has no null check on data.
        myChestRevicer = new MyChestRevicer(new MyChestRevicer.DataCallBack() {
            @Override
            public void onDataChanged(NewDeviceDuoCanIChestData data) {
                newDeviceDuoCanAllData.Data.Chest = data;
                newDeviceDuoCanAllData.Data.Chest.DeviceCode = mCurrentDevice.otherName;
                if (myuploaddialog.isShowing()) {
                    myuploaddialog.dismiss();
                }
                startActivityForResult(new Intent(context, MyInfoSubmit.class), DuoCanCode);
            }
        }, this);

        // The launching intent must carry the device under BluetoothDevice.EXTRA_DEVICE, plus a
        // name and serial number; missing extras make getExtras return null and this throws.
        Bundle bundle = this.getIntent().getExtras();
        this.mCurrentDevice = (DeviceSearchData) bundle
                .getSerializable(BluetoothDevice.EXTRA_DEVICE);
        this.deviceName = bundle.getString("EXTRA_device_name");
        this.deviceSN = bundle.getString("sn");
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        // Binding is done after mCurrentDevice is set, because both onServiceConnected callbacks
        // read addresses from it.
        Intent gattServiceIntent = new Intent(this, DuoCanBluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        Intent gattServiceIntent2 = new Intent(this, DuoCan2BluetoothLeService.class);
        bindService(gattServiceIntent2, m2ServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void initData() {
        // The loading overlay stays up until a getDeviceInfo call with isfinsh true, or a user
        // action, hides it.
        myuploaddialog = new MyUploadWaitDialog(this);
        showLoading();
        this.user = Preferences.getUserInfo();
        this.newuser = Preferences.getUser();
        tv_headnum.setText(mCurrentDevice.getName());
        tv_chestnum.setText(mCurrentDevice.getOtherName());
    }

    @Override
    public void setListener() {
        rl_realtime.setOnClickListener(this);
        findViewById(R.id.rl_temp).setOnClickListener(this);
        tv_uploaddata.setOnClickListener(this);
        tv_startrecord.setOnClickListener(this);
        tv_reconnecthead.setOnClickListener(this);
        tv_reconnectchest.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.rl_realtime:
                startActivity(new Intent(this, DuoCanRealTimeDataActivity.class));
                break;
            case R.id.rl_temp:
                startActivity(new Intent(this, DuoCanTempDataActivity.class));
                break;
            // Reconnect buttons. getDeviceInfo shows them only when their device reports it is not
            // connected. Each does nothing if its service is not bound.
            case R.id.tv_reconnectchest:
                if (m2BluetoothLeService != null) {
                    showLoading();
                    m2BluetoothLeService.connect(mCurrentDevice.otheraddress);

                }
                break;
            case R.id.tv_reconnecthead:
                if (mBluetoothLeService != null) {
                    // Flags the head receiver that this connect is a manual reconnect.
                    myHeadReciver.reconnect = 1;
                    showLoading();
                    mBluetoothLeService.connect(mCurrentDevice.getHeadaddress());
                }
                break;
            // Start record. The flags are reset for a recording run rather than an upload. Nothing
            // happens unless both devices are connected. The branch follows
            // GetDeviceRecordStautes: 0 both recording, 1 only chest, 2 only head, 3 neither.
            case R.id.tv_startrecord:
                myHeadReciver.typeupload = 0;
                myHeadReciver.recorddataytpe = 1;
                myChestRevicer.deletedataytpe = 0;
                if(GetALLDeviceConnectStautes()) {
                    switch (GetDeviceRecordStautes()) {
                        case 0:
                            Toast.makeText(this, "记录已开启，请勿重复操作", Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            // Only the chest records: a head device that still holds data needs
                            // confirmation to clear it first (ShowDialog type 2). Otherwise it
                            // starts the head and polls its record state 3 s later.
                            if (myHeadReciver.GetDataCount() > 0) {
                                ShowDialog("开始记录需要清空头贴设备原记录数据，是否继续？", 2);
                            } else {
                                myHeadReciver.recorddataytpe = 2;
                                DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.StartRecord(), CmdCode.STARTRECORD);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.GetRecordStatues(), CmdCode.GETRECORDSTATUES);
                                    }
                                }, 3000);
                            }
                            break;
                        case 2:
                            // Only the head records: a chest that still holds data needs
                            // confirmation (type 1); otherwise it starts the chest and polls its
                            // state 3 s later.
                            if (myChestRevicer.GetDataCount() > 0) {
                                ShowDialog("开始记录需要清空胸贴设备原记录数据，是否继续？", 1);
                            } else {
                                DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.StartRecord(), CmdCode.STARTRECORD);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.GetRecordStatues(), CmdCode.GETRECORDSTATUES);
                                    }
                                }, 3000);
                            }
                            break;
                        case 3:
                            // Neither device records, so the branch follows GetUploadStautes: 0
                            // both hold data, 3 neither, 1 only chest, 2 only head. Each call
                            // re-reads the counts, and with false no dialog is shown.
                            if (GetUploadStautes(false) == 0) {
                                ShowDialog("开始记录需要清空设备原记录数据，是否继续？", 0);
                            } else if (GetUploadStautes(false) == 3) {
                                showLoading();
                                // Neither holds data: it starts recording, queries the state 3 s
                                // later, and after 8 s reports from both receivers' record states
                                // which devices actually started.
                                DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.StartRecord(), CmdCode.STARTRECORD);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.GetRecordStatues(), CmdCode.GETRECORDSTATUES);
                                    }
                                }, 3000);

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (myHeadReciver.GetRecordStautes() == 1 && myChestRevicer.GetRecordStautes() == 1) {
                                            ShowRecordStautesDialog("记录提醒", "设备开启记录成功!");
                                        } else if (myHeadReciver.GetRecordStautes() == 1 && myChestRevicer.GetRecordStautes() != 1) {
                                            ShowRecordStautesDialog("记录提醒", "胸贴开启记录失败!");
                                        } else if (myHeadReciver.GetRecordStautes() != 1 && myChestRevicer.GetRecordStautes() == 1) {
                                            ShowRecordStautesDialog("记录提醒", "头贴开启记录失败!");
                                        } else {
                                            ShowRecordStautesDialog("记录提醒", "设备开启记录失败!");
                                        }
                                        hideLoading();
                                    }
                                }, 8000);
                            } else if (GetUploadStautes(false) == 1) {
                                showLoading();
                                myChestRevicer.deletedataytpe = 1;
                                ShowDialog("开始记录需要清空胸贴设备原记录数据，是否继续？", 1);
                            } else if (GetUploadStautes(false) == 2) {
                                showLoading();
                                ShowDialog("开始记录需要清空头贴设备原记录数据，是否继续？", 2);
                            }
                            break;
                    }
                }
                break;
            // Upload. It starts a fresh payload so that data from an earlier attempt is not
            // carried over, then records the collect start time and sets the upload flags that
            // getDeviceInfo checks when a device disconnects.
            case R.id.tv_uploaddata:
                newDeviceDuoCanAllData = new NewDeviceDuoCanAllData();
                showLoading();
                mStartCollectTime = System.currentTimeMillis();
                myHeadReciver.typeupload = 1;
                myChestRevicer.deletedataytpe = 1;
                if(GetALLDeviceConnectStautes()) {
                    switch (GetDeviceRecordStautes()) {
                        case 0:
                            // Both devices record: it stops the head, asks for its record count 3
                            // s later and, at 7 s, opens the data-type chooser if both devices
                            // hold data. The delays stand in for waiting on the replies.
                            DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.FinishRecord(), CmdCode.FINISHRECORD);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.GetRecordAllCount(), CmdCode.GetRecordAllCount);
                                }
                            }, 3000);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if (GetUploadStautes(true) == 0) {
                                        showLoading();
                                        ShowChooseDataTypeDialog();
                                    }
                                }
                            }, 7000);
                            break;
                        // Cases 1 and 2 stop only the device that is recording and request its
                        // count. They do not open the chooser here.
                        case 1:
                            DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.FinishRecord(), CmdCode.FINISHRECORD);
                            DeviceDetail4DuoCanActivity.send2CMD(DuoCanBaseDeviceCommond.GetRecordAllCount(), CmdCode.GetRecordAllCount);
                            break;
                        case 2:
                            DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.FinishRecord(), CmdCode.FINISHRECORD);
                            DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.GetRecordAllCount(), CmdCode.GetRecordAllCount);
                            break;
                        case 3:
                            // Nothing is recording, so the counts already held decide: both must
                            // hold data for the chooser to open; otherwise GetUploadStautes(true)
                            // shows what is missing.
                            if (GetUploadStautes(true) == 0) {
                                showLoading();
                                ShowChooseDataTypeDialog();
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * The chooser's entry into the pull chain, after datatype has been set.
     */
    private void UploadData() {
        setGetDataCode();
    }

    /**
     * Confirms clearing device records before recording. Type 0 deletes the head's records. Type 1
     * deletes the chest's records, starts recording on the head and polls the head 3 s later. Type
     * 2 sets typeupload to 2 and deletes the head's records. After any choice, a check at 7 s
     * reports the start result.
     */
    public void ShowDialog(String title, final int deletedatatype) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setPositiveButton("是",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (deletedatatype) {
                            case 0:
                                DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.DeleteRecordData(), CmdCode.DELETERECORDDATA);
                                break;
                            case 1:
                                send2CMD(DuoCanBaseDeviceCommond.DeleteRecordData(), CmdCode.DELETERECORDDATA);
                                DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.StartRecord(), CmdCode.STARTRECORD);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.GetRecordStatues(), CmdCode.GETRECORDSTATUES);
                                    }
                                }, 3000);
                                break;
                            case 2:
                                myHeadReciver.typeupload = 2;
                                DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.DeleteRecordData(), CmdCode.DELETERECORDDATA);
                                break;
                        }
                        showLoading();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (myHeadReciver.GetRecordStautes() == 1 && myChestRevicer.GetRecordStautes() == 1) {
                                    ShowRecordStautesDialog("记录提醒", "设备开启记录成功!");
                                } else if (myHeadReciver.GetRecordStautes() == 1 && myChestRevicer.GetRecordStautes() != 1) {
                                    ShowRecordStautesDialog("记录提醒", "胸贴开启记录失败!");
                                } else if (myHeadReciver.GetRecordStautes() != 1 && myChestRevicer.GetRecordStautes() == 1) {
                                    // When neither device records, no branch matches: no dialog is
                                    // shown and only the overlay is hidden.
                                    ShowRecordStautesDialog("记录提醒", "头贴开启记录失败!");
                                }
                                hideLoading();
                            }
                        }, 7000);
                        // This is the DialogInterface parameter, the confirmation itself, not the
                        // status-dialog field.
                        dialog.dismiss();
                    }
                });
        // Declining or cancelling hides the overlay shown by the caller; nothing is sent.
        builder.setNegativeButton("否",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        hideLoading();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                hideLoading();
            }
        });
        builder.create().show();
    }

    public void showLoading() {
        this.rl_loading.setVisibility(View.VISIBLE);
        this.loading.setVisibility(View.VISIBLE);
    }

    /**
     * Only the container is hidden; the spinner inside keeps its visibility, and showLoading sets
     * both again.
     */
    public void hideLoading() {
        this.rl_loading.setVisibility(View.GONE);
    }

    @Override
    public void onServiceStateChanged(int state) {

    }

    public void onDataReceived(byte[] data, String message) {

    }

    /**
     * Writes to the head service if it is bound. The tag is updated first and regardless, so a
     * call made while unbound still changes cmdTag.
     */
    public static void sendCMD(byte[] cmd, CmdCode tag) {
        DeviceDetail4DuoCanActivity.cmdTag = tag;
        if (mBluetoothLeService != null) {
            mBluetoothLeService
                    .write(cmd);
        }
    }

    public static void send2CMD(byte[] cmd, CmdCode tag) {
        DeviceDetail4DuoCanActivity.cmdTag = tag;
        if (m2BluetoothLeService != null) {
            m2BluetoothLeService
                    .write(cmd);
        }
    }

    /**
     * Begins pulling records by asking the head for its start time; the head receiver's data
     * callback continues the chain. The wait dialog opens here and is closed by the chest callback
     * or by a disconnect.
     */
    public void setGetDataCode() {
        DeviceDetail4DuoCanActivity.sendCMD(DuoCanBaseDeviceCommond.GetStartRecordtime(), CmdCode.GETSTARTTIME);
        ShowWaitDialog();
    }

    /**
     * Builds a fresh status dialog with the given title and message, sized to 60% of the screen
     * width and 30% of its height: for example, 1080x1920 gives 648x576.
     */
    public void ShowRecordStautesDialog(final String title, final String message) {
        this.dialog = new MyDuocanStartStautesDialog(this, new MyDuocanStartStautesDialog.MyDialogListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_ok:
                        dialog.dismiss();
                        hideLoading();
                        break;
                }
            }
        }, R.layout.dialog_duocanrecordstautes);
        // The dialog is shown only while the activity is not finishing, but its window is styled
        // and sized in either case.
        if (!this.isFinishing()) {
            this.dialog.show();
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        TextView title_tv=(TextView) dialog.findViewById(R.id.tv_tv_ttitle);
        if(title_tv!=null){
            title_tv.setText(title);
        }
        TextView message_tv=(TextView) dialog.findViewById(R.id.tv_message);
        if(message_tv!=null){
            message_tv.setText(message);
        }
        Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        int height = (int) (d.getHeight());
        int width = (int) (d.getWidth());
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (width * 0.6); // 宽度设置为屏幕的0.6
        p.height= (int) (height * 0.3);
        dialog.getWindow().setAttributes(p);
    }

    /**
     * Returns true only when both receivers report the exact string "true"; any other value,
     * including null, counts as not connected. Otherwise it shows a dialog naming the missing
     * device and returns false.
     */
    public boolean GetALLDeviceConnectStautes() {
        boolean result = false;
        if ("true".equals(myHeadReciver.GetDeviceConnectStautes()) && "true".equals(myChestRevicer.GetDeviceConnectStautes())) {
            result = true;
        } else if (!"true".equals(myHeadReciver.GetDeviceConnectStautes()) && "true".equals(myChestRevicer.GetDeviceConnectStautes())) {
            ShowRecordStautesDialog("状态提醒", " 头贴没有连接，请保证设备开机后，重新连接设备！ ");
        } else if ("true".equals(myHeadReciver.GetDeviceConnectStautes()) && !"true".equals(myChestRevicer.GetDeviceConnectStautes())) {
            ShowRecordStautesDialog("状态提醒", " 胸贴没有连接，请保证设备开机后，重新连接设备！ ");
        } else {
            ShowRecordStautesDialog("状态提醒", " 请保证设备开机后，重新连接设备！ ");
        }

        return result;
    }

    /**
     * Maps the two record states to a code: 0 both recording, 1 chest only, 2 head only, 3
     * neither. A state counts as recording only when it equals 1. The four branches cover every
     * pair, so the initial 0 is always replaced.
     */
    public int GetDeviceRecordStautes() {
        int result = 0;
        if (myHeadReciver.GetRecordStautes() == 1 && myChestRevicer.GetRecordStautes() == 1) {
            result = 0;
        } else if (myHeadReciver.GetRecordStautes() != 1 && myChestRevicer.GetRecordStautes() == 1) {
            result = 1;
        } else if (myHeadReciver.GetRecordStautes() == 1 && myChestRevicer.GetRecordStautes() != 1) {
            result = 2;
        } else if (myHeadReciver.GetRecordStautes() != 1 && myChestRevicer.GetRecordStautes() != 1) {
            result = 3;
        }
        return result;
    }

    /**
     * Maps the stored record counts to a code: 0 both have data, 1 only chest, 2 only head, 3
     * neither. When istoast is true and the code is non-zero, it shows a dialog saying what is
     * missing. A negative count matches no branch and yields 0 with no message.
     */
    public int GetUploadStautes(boolean istoast) {
        int result_int = 0;
        String tv_center = null;
        if (myHeadReciver.GetDataCount() > 0 && myChestRevicer.GetDataCount() > 0) {
            // both devices hold data: nothing to report
            istoast = false;
        } else if (myHeadReciver.GetDataCount() == 0 && myChestRevicer.GetDataCount() != 0) {
            result_int = 1;
            tv_center = "头贴中没有保存的历史数据";
        } else if (myHeadReciver.GetDataCount() != 0 && myChestRevicer.GetDataCount() == 0) {
            result_int = 2;
            tv_center = "胸贴中没有保存的历史数据";
        } else if (myHeadReciver.GetDataCount() == 0 && myChestRevicer.GetDataCount() == 0) {
            result_int = 3;
            tv_center = "无数据";
        }

        if (istoast) {
            ShowRecordStautesDialog("设备信息", tv_center);
        }

        return result_int;
    }

    /**
     * Asks whether the data is sleep data. Either button stores the choice, closes the chooser and
     * starts the pull. The dialog is sized to 80% of the screen width and 70% of its height.
     */
    private void ShowChooseDataTypeDialog() {
        chooseDataTypeDialog = new ChooseDataTypeDialog(this, new ChooseDataTypeDialog.ChooseDataTypeDialogListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.nosleepdata:
                        datatype="nosleepdata";
                        chooseDataTypeDialog.dismiss();
                        UploadData();
                        break;
                    case R.id.sleepdata:
                        datatype="sleepdata";
                        chooseDataTypeDialog.dismiss();
                        UploadData();
                        break;
                }
            }
        });
        chooseDataTypeDialog.show();
        chooseDataTypeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        int height = (int) (d.getHeight());
        int width = (int) (d.getWidth());
        WindowManager.LayoutParams p = chooseDataTypeDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (width * 0.8); // 宽度设置为屏幕的0.8
        p.height = (int) (height * 0.7);
        chooseDataTypeDialog.getWindow().setAttributes(p);
    }

    /**
     * Shows the pull-progress dialog at 60% of the screen in each dimension. Touches outside it
     * are ignored. Pressing back asks for confirmation instead of closing the dialog.
     */
    private void ShowWaitDialog() {
        myuploaddialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-down of back is handled; returning true consumes it, so the dialog
                // is not cancelled. Confirming closes the dialog and the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDetail4DuoCanActivity.this);

                    builder.setTitle("确定放弃上传数据？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myuploaddialog.dismiss();
                            finish();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    AlertDialog d = builder.create();
                    d.show();
                    return true;
                }
                return false;
            }
        });
        myuploaddialog.setCanceledOnTouchOutside(false);
        myuploaddialog.show();

        myuploaddialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        TextView num = (TextView) myuploaddialog.findViewById(R.id.num);
        TextView data_all_num = (TextView) myuploaddialog.findViewById(R.id.data_all_num);
        TextView data_jindu = (TextView) myuploaddialog.findViewById(R.id.data_jindu);
        waitingbar = (ProgressBar) myuploaddialog.findViewById(R.id.waitingbar);

        Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        int height = (int) (d.getHeight());
        int width = (int) (d.getWidth());
        WindowManager.LayoutParams p = myuploaddialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (width * 0.6); // 宽度设置为屏幕的0.6
        p.height = (int) (height * 0.6);
        myuploaddialog.getWindow().setAttributes(p);
    }

    @Override
    public void onReceiveData(int count, int All) {
        // Converts a record count into a whole percent using StringUtils.div to two places, then
        // ×100 and rounding. For example, 37 of 50 gives 0.74 and then 74. The label marks this as
        // device 1 of 2.
        int bifo = (int) Math.round(StringUtils.div(Double.valueOf("" + count).doubleValue(), Double.valueOf("" + All).doubleValue(), 2) * 100);
        myuploaddialog.data_num.setText("1");
        OnFreshCount(bifo);
    }

    @Override
    public void on2ReceiveData(int count, int All) {
        // Same calculation for the chest, labelled as device 2 of 2.
        int bifo = (int) Math.round(StringUtils.div(Double.valueOf("" + count).doubleValue(), Double.valueOf("" + All).doubleValue(), 2) * 100);
        myuploaddialog.data_num.setText("2");
        OnFreshCount(bifo);
    }

    /**
     * Writes the percentage to the wait dialog's own bar and label on the UI thread, so receivers
     * may call it from any thread.
     */
    public void OnFreshCount(final int bifo) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myuploaddialog.data_all_num.setText("2");
                myuploaddialog.waitingbar.setProgress(bifo);
                myuploaddialog.data_jindu.setText(bifo + "%");
            }
        });
    }

    @Override
    public void getDeviceInfo(boolean isfinsh) {
        if(StringUtils.isNotEmptyWithTrim(myHeadReciver.GetBattery())){
            tv_headbattery.setText(myHeadReciver.GetBattery() + "%");
        }
        if(StringUtils.isNotEmptyWithTrim(myChestRevicer.GetBattery())) {
            tv_chestbattery.setText(myChestRevicer.GetBattery() + "%");
        }

        if ("true".equals(myHeadReciver.GetDeviceConnectStautes())) {
            tv_headconnectstautes.setText("已连接");
            tv_reconnecthead.setVisibility(View.INVISIBLE);
            tv_headconnectstautes.setTextColor(context.getResources().getColor(R.color.color_zhengcheng));
            iv_headconnect.setBackground(context.getResources().getDrawable(R.drawable.yilianjie));
        } else {
            tv_reconnecthead.setVisibility(View.VISIBLE);
            tv_headconnectstautes.setText("未连接");
            tv_headconnectstautes.setTextColor(context.getResources().getColor(R.color.red));
            iv_headconnect.setBackground(context.getResources().getDrawable(R.drawable.weilianjie));
            // A head that drops out while an upload pull is shown closes the wait dialog and
            // reports failure.
            if(myHeadReciver.typeupload==1&&myuploaddialog.isShowing()){
                myuploaddialog.dismiss();
                showFailureNotify("上传失败");
            }
        }
        if ("true".equals(myChestRevicer.GetDeviceConnectStautes())) {
            tv_chestconnectstautes.setText("已连接");
            tv_reconnectchest.setVisibility(View.INVISIBLE);
            tv_chestconnectstautes.setTextColor(context.getResources().getColor(R.color.color_zhengcheng));
            iv_chestconnect.setBackground(context.getResources().getDrawable(R.drawable.yilianjie));
        } else {
            tv_reconnectchest.setVisibility(View.VISIBLE);
            tv_chestconnectstautes.setText("未连接");
            tv_chestconnectstautes.setTextColor(context.getResources().getColor(R.color.red));
            iv_chestconnect.setBackground(context.getResources().getDrawable(R.drawable.weilianjie));
            // The chest equivalent uses deletedataytpe, which the upload button sets to 1 and the
            // start-record button sets to 0.
            if(myChestRevicer.deletedataytpe==1&&myuploaddialog.isShowing()){
                myuploaddialog.dismiss();
                showFailureNotify("上传失败");
            }
        }
        if (StringUtils.isNotEmptyWithTrim(myHeadReciver.GetDeviceTime())) {
            tv_headsystime.setText(myHeadReciver.GetDeviceTime());
        }
        if (StringUtils.isNotEmptyWithTrim(myChestRevicer.GetDeviceTime())) {
            tv_chestsystime.setText(myChestRevicer.GetDeviceTime());
        }

        if (myHeadReciver.GetRecordStautes() == 1) {
            tv_headrecordstatues.setText("已记录");
            tv_headrecordstatues.setTextColor(Color.parseColor("#76DD14"));
        } else {
            tv_headrecordstatues.setText("未记录");
            tv_headrecordstatues.setTextColor(Color.parseColor("#F7012F"));
        }
        if (myChestRevicer.GetRecordStautes() == 1) {
            tv_chestrecordstatues.setText("已记录");
            tv_chestrecordstatues.setTextColor(Color.parseColor("#76DD14"));
        } else {
            tv_chestrecordstatues.setText("未记录");
            tv_chestrecordstatues.setTextColor(Color.parseColor("#F7012F"));
        }
        // Sums the two receivers' count fields into the connected-device label.
        tv_devicecount.setText("已连接"+(myHeadReciver.count+myChestRevicer.count)+"个设备");
        // Only a call with isfinsh true clears the overlay; intermediate refreshes leave it up.
        if (isfinsh) {
            hideLoading();
        }
    }

}
