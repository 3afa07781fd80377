/*
 * Pairs with a Bluetooth measuring device passed in through the launching intent, connects to it
 * over a BluetoothSPP serial link, pulls its stored measurement records and uploads them. Control
 * runs from onCreate through startSyncData and autoBondDevice; when the device is not bonded yet,
 * a polling thread later posts message 21 to mHandler to resume at connectDeviceService. The first
 * STATE_CONNECTED report in onServiceStateChanged starts a command exchange in onDataReceived,
 * driven by the codes DevicePackManager returns, which ends in finishDeviceFragmentData. Records
 * are turned into a payload by MyAsyncTask, cached in per-user SharedPreferences, then sent after
 * the MyInfoSubmit screen returns RESULT_OK. The flags bSuccess and bNoData latch the outcome, and
 * once either is set most later status changes leave the flags and labels alone.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.valberia.jar.cases.Sp10PatientInfo;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.bluetooth.BluetoothSPP;
import com.solvanex.patient.bluetooth.BluetoothState;
import com.solvanex.patient.data.DeviceData;
import com.solvanex.patient.data.DeviceTestData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceSP10Data;
import com.solvanex.patient.data.NewDeviceSP10Detail;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.data.NewResponseDeviceData;
import com.solvanex.patient.data.NewSP10ParamInfo;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DeviceApi;
import com.solvanex.patient.utils.Base64;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.Utils;
import com.example.sp10value.DeviceCommand;
import com.example.sp10value.DevicePackManager;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements all three BluetoothSPP listener interfaces, so the serial link reports connection
 * events, service-state changes and incoming bytes straight back to this screen.
 */
public class DeviceDetailSP10Activity extends BaseActivity implements
        BluetoothSPP.BluetoothConnectionListener,
        BluetoothSPP.BluetoothStateListener, BluetoothSPP.OnDataReceivedListener {
    /**
     * Used both as the Logger tag and as the wake lock tag.
     */
    private static final String TAG = "SP10";
    /**
     * The bond thread multiplies this by three, so it polls for at most 180 seconds before
     * reporting failure.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 60;
    private static final int SYNC_TIMEOUT_SECONDS = 60 * 5;
    private static final int DISCONNECT_DELAY_SECONDS = 5;
    private BluetoothSPP mBluetoothSPP;
    /**
     * Turns raw chunks into message codes in arrangeMessage and collects the decoded records in
     * mDeviceDataJarsList, which every later step reads.
     */
    private DevicePackManager mPackManager;
    private BluetoothAdapter mBtAdapter;
    private BluetoothDevice mCurrentDevice;
    private ImageView mDeviceImage;
    private TextView mDeviceName;
    private TextView mDeviceSN;
    private TextView mDeviceStatus;
    private TextView mSync;
    private TextView collecttime;
    private TextView uploadtime;
    /**
     * Holds the device name, its Bluetooth address in did, and deviceType; onCreate fills these
     * before any widget shows them.
     */
    private DeviceData mDeviceData = new DeviceData();
    /**
     * Values passed to updateStatus and displayProgress; several of them, such as SYNC and ONLINE,
     * have empty branches in displayProgress and only act through updateStatus.
     */
    public enum PROCESS_STATUS {
        PROCESSING_CONNECTING,
        PROCESSING_CONNECTED,
        PROCESSING_DISCONNECTED,
        PROCESSING_SYNC,
        PROCESSING_SYNCERROR,
        PROCESSING_ONLINE,
        PROCESSING_OFFLINE,
        PROCESSING_ERROR,
        PROCESSING_RETRY,
        PROCESSING_NODATA,
        PROCESSING_SUCCESS,
        PROCESSING_DATAGEN,
        PROCESSING_UPLOADING,
        PROCESSING_OLDDATA,
        PROCESSING_HASOLDDATA,
        PROCESSING_OLDDATASUCESS,
        PROCESSING_BONDDEVICE,
    }

    private DeviceApi mApi = new DeviceApi(this);
    private PowerManager.WakeLock mWakeLock;
    /**
     * The upload wrapper and its inner record set are fields rather than locals because
     * processAllData fills them, onActivityResult patches the patient section, and UploadResult
     * reads the first record's start_time to clear the cache.
     */
    NewDeviceAllData newDeviceAllData = new NewDeviceAllData();
    NewDeviceSP10Data newDeviceSP10Data = new NewDeviceSP10Data();
    /**
     * Together with bDeviceTransfer, this gates the manual sync button; updateStatus sets both as
     * the connection state changes.
     */
    private boolean bDeviceConnected = false;
    private boolean bDeviceTransfer = false;
    /**
     * Set when an upload fails; while true, both startSyncData and connectDeviceService stop with
     * the "upload old data first" notice instead of connecting.
     */
    private boolean bHasOldData = false;
    private boolean bCanceled = false;
    /**
     * bSuccess and bNoData latch the result: once either is true, the guarded branches of
     * updateStatus stop changing flags, labels and retries.
     */
    private boolean bSuccess = false;
    private boolean bNoData = false;
    /**
     * True only between the first automatic sync start and an upload response or service reset;
     * while it is true, the back key asks for confirmation.
     */
    private boolean canreturn = false ;

    private TextView FVC;
    private TextView FEV1;
    private TextView PEF;
    private LinearLayout ll_inittime, ll_spo, ll_sp10;
    private User user = new User();
    private NewUser newuser = new NewUser();

    /**
     * The current bond-polling thread; onStop interrupts it and records in bBondStopped whether it
     * was still running, so onStart can resume the wait.
     */
    Thread mBindThread = null;
    private boolean bBondStopped = false;
    /**
     * Counts reconnect attempts for RETRY and SYNCERROR; it resets to 0 after the fifth attempt or
     * on ERROR.
     */
    private int mRetry = 0;
    /**
     * Wall-clock milliseconds; the collect pair feeds the shown collect duration and the upload
     * call, and the upload pair feeds the shown upload duration.
     */
    private long mEndCollectTime = 0;
    private long mStartCollectTime = 0;
    private long mStartUploadTime = 0;
    private long mEndUploadTime = 0;
    /**
     * Stays 0 until the first STATE_CONNECTED report starts a sync, so later reconnects do not
     * start another one automatically.
     */
    private int FirstConnect = 0;
    /**
     * Counts resent delete commands after reply code 6; see onDataReceived.
     */
    private int delTime = 0 ;
    /**
     * Opened in processAllData with the user's mobile value as the file name; it caches each
     * payload as JSON under its first record's start_time until an upload succeeds.
     */
    private SharedPreferences datasp10;
    DeviceTestData allsp10;
    /**
     * Created on the main thread, so message 21 from the bond thread runs connectDeviceService on
     * the UI thread, where updateStatus may touch views.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 21:
                    connectDeviceService();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The base class hooks for layout, view lookup, listeners and data are left empty; onCreate
     * and initWidgets do all of that work.
     */
    @Override
    public void setContentView() {

    }

    @Override
    public void findIDs() {

    }

    @Override
    public void setListener() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set here directly, and the BluetoothSPP listeners are registered before
        // any connect call, so no state or data callback is missed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_detail);
        mPackManager = new DevicePackManager();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothSPP = new BluetoothSPP(this);
        mBluetoothSPP.setOnDataReceivedListener(this);
        mBluetoothSPP.setBluetoothStateListener(this);
        mBluetoothSPP.setBluetoothConnectionListener(this);
        Bundle extra = this.getIntent().getExtras();
        if (extra != null) {
            // A device must arrive under BluetoothDevice.EXTRA_DEVICE; without one the screen
            // closes at once.
            mCurrentDevice = extra
                    .getParcelable(BluetoothDevice.EXTRA_DEVICE);
            if (mCurrentDevice == null) {
                finish();
                return;
            }
            String deviceName = mCurrentDevice.getName();
            // getName can return null or an empty name for a device the system has not cached, so
            // the name extra from the caller is used as a fallback; with neither, the user is told
            // to rescan.
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = extra.getString("EXTRA_device_name");
            }
            if (TextUtils.isEmpty(deviceName)) {
                showInfoNotify(R.string.rescan_device_collect);
                finish();
                return;
            }
            mDeviceData.name = deviceName;
            mDeviceData.did = mCurrentDevice.getAddress();

            // Only names with this prefix set deviceType 3, which selects the name and image in
            // initWidgets and is copied into the payload.
            if (deviceName.startsWith("PULM")) {
                mDeviceData.deviceType = 3;
            }
        }

        // initWidgets must run first: the connect path calls updateStatus, which writes to
        // mDeviceStatus.
        initWidgets();
        startSyncData();
    }

    private void initWidgets() {

        // The stored user supplies patient_uid and nickname for the upload call, while newuser
        // supplies the profile fields placed in the payload.
        user = Preferences.getUserInfo();
        newuser = Preferences.getUser();
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        ((TextView) findViewById(R.id.device_bt_id)).setText(mDeviceData.did);
        mDeviceName = (TextView) findViewById(R.id.device_name);
        mDeviceImage = (ImageView) findViewById(R.id.device_img);
        mDeviceSN = (TextView) findViewById(R.id.device_id);
        mDeviceSN.setText(mDeviceData.name);
        FVC = (TextView) findViewById(R.id.device_FVC);
        FEV1 = (TextView) findViewById(R.id.device_FEV1);
        PEF = (TextView) findViewById(R.id.device_PEF);
        collecttime = (TextView) findViewById(R.id.collecttime);
        uploadtime = (TextView) findViewById(R.id.uploadtime);
        ll_inittime = (LinearLayout) findViewById(R.id.ll_inittime);
        ll_spo = (LinearLayout) findViewById(R.id.ll_spo);
        ll_sp10 = (LinearLayout) findViewById(R.id.ll_sp10);
        ll_sp10.setVisibility(View.VISIBLE);
        ll_spo.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.sync_data);
        ((TextView) findViewById(R.id.device_bt_id)).setText(mDeviceData.did);

        if (mDeviceData.deviceType == 3) {
            mDeviceName.setText(R.string.device_3);
            mDeviceImage.setImageResource(R.drawable.plum);
        }
        mDeviceStatus = (TextView) findViewById(R.id.device_status);
        mSync = (TextView) findViewById(R.id.device_sync);
        // A tap starts a sync only while connected and idle; the button disables itself to prevent
        // a second date command, and PROCESSING_CONNECTED turns it back on.
        mSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bDeviceConnected && !bDeviceTransfer) {
                    v.setEnabled(false);
                    startSyncDeviceData();
                } else {
                    showInfoNotify(R.string.sync_data_waiting);
                }
            }
        });
        // Starting in CONNECTING clears the connected and transfer flags and shows the in-progress
        // label.
        updateStatus(PROCESS_STATUS.PROCESSING_CONNECTING);
    }

    /**
     * The start time is recorded even when the result has already latched, but then no command is
     * sent.
     */
    private void startSyncDeviceData() {
        mStartCollectTime = System.currentTimeMillis();
        if (!bSuccess && !bNoData){

            syncDate();
        }
    }

    /**
     * First step of the device exchange; the device answers with code 7 in onDataReceived, which
     * sends the time command next.
     */
    private void syncDate(){
        mBluetoothSPP.send(DeviceCommand.command_Date(), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The wake lock is held only while the screen is in the foreground: it is acquired in
        // onResume and released here.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) DeviceDetailSP10Activity.this
                .getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT keeps the display on during a long transfer, and ON_AFTER_RELEASE keeps it
        // on briefly after release.
        mWakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        mWakeLock.acquire();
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

    @Override
    protected void onStop() {
        super.onStop();
        // isAlive is read before the interrupt, so bBondStopped is true only when the bond wait
        // had not finished yet.
        if (mBindThread != null) {
            bBondStopped = mBindThread.isAlive();
            mBindThread.interrupt();
            mBindThread = null;
        }

        // Leaving the foreground stops the serial service and drops the link; onStart restarts
        // only an interrupted bond wait, not the connection itself.
        if (mBluetoothSPP != null && mBluetoothSPP.isServiceAvailable() && mBluetoothSPP.isBluetoothEnabled()) {
            mBluetoothSPP.stopService();
            mBluetoothSPP.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the delete retry counter.
        delTime=0;
    }

    /**
     * Returns false when old data is pending or bonding is still under way; in the second case the
     * bond thread later calls connectDeviceService, which repeats these checks before connecting.
     */
    private boolean startSyncData() {
        if (bHasOldData) {
            displayProgress(PROCESS_STATUS.PROCESSING_HASOLDDATA);
                return false;
        }
        displayProgress(PROCESS_STATUS.PROCESSING_BONDDEVICE);
        if (!autoBondDevice(mCurrentDevice, true)) {
            return false;
        }
        bCanceled = false;
        connectDeviceService();
        return true;
    }

    /**
     * The disconnect runs 500 ms later on the main looper, and bDeviceConnected is cleared only
     * then; the return value tells whether a disconnect was scheduled.
     */
    private boolean disconnectDeviceService() {
        if (mBluetoothSPP != null && mBluetoothSPP.isServiceAvailable()) {
            new Handler(getMainLooper()).postDelayed(new Runnable() {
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

    private void displayProgress(PROCESS_STATUS status) {
        // Uses an empty suffix, so the notice is just the resource text plus its closing mark.
        displayProgress(status, "");
    }

    /**
     * Maps a status to a notification, adding the message before "..." or "。"; for example, ERROR
     * with message ":x" shows the collect-error text followed by ":x...". Nothing is shown once
     * the activity is finishing.
     */
    private void displayProgress(PROCESS_STATUS status, String message) {
        if (isFinishing()) {
            return;
        }
        switch (status) {
            case PROCESSING_CONNECTING:
                if (!bSuccess && !bNoData) {
                    showProgressNotify(getString(R.string.device_connect_trying) + message + "...");
                }
                break;
            case PROCESSING_DISCONNECTED:
                if (!bSuccess && !bNoData) {
                    hideProgressNotify();
                } else {
                    hideProgressNotify();
                }
                break;
            case PROCESSING_SYNC:
                break;
            case PROCESSING_SYNCERROR:
                break;
            case PROCESSING_ONLINE:
                break;
            case PROCESSING_OFFLINE:
                break;
            case PROCESSING_ERROR:
                showFailureNotify(getString(R.string.device_collect_error) + message + "...");
                break;
            case PROCESSING_RETRY:
                break;
            case PROCESSING_NODATA:
                showInfoNotify(getString(R.string.device_collect_nodata) + message + "...");
                break;
            case PROCESSING_SUCCESS:
                showSuccessNotify(getString(R.string.device_collect_success) + message + "...");
                break;
            case PROCESSING_DATAGEN:
                showProgressNotify(getString(R.string.process_collect_data) + message + "...");
                break;
            case PROCESSING_UPLOADING:
                showProgressNotify(getString(R.string.upload_collect_data) + message + "...");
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
     * Returns true at once when the device is already bonded; otherwise it replaces any earlier
     * bond thread, starts a new one and returns false, so the caller stops and the thread resumes
     * the flow through message 21 after bonding.
     */
    private boolean autoBondDevice(final BluetoothDevice device, final boolean bConnectDeviceAfterBonded) {
        final int bondState = device.getBondState();
        if (bondState == BluetoothDevice.BOND_BONDED) {
            return true;
        }
        if (mBindThread != null) {
            mBindThread.interrupt();
            mBindThread = null;
        }

        mBindThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean bTrying = false;
                long begintime = System.currentTimeMillis() / 1000;
                long tempsBegin = System.currentTimeMillis() / 1000;
                // Polls until bonded, interrupted, or 180 s have passed; for example, begintime
                // 1000 keeps the loop running while the current second is at most 1180.
                while (!Thread.currentThread().isInterrupted() && ((System.currentTimeMillis() / 1000 - begintime) <= 3 * CONNECT_TIMEOUT_SECONDS)) {
                    Thread.yield();
                    int bondState = device.getBondState();
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        Logger.t(TAG, 1).d("bind device success: " + device.getName());
                        if (bConnectDeviceAfterBonded) {
                            Message msg = new Message();
                            msg.what = 21;
                            mHandler.sendMessage(msg);
                        }
                        return;
                    } else if (bondState == BluetoothDevice.BOND_NONE && !bTrying) {
                        bTrying = true;
                        try {
                            Logger.t(TAG, 1).d("auto bind device " + device.getName());
                            autoBond(device.getClass(), device);
                            createBond(device.getClass(), device);
                        } catch (Exception e) {
                            // If either reflective call throws, a connect through BluetoothSPP
                            // with the address in an Intent is tried instead, which may make the
                            // system start pairing; the returned device's bond state is logged.
                            Intent data = new Intent();
                            data.putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, device.getAddress());
                            BluetoothDevice dev = mBluetoothSPP.connect(data);
                            Logger.t(TAG, 6).e(e, "try system bind device, bondState: " + dev.getBondState());
                        }
                    }
                }
                // An interrupt from onStop or from a newer autoBondDevice call ends the thread
                // quietly, with no failure notice.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                showFailureNotify(R.string.device_autobond_error_retry);
                // The error status is posted to the UI thread because updateStatus touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus(PROCESS_STATUS.PROCESSING_ERROR, getResources().getString(R.string.device_autobond_error));
                    }
                });
            }
        });
        mBindThread.setDaemon(true);
        mBindThread.start();
        return false;
    }

    // 调用setPin方法进行配对...
    private boolean autoBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        // setPin is looked up by reflection on the device's class; if it is missing, the exception
        // skips createBond and reaches autoBondDevice's catch.
        Method autoBondMethod = btClass.getMethod("setPin", byte[].class);
        Boolean result = (Boolean) autoBondMethod.invoke(device, new Object[]{"0000".getBytes()});
        return result;
    }

    /**
     * Calls the device's createBond through reflection; any failure or a null result throws to the
     * same catch in the bond thread.
     */
    private boolean createBond(Class<?> btClass, BluetoothDevice device) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(device);
        return returnValue.booleanValue();
    }

    /**
     * Shared entry point for the first connect, bond completion and retries; it repeats the
     * old-data and bond checks each time.
     */
    private void connectDeviceService() {
        if (bHasOldData) {
                displayProgress(PROCESS_STATUS.PROCESSING_HASOLDDATA);
            return;
        }
        displayProgress(PROCESS_STATUS.PROCESSING_BONDDEVICE);
        if (!autoBondDevice(mCurrentDevice, true)) {
            return;
        }
        updateStatus(PROCESS_STATUS.PROCESSING_CONNECTING);
        if (!mBluetoothSPP.isServiceAvailable()) {
            // Discovery is cancelled before connecting, since an active scan slows down Bluetooth
            // connections.
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
            // The serial service is set up and started only the first time, or after onStop
            // stopped it; later calls just connect again.
            mBluetoothSPP.setupService();
            mBluetoothSPP.startService(false);
            mBluetoothSPP.connect(mCurrentDevice.getAddress());
        } else {
            mBluetoothSPP.connect(mCurrentDevice.getAddress());
        }
        Logger.t(TAG, 1).d("Connect device service ...");
    }

    private void updateStatus(PROCESS_STATUS status) {
        updateStatus(status, "");
    }

    /**
     * displayProgress runs first, then the label and flags change. Most branches are guarded by
     * bSuccess and bNoData, so after a result latches, a later disconnect only changes the status
     * text and color.
     */
    private void updateStatus(PROCESS_STATUS status, String message) {
        if (isFinishing()) {
            return;
        }
        displayProgress(status, message);
        switch (status) {
            case PROCESSING_CONNECTING:
                mDeviceStatus.setText(R.string.device_connecting);
                mDeviceStatus.setTextColor(Color.parseColor("#88cb00"));
                if (!bSuccess && !bNoData) {
                    bDeviceConnected = false;
                    bDeviceTransfer = false;
                    showStatusLabel(R.id.device_sync_process);
                }
                break;
            case PROCESSING_CONNECTED:
                mDeviceStatus.setText(R.string.device_on_line);
                mDeviceStatus.setTextColor(Color.parseColor("#2995f7"));
                if (!bSuccess && !bNoData) {
                    bDeviceConnected = true;
                    showStatusLabel(R.id.device_sync_process);
                    mSync.setEnabled(true);
                }
                break;
            case PROCESSING_DISCONNECTED:
                mDeviceStatus.setText(R.string.device_off_line);
                mDeviceStatus.setTextColor(Color.parseColor("#A8A8A8"));
                if (!bSuccess && !bNoData) {
                    bDeviceConnected = false;
                    bDeviceTransfer = false;
                    showStatusLabel(R.id.device_sync_retry);
                }
                break;
            case PROCESSING_RETRY:
                if (!bSuccess && !bNoData) {
                    // Allows five reconnects: with mRetry at 0 through 4 it increments and
                    // reconnects, and the sixth call resets it to 0, disconnects and shows the
                    // retry label.
                    if (mRetry < 5) {
                        ++mRetry;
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
                if (!bSuccess && !bNoData) {
                    bDeviceTransfer = false;
                    if (mRetry < 5) {
                        ++mRetry;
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
            case PROCESSING_NODATA:
                if (!bSuccess && !bNoData) {
                    // The latch is set before the disconnect, so the disconnect callbacks that
                    // follow do not reset flags or labels.
                    bNoData = true;
                    Logger.t(TAG, 1).d("no device data");
                    showStatusLabel(R.id.device_sync_nodata);
                    disconnectDeviceService();
                }
                break;
            case PROCESSING_SUCCESS:
                if (!bSuccess && !bNoData) {
                    // Latched here, before the upload, so an upload error later shows only a
                    // notification and leaves the status label as it is.
                    bSuccess = true;
                    Logger.t(TAG, 1).d("upload device data successful ");
                    if (bCanceled) {
                        showStatusLabel(R.id.device_sync_retry);
                    } else {
                        showStatusLabel(R.id.device_sync_status);
                    }
                }
                break;
        }
    }

    /**
     * Exactly one of the seven status views stays visible; the sync button, device_sync, is one of
     * them and is hidden unless it is the one passed in.
     */
    private void showStatusLabel(int id) {
        hideView(R.id.device_sync_process);
        hideView(R.id.device_sync_status);
        hideView(R.id.device_sync_retry);
        hideView(R.id.device_sync);
        hideView(R.id.device_sync_nodata);
        hideView(R.id.device_sync_point_data);
        hideView(R.id.device_sync_progress);
        showView(id);
    }

    @Override
    public void onDataReceived(byte[] data, int length) {
        // Each chunk goes through arrangeMessage, and the returned code moves the exchange on: 7
        // sends time, 3 requests data, 1 returns the collected list to the device, 70 sends
        // delete, and 5 or 2 end collection. Any other code is ignored.
        if (data == null)
            return;
        try {
            int iMessage = mPackManager.arrangeMessage(data, length);

            switch (iMessage) {
                case 7:
                    Logger.t(TAG, 1).d("校对日期成功");
                    mBluetoothSPP.send(DeviceCommand.command_Time(), false);
                    break;

                case 3:
                    mBluetoothSPP.send(DeviceCommand.command_requestData(), false);
                    break;

                case 1:
                    Logger.t(TAG, 1).d("数据接收成功");
                    mBluetoothSPP.send(DeviceCommand.command_Code(mPackManager.mDeviceDataJarsList), false);
                    break;

                case 5:
                    finishDeviceFragmentData();
                    break;

                // Code 2 still goes through finishDeviceFragmentData, which judges by the list, so
                // records already received are still processed.
                case 2:
                    showStatusLabel(R.id.device_sync_nodata);
                    hideProgressNotify();
                    finishDeviceFragmentData();
                    break;

                case 70:
                    mBluetoothSPP.send(DeviceCommand.command_delData(), false);
                    break;

                case 6:
                    // Three resends are allowed: a code 6 with delTime at 0, 1 or 2 resends
                    // delete, and the fourth opens the dialog and resets the counter.
                    if(delTime<3) {
                        Log.d(TAG, "onDataReceived: 删除失败");
                        mBluetoothSPP.send(DeviceCommand.command_delData(), false);
                        delTime++ ;
                    }else {
                        Log.d(TAG, "onDataReceived: 直接上传");
                        noDelUploadData();
                        delTime=0;
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.t(TAG, 6).e(e, "SDK 处理数据错误");
        }
    }

    /**
     * Lets the user decide after repeated delete failures: yes restarts the delete count and
     * resends, no finishes collection with the records received, and cancelling the dialog leaves
     * the exchange waiting.
     */
    private void noDelUploadData(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("是否继续删除");  //设置标题
        builder.setPositiveButton("是", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();//关闭dialog
                        delTime=0;
                        mBluetoothSPP.send(DeviceCommand.command_delData(), false);
                    }
                });
        builder.setNegativeButton("否", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finishDeviceFragmentData();
                    }
                });
        builder.setOnCancelListener(new
                DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {

                    }
                });
        builder.create().show(); // 显示对话框
    }



    private void finishDeviceFragmentData() {
        // setTime posts the duration to the UI thread, so this can be reached from the data
        // callback as well as from the dialog.
        mEndCollectTime = System.currentTimeMillis();
        setTime(collecttime,Utils.getTimeDifference(mStartCollectTime, mEndCollectTime));
        // An empty record list ends as NODATA; otherwise the success path checks the first record
        // before uploading.
        if (!(mPackManager.mDeviceDataJarsList.size() > 0)) { // 没数据
            updateStatus(PROCESS_STATUS.PROCESSING_NODATA);
        } else {
            finishDeviceDataCollect(PROCESS_STATUS.PROCESSING_SUCCESS);
        }
    }

    private void finishDeviceDataCollect(PROCESS_STATUS status) {
        finishDeviceDataCollect(status, "");
    }

    private void finishDeviceDataCollect(PROCESS_STATUS status, String message) {
        // Non-success statuses go straight to updateStatus.
        if (status == PROCESS_STATUS.PROCESSING_SUCCESS) {
            // Only the first record is checked for missing param or patient info here. Later
            // records missing either are skipped in processAllData.
            if (mPackManager.mDeviceDataJarsList.get(0).mParamInfo == null || mPackManager.mDeviceDataJarsList.get(0).mPatientInfo == null) {
                updateStatus(PROCESS_STATUS.PROCESSING_NODATA, message);
            } else {
                uploadDeviceData(message);
            }
        } else {
            updateStatus(status, message);
        }
    }

    private void uploadDeviceData(String message) {
        displayProgress(PROCESS_STATUS.PROCESSING_DATAGEN);
        // The payload is built off the main thread; its result returns through onPostExecute to
        // the two-argument uploadDeviceData.
        new MyAsyncTask().execute(message);
    }

    public class MyAsyncTask extends AsyncTask<String, Integer, NewDeviceAllData> {
        /**
         * Keeps the message passed to execute so onPostExecute can hand it on.
         */
        String msg = "";

        // 方法1：onPreExecute（）
        // 作用：执行 线程任务前的操作
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // 方法2：doInBackground（）
        // 作用：接收输入参数、执行任务中的耗时操作、返回 线程任务执行的结果
        @Override
        protected NewDeviceAllData doInBackground(String... params) {
            // 接收输入参数
            msg = params[0];
            // Runs on the worker thread, filling the shared payload fields and writing
            // SharedPreferences there.
            return processAllData(msg);
        }

        // 方法3：onProgressUpdate（）
        // 作用：在主线程 显示线程任务执行的进度
        @Override
        protected void onProgressUpdate(Integer... progresses) {
            super.onProgressUpdate(progresses);
        }

        // 方法4：onPostExecute（）
        // 作用：接收线程任务执行结果、将执行结果显示到UI组件
        @Override
        protected void onPostExecute(NewDeviceAllData result) {
            // 执行完毕后，则更新UI
            uploadDeviceData(result, msg);
        }
    }

    private NewDeviceAllData processAllData(String message) {
        // The record list is rebuilt on each run, while PatientInfo is rebuilt per record, so the
        // last usable record's patient fields are the ones sent.
        newDeviceSP10Data.Data = new ArrayList<NewDeviceSP10Detail>();
        for (int i = 0; i < mPackManager.mDeviceDataJarsList.size(); i++) {
            NewDeviceSP10Detail newDeviceSP10Detail = new NewDeviceSP10Detail();
            newDeviceSP10Detail.Data = new ArrayList<String>();
            Sp10PatientInfo patientInfo = mPackManager.mDeviceDataJarsList.get(i).mPatientInfo;
            // Records missing patient or parameter info are skipped; record 0 always passes, since
            // finishDeviceDataCollect checked it, so Data has at least one entry later.
            if (patientInfo == null || mPackManager.mDeviceDataJarsList.get(i).mParamInfo == null) {
                continue;
            }
            Calendar mCalendar = Calendar.getInstance();
            Calendar mCalendarCopy = Calendar.getInstance();
            int year = patientInfo.mYear;
            if (year < 100) {
                year += 2000;
            }
            // Device months are 1-based and Calendar months 0-based: 1 becomes 0 and 12 becomes
            // 11, and 0 or below is clamped to 0.
            int month = patientInfo.mMonth;
            if (month >= 1) {
                --month;
            } else {
                month = 0;
            }
            mCalendar.set(year, month, patientInfo.mDay, patientInfo.mHour, patientInfo.mMin, patientInfo.mSecond);
            mCalendarCopy.set(year, month, patientInfo.mDay, patientInfo.mHour, patientInfo.mMin, patientInfo.mSecond);
            Logger.t(TAG, 1).d("Device time: " + mCalendar.getTime() + ", " + mCalendarCopy.getTime() + ", current time: " + System.currentTimeMillis());
            // Stored in whole seconds; it also serves as the cache key below.
            newDeviceSP10Detail.start_time = mCalendar.getTimeInMillis() / 1000;
            newDeviceSP10Data.PatientInfo = new NewPatientInfo();
            newDeviceSP10Data.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newuser.real_info.birthday)));
            newDeviceSP10Data.PatientInfo.setHeight("" + newuser.real_info.height);
            newDeviceSP10Data.PatientInfo.setWeight("" + newuser.real_info.weight);
            newDeviceSP10Data.PatientInfo.setMobile("" + newuser.mobile);
            newDeviceSP10Data.PatientInfo.setUserName(newuser.nickname);
            newDeviceSP10Data.PatientInfo.setGender("" + newuser.real_info.sex);

            // The two device flags become "1" or "0" strings; the medication flag is written to
            // both the patient section and the record.
            if (mPackManager.mDeviceDataJarsList.get(i).mPatientInfo.mMedication) {
                newDeviceSP10Data.PatientInfo.setBDT("1");
                newDeviceSP10Detail.BDT="1";
            } else {
                newDeviceSP10Data.PatientInfo.setBDT("0");
                newDeviceSP10Detail.BDT="0";
            }
            if (mPackManager.mDeviceDataJarsList.get(i).mPatientInfo.mSmoke) {
                newDeviceSP10Data.PatientInfo.setIsSmoke("1");
            } else {
                newDeviceSP10Data.PatientInfo.setIsSmoke("0");
            }

            newDeviceSP10Data.PatientInfo.setDeviceCode(mDeviceData.did);
            newDeviceSP10Data.PatientInfo.setDeviceName(mDeviceData.name);
            newDeviceSP10Data.PatientInfo.setStandard("" + mPackManager.mDeviceDataJarsList.get(i).mPatientInfo.mStandard);

            newDeviceSP10Detail.pid = "" + mPackManager.mDeviceDataJarsList.get(i).mPatientInfo.mCaseID;
            newDeviceSP10Detail.Paraminfo = new NewSP10ParamInfo();
            // The first seven flow values are scaled by 1000 and written as double strings, so
            // 3.25 becomes "3250.0"; FET and the later values are copied unscaled.
            newDeviceSP10Detail.Paraminfo.setFVC("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mFVC * 1000.0);
            newDeviceSP10Detail.Paraminfo.setFEV1("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mFEV1 * 1000.0);
            newDeviceSP10Detail.Paraminfo.setPEF("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mPEF * 1000.0);
            newDeviceSP10Detail.Paraminfo.setFEF25("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mFEF25 * 1000.0);
            newDeviceSP10Detail.Paraminfo.setFEF75("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mFEF75 * 1000.0);
            newDeviceSP10Detail.Paraminfo.setFEF2575("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mFEF2575 * 1000.0);
            newDeviceSP10Detail.Paraminfo.setFEF50("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mFEF50 * 1000.0);
            newDeviceSP10Detail.Paraminfo.setFET("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mFET);
            newDeviceSP10Detail.Paraminfo.setEVOL("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mEV);
            newDeviceSP10Detail.Paraminfo.setEOTV("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mEOTV);
            newDeviceSP10Detail.Paraminfo.setPEFT("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mPEFT);
            newDeviceSP10Detail.Paraminfo.setDataLenth("" + mPackManager.mDeviceDataJarsList.get(i).mParamInfo.mLength);
            double[] volume = mPackManager.mDeviceDataJarsList.get(i).mPtVolume;
            double[] times = mPackManager.mDeviceDataJarsList.get(i).mPtTime;
            double[] rate = mPackManager.mDeviceDataJarsList.get(i).mPtRate;
            // Only sample indexes whose mData value is above 0 are kept, each as
            // "volume:time:rate", for example "1.2:0.5:3.4"; the three sample arrays must be at
            // least as long as mData.
            for (int j = 0; j < mPackManager.mDeviceDataJarsList.get(i).mData.length; j++) {
                if (mPackManager.mDeviceDataJarsList.get(i).mData[j] > 0) {
                    double mvolume = volume[j];
                    double mtime = times[j];
                    double mrate = rate[j];
                    newDeviceSP10Detail.Data.add(mvolume + ":" + mtime + ":" + mrate);
                }
            }
            newDeviceSP10Data.Data.add(newDeviceSP10Detail);
        }
        // Fixed header values, and the record set is wrapped under the key "plum".
        newDeviceSP10Data.verify = "0a4a0a00257d0c00";
        newDeviceSP10Data.element_num = 1;
        newDeviceSP10Data.mStartCollectTime = mStartCollectTime;
        newDeviceSP10Data.mEndCollectTime = mEndCollectTime;
        newDeviceSP10Data.did = mDeviceData.did;
        newDeviceSP10Data.sn_name = mDeviceData.name;
        newDeviceSP10Data.deviceType = mDeviceData.deviceType;
        newDeviceAllData.plum = newDeviceSP10Data;
        newDeviceAllData.key = "plum";
        // The payload is cached before upload under the first record's start_time; UploadResult
        // removes that entry only on a successful response.
        datasp10 = getSharedPreferences(Preferences.getUserInfo().mobile, Context.MODE_PRIVATE);
        datasp10.edit().putString("" + newDeviceSP10Data.Data.get(0).start_time,
                JsonUtils.toJson(newDeviceAllData)).commit();
        return newDeviceAllData;
    }

    /**
     * Returns null for null or empty input; otherwise two lowercase hex digits per byte, so {0x0A,
     * 0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * This does not send anything: it shows record 0, latches SUCCESS, and opens MyInfoSubmit; the
     * network upload starts in onActivityResult.
     */
    private void uploadDeviceData(NewDeviceAllData newDeviceAllData, String msg) {
        if (newDeviceAllData == null) {
            updateStatus(PROCESS_STATUS.PROCESSING_NODATA);
        } else {
            fillresult();
            displayProgress(PROCESS_STATUS.PROCESSING_UPLOADING);
            updateStatus(PROCESS_STATUS.PROCESSING_SUCCESS);
            Intent intent = new Intent(this, MyInfoSubmit.class);
            startActivityForResult(intent, MyInfoSubmit.REQUEST_CODE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK continues; any other result sends nothing and leaves the cached payload
        // in SharedPreferences.
        switch (resultCode) {
            case RESULT_OK:
                mStartUploadTime = System.currentTimeMillis();
                // Expects the returned extras to hold a NewUser under "new_user"; its birthday,
                // height, weight, nickname and sex overwrite the payload's patient fields, while
                // age is still computed from the stored profile.
                Bundle mBundle = data.getExtras();
                NewUser mUser = (NewUser) mBundle.getSerializable("new_user");
                newDeviceSP10Data.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newuser.real_info.birthday)));
                newDeviceSP10Data.PatientInfo.setBirthday("" + mUser.real_info.birthday);
                newDeviceSP10Data.PatientInfo.setHeight("" + mUser.real_info.height);
                newDeviceSP10Data.PatientInfo.setWeight("" + mUser.real_info.weight);
                newDeviceSP10Data.PatientInfo.setUserName(mUser.nickname);
                newDeviceSP10Data.PatientInfo.setGender("" + mUser.real_info.sex);
                allsp10 = new DeviceTestData();
                try {
                    // The whole wrapper is serialized to JSON, compressed and Base64-encoded into
                    // the single field that is sent.
                    allsp10.base64 = Base64.encode(Utils.Compress.byteCompress(JsonUtils.toJson(newDeviceAllData).getBytes()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The reported collect duration is end minus start in milliseconds; the response
                // is handled by UploadResult.
                mApi.NewuploadSP10String(user.patient_uid, mDeviceData.did, mDeviceData.name, "11", null, user.nickname,
                        mEndCollectTime - mStartCollectTime, "3", 1, mStartUploadTime, allsp10, new UploadResult());
                showProgressNotify(R.string.loading);
                break;
        }


    }

    /**
     * Shows record 0's values as the device reported them, without the 1000 scaling used in the
     * payload.
     */
    private void fillresult() {
        PEF.setText(mPackManager.mDeviceDataJarsList.get(0).mParamInfo.mPEF + "");
        FEV1.setText(mPackManager.mDeviceDataJarsList.get(0).mParamInfo.mFEV1 + "");
        FVC.setText(mPackManager.mDeviceDataJarsList.get(0).mParamInfo.mFVC + "");
        ll_inittime.setVisibility(View.VISIBLE);
        collecttime.setText(Utils.getTimeDifference(mStartCollectTime, mEndCollectTime));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The title-bar back arrow closes the screen without the confirmation the back key may
            // ask for.
            case R.id.bar_left_image:
                finish();
                break;
        }
    }

    /**
     * Only logs; connection state is handled in onServiceStateChanged.
     */
    @Override
    public void onDeviceConnected(String name, String address) {
        Logger.t(TAG, 1).d("onDeviceConnected");
        Logger.t(TAG, 1).d("onDeviceDisconnected");
    }

    @Override
    public void onDeviceDisconnected() {
        // A lost link and a failed connect both go to DISCONNECTED, which shows the retry label
        // unless a result has latched.
        bDeviceConnected = false;
        updateStatus(PROCESS_STATUS.PROCESSING_DISCONNECTED);
    }

    @Override
    public void onDeviceConnectionFailed() {
        bDeviceConnected = false;
        updateStatus(PROCESS_STATUS.PROCESSING_DISCONNECTED);
        Logger.t(TAG, 1).e("onDeviceConnectionFailed");
    }

    @Override
    public void onServiceStateChanged(int state) {
        Logger.t(TAG, 1).d("onServiceStateChanged: " + state);
        // These are separate if statements, so one STATE_CONNECTED report first marks the screen
        // online and then, only on the first connection, starts the sync and enables back
        // confirmation.
        if (state == BluetoothState.STATE_NONE) {
            canreturn= false;
            updateStatus(PROCESS_STATUS.PROCESSING_DISCONNECTED);
        }
        if (state == BluetoothState.STATE_CONNECTING) {
            updateStatus(PROCESS_STATUS.PROCESSING_CONNECTING);
        }
        if (state == BluetoothState.STATE_CONNECTED) {
            updateStatus(PROCESS_STATUS.PROCESSING_CONNECTED);
        }
        if (state == BluetoothState.STATE_CONNECTED&&FirstConnect==0) {
            canreturn= true;
            startSyncDeviceData();
            showProgressNotify(R.string.loading);
            FirstConnect=1;
        }
    }

    /**
     * The string form of the data callback does nothing here.
     */
    @Override
    public void onDataReceived(byte[] data, String message) {

    }

    /**
     * Ends the upload: any response clears canreturn, and a failure marks old data as pending so
     * the next connect asks for that data to go first.
     */
    private class UploadResult implements BaseVolley.ResponseListener<NewResponseDeviceData> {
        @Override
        public void onErrorResponse(VolleyError error) {
            canreturn= false;
            showFailureNotify(getString(R.string.device_upload_fail) + "...");
            Logger.t(TAG, 1).e(error.toString());
            mEndUploadTime = System.currentTimeMillis();
            // Only errors that carry an HTTP response set bHasOldData and the error status; other
            // errors only show the failure notice.
            if (error != null && error.networkResponse != null) {
                bHasOldData = true;
                updateStatus(PROCESS_STATUS.PROCESSING_ERROR, ":上传数据出错");
            }
        }

        @Override
        public void onResponse(Result<NewResponseDeviceData> response) {
            canreturn= false;
            if (response != null && response.isSuccess()) {
                showSuccessNotify(getString(R.string.device_upload_success) + "...");
                mEndUploadTime = System.currentTimeMillis();
                uploadtime.setText(Utils.getTimeDifference(mStartUploadTime, mEndUploadTime));
                // The cached JSON is removed using the same start_time key it was stored under in
                // processAllData.
                datasp10.edit().remove("" + newDeviceSP10Data.Data.get(0).start_time).commit();
            } else {
                bHasOldData = true;
                showFailureNotify(getString(R.string.device_upload_fail) + "...");
            }
        }
    }

    /**
     * Posts the text to the UI thread, so callers on any thread can use it.
     */
    private void setTime(final TextView view, final String securty){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(securty);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes at once unless a sync is in progress; otherwise a dialog asks whether to give up
        // the upload.
        if (!canreturn) {
            finish();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("确定放弃上传数据？");  //设置标题
            builder.setPositiveButton("确定", new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();//关闭dialog
                            finish();
                        }
                    });
            builder.setNegativeButton("取消", new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
            builder.setOnCancelListener(new
                    DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {

                        }
                    });
            builder.create().show(); // 显示对话框
        }
    }

    protected void processInitTask() {

    }
}
