/*
 * The screen reads its target from the intent extras, listens for GATT disconnection and binds the
 * SDK's BluetoothLeService; once bound, it connects to the device with this activity as
 * MDToolCallback. The SDK then reports its version, one header per recording and one data sequence
 * per recording. getDataSeq pairs each sequence with the header at the same position and, when
 * every header has its data, stores the whole set as one preferences record and sets mSaved, which
 * stops a later disconnection from showing a failure.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.fenvania.app.mdcontroller.BluetoothLeService;
import com.fenvania.app.mdcontroller.MDToolCallback;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceFLPData;
import com.solvanex.patient.data.NewDeviceFLPDetailData;
import com.solvanex.patient.utils.DateUtils;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 700W sleep recorder: reads the recordings (sleep stage, pulse, SpO2) through the fenvania SDK
 * and saves them as one flp record, which the history screen uploads.
 */
public class DeviceDetail4PhilipsActivity extends BaseActivity implements MDToolCallback {
    private TextView mStatus;
    private BluetoothDevice mDevice;
    private String mSn, mName, mSdk;
    private long mStartCollectTime;
    /**
     * Headers in the order getHeader delivers them; a header's position is the position of its
     * recording in mFlp.Data.
     */
    private final ArrayList<Vector> mHeaders = new ArrayList<Vector>();
    private NewDeviceFLPData mFlp;
    /**
     * Set once the record is stored; the disconnect receiver checks it.
     */
    private boolean mSaved;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Collection time is counted from the moment the service is bound; it becomes the
            // saved record's mStartCollectTime.
            mStartCollectTime = System.currentTimeMillis();
            ((BluetoothLeService.LocalBinder) service).getService().connect(mDevice, DeviceDetail4PhilipsActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A disconnection before saving means the read did not finish, so it is shown as a
            // failed connection; after saving it is ignored.
            if (!mSaved) {
                mStatus.setText(R.string.flp_connect_fail);
            }
        }
    };

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_device_flp);
    }

    @Override
    public void findIDs() {
        mStatus = (TextView) findViewById(R.id.flp_status);
    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        mSn = intent.getStringExtra("sn");
        mName = intent.getStringExtra("DEVICE_NAME");
        // The device object arrives as a Parcelable under BluetoothDevice.EXTRA_DEVICE and is what
        // the SDK connects to; sn and DEVICE_NAME become the record's did and names.
        mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        ((TextView) findViewById(R.id.bar_title)).setText(R.string.sync_data);
        ((TextView) findViewById(R.id.flp_name)).setText(intent.getStringExtra("EXTRA_device_name"));
        ((TextView) findViewById(R.id.flp_sn)).setText(intent.getStringExtra("DEVICE_ADDRESS"));
        mStatus.setText(R.string.device_connect_trying);
        // Only the disconnect action is listened for, using the action constant of the SDK's
        // BluetoothLeService.
        IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        // From API 33 a runtime receiver is registered with an export flag; RECEIVER_NOT_EXPORTED
        // keeps other apps' broadcasts from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void setListener() {
        findViewById(R.id.bar_left_image).setVisibility(View.VISIBLE);
        findViewById(R.id.bar_left_image).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bar_left_image) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Receiver and binding are released before super.onDestroy, matching their setup in
        // initData.
        unregisterReceiver(mReceiver);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    public void SDKversion(String s) {
        // Kept for the record's sdk field; the status change goes through runOnUiThread so it runs
        // on the main thread.
        mSdk = s;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus.setText(R.string.flp_reading);
            }
        });
    }

    @Override
    public void getHeader(int index, Vector HeaderData) {
        // index is not used: order of arrival alone ties a header to its recording.
        mHeaders.add(HeaderData);
    }

    /** One recording, in the order of the headers; all of them read, the record is saved. */
    @Override
    public void getDataSeq(int dataCount, Vector Raw, Vector HR, Vector Spo2, int yyyy, int mm) {
        // No recordings and no headers means the device holds nothing, so the screen says so and
        // no record is created.
        if (dataCount == 0 && mHeaders.isEmpty()) {
            mStatus.setText(R.string.device_collect_nodata);
            return;
        }
        if (mFlp == null) {
            mFlp = new NewDeviceFLPData();
        }
        // The number of details already stored is the index of the next header: the first sequence
        // takes header 0, the second header 1.
        Vector h = mHeaders.get(mFlp.Data.size());
        NewDeviceFLPDetailData detail = new NewDeviceFLPDetailData();
        // Header entries 1 to 6 fill year, month, day, hour, minute and second; entry 0 is not
        // used here.
        detail.Time = String.format("%d-%02d-%02d %02d:%02d:%02d", h.get(1), h.get(2), h.get(3), h.get(4), h.get(5), h.get(6));
        detail.SleepStageList.addAll(Raw);
        detail.PulseList.addAll(HR);
        detail.Spo2List.addAll(Spo2);
        detail.DeviceCode = mName;
        mFlp.Data.add(detail);
        // With three headers the first two sequences only add details and return; the third
        // completes the record and falls through to saving.
        if (mFlp.Data.size() < mHeaders.size()) {
            return;
        }
        mFlp.did = mSn;
        mFlp.sn_name = mName;
        mFlp.devicename = mName;
        mFlp.deviceType = 15;
        mFlp.sdk = mSdk;
        // The first recording's Time, turned by DateUtils.StringTOLong and divided by 1000,
        // becomes start_time, which also keys the stored record.
        mFlp.start_time = DateUtils.StringTOLong(mFlp.Data.get(0).Time) / 1000;
        mFlp.mStartCollectTime = mStartCollectTime;
        mFlp.mEndCollectTime = System.currentTimeMillis();
        NewDeviceAllData allData = new NewDeviceAllData();
        allData.key = "flp";
        allData.flp = mFlp;
        // Saved under the user's mobile, keyed by start time; the history screen uploads it.
        getSharedPreferences(Preferences.getUserInfo().mobile, Context.MODE_PRIVATE).edit()
                .putString("" + mFlp.start_time, JsonUtils.toJson(allData)).commit();
        mSaved = true;
        mStatus.setText(R.string.device_collect_success);
    }

    /**
     * These remaining callbacks are required by MDToolCallback; this screen uses none of their
     * values.
     */
    @Override
    public void getDeviceID(String s) {
    }

    @Override
    public void getFirmwareVer(String s) {
    }

    @Override
    public void getDateTime(String s) {
    }

    @Override
    public void getBattery(int value) {
    }

    @Override
    public void startRecord(int value) {
    }

    @Override
    public void getDeleteData(int value) {
    }

    @Override
    public void realtimeSpo2(int spo2, int pulse) {
    }

    @Override
    public void chkSynchronizationTime(int value) {
    }
}
