/*
 * Connects to one Bluetooth LE device through a bound BluetoothLeService. It pulls the device's
 * stored continuous pulse, SPO2 and movement data, single SPO2 readings and ECG recordings, builds
 * upload objects from them, saves those objects locally and uploads them. Control is event driven:
 * GATT broadcasts and each device reply parsed in onDataReceived decide which command is sent
 * next, so each step is started by the previous reply rather than by a loop. Parsed records build
 * up inside the DevicePackManager pm, and the gen*UploadData methods read them after the transfer
 * ends, on a background task. After that, the device's continuous data is deleted command by
 * command. A profile form opened with startActivityForResult then supplies patient details before
 * onActivityResult posts the data. Boolean flags shared by all of these paths (bSuccess, bNoData,
 * bHasOldData, canreturn and others) stop a finished or failed session from being restarted or
 * overwritten.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.bluetooth.BluetoothLeService;
import com.solvanex.patient.bluetooth.BluetoothSPP;
import com.solvanex.patient.data.DeviceData;
import com.solvanex.patient.data.DeviceDetailData;
import com.solvanex.patient.data.DeviceTestData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceECGData;
import com.solvanex.patient.data.NewDeviceECGDetailData;
import com.solvanex.patient.data.NewDeviceSpo2Data;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.data.NewResponseDeviceData;
import com.solvanex.patient.data.NewUser;
import com.solvanex.patient.data.ResponseDeviceData;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DeviceApi;
import com.solvanex.patient.utils.Base64;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.Utils;
import com.valberia.jar.cms50k.DeviceCommand;
import com.valberia.jar.cms50k.DeviceDataECG;
import com.valberia.jar.cms50k.DevicePackManager;
import com.valberia.jar.cms50k.MinData;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;

import uk.co.alt236.bluetoothlelib.util.ByteUtils;

/**
 * It implements the serial-port listener interfaces, but data reaches it through the GATT
 * broadcast receiver, which hands each raw packet to onDataReceived(byte[], int). The String
 * overload of onDataReceived and onServiceStateChanged have empty bodies.
 */
public class DeviceDetail4LeActivity extends BaseActivity implements BluetoothSPP.OnDataReceivedListener, View.OnClickListener, BluetoothSPP.BluetoothStateListener  {

    private static final String TAG = "BLE";

    private static final int DISCONNECT_DELAY_SECONDS = 5;

    private static final int CONNECT_TIMEOUT_SECONDS = 60;

    private static final int SYNC_TIMEOUT_SECONDS = CONNECT_TIMEOUT_SECONDS * 10; // 10 min

    private static final String DEVICE_COLLECTED_DATA = "DEVICE_COLLECTED_DATA";

    private static final String SP_NAME_DEVICE_DATA = "device_data";

    private static final String SP_KEY_PULSE_RATE = "pulse_rate";

    private static final String SP_KEY_SPO2 = "spo2";

    private static final String SP_KEY_BLOOD_PRESSURE = "blood_pressure";

    private static final String SP_KEY_CALORIES = "calories";

    /**
     * Counts reconnect attempts after PROCESSING_RETRY or PROCESSING_SYNCERROR. At 5 the session
     * gives up, sets it back to 0 and shows the retry label. PROCESSING_ERROR and a click on the
     * retry label also set it to 0.
     */
    private int mRetry = 0;

    private TextView mPulseRate;

    private TextView mSpo2;

    private TextView mBloodPressure;

    private TextView mCalories;

    private TextView mDeviceStatus;

    private View mProgressLayout;
    private View mdeviceSyncStatus;

    private TextView mSync;

    private TextView mSyncRetry;

    private TextView mDeviceName;

    private TextView mDeviceSN;

    private ImageView mDeviceImage;

    private BluetoothLeService mBluetoothLeService;

    private PowerManager.WakeLock mWakeLock;

    private BluetoothDevice mCurrentDevice;

    /**
     * Parser for raw device packets. arrangeMessage returns one status byte per packet and stores
     * parsed records in mSpo2h, mEcgs, mEcg, mPedometerJar and minDatas. The generator methods
     * read these fields once the transfer has ended.
     */
    private DevicePackManager pm;
    private User user;
    private TextView collecttime, uploadtime;
    private LinearLayout ll_inittime;


    /**
     * Filled in onCreate with the device name, Bluetooth address and a type of 1 or 2 taken from
     * the name prefix. Each upload object copies these values.
     */
    private DeviceData mDeviceData = new DeviceData();

    private DeviceApi mApi = new DeviceApi(this);
    //新的参数
    NewDeviceAllData allData = new NewDeviceAllData();
    /**
     * Holds the ECG part on its own so it can be saved and uploaded separately. It is assigned
     * only when ECG data exists, so when a session has none it keeps whatever an earlier run put
     * there.
     */
    NewDeviceAllData allECGData = new NewDeviceAllData();
    private NewUser newuser = new NewUser();
    private ChooseDataTypeDialog chooseDataTypeDialog;
    /**
     * Set by the data-type dialog to "nosleepdata" or "sleepdata". onActivityResult uses it to
     * choose the SPO2 upload call. It stays null, which selects the else branch, when the profile
     * form is opened without the dialog.
     */
    private String datatype;
    /**
     * True from the PROCESSING_CONNECTED status until a connecting status, an unexpected
     * disconnect or the delayed disconnect clears it. The receiver drops data packets while it is
     * false, and the sync button refuses to start.
     */
    private boolean bDeviceConnected = false;

    /**
     * Set by PROCESSING_SYNC once the device time has been set, and cleared on connecting,
     * disconnect or a sync error. The sync button refuses to start a new run while it is set.
     */
    private boolean bDeviceTransfer = false;

    /**
     * bSuccess and bNoData latch the end of a session. Once either is set, updateUIStatus ignores
     * most later statuses and startSyncDeviceData returns at once.
     */
    private boolean bSuccess = false;

    private boolean bNoData = false;

    private boolean bCanceled=false;

    /**
     * Set true by either upload callback when an upload fails. Nothing in this class sets it back
     * to false, so every later start attempt only shows the notice to upload old data first.
     */
    private boolean bHasOldData=false;


    /**
     * Reset at the start of each session and cleared when any of the continuous SPO2, pulse or
     * movement arrays holds data. It decides whether resetDeviceData runs the deletion chain and
     * whether the ECG-only shortcut in finishDeviceSegmentData applies.
     */
    private boolean bFragmentDataEmpty = true;

    private boolean bFragmentDataDeleted = false;

    /**
     * Cleared by finishDeviceSegmentData when SPO2 points, ECG point data or a pedometer list
     * exists. It is true only when nothing of that kind was read.
     */
    private boolean bSegmentDataEmpty = true;

    /**
     * Set only by reply 116, which reports that the whole ECG transfer is done.
     */
    private boolean bEcgDataCompleted = false;

    /**
     * True from the start of a device sync until a disconnect, an upload reply or the ECG-only
     * shortcut. While it is true, the back key asks for confirmation instead of closing.
     */
    private boolean canreturn=false;
    /**
     * SharedPreferences named after the user's mobile number, opened in processAllData. It keeps
     * each upload JSON under its start time in seconds until a successful upload removes that
     * entry.
     */
    SharedPreferences datale;
    /**
     * The compressed, Base64-encoded payload handed to the upload API.
     */
    DeviceTestData allle;
    /**
     * Times in milliseconds. The collect pair spans startSyncDeviceData to
     * finishDeviceDataCollect, and the upload pair spans onActivityResult to the upload reply.
     * Their differences are shown on screen and sent with the upload.
     */
    private long mStartUploadTime = 0;
    private long mStartCollectTime = 0;
    private long mEndUploadTime = 0;
    private long mEndCollectTime = 0;


    /**
     * Registered only between onResume and onPause. Broadcasts that arrive while another activity
     * covers this one, such as the profile form, are not handled. Each action string must match
     * makeGattUpdateIntentFilter and the strings the service broadcasts.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            Logger.t(TAG, 1).v("BroadcastReceiver: " + action);

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // nothing to do until the services are discovered
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A disconnect turns off the back-key confirmation. The PROCESSING_DISCONNECTED
                // branch then decides whether the disconnect counts as a failure.
                canreturn=false;
                updateStatus(PROCESS_STATUS.PROCESSING_DISCONNECTED, ":离线");
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // onReceive runs on the main thread, so the runnable posted by updateStatus runs
                // at once. bDeviceConnected is therefore already true when the first data packet
                // arrives.
                updateStatus(PROCESS_STATUS.PROCESSING_CONNECTED);

                // The first command, SET_TIME, goes out 500 ms after service discovery. This
                // Handler is bound to the main looper because it is created on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSyncDeviceData();

                    }
                },500);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                final String uuid = intent.getStringExtra("com.example.bluetooth.le.EXTRA_UUID_CHAR");

                Logger.t(TAG, 1).v("Received from uuid: " + uuid);

                byte data[] = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RAW");

                // Packets are ignored until the connection is marked as up. The full array length
                // is passed as the packet length.
                if (null != data && bDeviceConnected) {
                    Logger.t(TAG, 1).v("Received data length: " + data.length);
                    onDataReceived(data, data.length);
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                updateStatus(PROCESS_STATUS.PROCESSING_CONNECTING);
            }
        }
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            Logger.t(TAG, 1).d("onServiceConnected: Bluetooth service connected.");

            // Assumes the binder is the service's LocalBinder, which gives direct access to the
            // service object.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!mBluetoothLeService.initialize()) {
                Logger.t(TAG, 1).e("onServiceConnected: Unable to initialize Bluetooth");
                finish();
            }

            Logger.t(TAG, 1).i("onServiceConnected: startSyncData");
            // The connection starts as soon as the service is bound, without any user action.
            startSyncData();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            Logger.t(TAG, 1).e("onServiceDisconnected：Bluetooth service disconnected.");

            mBluetoothLeService = null;
        }
    };

    /**
     * Refuses with the old-data notice after a failed upload, and returns false while the service
     * is not yet bound. Otherwise it clears bCanceled and starts the connection. Its caller
     * ignores the return value.
     */
    private boolean startSyncData() {

        if(bHasOldData){
            displayProgress(PROCESS_STATUS.PROCESSING_HASOLDDATA);
            return  false;
        }
        if (mBluetoothLeService == null)
            return false;

        bCanceled = false;

        connectDeviceService();

        return true;
    }

    /**
     * Used for the first connection and for every retry. It shows the CONNECTING status first,
     * then asks the service to connect to the stored address. The retry branches ignore the
     * returned result.
     */
    private boolean connectDeviceService() {
        if(bHasOldData){
            displayProgress(PROCESS_STATUS.PROCESSING_HASOLDDATA);
            return  false;
        }

        if (mBluetoothLeService == null)
            return false;

        updateStatus(PROCESS_STATUS.PROCESSING_CONNECTING);

        boolean bConnect = mBluetoothLeService.connect(mCurrentDevice.getAddress());

        Logger.t(TAG, 1).d("Connect device service, result=" + bConnect);

        return bConnect;

    }

    /**
     * Returns true as soon as the disconnect is scheduled. The disconnect itself runs 500 ms later
     * on the main looper, so bDeviceConnected stays true during that gap. The second null check is
     * needed because onServiceDisconnected or onDestroy may clear mBluetoothLeService before the
     * runnable runs.
     */
    private boolean disconnectDeviceService() {
        if (mBluetoothLeService == null)
            return false;

        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                }

                bDeviceConnected = false;
            }
        }, 500);

        Logger.t(TAG, 1).d("DisConnect device service");

        return true;

    }

    /**
     * Entry point of the command chain, reached 500 ms after service discovery or from the sync
     * button. It sends only SET_TIME; reply 16 or 17 in onDataReceived carries the session on from
     * there.
     */
    private void startSyncDeviceData() {
        canreturn=true;
        if(bHasOldData){
            displayProgress(PROCESS_STATUS.PROCESSING_HASOLDDATA);
            return;
        }

        // A session that ended in success, no data or cancel is never restarted on the same
        // activity instance.
        if (bSuccess || bNoData || bCanceled) {
            return;
        }
        mStartCollectTime = System.currentTimeMillis();

        // Per-session flags are reset so results left from an earlier attempt, for example before
        // a reconnect, do not affect the empty checks at the end.
        bFragmentDataEmpty = true;
        bFragmentDataDeleted = false;
        bSegmentDataEmpty = true;
        bEcgDataCompleted = false;

        syncTime();
    }

    /**
     * Deletes the device's continuous data only when some was read. The order is pulse here, then
     * reply -64 deletes SPO2, then reply -63 reports success and opens the data-type dialog. With
     * no continuous data it only disconnects, and that dialog never opens.
     */
    private void resetDeviceData() {
        if (!bFragmentDataEmpty) {
            delFragmentData(FRAGMENT_TYPE.PULSE);
            Logger.t(TAG, 1).d("删除");
        } else {
            disconnectDeviceService();
        }
    }

    /**
     * First request of the continuous-data phase. Its reply (-80 or -79) decides whether pulse
     * data is fetched or skipped.
     */
    private void startSyncDeviceFragmentData() {
        syncFragmentSize(FRAGMENT_TYPE.PULSE);
    }

    /**
     * First request of the single-record phase. Replies 64 or 65 decide whether SPO2 points are
     * fetched or the session moves on to ECG.
     */
    private void startSyncDeviceSegmentData() {
        syncDataSize(SEGMENT_TYPE.SPO2);
    }

    private void displayProgress(PROCESS_STATUS status) {
        displayProgress(status, "");
    }

    /**
     * Maps a status to the notice style (progress, success, info or failure) and its resource
     * text. The hint is inserted between that text and the trailing "...".
     */
    private void displayProgress(PROCESS_STATUS status, String hint) {

        // Skipped once the activity is finishing, so no notice is shown over a closing screen.
        if (isFinishing())
            return;

        switch (status) {
            case PROCESSING_SPO2:
                showProgressNotify(getString(R.string.get_spo2_data) + hint + "...");
                break;
            case PROCESSING_PULSE:
                showProgressNotify(getString(R.string.get_pulse_data) + hint + "...");
                break;
            case PROCESSING_SPO2POINT:
                showProgressNotify(getString(R.string.get_spo2point_data) + hint + "...");
                break;
            case PROCESSING_ECG:
                showProgressNotify(getString(R.string.get_ecg_data) + hint + "...");
                break;
            case PROCESSING_ECG_COMPLETED:
                showProgressNotify(getString(R.string.ecg_data_process) + hint + "...");
                break;
            case PROCESSING_MOVE:
                showProgressNotify(getString(R.string.get_move_data) + hint + "...");
                break;
            case PROCESSING_STEP:
                showProgressNotify(getString(R.string.get_step_data) + hint + "...");
                break;
            case PROCESSING_DATAGEN:
                showProgressNotify(getString(R.string.process_collect_data) + hint + "...");
                break;
            case PROCESSING_SPO2DATAGEN:
                showProgressNotify(getString(R.string.process_spo2_data) + hint + "...");
                break;
            case PROCESSING_ECGDATAGEN:
                showProgressNotify(getString(R.string.process_ecg_data) + hint + "...");
                break;
            case PROCESSING_STEPDATAGEN:
                showProgressNotify(getString(R.string.process_step_data) + hint + "...");
                break;
            case PROCESSING_UPLOADING:
                showProgressNotify(getString(R.string.upload_collect_data) + hint + "...");
                break;
            case PROCESSING_DISCONNECTED:
                // A disconnect after success, no data or cancel is expected, because this code
                // disconnects by itself in those cases, so the notice is only hidden.
                if (!bSuccess && !bNoData && !bCanceled)
                    showFailureNotify(getString(R.string.device_connect_error) + hint + "...");
                else
                    hideProgressNotify();
                break;
            case PROCESSING_ERROR:
                showFailureNotify(getString(R.string.device_collect_error) + hint + "...");
                break;
            case PROCESSING_NODATA:
                showInfoNotify(getString(R.string.device_collect_nodata) + hint + "...");
                break;
            case PROCESSING_POINTDATA:
                showSuccessNotify(getString(R.string.device_collect_completed) + hint + "...");
                break;
            case PROCESSING_SUCCESS:
                showSuccessNotify(getString(R.string.device_collect_success) + hint + "...");
                break;
            case PROCESSING_CONNECTING:
                showProgressNotify(getString(R.string.device_connect_trying) + hint + "...");
                break;
            case PROCESSING_OLDDATA:
                showProgressNotify(getString(R.string.upload_old_data) + hint + "...");
                break;
            case PROCESSING_OLDDATASUCESS:
                showSuccessNotify(getString(R.string.upload_old_data_success) + hint + "。");
                break;
            case PROCESSING_HASOLDDATA:
                showInfoNotify(getString(R.string.upload_old_data_first) + hint + "。");
                break;
            default:
                break;
        }
    }

    private void updateStatus(final PROCESS_STATUS status) {
        updateStatus(status, "");
    }

    /**
     * The way to change status from any thread. It posts updateUIStatus to the UI thread, which
     * runs immediately when already there, and drops the call while finishing.
     */
    private void updateStatus(final PROCESS_STATUS status, final String hint) {

        if (isFinishing())
            return;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateUIStatus(status, hint);
            }
        });
    }

    /**
     * The seven status views, including the progress layout, are mutually exclusive. All are
     * hidden and then only the given id is shown.
     */
    private void showStatusLabel(int lable) {
        hideView(R.id.device_sync_process);
        hideView(R.id.device_sync_status);
        hideView(R.id.device_sync_retry);
        hideView(R.id.device_sync);
        hideView(R.id.device_sync_nodata);
        hideView(R.id.device_sync_point_data);
        hideView(R.id.device_sync_progress);
        showView(lable);
    }

    private void updateUIStatus(PROCESS_STATUS status) {
        updateUIStatus(status, "");
    }

    /**
     * Shows the notice first, then updates labels and flags. Most cases check bSuccess and
     * bNoData, so late events after a finished session leave the label unchanged.
     */
    private void updateUIStatus(PROCESS_STATUS status, String hint) {

        displayProgress(status, hint);

        switch (status) {
            case PROCESSING_DISCONNECTED:
                mDeviceStatus.setText(R.string.device_off_line);
                mDeviceStatus.setTextColor(Color.parseColor("#A8A8A8"));

                // Only an unexpected disconnect is treated as a failure. It clears the transfer
                // flags, schedules the service disconnect and offers the retry label.
                if (!bSuccess && !bNoData && !bCanceled) {
                    bDeviceConnected = false;

                    bDeviceTransfer = false;

                    disconnectDeviceService();

                    showStatusLabel(R.id.device_sync_retry);
                }

                break;
            case PROCESSING_ERROR:
                // A collection or upload error sets the retry counter back to 0, disconnects and
                // shows the retry label, unless the session has already ended.
                if (!bSuccess && !bNoData) {
                    mRetry = 0;

                    disconnectDeviceService();

                    showStatusLabel(R.id.device_sync_retry);
                }
                break;
            case PROCESSING_NODATA:

                if (!bSuccess && !bNoData) {

                    // Marks the session as finished with no data, so later replies cannot move it
                    // to success.
                    bNoData = true;

                    Logger.t(TAG, 1).d("no any device data");

                    showStatusLabel(R.id.device_sync_nodata);

                    disconnectDeviceService();
                }

                break;
            case PROCESSING_POINTDATA:

                if (!bSuccess && !bNoData) {

                    // Single SPO2 readings without continuous or ECG data also end the session
                    // through bNoData, but with a label of their own.
                    bNoData = true;

                    Logger.t(TAG, 1).d("have device point data");

                    showStatusLabel(R.id.device_sync_point_data);

                    disconnectDeviceService();
                }

                break;
            case PROCESSING_SUCCESS:
                // The first success latches bSuccess, so the second success from a separate ECG
                // upload does not switch the label again.
                if (!bSuccess && !bNoData) {
                    bSuccess = true;

                    Logger.t(TAG, 1).d("upload device data successful ");

                    if (bCanceled)
                        showStatusLabel(R.id.device_sync_retry);
                    else
                        showStatusLabel(R.id.device_sync_status);
                }
                break;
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
                    // Enables the manual sync button once the connection is up, unless the session
                    // has already ended.
                    bDeviceConnected = true;
                    showStatusLabel(R.id.device_sync_process);
                    mSync.setEnabled(true);
                }
                break;
            case PROCESSING_RETRY:

                if (!bSuccess && !bNoData) {
                    // Example: with mRetry 0 through 4 each event adds one and reconnects, so the
                    // code makes five reconnect attempts. The next event, with mRetry at 5, sets
                    // it back to 0, disconnects and shows the retry label.
                    if (mRetry < 5) {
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
                if (!bSuccess && !bNoData) {

                    // Reply 17 lands here. A failed time setting ends the transfer and uses the
                    // same five-attempt reconnect counter.
                    bDeviceTransfer = false;

                    if (mRetry < 5) {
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

                    // Offline also disables the sync button, so only the retry path is left.
                    disableView(R.id.device_sync);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_detail);
        // 实例上对应的jar包
        pm = new DevicePackManager();
        Bundle params = getIntent().getExtras();
        if (params != null) {
            // The device comes from the launching intent. Without it the activity closes at once.
            mCurrentDevice = params.getParcelable(BluetoothDevice.EXTRA_DEVICE);

            if (mCurrentDevice == null) {
                finish();
                return;
            }

            String name = mCurrentDevice.getName();

            // The cached device name can be empty, so a name passed in the extras is used instead.
            // With neither, the user is asked to rescan and the activity closes.
            if (TextUtils.isEmpty(name)) {
                name = params.getString("EXTRA_device_name");
            }

            if (TextUtils.isEmpty(name)) {
                showInfoNotify(R.string.rescan_device_collect);
                finish();
                return;
            }

            mDeviceData.name = name;
            mDeviceData.did = mCurrentDevice.getAddress();

            // The case-sensitive prefix picks type 1 or 2. Any other name leaves deviceType at the
            // DeviceData default, and initWidgets then sets no model name or image.
            if (name.startsWith("SpO202")) {
                mDeviceData.deviceType = 1;
            } else if (name.startsWith("SpO209")) {
                mDeviceData.deviceType = 2;
            }

        }


        showProgressNotify(R.string.loading);

        initWidgets();

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service when needed. onServiceConnected then starts the
        // connection.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The receiver is registered in onResume and unregistered here on every pause.
        unregisterReceiver(mGattUpdateReceiver);
        // A new wake lock is created on every resume, so each pause releases the one taken by the
        // matching resume.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on and bright while this activity is in front.
        // ON_AFTER_RELEASE resets the user-activity timer on release, so the screen stays on a
        // little longer afterwards.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BLE");
        mWakeLock.acquire();

    }

    /**
     * Every action compared in mGattUpdateReceiver must be listed here, or it will never be
     * delivered.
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

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initWidgets() {
        // user supplies patient_uid, nickname and mobile for the upload calls and the preferences
        // file name. newuser supplies birthday, height, weight and sex for PatientInfo.
        user= Preferences.getUserInfo();
        newuser=Preferences.getUser();

        mPulseRate = (TextView) findViewById(R.id.device_pulse_rate);
        mSpo2 = (TextView) findViewById(R.id.device_spo2);
        mBloodPressure = (TextView) findViewById(R.id.device_blood_pressure);

        mDeviceStatus = (TextView) findViewById(R.id.device_status);
        mdeviceSyncStatus = findViewById(R.id.device_sync_status);
        collecttime = (TextView) findViewById(R.id.collecttime);
       uploadtime = (TextView) findViewById(R.id.uploadtime);
        ll_inittime = (LinearLayout) findViewById(R.id.ll_inittime);
        mSync = (TextView) findViewById(R.id.device_sync);
        mSyncRetry = (TextView) findViewById(R.id.device_sync_retry);
        mDeviceName = (TextView) findViewById(R.id.device_name);
        mDeviceSN = (TextView) findViewById(R.id.device_id);
        mDeviceImage = (ImageView) findViewById(R.id.device_img);



        // The serial-number label shows the device name; the Bluetooth address goes to
        // device_bt_id.
        mDeviceSN.setText(mDeviceData.name);

        ((TextView)findViewById(R.id.device_bt_id)).setText(mDeviceData.did);

        if (mDeviceData.deviceType == 1) {
            mDeviceName.setText(R.string.device_1);
            mDeviceImage.setImageResource(R.drawable.deviceimage1);
        } else if (mDeviceData.deviceType == 2) {
            mDeviceName.setText(R.string.device_2);
            mDeviceImage.setImageResource(R.drawable.deviceimage2);
        }

        findViewById(R.id.bar_left_image).setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.bar_title);
        title.setText(R.string.sync_data);

        mProgressLayout = findViewById(R.id.device_sync_progress);

        // Manual restart, accepted only while connected and not transferring. The button disables
        // itself until the next PROCESSING_CONNECTED status enables it again.
        mSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!bDeviceConnected || bDeviceTransfer) {
                    showInfoNotify(R.string.sync_data_waiting);
                } else {
                    v.setEnabled(false);
                    updateStatus(PROCESS_STATUS.PROCESSING_ONLINE);
                    startSyncDeviceData();
                }
            }
        });

        // The connecting label is shown before the service is bound, so the screen never starts
        // out blank.
        updateStatus(PROCESS_STATUS.PROCESSING_CONNECTING);
    }

    @Override
    public void onClick(View v) {

        // The title-bar back image closes the activity without the confirmation that onBackPressed
        // asks for. The retry label case only sets the reconnect counter back to 0.
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.device_sync_retry:
                mRetry = 0;
                break;
        }
    }

    @Override
    public void onDestroy() {

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }

        if (mServiceConnection != null)
            unbindService(mServiceConnection);

        mBluetoothLeService = null;

        super.onDestroy();
    }

    @Override
    public void onServiceStateChanged(int state) {
    }

    @Override
    public void onDataReceived(byte[] data, String message) {

    }

    /**
     * Core of the device protocol. Each packet goes through pm.arrangeMessage, which returns a
     * signed status byte, and each branch sends the next request, so the case order defines the
     * session. The sequence is time, step time, continuous pulse, continuous SPO2, verify code,
     * single SPO2 points, then ECG recordings, then processing and upload. The cases use signed
     * values: a logged 0x83 is 131, and 131 − 256 gives case -125. Codes without a case are
     * ignored, and the chain then waits for the next packet.
     */
    @Override
    public void onDataReceived(byte[] data, int length) {
        if (data == null)
            return;

        try {
            byte result = pm.arrangeMessage(data, length);

            // The log masks with 0xFF, so it prints the unsigned value, such as 0x83 for case
            // -125.
            Logger.t(TAG, 1).d("onDataReceived result: 0x%x, data: " + ByteUtils.byteArrayToHexString(data), result & 0xFF);

            switch (result) {
                case -128:
                    Logger.t(TAG, 1).d("单次脉搏有数据");
                    break;
                case -127:
                    Logger.t(TAG, 1).d("单次脉搏无");
                    break;
                case -125:
                    Logger.t(TAG, 1).i(" 脉率数据接收完毕, 开始获取血氧存储信息 ...");
                    // Pulse transfer is complete, so the SPO2 fragment size is requested. -79
                    // takes the same step when there is no pulse data.
                    syncFragmentSize(FRAGMENT_TYPE.SPO2);
                    break;
                case -109:
                    Logger.t(TAG, 1).i("血氧数据接收完毕， 开始获取体动存储信息 ...");
                    // SPO2 transfer is complete, so the verify code is requested. Its reply, -49,
                    // closes the continuous phase.
                    getSPO2VerifyCode();
                    break;
                case -49:
                    Logger.t(TAG, 1).i("获取血氧校验数据， 连续数据获取结束 ");
                    finishDeviceFragmentData();
                    break;
                case 85:
                    Logger.t(TAG, 1).i("全天计步数据接收失败");
                    // A failed day-step transfer is requested again with RETRY.
                    syncSegmentData(SEGMENT_TYPE.STEP_DAY, OPERATE_TYPE.RETRY);
                    break;
                case 16:
                    Logger.t(TAG, 1).i("设置设备时间成功，继续设置计步时间...");
                    // Time set: the transfer flag is raised, then the step time is sent.
                    updateStatus(PROCESS_STATUS.PROCESSING_SYNC);
                    syncStepTime();
                    break;
                case 17:
                    Logger.t(TAG, 1).i("设置设备时间失败");
                    updateStatus(PROCESS_STATUS.PROCESSING_SYNCERROR, getString(R.string.adjust_time_error_tip));
                    break;
                case 32:
                    Logger.t(TAG, 1).i("设置计步时间成功， 开始获取连续数据 ...");
                    // The step-time result does not matter; both 32 and 33 continue with
                    // continuous pulse data.
                    startSyncDeviceFragmentData();
                    break;
                case 33:
                    Logger.t(TAG, 1).i("设置计步时间失败， 开始获取连续数据 ...");
                    startSyncDeviceFragmentData();
                    break;
                case -80:
                    Logger.t(TAG, 1).i("连续脉率有数据，开始获取脉率数据 ...");
                    displayProgress(PROCESS_STATUS.PROCESSING_PULSE);
                    // Pulse data follows from START. pm collects the packets until it reports
                    // -125.
                    syncFragmentData(FRAGMENT_TYPE.PULSE, OPERATE_TYPE.START);
                    break;
                case -79:
                    Logger.t(TAG, 1).i("连续脉率无数据, 开始获取血氧存储信息 ...");
                    syncFragmentSize(FRAGMENT_TYPE.SPO2);
                    break;
                case -78:
                    Logger.t(TAG, 1).i("连续血氧有数据， 开始获取血氧数据 ...");
                    displayProgress(PROCESS_STATUS.PROCESSING_SPO2);
                    syncFragmentData(FRAGMENT_TYPE.SPO2, OPERATE_TYPE.START);
                    break;
                case -77:
                    Logger.t(TAG, 1).i("连续血氧无数据， 开始获取体动存储信息 ...");
                    getSPO2VerifyCode();
                    break;
                case -76:
                    Logger.t(TAG, 1).i("连续体动有数据， 开始获取体动数据 ...");
                    displayProgress(PROCESS_STATUS.PROCESSING_MOVE);
                    syncFragmentData(FRAGMENT_TYPE.MOVE, OPERATE_TYPE.START);
                    break;
                case -75:
                    Logger.t(TAG, 1).i("连续体动无数据， 连续数据获取结束");
                    getSPO2VerifyCode();
                    break;
                case -74:
                    Logger.t(TAG, 1).i("体动数据接完毕， 连续数据获取结束 ");
                    getSPO2VerifyCode();
                    break;
                case -64:
                    Logger.t(TAG, 1).i("连续脉率删除成功");
                    // Pulse deletion confirmed, so SPO2 deletion follows. Its reply, -63, ends the
                    // chain.
                    delFragmentData(FRAGMENT_TYPE.SPO2);
                    break;
                case -63:
                    Logger.t(TAG, 1).i("连续血氧删除成功");
                    // Last deletion step: success, scheduled disconnect, then the data-type dialog
                    // after 200 ms.
                    updateStatus(PROCESS_STATUS.PROCESSING_SUCCESS);
                    bFragmentDataDeleted = true;
                    disconnectDeviceService();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ShowChooseDataTypeDialog();
                        }
                    }, 200);
                    break;
                case -62:
                    Logger.t(TAG, 1).i("连续体动删除成功");
                    updateStatus(PROCESS_STATUS.PROCESSING_SUCCESS);
                    bFragmentDataDeleted = true;
                    // This reply opens the profile form directly, skipping the data-type dialog,
                    // so datatype keeps any earlier value.
                    Intent mydetail = new Intent(DeviceDetail4LeActivity.this, MyInfoSubmit.class);
                    startActivityForResult(mydetail, MyInfoSubmit.REQUEST_CODE);
                    break;
                case -61:
                    Logger.t(TAG, 1).d("连续RR删除成功");
                    break;
                case 64:
                    Logger.t(TAG, 1).i("单次血氧有数据");
                    displayProgress(PROCESS_STATUS.PROCESSING_SPO2POINT);
                    // Single SPO2 readings start. 66 asks for the next group, 68 is handled the
                    // same way, and 67 ends the transfer.
                    syncSegmentData(SEGMENT_TYPE.SPO2, OPERATE_TYPE.START);
                    break;
                case 65:
                    Logger.t(TAG, 1).i("单次血氧无数据");
                    syncDataSize(SEGMENT_TYPE.ECG);
                    break;
                case 66:
                    Logger.t(TAG, 1).i("单次血氧接收中，继续发送命令，接收下一组数据");
                    syncSegmentData(SEGMENT_TYPE.SPO2, OPERATE_TYPE.NEXT);
                    break;
                case 67:
                    Logger.t(TAG, 1).i("单次血氧数据接收完毕");
                    // END is sent at once, and the ECG size request follows 200 ms later rather
                    // than together with it.
                    syncSegmentData(SEGMENT_TYPE.SPO2, OPERATE_TYPE.END);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            syncDataSize(SEGMENT_TYPE.ECG);
                        }
                    }, 200);
                    break;
                case 68:
                    Logger.t(TAG, 1).i("单次血氧数据接收失败");
                    syncSegmentData(SEGMENT_TYPE.SPO2, OPERATE_TYPE.NEXT);
                    break;
                case 80:
                    Logger.t(TAG, 1).i("全天计步有数据");
                    displayProgress(PROCESS_STATUS.PROCESSING_STEP);
                    syncSegmentData(SEGMENT_TYPE.STEP_DAY, OPERATE_TYPE.START);
                    break;
                case 81:
                    Logger.t(TAG, 1).i("全天计步器无数据");
                    // With no day-step data the chain goes straight to the ECG size request.
                    syncDataSize(SEGMENT_TYPE.ECG);
                    break;
                case 82:
                    Logger.t(TAG, 1).i("全天计步数据接收中，继续接收下一组数据 ");
                    syncSegmentData(SEGMENT_TYPE.STEP_DAY, OPERATE_TYPE.NEXT);
                    break;
                case 83:
                    Logger.t(TAG, 1).i("全天计步接收完毕");
                    syncSegmentData(SEGMENT_TYPE.STEP_DAY, OPERATE_TYPE.END);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            syncDataSize(SEGMENT_TYPE.ECG);
                        }
                    }, 200);
                    break;
                case 96:
                    Logger.t(TAG, 1).i("5分钟计步有数据");
                    displayProgress(PROCESS_STATUS.PROCESSING_STEP);
                    // Minute-step data alternates between GET_STEP_MIN (next block header) and
                    // GET_STEP_MIN_DATA (its rows) until 101 reports that all blocks are done.
                    syncSegmentData(SEGMENT_TYPE.STEP_MIN, OPERATE_TYPE.NEXT);
                    break;
                case 97:
                    Logger.t(TAG, 1).i("5分钟计步没数据, 获取心电存储信息 ...");
                    syncDataSize(SEGMENT_TYPE.ECG);
                    break;
                case 98:
                    Logger.t(TAG, 1).i("5分钟计步数据接收中，继续接收下一组数据 ");
                    syncSegmentData(SEGMENT_TYPE.STEP_MIN_DATA, OPERATE_TYPE.NEXT);
                    break;
                case 99:
                    Logger.t(TAG, 1).i("5分钟计步器数据接收完成 ");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            syncSegmentData(SEGMENT_TYPE.STEP_MIN, OPERATE_TYPE.NEXT);
                        }
                    }, 200);
                    break;
                case 100:
                    Logger.t(TAG, 1).i("5分钟基本信息回复");
                    syncSegmentData(SEGMENT_TYPE.STEP_MIN_DATA, OPERATE_TYPE.NEXT);
                    break;
                case 101:
                    Logger.t(TAG, 1).i("所有5分钟计步器数据接收完成 ");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            syncDataSize(SEGMENT_TYPE.ECG);
                        }
                    }, 200);
                    break;
                case 112:
                    Logger.t(TAG, 1).i("单次心电有数据");
                    displayProgress(PROCESS_STATUS.PROCESSING_ECG);
                    // ECG loop: 112 requests recording info, 117 returns a header and starts that
                    // recording's data, 114 asks for more, and 115 ends the recording and requests
                    // the next one after 200 ms. The loop repeats until 116 or 113.
                    syncSegmentData(SEGMENT_TYPE.ECG, OPERATE_TYPE.NEXT);
                    break;
                case 113:
                    Logger.t(TAG, 1).i("单次心电没数据");
                    finishDeviceSegmentData();
                    break;
                case 114:
                    Logger.t(TAG, 1).i("单次心电数据接收中 ....");
                    syncSegmentData(SEGMENT_TYPE.ECG_DATA, OPERATE_TYPE.NEXT);
                    break;
                case 115:
                    Logger.t(TAG, 1).i("单组心电信息接受完成 ....");
                    syncSegmentData(SEGMENT_TYPE.ECG_DATA, OPERATE_TYPE.END);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            syncSegmentData(SEGMENT_TYPE.ECG, OPERATE_TYPE.NEXT);
                        }
                    }, 200);
                    break;
                case 116:
                    // Set before finishDeviceSegmentData runs, so the ECG-only shortcut can see
                    // it.
                    bEcgDataCompleted = true;
                    Logger.t(TAG, 1).i("全部心电接收完毕 ....");
                    displayProgress(PROCESS_STATUS.PROCESSING_ECG_COMPLETED);
                    syncSegmentData(SEGMENT_TYPE.ECG_DATA, OPERATE_TYPE.END);
                    displayProgress(PROCESS_STATUS.PROCESSING_DATAGEN);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishDeviceSegmentData();
                        }
                    }, 200);
                    break;
                case 117:
                    Logger.t(TAG, 1).i("单次心电基本信息返回 ....");
                    syncSegmentData(SEGMENT_TYPE.ECG_DATA, OPERATE_TYPE.START);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.t(TAG, 6).e(e, "SDK 处理数据错误");
            // Any exception from parsing or from sending a command ends the session as an error,
            // which disconnects and offers retry.
            finishDeviceDataCollect(PROCESS_STATUS.PROCESSING_ERROR, getString(R.string.device_sdk_error_tip));
        }
    }

    private void syncTime() {
        byte[] code = DeviceCommand.SET_TIME();
        Logger.t(TAG, 1).i("Set Device Time: " + ByteUtils.byteArrayToHexString(code));

        if (mBluetoothLeService != null) {
            // Writes only while the service is bound. A null command shows a toast, and with no
            // service nothing is sent and the chain waits.
            if (code != null)
                mBluetoothLeService.write(code);
            else
                Toast.makeText(this, "时间校对错误", Toast.LENGTH_LONG).show();
        }
    }

    private void syncStepTime() {
        byte[] code = DeviceCommand.SET_STEP_TIME(0, 24);

        Logger.t(TAG, 1).d("Set Device Step Time: " + ByteUtils.byteArrayToHexString(code));
        mBluetoothLeService.write(code);
    }

    private void syncDataSize(SEGMENT_TYPE segmentType) {
        // Asks the device how much data of the given kind it holds. SEGMENT_TYPE.value() is the
        // argument.
        byte[] code = DeviceCommand.GET_DATA_SIZE(segmentType.value());
        mBluetoothLeService.write(code);
    }

    private void syncSegmentData(SEGMENT_TYPE segmentType, OPERATE_TYPE operateType) {
        byte[] code = null;
        // The PULSE segment type has no command here. code then stays null and nothing is written.
        switch (segmentType) {
            case SPO2:
                code = DeviceCommand.GET_SPO2_POINT(operateType.value());
                break;
            case STEP_DAY:
                code = DeviceCommand.GET_STEP_DAY(operateType.value());
                break;
            case STEP_MIN_DATA:
                code = DeviceCommand.GET_STEP_MIN_DATA(operateType.value());
                break;
            case STEP_MIN:
                code = DeviceCommand.GET_STEP_MIN(operateType.value());
                break;
            case ECG_DATA:
                code = DeviceCommand.GET_ECG_DATA(operateType.value());
                break;
            case ECG:
                code = DeviceCommand.GET_ECG_INFO(operateType.value());
                break;
        }

        if (code != null)
            mBluetoothLeService.write(code);
    }

    private void syncFragmentSize(FRAGMENT_TYPE fragmentType) {
        byte[] code = DeviceCommand.GET_FRAGMENT_SIZE(fragmentType.value());
        mBluetoothLeService.write(code);
    }

    private void syncFragmentData(FRAGMENT_TYPE fragmentType, OPERATE_TYPE operateType) {

        byte[] code = null;
        // Each fragment type pairs with one command builder. The operate value selects START,
        // NEXT, RETRY or END.
        switch (fragmentType) {
            case PULSE:
                code = DeviceCommand.GET_PULSE_FRAGMENT(operateType.value());
                break;
            case SPO2:
                code = DeviceCommand.GET_SPO2_FRAGMENT(operateType.value());
                break;
            case MOVE:
                code = DeviceCommand.GET_MOVE_FRAGMENT(operateType.value());
                break;
        }

        if (code != null)
            mBluetoothLeService.write(code);

    }

    private void delFragmentData(FRAGMENT_TYPE fragmentType) {
        // Deletes one kind of continuous data on the device. The reply (-64, -63 or -62) continues
        // the deletion chain.
        byte[] code = DeviceCommand.DEL_CONTINUOUS_DATA(fragmentType.value());
        mBluetoothLeService.write(code);
        Logger.t(TAG, 1).i("发送删除指令wwwwwwwwwwwwwwwwww");
    }

    private void getSPO2VerifyCode() {
        // A verify code is requested only when SPO2 fragment data exists. Without it the
        // continuous phase ends at once, with no device round-trip.
        if (pm.mSpo2h != null && pm.mSpo2h.Spo2Segment != null && pm.mSpo2h.Spo2Segment.length > 0) {
            byte[] code = DeviceCommand.GetCode(pm.mSpo2h.Spo2Segment);
            mBluetoothLeService.write(code);
        } else
            finishDeviceFragmentData();
    }

    private void finishDeviceDataCollect(PROCESS_STATUS status) {
        finishDeviceDataCollect(status, "");
    }

    /**
     * Records the end of collection and shows its duration. Success goes on to background
     * processing and upload; any other status only updates the UI.
     */
    private void finishDeviceDataCollect(PROCESS_STATUS status, String hint) {
        mEndCollectTime = System.currentTimeMillis();
        setText(collecttime, Utils.getTimeDifference(mStartCollectTime, mEndCollectTime));

        if (status == PROCESS_STATUS.PROCESSING_SUCCESS) {
            Logger.t(TAG, 1).i("Prepare to upload device data ...");

            uploadDeviceData(hint);

        } else {
            updateStatus(status, hint);
        }
    }

    private void finishDeviceFragmentData() {

        // Any one of the three continuous arrays being non-empty marks fragment data as present.
        // The phase then moves on to single records whatever is found.
        if (pm.mSpo2h != null && pm.mSpo2h.Spo2Segment != null && pm.mSpo2h.Spo2Segment.length > 0) {
            bFragmentDataEmpty = false;

            Logger.t(TAG, 1).i("Get SPO2 Data verify code: " + ByteUtils.byteArrayToHexString(pm.mSpo2h.mCodedata));
            // Spo2Time is read at indexes 0 to 5, so it must hold at least six entries whenever
            // Spo2Segment has data.
            Logger.t(TAG, 1).i("Get SPO2 Data time: %d %d %d %d %d %d", pm.mSpo2h.Spo2Time[0], pm.mSpo2h.Spo2Time[1], pm.mSpo2h.Spo2Time[2], pm.mSpo2h.Spo2Time[3], pm.mSpo2h.Spo2Time[4], pm.mSpo2h.Spo2Time[5]);
            Logger.t(TAG, 1).i("Get SPO2 Data Length: " + pm.mSpo2h.Spo2Segment.length);
        }

        if (pm.mSpo2h != null && pm.mSpo2h.PulseSegment != null && pm.mSpo2h.PulseSegment.length > 0) {
            bFragmentDataEmpty = false;

            Logger.t(TAG, 1).i("Get PULSE Data Length: " + pm.mSpo2h.PulseSegment.length);
        }

        if (pm.mSpo2h != null && pm.mSpo2h.MovementPoint != null && pm.mSpo2h.MovementPoint.length > 0) {
            bFragmentDataEmpty = false;

            Logger.t(TAG, 1).i("Get MOVE Data Length: " + pm.mSpo2h.MovementPoint.length);
        }

        startSyncDeviceSegmentData();
    }

    private void finishDeviceSegmentData() {


        // The pedometer test only checks that the list is not null, so an empty list still counts
        // as data.
        if (pm.mSpo2h != null && pm.mSpo2h.Spo2Point != null && pm.mSpo2h.Spo2Point.size() > 0)
            bSegmentDataEmpty = false;


        if (pm.mEcg != null && pm.mEcg.Point_data != null && pm.mEcg.Point_data.length > 0)
            bSegmentDataEmpty = false;

        if (pm.mPedometerJar != null && pm.mPedometerJar.getmPedometerDataDayList() != null)
            bSegmentDataEmpty = false;

        // ECG-only shortcut. With no continuous data, resetDeviceData only disconnects and no -63
        // reply will open the data-type dialog, so the profile form is opened here directly.
        if(bEcgDataCompleted && bFragmentDataEmpty) {
            canreturn=false;
            finishDeviceDataCollect(PROCESS_STATUS.PROCESSING_SUCCESS);
            showStatusLabel(R.id.device_sync_status);
            showSuccessNotify(getString(R.string.device_collect_success) + "...");
            Intent mydetail=new Intent(DeviceDetail4LeActivity.this,MyInfoSubmit.class);
            startActivityForResult(mydetail, MyInfoSubmit.REQUEST_CODE);
        }
        // Nothing at all was read, so the session ends as no data and disconnects. Otherwise it
        // moves to processing and upload.
        if (bFragmentDataEmpty && bSegmentDataEmpty) {
            updateStatus(PROCESS_STATUS.PROCESSING_NODATA);
        } else {

            finishDeviceDataCollect(PROCESS_STATUS.PROCESSING_SUCCESS);
        }

    }

    private void uploadDeviceData(final String hint) {

        // Processing runs in MyAsyncTask off the main thread, and its result comes back to the
        // main thread in onPostExecute.
        displayProgress(PROCESS_STATUS.PROCESSING_DATAGEN, hint);


        new MyAsyncTask().execute(hint);

    }

    /*
    上传数据部分
     */
    private void uploadDeviceData(NewDeviceAllData allData, String hint) {
        // With neither SPO2 nor ECG, the session ends as point data when the SPO2 point string is
        // non-empty, otherwise as no data. With either one, the deletion chain starts; the upload
        // itself waits for onActivityResult.
        if ((allData.spo2 == null && allData.ecg == null)) {
            if (allData.spo2Point != null && !TextUtils.isEmpty(allData.spo2Point.data))
                updateStatus(PROCESS_STATUS.PROCESSING_POINTDATA, hint);
            else
                updateStatus(PROCESS_STATUS.PROCESSING_NODATA, hint);
        } else {
            displayProgress(PROCESS_STATUS.PROCESSING_UPLOADING, hint);
            resetDeviceData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed profile form continues. Any other result leaves the data saved in
        // preferences and unsent.
        if (resultCode == RESULT_OK) {
            mStartUploadTime = System.currentTimeMillis();
            Bundle bundle = data.getExtras();
            NewUser mnewuser = (NewUser) bundle.getSerializable("new_user");
            if (allData.spo2 != null) {

                // Patient details come from the form's returned "new_user" object and override the
                // values processAllData set.
                allData.spo2.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newuser.real_info.birthday)));
                allData.spo2.PatientInfo.setBirthday(mnewuser.real_info.birthday+"");
                allData.spo2.PatientInfo.setHeight(mnewuser.real_info.height+"");
                allData.spo2.PatientInfo.setWeight(mnewuser.real_info.weight+"");
                allData.spo2.PatientInfo.setUserName(mnewuser.nickname);
                allData.spo2.PatientInfo.setGender(mnewuser.real_info.sex+"");

            }
            if (allECGData.ecg != null) {
                allECGData.ecg.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newuser.real_info.birthday)));
                allECGData.ecg.PatientInfo.setBirthday(mnewuser.real_info.birthday+"");
                allECGData.ecg.PatientInfo.setHeight(mnewuser.real_info.height+"");
                allECGData.ecg.PatientInfo.setWeight(mnewuser.real_info.weight+"");
                allECGData.ecg.PatientInfo.setUserName(mnewuser.nickname);
                allECGData.ecg.PatientInfo.setGender(mnewuser.real_info.sex+"");

            }

            // The SPO2 payload is the JSON of allData, compressed and then Base64-encoded.
            allle=new DeviceTestData();
            try {
                String json=JsonUtils.toJson(allData);
                allle.base64= Base64.encode(Utils.Compress.byteCompress(json.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (allData.spo2 != null) {
                // Saves again under the same start-time key, so the stored entry now includes the
                // updated patient details.
                datale.edit().putString(allData.spo2.start_time+"",JsonUtils.toJson(allData)).commit();
            }
            if (allECGData.ecg != null) {
                datale.edit().putString(allECGData.ecg.Data.get(0).start_time+"",JsonUtils.toJson(allECGData)).commit();
            }
            if (allData.spo2 != null) {
                // datatype picks between the two SPO2 upload calls. The other arguments are the
                // same for both.
                if ("nosleepdata".equals(datatype)) {

                    mApi.NewuploadNewSp02String(user.patient_uid, mDeviceData.did, mDeviceData.name, "2", null, user.nickname, mEndCollectTime - mStartCollectTime, "3", 1, mStartUploadTime, allle, new UploadResult());
                } else {

                    mApi.NewuploadSP10String(user.patient_uid, mDeviceData.did, mDeviceData.name, "2", null, user.nickname, mEndCollectTime - mStartCollectTime, "3", 1, mStartUploadTime, allle, new UploadResult());
                }
            }
            if (allECGData.ecg != null) {
                // A new payload object is built for ECG. The SPO2 call already holds a reference
                // to the earlier object, so reassigning the field does not change what it sends.
                allle = new DeviceTestData();
                try {
                    String json = JsonUtils.toJson(allECGData);
                    allle.base64 = Base64.encode(Utils.Compress.byteCompress(json.getBytes()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mApi.NewuploadSP10String(user.patient_uid, mDeviceData.did, mDeviceData.name, "2", null, user.nickname, mEndCollectTime - mStartCollectTime, "3", 1, mStartUploadTime, allle, new UploadECGResult());
            }
            // The loading notice stays until the upload callbacks replace it.
            showProgressNotify(R.string.loading);
        }
    }

    private void uploadDeviceData() {
        uploadDeviceData("");
    }

    /**
     * Runs processAllData in the background and passes its result and the hint to
     * uploadDeviceData(NewDeviceAllData, String) on the main thread.
     */
    public class MyAsyncTask extends AsyncTask<String, Integer, NewDeviceAllData> {
        String hint = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected NewDeviceAllData doInBackground(String... params) {
            hint = params[0];
            NewDeviceAllData data = processAllData(hint);

            return data;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(NewDeviceAllData newDeviceAllData) {
            uploadDeviceData(newDeviceAllData, this.hint);
        }
    }

    /**
     * Builds the SPO2 object, the SPO2 point object and the ECG object, attaches PatientInfo from
     * newuser, and splits SPO2 and ECG into allData and allECGData. Each is saved in preferences
     * keyed by start time in seconds, so unsent data survives until an upload succeeds.
     */
    private NewDeviceAllData processAllData(String hint) {

        displayProgress(PROCESS_STATUS.PROCESSING_SPO2DATAGEN, hint);

        NewDeviceSpo2Data spo2 = genSpo2UploadData();

        if(spo2 != null) {
            spo2.did = mDeviceData.did;
            spo2.sn_name = mDeviceData.name;
            spo2.deviceType = mDeviceData.deviceType;
            spo2.mStartCollectTime = mStartCollectTime;
            spo2.mEndCollectTime = mEndCollectTime;
        }
        allData.spo2 = spo2;
        allData.key = "spo2";
        DeviceDetailData point = genSpo2PonitUploadData();

        if(point != null) {
            point.did = mDeviceData.name;
            point.deviceType = mDeviceData.deviceType;
        }

        allData.spo2Point = point;




        displayProgress(PROCESS_STATUS.PROCESSING_ECGDATAGEN, hint);

        NewDeviceECGData ecg = genEcgPlusUploadData();

        if(ecg != null) {
            ecg.did = mDeviceData.did;
            ecg.sn_name = mDeviceData.name;
            ecg.deviceType = mDeviceData.deviceType;
            ecg.mStartCollectTime = mStartCollectTime;
            ecg.mEndCollectTime = mEndCollectTime;
        }

        allData.ecg = ecg;
        // The key is overwritten to "ecg" here, and set back to "spo2" below when SPO2 data
        // exists.
        allData.key = "ecg";

        displayProgress(PROCESS_STATUS.PROCESSING_STEPDATAGEN, hint);

        if (allData.spo2 != null) {
            allData.spo2.PatientInfo=new NewPatientInfo();
            // DateUtils.getAge must return a string of digits; anything else makes parseInt throw
            // on this background thread.
            allData.spo2.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newuser.real_info.birthday)));
            allData.spo2.PatientInfo.setHeight(newuser.real_info.height+"");
            allData.spo2.PatientInfo.setWeight(newuser.real_info.weight+"");
            allData.spo2.PatientInfo.setMobile(newuser.mobile+"");
            allData.spo2.PatientInfo.setUserName(newuser.nickname);
            allData.spo2.PatientInfo.setGender(newuser.real_info.sex+"");

        }

        if (allData.ecg != null) {
            allData.ecg.PatientInfo=new NewPatientInfo();
            allData.ecg.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(newuser.real_info.birthday)));
            allData.ecg.PatientInfo.setHeight(newuser.real_info.height+"");
            allData.ecg.PatientInfo.setWeight(newuser.real_info.weight+"");
            allData.ecg.PatientInfo.setMobile(newuser.mobile+"");
            allData.ecg.PatientInfo.setUserName(newuser.nickname);
            allData.ecg.PatientInfo.setGender(newuser.real_info.sex+"");

        }

        if (allData.ecg != null) {
            allECGData.ecg = allData.ecg;
            allECGData.key = "ecg";
        }
        if (allData.spo2 != null || allData.ecg != null) {
            // The preferences file is opened only here. onActivityResult and the upload callbacks
            // use datale later, relying on this run having stored data.
            datale = getSharedPreferences(user.mobile, MODE_PRIVATE);
            if (allData.spo2 != null) {
                // With SPO2 present, allData is cut down to SPO2 only and the ECG part lives on in
                // allECGData. Without SPO2, allData keeps its ECG and key "ecg".
                allData.ecg=null;
                allData.key = "spo2";
                datale.edit().putString(allData.spo2.start_time+"",JsonUtils.toJson(allData)).commit();

            }
            if (allECGData.ecg != null) {
                // The key is the start_time of the first ECG entry.
                datale.edit().putString(allECGData.ecg.Data.get(0).start_time+"",JsonUtils.toJson(allECGData)).commit();
            }
        }
        Logger.t(TAG, 1).d("保存数据");
        return allData;
    }

    private NewDeviceSpo2Data genSpo2UploadData() {
        // SPO2 data is built only when both the SPO2 and pulse arrays are non-empty. Otherwise it
        // returns null.
        if (pm.mSpo2h != null && pm.mSpo2h.Spo2Segment != null && pm.mSpo2h.Spo2Segment.length > 0 && pm.mSpo2h.PulseSegment != null && pm.mSpo2h.PulseSegment.length > 0) {

            String startVerifyCode;
            if (pm.mSpo2h.mCodedata != null)
                startVerifyCode = ByteUtils.byteArrayToSimpleHexString(pm.mSpo2h.mCodedata);
            else
                startVerifyCode = "";

            Calendar c = Calendar.getInstance();

            int spo2Len = pm.mSpo2h.Spo2Segment.length;
            int pulseLen = pm.mSpo2h.PulseSegment.length;

            int year = pm.mSpo2h.Spo2Time[0];
            // A year value below 100 gets 2000 added.
            if (year < 100)
                year += 2000;

            int month = pm.mSpo2h.Spo2Time[1];
            // The device month starts at 1 and Calendar's at 0, so 3 becomes 2; 0 or negative
            // values clamp to 0.
            if (month >= 1)
                month -= 1;
            else
                month = 0;

            // Day, hour, minute and second are passed as given. Calendar is lenient by default, so
            // out-of-range values roll over into the next field.
            c.set(year, month, pm.mSpo2h.Spo2Time[2], pm.mSpo2h.Spo2Time[3], pm.mSpo2h.Spo2Time[4], pm.mSpo2h.Spo2Time[5]);

            Logger.t(TAG, 1).i("SPO2 Data verify code: " + startVerifyCode);
            Logger.t(TAG, 1).i("SPO2 Data time: " + c.getTime());
            Logger.t(TAG, 1).i("SPO2 Data Length: %d - %d", spo2Len, pulseLen);

            StringBuilder spo2Line = new StringBuilder();

            boolean bFirst = true;
            String _spo2 = "--", _pulse = "--";

            // The pair count is the shorter of the two arrays; extra samples in the longer one are
            // dropped.
            for (int i = 0; i < spo2Len && i < pulseLen; i++) {

                // Masking gives unsigned values, so a stored byte -1 reads as 255.
                int s = pm.mSpo2h.Spo2Segment[i] & 0xFF;
                int p = pm.mSpo2h.PulseSegment[i] & 0xFF;

                if (!bFirst)
                    spo2Line.append(",");

                spo2Line.append(s);
                spo2Line.append(",");
                spo2Line.append(p);

                // The dashboard shows the last pair whose pulse is between 1 and 254. SPO2 values
                // of 100 or more appear as "--". Example: SPO2 [97,98] with pulse [72,255] shows
                // 97 and 72.
                if ((p < 255) && (p > 0)) {

                    if (s < 100)
                        _spo2 = "" + s;
                    else
                        _spo2 = "--";

                    _pulse = "" + p;
                }

                bFirst = false;
            }

            setSpo2DashboardData(_spo2, _pulse);

            NewDeviceSpo2Data spo2d = new NewDeviceSpo2Data();

            // The line holds pairs flattened as s0,p0,s1,p1,... The example above becomes the list
            // 97,72,98,255, and element_num 2 marks the pairing.
            String[] tempData = spo2Line.toString().split(",");

            spo2d.Data = new ArrayList<>();
            for (int i = 0; i < tempData.length; i++) {
                spo2d.Data.add(Integer.parseInt(tempData[i]));
            }

            spo2d.element_num = 2;
            // Start time in whole seconds since the epoch.
            spo2d.start_time = c.getTimeInMillis() / 1000L;
            spo2d.verify = startVerifyCode;

            return spo2d;
        }

        Logger.t(TAG, 1).d("spo2 data is empty");
        return null;
    }

    private DeviceDetailData genStepUploadData() {

        if (pm.mPedometerJar == null || pm.mPedometerJar.getmPedometerDataDayList() == null || pm.mPedometerJar.getmPedometerDataDayList().size() <= 0)
            return null;

        Calendar c = Calendar.getInstance();
        Calendar hc = Calendar.getInstance();

        String _kcal = "--";

        String _step = "--";

        int len = 0;
        boolean bFirst = true;
        String stepLine = "";

        for (byte[] stepDay : (ArrayList<byte[]>) (ArrayList) pm.mPedometerJar.getmPedometerDataDayList()) {
            if (stepDay != null) {

                Logger.t(TAG, 1).i("Upload Day Step data: " + ByteUtils.byteArrayToHexString(stepDay));

                if (stepDay.length >= 7) {

                    int year = stepDay[0];
                    if (year < 100)
                        year += 2000;

                    int month = stepDay[1];
                    if (month >= 1)
                        month -= 1;
                    else
                        month = 0;

                    if (bFirst) { // 只取第一个日期
                        c.set(year, month, stepDay[2], 0, 0, 0);

                        if (c.getTimeInMillis() > System.currentTimeMillis())
                            Logger.t(TAG, 1).i("检测时间异常：" + c.toString());
                    }

                    hc.set(year, month, stepDay[2], 0, 0, 0);

                    int kcal = ((stepDay[4] & 0xFF) << 8) | (stepDay[3] & 0xFF);

                    if (kcal >= 0xFFFF)
                        kcal = 0;

                    if (kcal > 0)
                        _kcal = "" + kcal;

                    int step = ((stepDay[6] & 0xFF) << 8) | (stepDay[5] & 0xFF);

                    if (step >= 0xFFFF)
                        step = 0;

                    if (step > 0)
                        _step = "" + step;

                    if (!bFirst) {
                        Logger.t(TAG, 1).i("Day Step Next data");
                        stepLine += "|";
                    }

                    stepLine += "" + (hc.getTimeInMillis() / 1000L) + "," + step + "," + kcal;

                    // 准备上传的计步
                    len++;

                    bFirst = false;
                }
            }

            setStepDashboardData(_step, _kcal);
        }

        setStepDashboardData(_step, _kcal);

        DeviceDetailData stepData = new DeviceDetailData();

        stepData.data = stepLine;
        stepData.element_num = 1;
        stepData.data_len = len;

        stepData.start_time = (c.getTimeInMillis() / 1000L);
        stepData.end_time = (c.getTimeInMillis() / 1000L);
        stepData.verify = null;

        Logger.t(TAG, 1).i("Step Day Data time: " + c.getTime());

        Logger.t(TAG, 1).i("Upload Step Day data: " + stepLine);

        return stepData;

    }

    private DeviceDetailData genStepMinUploadData() {

        if (pm.minDatas == null || pm.minDatas.size() <= 0)
            return null;

        Calendar c = Calendar.getInstance();
        Calendar hc = Calendar.getInstance();


        int len = 0;
        boolean bFirst = true;
        String stepLine = "";


        for (MinData minData : (ArrayList<MinData>) (ArrayList) pm.minDatas) {

            if (minData == null)
                continue;

            byte date[] = minData.mStartDate;

            Logger.t(TAG, 1).i("Step start time: " + ByteUtils.byteArrayToHexString(date));

            if (date != null && date.length >= 4) {

                int year = date[0];

                if (year < 100)
                    year += 2000;

                int month = date[1];
                if (month >= 1)
                    month -= 1;
                else
                    month = 0;

                if (bFirst) {// 只取第一个日期
                    c.set(year, month, date[2], date[3], 0, 0);
                    if (c.getTimeInMillis() > System.currentTimeMillis())
                        Logger.t(TAG, 1).i("检测时间异常：" + c.toString());
                }

                hc.set(year, month, date[2], date[3], 0, 0);
            }

            if (minData.mMinDataList == null)
                continue;

            for (byte[] stepDatas : minData.mMinDataList) {

                if (stepDatas == null || stepDatas.length < 4)
                    continue;

                len++;

                int s = ((stepDatas[1] & 0xFF) << 8) | (stepDatas[0] & 0xFF);
                if (s >= 0xFFFF)
                    s = 0;

                int k = ((stepDatas[3] & 0xFF) << 8) | (stepDatas[2] & 0xFF);
                if (k >= 0xFFFF)
                    k = 0;

                if (!bFirst)
                    stepLine += ",";

                // update the step info
                stepLine += (k & 0xFFFF) + "," + (s & 0xFFFF);

                bFirst = false;
            }


        }


        DeviceDetailData stepData = new DeviceDetailData();

        stepData.data = stepLine;
        stepData.element_num = 2;
        stepData.data_len = len;

        stepData.start_time = (c.getTimeInMillis() / 1000);
        stepData.end_time = (hc.getTimeInMillis() / 1000L);
        stepData.verify = null;

        Logger.t(TAG, 1).i("Step Data time: " + c.getTime() + " - " + hc.getTime());

        Logger.t(TAG, 1).i("Upload Step data: " + (stepLine == null ? "" : stepLine));

        return stepData;

    }

    private DeviceDetailData genMovementUploadData() {
        if (pm.mSpo2h != null && pm.mSpo2h.MovementPoint != null && pm.mSpo2h.MovementPoint.length > 0) {
            bFragmentDataEmpty = false;

            Logger.t(TAG, 1).i("Upload MOVE Data Length: " + pm.mSpo2h.MovementPoint.length);
        }

        return null;
    }


    private DeviceDetailData genSpo2PonitUploadData() {

        // Assumes pm.mSpo2h is not null. Each item is at least 8 bytes: year, month, day, hour,
        // minute, second, SPO2, pulse.
        if (pm.mSpo2h.Spo2Point != null) {

            Calendar c = Calendar.getInstance();

            String spo2Point = "";

            String _spo2 = "--", _pulse = "--";
            boolean bFirst = true;
            int pUpLen = 0;
            for (Object item : pm.mSpo2h.Spo2Point) {
                // Counts every item, including those shorter than 8 bytes, which add nothing to
                // the data string.
                pUpLen++;

                byte[] data = (byte[]) item;

                if (data.length >= 8) {

                    int year = data[0];
                    if (year < 100)
                        year += 2000;

                    int month = data[1];
                    if (month >= 1)
                        month -= 1;
                    else
                        month = 0;

                    if (bFirst) {
                        // If no item is long enough, c keeps the current time.
                        c.set(year, month, data[2], data[3], data[4], data[5]); //只记录第一包的时间
                    }

                    int spo2 = data[6] & 0xFF;
                    int pulse = data[7] & 0xFF;
                    if (!bFirst) {
                        spo2Point += ",";
                    }

                    spo2Point += spo2 + "," + pulse;

                    if ((pulse < 255) && (pulse > 0)) {

                        if (spo2 < 100)
                            _spo2 = "" + spo2;
                        else
                            _spo2 = "--";

                        _pulse = "" + pulse;
                    }

                    bFirst = false;
                }

                // The dashboard is refreshed after each item with the latest reading whose pulse
                // is valid.
                setSpo2DashboardData(_spo2, _pulse);
            }

            DeviceDetailData spo2Data = new DeviceDetailData();

            spo2Data.data = spo2Point;
            spo2Data.element_num = 2;
            spo2Data.data_len = pUpLen;
            // The end time adds half the item count in whole seconds; for example, 5 items add 2
            // seconds. An empty list still returns an object, with an empty data string.
            spo2Data.start_time = c.getTimeInMillis() / 1000L;
            spo2Data.end_time = c.getTimeInMillis() / 1000L + pUpLen / 2;
            spo2Data.verify = null;/*校验码，为空则为null*/

            Logger.t(TAG, 1).i("SPO2 Point Data: " + spo2Point);
            Logger.t(TAG, 1).i("SPO2 Point Data start time: " + c.getTime());

            return spo2Data;
        }

        return null;
    }

    private NewDeviceECGData genEcgPlusUploadData() {
        // Returns null when no ECG recordings were parsed or none is usable. Otherwise it returns
        // one detail entry per recording that has a valid header and sample data.
        if (pm.mEcgs != null && pm.mEcgs.size() > 0) {
            NewDeviceECGData upEcg = new NewDeviceECGData();

            upEcg.Data = new ArrayList<>();

            Calendar c = Calendar.getInstance();
            Calendar ec = Calendar.getInstance();

            String data = "";
            boolean b = true;

            for (DeviceDataECG ecg : pm.mEcgs) {
                NewDeviceECGDetailData upEcgDetail = new NewDeviceECGDetailData();
                upEcgDetail.Data = new ArrayList<>();

                byte[] Info = ecg.Point_data;

                byte[] ecgData = ecg.ECG_Data;

                Logger.t(TAG, 1).i("ECG Point info: " + ByteUtils.byteArrayToHexString(Info));
                Logger.t(TAG, 1).i("ECG Point data: " + ByteUtils.byteArrayToHexString(ecgData));

                // A recording with no header, or one shorter than 8 bytes, is left out entirely.
                if (Info == null || Info.length < 8)
                    continue;

                int year = Info[0];
                if (year < 100)
                    year += 2000;

                int month = Info[1];
                if (month >= 1)
                    month -= 1;
                else
                    month = 0;

                // The first usable recording sets the calendar c. Every detail entry's start_time
                // reads ec, which holds that recording's own time.
                if (b) {
                    c.set(year, month, Info[2], Info[3], Info[4], Info[5]);

                    if (c.getTimeInMillis() > System.currentTimeMillis())
                        Logger.t(TAG, 1).i("检测时间异常：" + c.toString());
                }

                ec.set(year, month, Info[2], Info[3], Info[4], Info[5]);

                // The seven-bit shift ORs in byte 7, then 2047 keeps the low 11 bits. Example:
                // bytes 0x01 and 0x48 give 128 | 72 = 200.
                int HeartBeat = ((Info[6] & 0xFF) << 7 | Info[7] & 0xFF) & 2047;

                String features = "";
                // Header bytes from index 8 on are joined as signed decimals with no separator;
                // for example, 1, 0 and -3 give "10-3".
                for (int i = 8; i < Info.length; i++) {
                    features += (int) Info[i];
                }

                // A recording without samples is skipped after its header has been read, so it can
                // still have set c while b is true.
                if (ecgData == null)
                    continue;

                b = false;

                for (int i = 0; i < ecgData.length; i += 2) {

                    // a trailing odd byte has no partner to form a word
                    if (i + 1 >= ecgData.length)
                        continue;

                    // Samples are little-endian 16-bit words: 0x34 followed by 0x12 gives 0x1234,
                    // which is 4660.
                    int word = (((ecgData[i + 1] & 0xFF) << 8 | ecgData[i] & 0xFF)) & 0xFFFF;

                    data = ("" + word);

                    upEcgDetail.Data.add(data);
                }

                upEcgDetail.Features = features;
                upEcgDetail.Pulse = HeartBeat+"";
                upEcgDetail.start_time = ec.getTimeInMillis() / 1000L;
                upEcg.Data.add(upEcgDetail);
                // Every ECG upload carries this same fixed verify string.
                upEcg.verify = "0a4a0a00257d0c00";
                // Counts all parsed recordings, including any that were skipped above.
                upEcg.element_num = pm.mEcgs.size();
            }

            Logger.t(TAG, 1).i("ECG Data time: " + c.getTime() + " - " + ec.getTime());

            // data holds only the last sample's text at this point.
            Logger.t(TAG, 1).i("Upload ECG Point data: " + data);

            // When every recording was skipped, the caller gets null, as if no ECG existed.
            return upEcg.Data.isEmpty() ? null : upEcg;
        }

        return null;
    }

    private DeviceDetailData genPulsePiontUploadData() {
        return null;
    }


    /**
     * 获取先前储存的设备数据
     */
    private MyDeviceData getLastSaveDeviceData() {
        // Defaults match MyDeviceData's field defaults, so a first run shows zeros.
        MyDeviceData data = new MyDeviceData();
        SharedPreferences sp = getSharedPreferences(SP_NAME_DEVICE_DATA, Context.MODE_PRIVATE);
        data.bloodPressure = sp.getString(SP_KEY_BLOOD_PRESSURE, "0");
        data.calories = sp.getString(SP_KEY_CALORIES, "0.0");
        data.pulseRate = sp.getString(SP_KEY_PULSE_RATE, "0");
        data.spo2 = sp.getString(SP_KEY_SPO2, "0");
        return data;
    }

    private void saveLastData(MyDeviceData data) {
        SharedPreferences sp = getSharedPreferences(SP_NAME_DEVICE_DATA, Context.MODE_PRIVATE);
        // apply writes in the background. Reads that follow in the same process see the new values
        // at once.
        sp.edit().putString(SP_KEY_BLOOD_PRESSURE, data.bloodPressure)
                .putString(SP_KEY_CALORIES, data.calories)
                .putString(SP_KEY_PULSE_RATE, data.pulseRate)
                .putString(SP_KEY_SPO2, data.spo2)
                .apply();
    }


    private void fillResult(final ResponseDeviceData responseDeviceData) {
        if (responseDeviceData == null)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPulseRate.setText(responseDeviceData.pulse.value);
                mSpo2.setText(responseDeviceData.spo2.value);
                mBloodPressure.setText(responseDeviceData.bp.value);
            }
        });

    }


    private void setSpo2DashboardData(final String _spo2, final String _pulse) {
        // Called from the background task during processAllData, so the text update is posted to
        // the UI thread. The preferences read-modify-write keeps the values it does not change.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSpo2.setText("" + _spo2);
                mPulseRate.setText("" + _pulse);
            }
        });
        MyDeviceData data = getLastSaveDeviceData();

        data.spo2 = "" + _spo2;
        data.pulseRate = "" + _pulse;

        saveLastData(data);

    }

    private void setStepDashboardData(final String _step, final String _kcal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCalories.setText("" + _kcal);
            }
        });

        MyDeviceData data = getLastSaveDeviceData();

        data.calories = "" + _kcal;

        saveLastData(data);
    }


    private void setText(final TextView tv, final String msg) {
        // Posts the text change so callers on any thread can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv.setText(msg);
            }
        });
    }

    /**
     * The statuses handled in updateUIStatus change labels and flags; the rest only choose a
     * notice in displayProgress.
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
        PROCESSING_POINTDATA,
        PROCESSING_NODATA,
        PROCESSING_SUCCESS,
        PROCESSING_SPO2,
        PROCESSING_SPO2POINT,
        PROCESSING_PULSE,
        PROCESSING_ECG,
        PROCESSING_ECG_COMPLETED,
        PROCESSING_MOVE,
        PROCESSING_STEP,
        PROCESSING_DATAGEN,
        PROCESSING_UPLOADING,
        PROCESSING_SPO2DATAGEN,
        PROCESSING_ECGDATAGEN,
        PROCESSING_STEPDATAGEN,
        PROCESSING_OLDDATA,
        PROCESSING_HASOLDDATA,
        PROCESSING_OLDDATASUCESS
    }

    /**
     * value() is the argument to GET_DATA_SIZE. syncSegmentData has no command for PULSE.
     */
    public enum SEGMENT_TYPE {
        //总共有0-4的命令以及12,13的命令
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
         * Overloads the enum's own valueOf(String) with a numeric lookup that returns null for
         * unknown values.
         */
        public static SEGMENT_TYPE valueOf(int value) {
            switch (value) {
                case 0:
                    return SPO2;
                case 1:
                    return STEP_DAY;
                case 2:
                    return STEP_MIN;
                case 3:
                    return ECG;
                case 4:
                    return PULSE;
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
     * value() is the argument to GET_FRAGMENT_SIZE and DEL_CONTINUOUS_DATA.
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
     * value() is the operate argument of every segment and fragment command. END uses 127.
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
     * The values persisted for the dashboard.
     */
    private class MyDeviceData {
        private String pulseRate = "0";
        private String spo2 = "0";
        private String bloodPressure = "0";
        private String calories = "0.0";
    }

    @Override
    public void findIDs() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void setListener() {

    }

    @Override
    public void setContentView() {

    }

    protected void processInitTask() {

    }

    private class UploadResult implements BaseVolley.ResponseListener<NewResponseDeviceData> {

        /**
         * Volley delivers this callback on the main thread. On success the upload duration and
         * success status are shown and the saved SPO2 entry is removed. On failure the entry stays
         * and bHasOldData blocks new syncs.
         */
        @Override
        public void onResponse(com.solvanex.patient.data.Result<NewResponseDeviceData> result) {
            canreturn=false;
            mEndUploadTime = System.currentTimeMillis();
            if (result != null && result.isSuccess()) {
                ll_inittime.setVisibility(View.VISIBLE);
                uploadtime.setText(Utils.getTimeDifference(mStartUploadTime, mEndUploadTime));
                updateStatus(PROCESS_STATUS.PROCESSING_SUCCESS);
                showSuccessNotify(getString(R.string.device_upload_success) + "...");
                if (allData.spo2 != null) {
                    datale.edit().remove(allData.spo2.start_time+"").commit();
                }
            } else {
                Logger.t(TAG, 1).i(result.msg);
                bHasOldData = true;
                showFailureNotify(getString(R.string.device_upload_fail) + "...");
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.t(TAG, 1).i("1" + error.toString());
            mEndUploadTime = System.currentTimeMillis();
            bHasOldData = true;
            canreturn=false;
            // A network error reports an error status; the saved entry stays in preferences.
            updateStatus(PROCESS_STATUS.PROCESSING_ERROR, getString(R.string.upload_data_error_tip));
        }
    }

    private class UploadECGResult implements BaseVolley.ResponseListener<NewResponseDeviceData> {
        /**
         * The same handling for the separate ECG upload, keyed by the first ECG entry's start
         * time. This callback leaves canreturn unchanged.
         */
        @Override
        public void onResponse(com.solvanex.patient.data.Result<NewResponseDeviceData> result) {
            mEndUploadTime = System.currentTimeMillis();

            if (result != null && result.isSuccess()) {
                ll_inittime.setVisibility(View.VISIBLE);
                uploadtime.setText(Utils.getTimeDifference(mStartUploadTime, mEndUploadTime));

                updateStatus(PROCESS_STATUS.PROCESSING_SUCCESS);
                showSuccessNotify(getString(R.string.device_upload_success) + "...");
                if (allECGData.ecg != null) {
                    datale.edit().remove(allECGData.ecg.Data.get(0).start_time+"").commit();
                }


            } else {
                Logger.t(TAG, 1).i(result.msg);
                bHasOldData = true;
                showFailureNotify(getString(R.string.device_upload_fail) + "...");
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.t(TAG, 1).i("2" + error.toString());
            mEndUploadTime = System.currentTimeMillis();

            bHasOldData = true;
            updateStatus(PROCESS_STATUS.PROCESSING_ERROR, getString(R.string.upload_data_error_tip));
        }
    }
    @Override
    public void onBackPressed() {

        // Outside an active sync, back simply closes. During one, a dialog asks whether to give up
        // the upload; cancelling or dismissing it keeps the activity open.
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
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }
    private void ShowChooseDataTypeDialog() {
        // Both choices open the same profile form; only datatype differs, and onActivityResult
        // reads it.
        chooseDataTypeDialog = new ChooseDataTypeDialog(this,new ChooseDataTypeDialog.ChooseDataTypeDialogListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.nosleepdata:
                        datatype = "nosleepdata";
                        chooseDataTypeDialog.dismiss();
                        Intent mydetail=new Intent(DeviceDetail4LeActivity.this,MyInfoSubmit.class);
                        startActivityForResult(mydetail, MyInfoSubmit.REQUEST_CODE);
                        break;
                    case R.id.sleepdata:
                        datatype = "sleepdata";
                        chooseDataTypeDialog.dismiss();
                        Intent mydetail2=new Intent(DeviceDetail4LeActivity.this,MyInfoSubmit.class);
                        startActivityForResult(mydetail2, MyInfoSubmit.REQUEST_CODE);
                        break;
                }
            }
        });
        chooseDataTypeDialog.show();
        chooseDataTypeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Display d = getWindowManager().getDefaultDisplay();
        int height = d.getHeight();
        int width = d.getWidth();
        WindowManager.LayoutParams p = chooseDataTypeDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // The dialog covers 80% of the display width and 70% of its height; a 1080×1920 display
        // gives 864×1344.
        p.width = (int) (width*0.80);
        p.height = (int) (height*0.7);
        chooseDataTypeDialog.getWindow().setAttributes(p);
    }
    private DeviceDetailData genEcgUploadData() {
        return null;

    }

}
