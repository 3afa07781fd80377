package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.bluetooth.BluetoothSPP;
import com.solvanex.patient.bluetooth.BluetoothState;
import com.solvanex.patient.data.DeviceData;
import com.solvanex.patient.data.DeviceTestData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceSpo2Data;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.data.NewResponseDeviceData;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.ResponseDeviceData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DeviceApi;
import com.solvanex.patient.utils.Base64;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.Utils;
import com.valberia.jar.cms50ew.DeviceCommand;
import com.valberia.jar.cms50ew.DeviceDataIW;
import com.valberia.jar.cms50ew.DevicePackManager;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

import uk.co.alt236.bluetoothlelib.util.ByteUtils;

public class DeviceDetail4SSPPlusActivity extends BaseActivity implements BluetoothSPP.OnDataReceivedListener,
        View.OnClickListener, BluetoothSPP.BluetoothStateListener, BluetoothSPP.BluetoothConnectionListener {

    private static final String TAG = "SSP-PLUS";

    /**
     * Used as a reconnect limit, not a delay: the RETRY and SYNCERROR branches of updateStatus
     * reconnect while mRetry is below it, so five reconnects are tried before the session gives up
     * and shows the retry label.
     */
    private static final int DISCONNECT_DELAY_SECONDS = 5;

    /**
     * Preference file and keys read by getLastSaveDeviceData; absent keys fall back to "0", or
     * "0.0" for calories.
     */
    private static final String SP_NAME_DEVICE_DATA = "device_data";
    private static final String SP_KEY_PULSE_RATE = "pulse_rate";
    private static final String SP_KEY_SPO2 = "spo2";
    private static final String SP_KEY_BLOOD_PRESSURE = "blood_pressure";
    private static final String SP_KEY_CALORIES = "calories";

    private static final String DEVICE_COLLECTED_DATA = "DEVICE_COLLECTED_SPO2_DATA";
    private int Version;
    /**
     * Replaced by Preferences.getUser() in initWidgets; its real_info supplies the age, height,
     * weight and gender written into the patient info of each record.
     */
    private NewUser newuser = new NewUser();
    private User user = new User();
    /**
     * The one bond-polling thread from autoBondDevice; a new call interrupts the previous thread
     * before starting another, and onStop interrupts it too.
     */
    Thread mBindThread = null;
    /**
     * Set by onStop only when the bond thread was still running, so onStart restarts the connect
     * path just for a wait that was cut short.
     */
    private boolean bBondStopped = false;

    private ChooseDataTypeDialog chooseDataTypeDialog;
    private PowerManager.WakeLock mWakeLock;
    private BluetoothSPP mBluetoothSPP;
    private DevicePackManager mPackManager;
    private BluetoothDevice mCurrentDevice;

    private BluetoothAdapter mBtAdapter;

    private TextView mPulseRate;
    private TextView mDeviceName;
    private TextView mDeviceSN;
    private TextView mDeviceStatus;
    private TextView mSync;
    private TextView mSyncRetry;
    private TextView collecttime, uploadtime;
    private LinearLayout ll_inittime;
    private TextView mSpo2;
    private TextView mBloodPressure;
    private TextView mCalories;
    private View mProgressLayout;

    private View mdeviceSyncStatus;
    private ImageView mDeviceImage;

    /**
     * Counts reconnects made after RETRY or SYNCERROR; reset to 0 when the limit is reached, on
     * PROCESSING_ERROR and on a retry tap.
     */
    private int mRetry = 0;

    private DeviceData mDeviceData = new DeviceData();
    private DeviceApi mApi = new DeviceApi(DeviceDetail4SSPPlusActivity.this);
    /**
     * Carries the compressed, Base64-encoded record that onActivityResult hands to the upload API.
     */
    private DeviceTestData allssp = new DeviceTestData();
    /**
     * Written by processAllData on the background thread, then read on the UI thread by
     * onActivityResult and UploadResult; it stays null until a record has been built.
     */
    private NewDeviceAllData allData;

    private boolean bDeviceConnected = false;
    private boolean bDeviceTransfer = false;
    private boolean bCanceled = false;
    private boolean bSuccess = false;
    private boolean bNoData = false;
    private boolean bHasOldData = false;
    /**
     * True from the first connected state of a connection until an upload response or STATE_NONE;
     * while true, onBackPressed asks before leaving.
     */
    private boolean canreturn = false;
    /**
     * Read only by syncDate; the only assignment in this class sets it to false, so the delayed
     * new-protocol time command is posted on each syncDate call.
     */
    private boolean oneplues = false;
    /**
     * Reset to 0 on STATE_CONNECTING and set to 1 after the first STATE_CONNECTED, so
     * startSyncDeviceData runs once per connection even if the connected state is reported again.
     */
    private int FirstConnect = 0;
    /**
     * Consecutive delete failures; each failure handler compares it to 3, and onDestroy and the
     * dialog's "yes" button reset it.
     */
    private int delTime = 0;
    public boolean test = false;
    /**
     * Becomes true when the newer protocol confirms its time sync (0x63); it makes deleteData
     * remove fragments and makes processAllData use genSpo2UploadData. startSyncDeviceData and the
     * older protocol's time reply (0xB1) reset it.
     */
    private boolean mGradeOnePlus = false;

    /**
     * Millisecond timestamps; the collect span is shown on screen and also sent to the server as
     * the session duration.
     */
    private long mStartUploadTime = 0;
    private long mStartCollectTime = 0;
    private long mEndUploadTime = 0;
    private long mEndCollectTime = 0;
    /**
     * Preference file named after the user's mobile number; processAllData opens it to cache each
     * record, and UploadResult removes the record from it after a successful upload.
     */
    SharedPreferences datasp;

    /**
     * Created when the activity is constructed, so it runs on the main looper; the bond thread
     * sends message 21 here so that connectDeviceService runs on the UI thread instead of the
     * polling thread.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 设备绑定成功后连接
                case 21:
                    connectDeviceService();
                    break;
            }
            super.handleMessage(msg);
        }

        ;
    };

    /**
     * Main-thread handler used only for the two-second delay in syncDate.
     */
    private Handler mDeviceHandler = new Handler();

    /**
     * Steps passed to displayProgress, which picks the notification text, and to updateStatus,
     * which sets labels and flags; several values have a branch in just one of the two, and the
     * rest are ignored there.
     */
    public enum PROCESS_STATUS {
        PROCESSING_CONNECTING, // 连接中
        PROCESSING_CONNECTED, // 连接完成
        PROCESSING_DISCONNECTED, // 断开连接
        PROCESSING_SYNC, // 收集数据
        PROCESSING_SYNCERROR, // 收集数据出错
        PROCESSING_ONLINE, // 上线
        PROCESSING_OFFLINE, // 下线
        PROCESSING_ERROR, // 采集出错
        PROCESSING_RETRY,
        PROCESSING_NODATA,
        PROCESSING_SUCCESS,
        PROCESSING_SPO2,
        PROCESSING_PULSE,
        PROCESSING_DATAGEN,
        PROCESSING_UPLOADING,
        PROCESSING_OLDDATA,
        PROCESSING_HASOLDDATA,
        PROCESSING_OLDDATASUCESS,
        PROCESSING_BONDDEVICE
    }

    /**
     * Each constant carries a numeric segment code; value() returns it and valueOf(int) maps it
     * back.
     */
    public enum SEGMENT_TYPE {
        SPO2(0),
        STEP_DAY(1),
        STEP_MIN(2),
        ECG(3),
        PULSE(4),
        STEP_MIN_DATA(12),
        ECG_DATA(13);

        private int value = 0;

        private SEGMENT_TYPE(int value) {
            this.value = value;
        }

        /**
         * Overloads the compiler-generated valueOf(String); an unknown code such as 5 returns null
         * instead of throwing, so a caller has to check the result.
         */
        public static SEGMENT_TYPE valueOf(int value) {
            switch (value) {
                case 4:
                    return PULSE;
                case 0:
                    return SPO2;
                case 1:
                    return STEP_DAY;
                case 2:
                    return STEP_MIN;
                case 3:
                    return ECG;
                case 12:
                    return STEP_MIN_DATA;
                case 13:
                    return ECG_DATA;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * The value is the fragment code passed to query_Continuous_Data and delete_Continuous_Data;
     * MOVE has a code, but syncFragmentData builds no command for it.
     */
    public enum FRAGMENT_TYPE {
        PULSE(0),
        SPO2(1),
        MOVE(2);

        private int value = 0;

        private FRAGMENT_TYPE(int value) {
            this.value = value;
        }

        public static FRAGMENT_TYPE valueOf(int value) {
            switch (value) {
                case 0:
                    return PULSE;
                case 1:
                    return SPO2;
                case 2:
                    return MOVE;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * The value is the step argument given to get_Pulse_Rate and get_Pulse_Oxygen; this class
     * sends only START.
     */
    public enum OPERATE_TYPE {
        START(0),
        NEXT(1),
        RETRY(2),
        END(127);

        private int value = 0;

        private OPERATE_TYPE(int value) {
            this.value = value;
        }

        public static OPERATE_TYPE valueOf(int value) {
            switch (value) {
                case 0:
                    return START;
                case 1:
                    return NEXT;
                case 2:
                    return RETRY;
                case 127:
                    return END;
                default:
                    return null;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Returns true only when the device is already bonded. Otherwise it starts a fresh daemon
     * thread that polls the bond state for up to 180 seconds and returns false, so callers stop
     * there; when pairing completes and bConnectDeviceAfterBonded is true, message 21 resumes the
     * connect path through mHandler. A timeout is reported as PROCESSING_ERROR on the UI thread.
     */
    private boolean autoBondDevice(final BluetoothDevice device, final boolean bConnectDeviceAfterBonded) {
        int bondState = device.getBondState();
        if (bondState == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        // Stopping an earlier poller first means at most one thread started here polls and sends
        // message 21.
        if (mBindThread != null) {
            mBindThread.interrupt();
            mBindThread = null;
        }

        // 绑定设备
        mBindThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Makes sure the pairing request is issued at most once per thread; later passes
                // only watch for BOND_BONDED.
                boolean bAutoBond = false; // 是否自动配对设备
                long mStartBondTime = System.currentTimeMillis() / 1000;
                long mTimeThreshold = System.currentTimeMillis() / 1000;
                // Polls the bond state for up to 180 seconds, or until interrupted. Thread.yield
                // only yields the processor, so this is a busy loop.
                while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() / 1000 - mStartBondTime <= 180) {
                    Thread.yield();
                    int bondState = device.getBondState();
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        Logger.t(TAG, 1).d("bind device success: " + device.getName());
                        // Message 21 re-enters connectDeviceService on the main thread, where the
                        // bond check now returns true and the serial connection starts.
                        if (bConnectDeviceAfterBonded) {
                            Message message = new Message();
                            message.what = 21;
                            mHandler.sendMessage(message);
                        }
                        return;
                    } else if (bondState == BluetoothDevice.BOND_NONE && !bAutoBond) {
                        // Tries to pair without a prompt by setting a fixed PIN and starting the
                        // bond through reflection; any exception from either call leads to the
                        // catch below.
                        try {
                            Logger.t(TAG, 1).d("auto bind device " + device.getName());
                            autoBond(device.getClass(), device); // 自动配对，需要反射
                            createBond(device.getClass(), device); // 自动配对，需要反射
                        } catch (Exception e) {
                            // 使用系统对话框配对
                            Intent intent = new Intent();
                            // The fallback hands the address to BluetoothSPP.connect, which
                            // returns a device whose bond state is logged with the exception.
                            intent.putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, device.getAddress());
                            BluetoothDevice bd = mBluetoothSPP.connect(intent);
                            Logger.t(TAG, 6).e(e, "try system bind device, bondState: " + bd.getBondState());
                        }

                        // Set after either path, so a device still in BOND_NONE on later passes
                        // gets no second request and the loop just waits out the 180 seconds.
                        bAutoBond = true;
                    }
                }
                // An interrupt from onStop or from a newer call ends the thread without a message;
                // only the timeout is shown to the user.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                // updateStatus changes views, so the timeout error is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus(PROCESS_STATUS.PROCESSING_ERROR,
                                getResources().getString(R.string.device_autobond_error));
                    }
                });
            }
        });
        // As a daemon thread it does not keep the process alive on its own.
        mBindThread.setDaemon(true);
        mBindThread.start();

        return false;
    }

    /**
     * Looks up the public setPin(byte[]) method on the device class by reflection and calls it
     * with the PIN bytes; getMethod throws NoSuchMethodException when the method is absent, and
     * that exception reaches autoBondDevice's fallback.
     */
    private boolean autoBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method autoBondMeth = btClass.getMethod("setPin", new Class[]{byte[].class});
        // 0000为蓝牙设备的PIN
        boolean result = (Boolean) autoBondMeth.invoke(device, new Object[]{"0000".getBytes()});
        return result;
    }

    /**
     * Calls createBond() through reflection and unboxes the Boolean it returns; an exception
     * thrown inside the call arrives wrapped in InvocationTargetException.
     */
    private boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        boolean returnValue = (Boolean) createBondMethod.invoke(device);
        return returnValue;
    }

    /**
     * The listeners are registered before any connect call so that no state or data callback is
     * missed. The device must come as a parcelable extra; when it is absent, or when neither the
     * device nor EXTRA_device_name gives a name, the activity finishes before any view is set up.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_detail);

        // BT
        mBluetoothSPP = new BluetoothSPP(this);
        mBluetoothSPP.setOnDataReceivedListener(this);
        mBluetoothSPP.setBluetoothStateListener(this);
        mBluetoothSPP.setBluetoothConnectionListener(this);

        mPackManager = new DevicePackManager();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check Intent Extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCurrentDevice = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            if (mCurrentDevice == null) {
                finish();
                return;
            }

            String name = mCurrentDevice.getName();
            if (TextUtils.isEmpty(name)) {
                // try from extras
                name = extras.getString("EXTRA_device_name");
            }

            if (TextUtils.isEmpty(name)) {
                finish();
                return;
            }
            mDeviceData.name = name;

            mDeviceData.did = mCurrentDevice.getAddress();

            // The name prefix picks deviceType 1 or 2, which initWidgets uses for the title and
            // image; other names keep the default type, and initWidgets then sets neither.
            if (name.startsWith("SpO202")) {
                mDeviceData.deviceType = 1;
            } else if (name.startsWith("SpO209")) {
                mDeviceData.deviceType = 2;
            }
        }

        showProgressNotify(R.string.loading);
        initWidgets();

        startSyncData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A bond wait that onStop ended starts again.
        if (bBondStopped) {
            bBondStopped = false;
            connectDeviceService();
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    protected void onResume() {
        // A new wake lock is taken on each resume to keep the screen bright during the sync and is
        // released in onPause, so acquire and release pair up once per foreground period.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "SSP-PLUS");
        mWakeLock.acquire();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    /**
     * These BaseActivity hooks are left empty; views are looked up in initWidgets instead.
     */
    @Override
    public void findIDs() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void setContentView() {

    }

    @Override
    public void setListener() {

    }

    protected void processInitTask() {

    }

    /**
     * Reads the stored user and profile first, then binds the views; it must run after onCreate
     * has filled mDeviceData, because the name, address and type shown here come from it.
     */
    private void initWidgets() {
        user = Preferences.getUserInfo();
        newuser = Preferences.getUser();
        mPulseRate = (TextView) findViewById(R.id.device_pulse_rate);
        mSpo2 = (TextView) findViewById(R.id.device_spo2);
        mBloodPressure = (TextView) findViewById(R.id.device_blood_pressure);

        mDeviceStatus = (TextView) findViewById(R.id.device_status);
        mdeviceSyncStatus = findViewById(R.id.device_sync_status);
        mSync = (TextView) findViewById(R.id.device_sync);
        mSyncRetry = (TextView) findViewById(R.id.device_sync_retry);

        collecttime = (TextView) findViewById(R.id.collecttime);
        uploadtime = (TextView) findViewById(R.id.uploadtime);
        ll_inittime = (LinearLayout) findViewById(R.id.ll_inittime);

        // init fixed view
        mDeviceName = (TextView) findViewById(R.id.device_name); // 设备名称
        mDeviceSN = (TextView) findViewById(R.id.device_id); // sn
        mDeviceImage = (ImageView) findViewById(R.id.device_img);

        mDeviceSN.setText(mDeviceData.name);
        ((TextView) findViewById(R.id.device_bt_id)).setText(mDeviceData.did);
        if (mDeviceData.deviceType == 1) {
            mDeviceName.setText(R.string.device_1);
            mDeviceImage.setImageResource(R.drawable.deviceimage1);
        } else if (mDeviceData.deviceType == 2) {
            mDeviceName.setText(R.string.device_2);
            mDeviceImage.setImageResource(R.drawable.deviceimage2);
        }

        // header fixed
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.sync_data);

        // sync
        mProgressLayout = findViewById(R.id.device_sync_progress);
        // A manual sync starts only while connected and not transferring; the button disables
        // itself, and the CONNECTED branch of updateStatus enables it again.
        mSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bDeviceConnected && !bDeviceTransfer) {
                    v.setEnabled(false);
                    updateStatus(PROCESS_STATUS.PROCESSING_ONLINE);

                    startSyncDeviceData();
                } else {
                    showInfoNotify(R.string.sync_data_waiting);
                }
            }
        });

        // init connecting
        updateStatus(PROCESS_STATUS.PROCESSING_CONNECTING);
    }

    /**
     * Returns true only when the device was already bonded and a connection was requested; with a
     * pending bond the connection starts later through message 21.
     */
    private boolean startSyncData() {
        if (bHasOldData) {
            displayProgress(PROCESS_STATUS.PROCESSING_HASOLDDATA);
            return false;
        }

        // 绑定设备
        displayProgress(PROCESS_STATUS.PROCESSING_BONDDEVICE);
        boolean bResult = autoBondDevice(mCurrentDevice, true);
        if (!bResult) {
            return false;
        }

        // 连接设备
        connectDeviceService();

        return true;
    }

    /**
     * Checks for an unsent record and for the bond again because it is also entered from message
     * 21, from retry taps and from the reconnect branches; while pairing is still pending it
     * returns, and the poller re-enters through message 21.
     */
    private void connectDeviceService() {
        if (bHasOldData) {
            displayProgress(PROCESS_STATUS.PROCESSING_HASOLDDATA);
            return;
        }

        displayProgress(PROCESS_STATUS.PROCESSING_BONDDEVICE);
        boolean bResult = autoBondDevice(mCurrentDevice, true);
        if (!bResult) {
            return;
        }

        updateStatus(PROCESS_STATUS.PROCESSING_CONNECTING);

        // The serial service is set up and started only the first time; later calls just connect.
        // Any running discovery is cancelled before connecting.
        if (!mBluetoothSPP.isServiceAvailable()) {
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }

            mBluetoothSPP.setupService();
            mBluetoothSPP.startService(false); // 安全模式: false

            mBluetoothSPP.connect(mCurrentDevice.getAddress());
        } else {
            mBluetoothSPP.connect(mCurrentDevice.getAddress());
        }
        Logger.t(TAG, 1).d("Connect device service ...");

    }

    /**
     * Returns true when the service is available and schedules the disconnect 500 ms later on the
     * main looper, so bDeviceConnected clears only then; otherwise it does nothing and returns
     * false.
     */
    private boolean disconnectDeviceService() {
        if (mBluetoothSPP != null && mBluetoothSPP.isServiceAvailable()) {
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothSPP.disconnect();
                    bDeviceConnected = false;
                }
            }, 500);

            Logger.t(TAG, 1).d("DisConnect device service");

            return true;
        }

        return false;
    }

    /**
     * Clears mGradeOnePlus so each run starts out on the older protocol until the device confirms
     * the newer time sync. Nothing is sent once success or no-data has been latched, or while an
     * earlier record waits to be uploaded.
     */
    private void startSyncDeviceData() {
        mGradeOnePlus = false;

        if (bHasOldData) {
            displayProgress(PROCESS_STATUS.PROCESSING_HASOLDDATA);
            return;
        }

        if (!bSuccess && !bNoData) {
            mStartCollectTime = System.currentTimeMillis();

            // Starts both protocol chains: the older date command now, and the newer time command
            // two seconds later from syncDate.
            syncDate();
        }
    }

    /**
     * Shorthand that adds no text to the notification.
     */
    private void displayProgress(PROCESS_STATUS status) {
        displayProgress(status, "");
    }

    /**
     * Maps a status to an error, info, progress or success notification with message appended
     * before the trailing dots; CONNECTED, SYNC, SYNCERROR, ONLINE, OFFLINE and RETRY show nothing
     * here, and nothing is shown once the activity is finishing.
     */
    private void displayProgress(PROCESS_STATUS status, String message) {
        if (isFinishing()) return;
        switch (status) {
            case PROCESSING_ERROR:
                showFailureNotify(getString(R.string.device_collect_error) + message + "...");
                break;
            case PROCESSING_NODATA:
                showInfoNotify(getString(R.string.device_collect_nodata) + message + "...");
                break;
            case PROCESSING_SPO2:
                showProgressNotify(getString(R.string.get_spo2_data) + message + "...");
                break;
            case PROCESSING_PULSE:
                showProgressNotify(getString(R.string.get_pulse_data) + message + "...");
                break;
            case PROCESSING_SUCCESS:
                showSuccessNotify(getString(R.string.device_collect_success) + message + "...");
                break;
            case PROCESSING_DATAGEN:
                showProgressNotify(getString(R.string.process_collect_data) + message + "...");
                break;
            case PROCESSING_CONNECTING:
                if (!bSuccess && !bNoData) {
                    showProgressNotify(getString(R.string.device_connect_trying) + message + "...");
                }
                break;
            case PROCESSING_UPLOADING:
                showProgressNotify(getString(R.string.upload_collect_data) + message + "...");
                break;
            // After success or no-data the disconnect is expected, so the notification is hidden
            // instead of reporting a connection error.
            case PROCESSING_DISCONNECTED:
                if (!bSuccess && !bNoData)
                    showFailureNotify(getString(R.string.device_connect_error) + message + "...");
                else
                    hideProgressNotify();
                break;
            case PROCESSING_OLDDATA:
                showProgressNotify(getString(R.string.upload_old_data) + message + "...");
                break;
            case PROCESSING_OLDDATASUCESS:
                showSuccessNotify(getString(R.string.upload_old_data_success) + message + "。");
                break;
            case PROCESSING_HASOLDDATA:
                showInfoNotify(getString(R.string.upload_old_data_first) + message + "。");
                break;
            case PROCESSING_BONDDEVICE:
                showProgressNotify(getString(R.string.device_autobond_trying) + message + "...");
                break;
        }
    }

    /**
     * show device stutas label
     *
     * @param index id of the label to show
     */
    private void showStatusLabel(int index) {
        // All seven labels are hidden first, so only the one whose view id is given stays visible.
        hideView(R.id.device_sync_process);
        hideView(R.id.device_sync_status);
        hideView(R.id.device_sync_retry);
        hideView(R.id.device_sync);
        hideView(R.id.device_sync_nodata);
        hideView(R.id.device_sync_point_data);
        hideView(R.id.device_sync_progress);

        showView(index);
    }

    /**
     * Shorthand that passes an empty message to the notification.
     */
    private void updateStatus(PROCESS_STATUS status) {
        updateStatus(status, "");
    }

    /**
     * Shows the notification for the status, then updates the status text and, unless bSuccess or
     * bNoData is already set, the flags and labels. The status text and colour still change after
     * a latch; only the flag and label changes are skipped.
     */
    private void updateStatus(PROCESS_STATUS status, String message) {
        if (isFinishing()) return;
        displayProgress(status, message);
        switch (status) {
            case PROCESSING_CONNECTING:
                mDeviceStatus.setText(R.string.device_connecting);
                mDeviceStatus.setTextColor(Color.parseColor("#88cb00")); // data_sync_green

                if (!bSuccess && !bNoData) {
                    bDeviceConnected = false;
                    bDeviceTransfer = false;
                    showStatusLabel(R.id.device_sync_process);
                }
                break;
            case PROCESSING_CONNECTED:
                mDeviceStatus.setText(R.string.device_on_line);
                mDeviceStatus.setTextColor(Color.parseColor("#2995f7")); // data_sync_blue

                if (!bSuccess && !bNoData) {
                    bDeviceConnected = true;
                    showStatusLabel(R.id.device_sync_process);
                    mSync.setEnabled(true);
                }
                break;
            case PROCESSING_DISCONNECTED:
                mDeviceStatus.setText(R.string.device_off_line);
                mDeviceStatus.setTextColor(Color.parseColor("#A8A8A8")); // data_sync_lightgray
                if (!bSuccess && !bNoData) {
                    bDeviceConnected = false;
                    bDeviceTransfer = false;
                    showStatusLabel(R.id.device_sync_retry);
                }
                break;
            case PROCESSING_NODATA:
                if (!bSuccess && !bNoData) {
                    // bNoData is set before the disconnect, so the DISCONNECTED status that
                    // follows keeps the no-data label instead of switching to the retry label.
                    bNoData = true;

                    Logger.t(TAG, 1).d("no device data");

                    showStatusLabel(R.id.device_sync_nodata);
                    setDashboardData("--", "--");
                    disconnectDeviceService();
                }
                break;
            case PROCESSING_RETRY:
                if (!bSuccess && !bNoData) {
                    // Example: starting from mRetry 0, five retry events reconnect with mRetry
                    // going 1 to 5; the sixth finds 5, resets it to 0, disconnects and shows the
                    // retry label.
                    if (mRetry < DISCONNECT_DELAY_SECONDS) {
                        mRetry++;
                        connectDeviceService();
                    } else {
                        mRetry = 0;
                        disconnectDeviceService();
                        showStatusLabel(R.id.device_sync_retry);
                    }
                }
                break;
            case PROCESSING_SYNC:
                if (!bSuccess && !bNoData) {
                    bDeviceTransfer = true;
                    showStatusLabel(R.id.device_sync_process);
                }
                break;
            case PROCESSING_SYNCERROR:
                // Same count as RETRY, but the transfer flag is cleared first so a manual sync is
                // possible once the device reconnects.
                if (!bSuccess && !bNoData) {
                    bDeviceTransfer = false;
                    if (mRetry < DISCONNECT_DELAY_SECONDS) {
                        mRetry++;
                        connectDeviceService();
                    } else {
                        mRetry = 0;
                        disconnectDeviceService();
                        showStatusLabel(R.id.device_sync_retry);
                    }
                }
                break;
            case PROCESSING_ONLINE:
                if (!bSuccess && !bNoData) {
                    showStatusLabel(R.id.device_sync_process);
                }
                break;
            case PROCESSING_OFFLINE:
                if (!bSuccess && !bNoData) {
                    disconnectDeviceService();
                    showStatusLabel(R.id.device_sync_retry);
                    disableView(R.id.device_sync);
                }
                break;
            case PROCESSING_ERROR:
                if (!bSuccess && !bNoData) {
                    mRetry = 0;
                    disconnectDeviceService();
                    showStatusLabel(R.id.device_sync_retry);
                }
                break;
            case PROCESSING_SUCCESS:
                // bSuccess is latched here, when the record has been built and before the server
                // upload, so later disconnect events no longer show a connection error.
                if (!bSuccess && !bNoData) {
                    bSuccess = true;
                    Logger.t(TAG, 1).d("upload device data successful ");
                    if (bCanceled) {
                        showStatusLabel(R.id.device_sync_retry);
                    } else {
                        showStatusLabel(R.id.device_sync_status);
                    }
                    disconnectDeviceService();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A retry starts the five-attempt count fresh; the back arrow just finishes the activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_sync_retry:
                mRetry = 0;
                connectDeviceService();
                break;
            case R.id.bar_left_image:
                finish();
                break;
        }
    }

    /**
     * Stops a pending bond wait, then stops and disconnects the serial service only while it
     * exists and Bluetooth is on.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mBindThread != null) {
            // isAlive is read before interrupting, so only a wait that was still running is
            // resumed by onStart.
            bBondStopped = mBindThread.isAlive();
            mBindThread.interrupt();
            mBindThread = null;
        }
        if (mBluetoothSPP != null) {
            if (mBluetoothSPP.isServiceAvailable()) {
                if (mBluetoothSPP.isBluetoothEnabled()) {
                    mBluetoothSPP.stopService();
                    mBluetoothSPP.disconnect();
                }
            }
        }
    }

    /**
     * Resets the delete-failure counter when the activity is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        delTime = 0;
    }

    /**
     * Called on reply 0x18. If the parser holds device data the version is requested next, and its
     * reply 0x89 leads to the handshake or the delete; with no data the session ends as no-data
     * and the elapsed collect time is shown.
     */
    private void syncVersion() {
        byte[] temp = null;

        if (mPackManager.mDeviceDataIW != null) {
            // 版本高于70的设备需要握手才能继续操作
            temp = DeviceCommand.REQUEST_VERSION_INFO();// 获取version数据
            mBluetoothSPP.send(temp, false);


        } else {
            updateStatus(PROCESS_STATUS.PROCESSING_NODATA);
            collecttime.setText(Utils.getTimeDifference(mStartCollectTime, mEndCollectTime));
        }
    }

    /**
     * 请求同步数据
     */
    private void syncData() {
        // Requests the older protocol's bulk data; the reply is parsed by mPackManager and the
        // next reply code continues the chain.
        byte[] temp = DeviceCommand.REQUEST_DATA(0, false);
        Logger.t(TAG, 1).d("请求同步数据 : " + ByteUtils.byteArrayToHexString(temp));
        mBluetoothSPP.send(temp, false);

    }

    /**
     * 同步数据之校准设备时间
     */
    private void syncTime() {
        // synchronize time
        byte[] temp = DeviceCommand.SET_TIME();
        Logger.t(TAG, 1).d("syncTime: " + ByteUtils.byteArrayToHexString(temp));
        mBluetoothSPP.send(temp, false);
    }


    /**
     * Both protocols start from here: an older device answers the date with 0xB2, which leads to
     * syncTime, while a newer device answers the time command sent two seconds later with 0x63.
     */
    private void syncDate() {
        // synchronize date
        byte[] temp = DeviceCommand.SET_DATE();
        Logger.t(TAG, 1).d("syncDate: " + ByteUtils.byteArrayToHexString(temp));
        mBluetoothSPP.send(temp, false);
        if (oneplues != true) {
            mDeviceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncNewTime();
                }
            }, 2000);
        }
    }

    /**
     * The SpO2 segment just received is passed into the newer protocol's handshake; reply 0x35
     * then starts the deletion.
     */
    private void handShakeDevice(byte[] data1) {
        Logger.t(TAG, 1).d("handShakeDevice: 设备校验为：新一代设备");
        byte[] temp = DeviceCommand.device_Handshake_new(data1);
        mBluetoothSPP.send(temp, false);
    }

    private void syncNewTime() {
        Logger.t(TAG, 1).d("syncNewTime: 新一代设备校时");
        byte[] bData = DeviceCommand.set_time_new(); //获取校时的指令
        mBluetoothSPP.send(bData, false);
    }

    /**
     * Asks the device whether stored data of this type exists; replies 0x75 and 0x76 mean pulse or
     * SpO2 data is present, and 0x65 and 0x66 mean none.
     */
    private void syncFragmentSize(FRAGMENT_TYPE type) {
        byte[] temp = DeviceCommand.query_Continuous_Data(type.value());
        mBluetoothSPP.send(temp, false);

    }

    /*
     * 同步血氧或者脉率的指令数据 type = FRAGMENT_TYPE.PULSE; --- 脉率数据的类型 type =
     * FRAGMENT_TYPE.SPO2;--- 血氧数据的类型 STEP = OPERATE_TYPE.START --- 同步开始 STEP =
     * OPERATE_TYPE.NEXT --- 继续同步 STEP = OPERATE_TYPE.RETRY --- 重新尝试同步 STEP =
     * OPERATE_TYPE.END --- 同步结束，释放设备资源
     */
    private void syncFragmentData(FRAGMENT_TYPE type, OPERATE_TYPE step) {
        // MOVE, like any type without a case, leaves temp null, so nothing is sent for it.
        byte[] temp = null;
        switch (type) {
            case PULSE:
                temp = DeviceCommand.get_Pulse_Rate(step.value());
                break;
            case SPO2:

                temp = DeviceCommand.get_Pulse_Oxygen(step.value());
                break;
            case MOVE:
                break;
            default:
                break;
        }
        if (null != temp)
            mBluetoothSPP.send(temp, false);


    }

    /*
     * 记录采集时间并检查脉率、血氧数据 mPackManager.mSpo2h.Spo2Time ---
     * 数据同步的时间，年份为从2000开始往下偏移
     */
    private void finishDeviceFragmentData() {
        // Marks the end of collection and decides between no-data and upload: any of parsed IW
        // data, a non-empty SpO2 segment or a non-empty pulse segment counts as data.
        mEndCollectTime = System.currentTimeMillis();
        setTime(collecttime, Utils.getTimeDifference(mStartCollectTime, mEndCollectTime));
        // This local shadows the field of the same name; the field is set only through
        // updateStatus(PROCESSING_NODATA).
        boolean bNoData = true;
        if (mPackManager.mDeviceDataIW != null) {
            bNoData = false;
        }

        if (mPackManager.mSpo2h != null && mPackManager.mSpo2h.Spo2Segment != null
                && mPackManager.mSpo2h.Spo2Segment.length > 0) {
            bNoData = false;
            Logger.t(TAG, 1).i("Get SPO2 Data time: %d %d %d %d %d %d", mPackManager.mSpo2h.Spo2Time[0],
                    mPackManager.mSpo2h.Spo2Time[1], mPackManager.mSpo2h.Spo2Time[2], mPackManager.mSpo2h.Spo2Time[3],
                    mPackManager.mSpo2h.Spo2Time[4], mPackManager.mSpo2h.Spo2Time[5]);
            Logger.t(TAG, 1).i("Get SPO2 Data Length: " + mPackManager.mSpo2h.Spo2Segment.length);
        }

        if (mPackManager.mSpo2h != null && mPackManager.mSpo2h.PulseSegment != null
                && mPackManager.mSpo2h.PulseSegment.length > 0) {
            bNoData = false;
            Logger.t(TAG, 1).i("Get PULSE Data Length: " + mPackManager.mSpo2h.PulseSegment.length);
        }

        if (bNoData) {
            updateStatus(PROCESS_STATUS.PROCESSING_NODATA);
        } else {
            finishDeviceDataCollect(PROCESS_STATUS.PROCESSING_SUCCESS);
        }
    }


    private void finishDeviceDataCollect(PROCESS_STATUS steatus) {
        finishDeviceDataCollect(steatus, "");
    }

    /**
     * Any status other than success goes straight to updateStatus. On success the newer protocol
     * uploads without checking the IW data, while the older one needs a non-null valueList or ends
     * as no-data.
     */
    private void finishDeviceDataCollect(PROCESS_STATUS steatus, String message) {
        if (steatus == PROCESS_STATUS.PROCESSING_SUCCESS) {
            Logger.t(TAG, 1).i("Prepare to upload device data ...");
            if (mGradeOnePlus) {
                uploadDeviceData(message); // 上传设备数据
            } else {
                if (mPackManager.mSaveDeviceDataIW != null && mPackManager.mSaveDeviceDataIW.valueList != null) {
                    Logger.t(TAG, 1).d("upload device data ...");
                    uploadDeviceData(message); // 上传设备数据
                } else {
                    updateStatus(PROCESS_STATUS.PROCESSING_NODATA, message); // 无数据
                }
            }
        } else {
            updateStatus(steatus, message);
        }
    }

    /**
     * Asks the device to delete the stored fragment of the given type; success replies are 0xC0
     * for pulse and 0xC1 for SpO2, failures 0xC2 and 0xC3.
     */
    private void delFragmentData(FRAGMENT_TYPE type) {
        byte[] temp = DeviceCommand.delete_Continuous_Data(type.value());
        mBluetoothSPP.send(temp, false);

    }

    /**
     * On the newer protocol, deletion starts with the pulse fragment, and its success reply 0xC0
     * triggers the SpO2 deletion; the older protocol deletes with one command whose replies are
     * 0xAE or 0xA2.
     */
    private void deleteData() {
        byte[] temp = null;
        if (mGradeOnePlus) {
            delFragmentData(FRAGMENT_TYPE.PULSE);
        } else {
            temp = DeviceCommand.DELETE_DATA(0, true);//删除数据的操作指令
            mBluetoothSPP.send(temp, false);
            Logger.t(TAG, 1).d("deleteData: " + ByteUtils.byteArrayToHexString(temp));
        }

    }

    /**
     * The text update is posted to the UI thread because processAllData calls this from the
     * background thread.
     */
    private void setDashboardData(final String spo2, final String pusleRate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSpo2.setText(spo2 + "");
                mPulseRate.setText(pusleRate + "");
            }
        });

        MyDeviceData data = getLastSaveDeviceData();
        data.spo2 = spo2 + "";
        data.pulseRate = pusleRate + "";

    }

    /**
     * 将前bytesize个字节转换为十六进制字符串
     */
    public static String byteArrayToHexString(byte[] bytes, int bytesize) {
        // Converts only the first bytesize bytes, so bytesize must not exceed bytes.length; a
        // counter is logged for every byte.
        StringBuilder sb = new StringBuilder();
        int a = 0;
        for (int i = 0; i < bytesize; i++) {
            Logger.t(TAG, 1).i("脉率ceshi" + a);
            a++;
            byte b = bytes[i];
            // Each byte becomes two characters from its high and low nibbles; for example 0x3C
            // gives "3C", and a negative byte such as (byte) 0xFF gives "FF" because of the masks.
            sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
            sb.append("0123456789ABCDEF".charAt(b & 0xF));
        }
        return sb.toString();
    }

    /**
     * Every reply passes through here: arrangeMessage parses the bytes, and its result code picks
     * the next command, so each case is one step of the protocol. Any exception during parsing or
     * handling ends the session as PROCESSING_ERROR.
     */
    @Override
    public void onDataReceived(byte[] data, int length) {

        if (data == null) {
            return;
        }

        try {
            // The pack manager collects the reply into its own fields, such as mDeviceDataIW and
            // mSpo2h, which later steps read.
            byte new_Result = mPackManager.arrangeMessage(data, length);
            Logger.t(TAG, 1).d("device response result  " + (new_Result & 0xFF)+" length "+length + " 0x18 = " + (new_Result == 0x18));
            // Codes above 0x7F need a (byte) cast because a Java byte is signed; 0x82 as a byte is
            // -126, and without the cast the case would not match the switch type.
            switch (new_Result) {
                case (byte) 0x82:
                    Logger.t(TAG, 1).i(" 脉率数据接收中 ...");
                    break;

                case (byte) 0x83:
                    Logger.t(TAG, 1).i(" 脉率数据接收完毕, 开始获取血氧存储信息 ...");
                    syncFragmentSize(FRAGMENT_TYPE.SPO2);
                    break;

                case (byte) 0x89:
                    // Stored in x so that genSpo2UploadData can report it as the device version.
                    x = mPackManager.mDeviceDataIW.Version;
                    Logger.t(TAG, 1).d("获取到version" + x);
                    // 版本高于70的设备需要握手
                    if (x > 70) {
                        // The handshake payload comes from the saved IW data; its success reply
                        // 0x20 leads to deleteData, just as the direct branch below does.
                        byte[] handshake = DeviceCommand.device_Handshake_old(mPackManager.mSaveDeviceDataIW.getSpO2());
                        mBluetoothSPP.send(handshake, false);
                    } else {
                        deleteData();
                    }
                    break;

                case (byte) 0xC0:
                    Logger.t(TAG, 1).i("连续脉率删除成功");
                    delFragmentData(FRAGMENT_TYPE.SPO2);
                    break;


                case (byte) 0xC1:
                    Logger.t(TAG, 1).i("连续血氧删除成功");
                    finishDeviceFragmentData();
                    break;

                case (byte) 0xC2:
                    Logger.t(TAG, 1).i("连续脉率删除失败");
                    // Example: delTime 0, 1 and 2 each lead to another delete attempt, so the
                    // fourth failure in a row finds 3, opens the continue-or-upload dialog and
                    // resets the counter.
                    if (delTime < 3) {
                        Log.d(TAG, "onDataReceived: 删除脉率失败");
                        delTime++;
                        deleteData();
                    } else {
                        Log.d(TAG, "onDataReceived: 不删脉率数据上传");
                        noDelUploadData();
                        delTime = 0;
                    }
                    break;

                case (byte) 0xC3:
                    Logger.t(TAG, 1).i("连续血氧删除失败");
                    if (delTime < 3) {
                        Log.d(TAG, "onDataReceived: 删除血氧失败");
                        delTime++;
                        deleteData();
                    } else {
                        Log.d(TAG, "onDataReceived: 不删血氧数据上传");
                        noDelUploadData();
                        delTime = 0;
                    }
                    break;

                case 0x18:
                    Logger.t(TAG, 1).d("开始获取version");
                    syncVersion();
                    break;

                case (byte) 0xA2:
                    Logger.t(TAG, 6).d("清除数据失败");
                    if (delTime < 3) {
                        Log.d(TAG, "onDataReceived: 清除数据失败");
                        deleteData();
                        delTime++;
                    } else {
                        Log.d(TAG, "onDataReceived: 不删数据上传");
                        noDelUploadData();
                        delTime = 0;
                    }
                    break;

                // After the older protocol's delete succeeds, collection is finished and the link
                // is dropped three seconds later through a new main-thread handler.
                case (byte) 0xAE:
                    Logger.t(TAG, 1).d("清除数据成功");
                    finishDeviceFragmentData();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            disconnectDeviceService();
                        }
                    }, 3000);
                    break;

                case 0x20:
                    deleteData();
                    Logger.t(TAG, 1).d("握手成功...");
                    break;

                case (byte) 0x93:
                    Logger.t(TAG, 1).i("血氧数据接收完毕 ...");
                    // mSpo2h must hold a segment here; a null value throws, and the catch below
                    // turns that into PROCESSING_ERROR.
                    final byte[] data1 = mPackManager.mSpo2h.Spo2Segment;
                    handShakeDevice(data1);
                    Logger.t(TAG, 1).d("握手数据" + ByteUtils.byteArrayToHexString(data1));
                    break;

                case (byte) 0x92:
                    Logger.t(TAG, 1).i("血氧数据接收中 ...");
                    break;

                // Date, time or data sync failures all take the SYNCERROR path, which reconnects
                // up to five times with a specific tip.
                case 0x21:
                    Logger.t(TAG, 6).e("校对时间失败");
                    updateStatus(PROCESS_STATUS.PROCESSING_SYNCERROR, getString(R.string.adjust_time_error_tip));
                    break;

                case 0x22:
                    Logger.t(TAG, 6).e("校对日期失败");
                    updateStatus(PROCESS_STATUS.PROCESSING_SYNCERROR, getString(R.string.adjust_date_error_tip));
                    break;

                case 0x23:
                    Logger.t(TAG, 6).e("数据同步失败");
                    updateStatus(PROCESS_STATUS.PROCESSING_SYNCERROR, getString(R.string.sync_data_error_tip));
                    break;

                // From here on deletion and upload follow the newer protocol; the pulse fragment
                // is queried first, then SpO2 through 0x83 or 0x65.
                case 0x63:
                    Logger.t(TAG, 1).d("新一代设备同步时间成功...");
                    mGradeOnePlus = true;
                    syncFragmentSize(FRAGMENT_TYPE.PULSE);
                    break;

                case 0x64:
                    Logger.t(TAG, 1).d("新一代设备同步时间失败...");
                    updateStatus(PROCESS_STATUS.PROCESSING_SYNCERROR);
                    break;

                case 0x65:

                    Logger.t(TAG, 1).d("脉率无数据, 开始获取血氧存储信息...");
                    syncFragmentSize(FRAGMENT_TYPE.SPO2);
                    break;

                case 0x66:
                    Logger.t(TAG, 1).d("血氧无数据...");
                    deleteData();
                    break;

                // A successful newer handshake starts deletion of the pulse fragment, and after
                // both fragments are deleted finishDeviceFragmentData runs from 0xC1.
                case 0x35:
                    deleteData();
                    Logger.t(TAG, 1).d("新一代设备握手成功，开始同步时间...");
                    break;
                case 0x36:
                    Logger.t(TAG, 1).d("尝试新一代设备握手失败...");
                    break;

                case 0x75:
                    Logger.t(TAG, 1).d("脉率有数据...");
                    displayProgress(PROCESS_STATUS.PROCESSING_PULSE);
                    syncFragmentData(FRAGMENT_TYPE.PULSE, OPERATE_TYPE.START);
                    break;
                case 0x76:
                    Logger.t(TAG, 1).d("血氧有数据...");
                    displayProgress(PROCESS_STATUS.PROCESSING_SPO2);
                    syncFragmentData(FRAGMENT_TYPE.SPO2, OPERATE_TYPE.START);
                    break;

                // The older date and time sequence is complete, so the session switches to the
                // older protocol and requests the bulk data.
                case (byte) 0xB1:
                    Logger.t(TAG, 1).d("校对时间成功");
                    mGradeOnePlus = false;
                    oneplues = false;
                    updateStatus(PROCESS_STATUS.PROCESSING_SYNC);
                    displayProgress(PROCESS_STATUS.PROCESSING_SPO2);
                    syncData();
                    break;

                case (byte) 0xB2:
                    Logger.t(TAG, 1).d("校对日期成功");
                    syncTime();
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            Logger.t(TAG, 6).e(ex, "SDK 处理数据错误");
            finishDeviceDataCollect(PROCESS_STATUS.PROCESSING_ERROR);
        }
    }

    /**
     * Shown after repeated delete failures. "Yes" resets the counter and deletes again with three
     * fresh retries; "No" finishes collection with the data still on the device; cancelling does
     * nothing, so the session waits for another reply or a user action.
     */
    private void noDelUploadData(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("是否继续删除");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                delTime = 0;
                deleteData();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishDeviceFragmentData();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {}
        });
        builder.create().show();
    }

    /**
     * Device version from reply 0x89; it keeps the int default 0 when that reply never arrived.
     */
    private int x;
    /**
     * Version sent with the upload call; set while the record is built.
     */
    private int device_version;

    /**
     * 生成新一代设备数据
     */
    private NewDeviceSpo2Data genSpo2UploadData() {
        // Builds the newer protocol's record from the SpO2 and pulse segments; both must be
        // non-empty, otherwise it returns null and processAllData returns a record without spo2.
        if (mPackManager.mSpo2h != null && mPackManager.mSpo2h.Spo2Segment != null
                && mPackManager.mSpo2h.Spo2Segment.length > 0 && mPackManager.mSpo2h.PulseSegment != null
                && mPackManager.mSpo2h.PulseSegment.length > 0) {

            String codedata = "";

            // The verify code read from the device is only logged; the record below gets a fixed
            // verify string.
            if (mPackManager.mSpo2h.mCodedata != null) {
                // get code data
                codedata = ByteUtils.byteArrayToSimpleHexString(mPackManager.mSpo2h.mCodedata);
            }

            Calendar cal = Calendar.getInstance();
            int spo2Len = mPackManager.mSpo2h.Spo2Segment.length;
            int pulseLen = mPackManager.mSpo2h.PulseSegment.length;

            // A two-digit device year has 2000 added, and the month is converted to Calendar's
            // 0-based index: month 12 becomes 11, and a month of 0 stays 0 instead of becoming -1.
            int _year = mPackManager.mSpo2h.Spo2Time[0];
            if (_year < 100) {
                _year += 2000;
            }

            int _month = mPackManager.mSpo2h.Spo2Time[1];
            if (_month >= 1) {
                _month -= 1;
            } else {
                _month = 0;
            }

            cal.set(_year, _month, mPackManager.mSpo2h.Spo2Time[2], mPackManager.mSpo2h.Spo2Time[3],
                    mPackManager.mSpo2h.Spo2Time[4], mPackManager.mSpo2h.Spo2Time[5]);

            Logger.t(TAG, 1).i("SPO2 Data verify code: " + codedata);
            Logger.t(TAG, 1).i("SPO2 Data time: " + cal.getTime());
            Logger.t(TAG, 1).i("SPO2 Data Length: %d - %d", spo2Len, pulseLen);
            StringBuilder sb = new StringBuilder();
            String spo2mesg = "--";
            String pulsemesg = "--";
            boolean hasFirst = true;
            // The samples are paired up to the shorter segment and written as
            // spo2,pulse,spo2,pulse; for example SpO2 {96,97} with pulse {70,0} gives
            // "96,70,97,0".
            for (int i = 0; i < spo2Len && i < pulseLen; i++) {

                int spo2 = 0xFF & mPackManager.mSpo2h.Spo2Segment[i];
                int pulse = 0xFF & mPackManager.mSpo2h.PulseSegment[i];
                if (!hasFirst) {
                    sb.append(",");
                }

                sb.append(spo2);
                sb.append(",");
                sb.append(pulse);
                // The dashboard shows the last sample whose pulse is between 1 and 254; in the
                // example above that is 96 and 70, because the second pulse is 0. An SpO2 of 100
                // or more is shown as "--".
                if (pulse < 255) {
                    if (pulse > 0) {
                        if (spo2 < 100) {
                            spo2mesg = spo2 + "";

                        } else {
                            spo2mesg = "--";
                        }
                        pulsemesg = pulse + "";
                    }
                }

                hasFirst = false;
            }

            String _spo2DataStr = sb.toString();
            sb = null;
            // Both segments are non-empty here, so every token is a number and parseInt needs no
            // empty-string check.
            String[] spo2DataArr = _spo2DataStr.split(",");
            setDashboardData(spo2mesg, pulsemesg);
            NewDeviceSpo2Data spo2Data = new NewDeviceSpo2Data();
            spo2Data.Data = new ArrayList<Integer>();
            for (int i = 0; i < spo2DataArr.length; i++) {
                spo2Data.Data.add(Integer.parseInt(spo2DataArr[i]));
            }
            spo2Data.element_num = 2;
            spo2Data.start_time = cal.getTimeInMillis() / 1000;
            spo2Data.verify = "0a4a0a00257d0c00";
            // Reported as the version of this record and of the later upload call.
            device_version = x;
            spo2Data.version = device_version + "";

            return spo2Data;
        }

        Logger.t(TAG, 1).d("spo2 data is empty");
        return null;
    }

    /**
     * Runs on the AsyncTask thread. It builds the SpO2 record for the active protocol, adds device
     * and patient fields, caches the JSON in preferences keyed by the start time in seconds, and
     * returns it for uploadDeviceData.
     */
    private NewDeviceAllData processAllData(String msgId) {

        NewDeviceSpo2Data spo2Data = new NewDeviceSpo2Data();
        // work in background, separately
        if (mGradeOnePlus) {
            // For new-generation devices spo2Data may be null here; a result with a null spo2
            // field is then returned, which uploadDeviceData reports as no data.
            spo2Data = genSpo2UploadData();
            if (spo2Data == null) {
                allData = new NewDeviceAllData();
                return allData;
            }
        } else {
            // The older protocol uses the saved IW data, whose date fields get the same year and
            // month conversion as in genSpo2UploadData.
            DeviceDataIW parseProcessIW = mPackManager.mSaveDeviceDataIW;
            Calendar cal = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            int _year = parseProcessIW._Year;
            if (_year < 100) {
                _year += 2000;
            }

            int _month = parseProcessIW._Month;
            if (_month >= 1) {
                _month -= 1;
            } else {
                _month = 0;
            }

            cal.set(_year, _month, parseProcessIW._Day, parseProcessIW._Hour, parseProcessIW._Min, parseProcessIW._Sec);
            // now ends one second per valueList entry after the start, for example 300 entries put
            // it five minutes later; it is only logged.
            now.set(_year, _month, parseProcessIW._Day, parseProcessIW._Hour, parseProcessIW._Min, parseProcessIW._Sec);

            // add second
            now.add(Calendar.SECOND, parseProcessIW.valueList.size());

            Logger.t(TAG, 1).d("Device time: " + cal.getTime() + ", " + now.getTime() + ", current time: "
                    + System.currentTimeMillis());
            Logger.t(TAG, 1).d("upload data length " + parseProcessIW.valueList.size());

            // calc value
            StringBuilder sb = new StringBuilder();
            String spo2mesg = "--";
            String pulsemesg = "--";
            boolean hasFirst = true;
            // Each entry is read as an SpO2 byte followed by a pulse byte and masked to 0..255;
            // the dashboard rule matches genSpo2UploadData, so an entry [98,255] does not replace
            // the last reading shown.
            for (byte[] temp : parseProcessIW.valueList) {
                if (!hasFirst) {
                    sb.append(",");
                }

                // Entries shorter than two bytes add no values, but a comma is still added, which
                // leaves an empty token that is skipped below.
                if (temp.length >= 2) {
                    int spo2 = 0xFF & temp[0];
                    sb.append(spo2);
                    sb.append(",");
                    int pulse = 0xFF & temp[1];
                    sb.append(pulse);

                    if (pulse < 255) {// 脉率不等于255
                        if (pulse > 0) { // 脉率大于0
                            if (spo2 < 100) {
                                spo2mesg = spo2 + "";
                            } else {
                                spo2mesg = "--";
                            }

                            pulsemesg = pulse + "";
                        }

                    }

                }

                hasFirst = false;
            }
            String codedata = "";
            if (mPackManager.mSpo2h.mCodedata != null) {
                // get code data
                codedata = ByteUtils.byteArrayToSimpleHexString(mPackManager.mSpo2h.mCodedata);
            }

            setDashboardData(spo2mesg, pulsemesg);
            String _spo2DataStr = sb.toString();
            sb = null;
            // Example: entries [5] then [97,72] produce ",97,72"; the leading empty token is
            // skipped, so Data becomes [97,72].
            String[] spo2DataArr = _spo2DataStr.split(",");
            spo2Data.Data = new ArrayList<Integer>();
            for (int i = 0; i < spo2DataArr.length; i++) {
                if (spo2DataArr[i].length() > 0) {
                    spo2Data.Data.add(Integer.parseInt(spo2DataArr[i]));
                }
            }

            spo2Data.element_num = 2;
            spo2Data.start_time = cal.getTimeInMillis() / 1000;
            spo2Data.verify = "0a4a0a00257d0c00";
            device_version = parseProcessIW.Version;
            spo2Data.version = parseProcessIW.Version + "";
        }
        // Fields shared by both protocols: fixed check values plus the collect times and the
        // device address, name and type from mDeviceData.
        spo2Data.associate = 0;
        spo2Data.spo2check = 0;
        spo2Data.pulsecheck = 0;
        spo2Data.calibration_mpr = "0";
        spo2Data.mStartCollectTime = mStartCollectTime;
        spo2Data.mEndCollectTime = mEndCollectTime;
        spo2Data.did = mDeviceData.did;
        spo2Data.sn_name = mDeviceData.name;
        spo2Data.deviceType = mDeviceData.deviceType;

        allData = new NewDeviceAllData();
        allData.spo2 = spo2Data;
        allData.key = "spo2";
        allData.spo2.PatientInfo = new NewPatientInfo();
        // The age comes from DateUtils.getAge as a string and is parsed as an int;
        // newuser.real_info must be set for any of these lines to run.
        allData.spo2.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newuser.real_info.birthday)));
        allData.spo2.PatientInfo.setHeight(newuser.real_info.height+"");
        allData.spo2.PatientInfo.setWeight(newuser.real_info.weight+"");
        allData.spo2.PatientInfo.setMobile(newuser.mobile+"");
        allData.spo2.PatientInfo.setUserName(newuser.nickname);
        allData.spo2.PatientInfo.setGender(newuser.real_info.sex + "");
        user = Preferences.getUserInfo();
        // The cache file is named after the current user's mobile number, and commit writes it
        // synchronously, which is acceptable on this background thread; UploadResult removes the
        // entry after a successful upload.
        datasp = getSharedPreferences(user.mobile, MODE_PRIVATE);
        datasp.edit().putString(allData.spo2.start_time + "", JsonUtils.toJson(allData)).commit();
        return allData;
    }

    /**
     * Runs on the UI thread from onPostExecute. The session is marked successful as soon as a
     * record exists; the server upload waits for the data-type dialog and the profile screen.
     */
    private void uploadDeviceData(NewDeviceAllData allData, String msgId) {

        if (allData.spo2 == null) {
            updateStatus(PROCESS_STATUS.PROCESSING_NODATA);
        } else {
            displayProgress(PROCESS_STATUS.PROCESSING_UPLOADING);

            updateStatus(PROCESS_STATUS.PROCESSING_SUCCESS);
            ShowChooseDataTypeDialog();
        }

    }

    private String datatype;

    /**
     *选择睡眠数据dialog
     */
    private void ShowChooseDataTypeDialog() {
        // Either choice records datatype and opens MyInfoSubmit for a result; datatype later picks
        // which upload API onActivityResult calls.
        chooseDataTypeDialog = new ChooseDataTypeDialog(DeviceDetail4SSPPlusActivity.this,
                new ChooseDataTypeDialog.ChooseDataTypeDialogListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.sleepdata:
                                datatype = "sleepdata";
                                chooseDataTypeDialog.dismiss();
                                Intent intent1 = new Intent(DeviceDetail4SSPPlusActivity.this, MyInfoSubmit.class);
                                startActivityForResult(intent1, MyInfoSubmit.REQUEST_CODE);
                                break;
                            case R.id.nosleepdata:
                                datatype = "nosleepdata";
                                chooseDataTypeDialog.dismiss();
                                Intent intent = new Intent(DeviceDetail4SSPPlusActivity.this, MyInfoSubmit.class);
                                startActivityForResult(intent, MyInfoSubmit.REQUEST_CODE);
                                break;
                            default:
                                break;
                        }

                    }
                });
        chooseDataTypeDialog.show();
        chooseDataTypeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 为获取屏幕宽、高
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // The dialog is sized from the display after it is shown, to 80% of its width and 70% of
        // its height; on a 1080 by 1920 display that is 864 by 1344.
        WindowManager.LayoutParams lp = chooseDataTypeDialog.getWindow().getAttributes();
        // 设置dialog宽度为屏幕的0.8
        lp.width = (int) (display.getWidth() * 0.8); // 宽度为屏幕0.8
        lp.height = (int) (display.getHeight() * 0.7); // 高度为屏幕0.7
        chooseDataTypeDialog.getWindow().setAttributes(lp);

    }

    /**
     * 上传用户信息
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK leads to an upload; any other result leaves the record in the preference
        // cache.
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                mStartUploadTime = System.currentTimeMillis();
                Bundle bundle = data.getExtras();
                // This local shadows the field, so the age comes from the stored profile's
                // birthday while the birthday, size, name and gender come from the returned user.
                NewUser newuser = (NewUser) bundle.getSerializable("new_user");
                allData.spo2.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(this.newuser.real_info.birthday)));
                allData.spo2.PatientInfo.setBirthday(newuser.real_info.birthday+"");
                allData.spo2.PatientInfo.setHeight(newuser.real_info.height + "");
                allData.spo2.PatientInfo.setWeight(newuser.real_info.weight + "");
                allData.spo2.PatientInfo.setUserName(newuser.nickname);
                allData.spo2.PatientInfo.setGender(newuser.real_info.sex + "");
                try {
                    // The record is serialised to JSON, compressed and Base64-encoded into allssp,
                    // which both upload calls send.
                    allssp.base64 = Base64.encode(Utils.Compress.byteCompress(JsonUtils.toJson(allData).getBytes()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // "nosleepdata" selects one API and any other value the other; both receive the
                // collect duration in milliseconds and the upload start time.
                if ("nosleepdata".equals(datatype)) {
                    mApi.NewuploadNewSp02String(user.patient_uid, mDeviceData.did, mDeviceData.name, "1", device_version + "",
                            user.nickname, (mEndCollectTime - mStartCollectTime), "3", 1, mStartUploadTime, allssp,
                            new UploadResult());
                } else {
                    mApi.NewuploadSP10String(user.patient_uid, mDeviceData.did, mDeviceData.name, "1", device_version + "",
                            user.nickname, (mEndCollectTime - mStartCollectTime), "3", 1, mStartUploadTime, allssp,
                            new UploadResult());
                }
                showProgressNotify(R.string.loading);
                break;
            default:
        }

    }

    /**
     * Handles the server's answer. Success shows the upload time and removes the cached record; a
     * failed result marks bHasOldData, which makes startSyncData, connectDeviceService and
     * startSyncDeviceData stop with the upload-first prompt.
     */
    private class UploadResult implements BaseVolley.ResponseListener<NewResponseDeviceData> {
        @Override
        public void onResponse(Result<NewResponseDeviceData> result) {
            canreturn = false;
            mEndUploadTime = System.currentTimeMillis();
            if (result != null && result.isSuccess()) {
                ll_inittime.setVisibility(View.VISIBLE);
                setTime(uploadtime, Utils.getTimeDifference(mStartUploadTime, mEndUploadTime));
                showSuccessNotify(getString(R.string.device_upload_success) + "...");
                datasp.edit().remove(allData.spo2.start_time + "").commit();
            } else {
                bHasOldData = true;
                showFailureNotify(getString(R.string.device_upload_fail) + "...");
            }

        }

        @Override
        public void onErrorResponse(VolleyError error) {
            canreturn = false;
            showFailureNotify(getString(R.string.device_upload_fail) + "...");
            mEndUploadTime = System.currentTimeMillis();
            // RETRY runs first and may reconnect; when the error carries a network response, the
            // record is marked as pending and the session ends with the upload error tip.
            updateStatus(PROCESS_STATUS.PROCESSING_RETRY);
            if (error != null && error.networkResponse != null) {
                bHasOldData = true;
                updateStatus(PROCESS_STATUS.PROCESSING_ERROR, getString(R.string.upload_data_error_tip));
            }
        }
    }

    /**
     * Keeps the message from doInBackground so onPostExecute can pass it on with the record.
     */
    public class MyAsyncTask extends AsyncTask<String, Integer, NewDeviceAllData> {

        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected NewDeviceAllData doInBackground(String... params) {
            message = params[0];

            return processAllData(message);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(NewDeviceAllData result) {
            uploadDeviceData(result, message);
        }
    }

    /**
     * Shows the data-generation progress and builds the record off the UI thread; the result
     * continues in uploadDeviceData(NewDeviceAllData, String).
     */
    private void uploadDeviceData(String message) {
        displayProgress(PROCESS_STATUS.PROCESSING_DATAGEN);
        MyAsyncTask task = new MyAsyncTask();
        task.execute(message);

    }

    /**
     * Returns a new object filled from the device_data preference file on each call, with the same
     * defaults that MyDeviceData uses.
     */
    private MyDeviceData getLastSaveDeviceData() {
        MyDeviceData data = new MyDeviceData();

        SharedPreferences spSettings = getSharedPreferences(SP_NAME_DEVICE_DATA, MODE_PRIVATE);
        data.bloodPressure = spSettings.getString(SP_KEY_BLOOD_PRESSURE, "0");
        data.calories = spSettings.getString(SP_KEY_CALORIES, "0.0");
        data.pulseRate = spSettings.getString(SP_KEY_PULSE_RATE, "0");
        data.spo2 = spSettings.getString(SP_KEY_SPO2, "0");

        return data;
    }

    /**
     * Only logs; the sync starts from onServiceStateChanged when the service reports the connected
     * state.
     */
    @Override
    public void onDeviceConnected(String name, String address) {
        Logger.t(TAG, 1).d("onDeviceConnected");
    }

    /**
     * Routed through updateStatus, so after success or no-data the label and flags stay as they
     * were.
     */
    @Override
    public void onDeviceDisconnected() {
        bDeviceConnected = false;
        updateStatus(PROCESS_STATUS.PROCESSING_DISCONNECTED);

        Logger.t(TAG, 1).d("onDeviceDisconnected");
    }

    /**
     * Treated the same as a disconnect: the retry label appears unless the session has already
     * succeeded or found no data.
     */
    @Override
    public void onDeviceConnectionFailed() {
        bDeviceConnected = false;
        Logger.t(TAG, 1).e("onDeviceConnectionFailed");
        updateStatus(PROCESS_STATUS.PROCESSING_DISCONNECTED); // 连接失败
    }

    /**
     * States 0, 2 and 3 are none, connecting and connected. The sync starts on the first
     * connected state of each connection; FirstConnect is reset whenever a connection starts.
     */
    @Override
    public void onServiceStateChanged(int state) {
        Logger.t(TAG, 1).d("onServiceStateChanged: " + state);
        if (state == BluetoothState.STATE_NONE) { // 未连接
            canreturn = false;
            updateStatus(PROCESS_STATUS.PROCESSING_DISCONNECTED);
        }

        if (state == BluetoothState.STATE_CONNECTING) { // 连接中
            FirstConnect = 0;
            updateStatus(PROCESS_STATUS.PROCESSING_CONNECTING);
        }
        if (state == BluetoothState.STATE_CONNECTED) { // 已连接
            // Only the first connected report of a connection marks it connected and starts the
            // sync.
            if (FirstConnect == 0) {
                canreturn = true;
                updateStatus(PROCESS_STATUS.PROCESSING_CONNECTED);

                startSyncDeviceData();
                FirstConnect = 1;
            }
        }
    }

    /**
     * Only the byte-array overload handles replies; this string overload does nothing.
     */
    @Override
    public void onDataReceived(byte[] data, String message) {

    }

    /**
     * show the values returned by the server
     *
     * @param data server response
     */
    private void fillResult(final ResponseDeviceData data) {
        // Puts the server's pulse, SpO2 and blood-pressure values on screen; a null response is
        // ignored.
        if (data == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPulseRate.setText(data.pulse.value);
                mSpo2.setText(data.spo2.value);
                mBloodPressure.setText(data.bp.value);
            }
        });
    }

    /**
     * Posts the text change to the UI thread so it can be called from any thread.
     */
    private void setTime(final TextView t, final String collectTime) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                t.setText(collectTime);
            }
        });
    }

    /**
     * While canreturn is true, a back press asks before discarding the pending upload; otherwise
     * the activity simply finishes.
     */
    @Override
    public void onBackPressed() {
        if (!canreturn) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("确定放弃上传数据？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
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
                public void onCancel(DialogInterface dialog) {
                }
            });
            builder.create().show();

        }

    }

    /**
     * Holds the last readings as strings; the constructor defaults match those of
     * getLastSaveDeviceData.
     */
    private class MyDeviceData {
        private String pulseRate;
        private String spo2;
        private String bloodPressure;
        private String calories;

        private MyDeviceData() {
            this.pulseRate = "0";
            this.spo2 = "0";
            this.bloodPressure = "0";
            this.calories = "0.0";
        }
    }

}
