/*
 * The activity binds BPWBluetoothLeService and connects to the address from DEVICE_ADDRESS; the
 * broadcast receiver turns GATT events into status text and passes each notification to onFrame.
 * Every write goes through sendCMD, which first records the command in the static mCmdCode, so the
 * replies that follow are parsed as that command's until another is sent. A history read resets
 * mBpwData, fills it frame by frame and hands it to save once the announced count is reached.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.bluetooth.BPWBluetoothLeService;
import com.solvanex.patient.bluetooth.BluetoothLeService;
import com.solvanex.patient.data.BPWColockData;
import com.solvanex.patient.data.BaseCommondManager;
import com.solvanex.patient.data.BaseDeviceCommond;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceBpwData;
import com.solvanex.patient.data.User;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The ambulatory blood-pressure watch: sets its clock on connecting, opens BPWColockActivity for
 * its measuring windows, and reads its stored readings into a record that HistoryDataActivity
 * uploads. Replies carry no command code of their own (the frame header is blank), so each is
 * read by the command last sent: a 3-byte head, then the values.
 */
public class DeviceDetail4BPWActivity extends BaseActivity {

    /**
     * The three commands whose replies onFrame can parse; mCmdCode holds the one last sent.
     */
    public enum CmdCode {
        SETSYSTIME, SETSPOTIME, GETHISTORYDATA
    }

    /**
     * Static and public, so sendCMD can write without an instance of this activity; it is null
     * until the service is bound, and again after onDestroy or a service disconnect.
     */
    public static BPWBluetoothLeService mBluetoothLeService;
    /**
     * Shared by sendCMD and onFrame: each incoming frame is read according to this value.
     */
    private static CmdCode mCmdCode;

    private String sn, name;
    private TextView tv_state, tv_time, tv_count;
    /**
     * Measuring windows collected from SETSPOTIME replies, in arrival order; the same list is
     * passed to BPWColockActivity and to its refrsh.
     */
    private ArrayList<BPWColockData> colocklist = new ArrayList<>();
    /** The record being read: null until the count frame of GETHISTORYDATA arrives. */
    private NewDeviceBpwData mBpwData;
    /**
     * Number of readings announced by the count frame; save runs when the record holds exactly
     * this many.
     */
    private int mCount;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Once services are discovered the watch can take commands, so its clock is set first
            // and the reply is shown in tv_time.
            if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                tv_state.setText(R.string.bpw_connected);
                sendCMD(BaseDeviceCommond.SETSYSTIME(), CmdCode.SETSYSTIME);
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                tv_state.setText(R.string.bpw_disconnected);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                onFrame(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RAW"));
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = (BPWBluetoothLeService) ((BluetoothLeService.LocalBinder) service).getService();
            // If the service cannot initialize there is nothing to connect through, so the screen
            // closes.
            if (!mBluetoothLeService.initialize()) {
                finish();
                return;
            }
            // sn holds the DEVICE_ADDRESS extra, so the connection goes to the watch the caller
            // chose.
            mBluetoothLeService.connect(sn);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_device_detail_bpw);
    }

    @Override
    public void findIDs() {
        tv_state = (TextView) findViewById(R.id.tv_bpw_state);
        tv_time = (TextView) findViewById(R.id.tv_bpw_time);
        tv_count = (TextView) findViewById(R.id.tv_bpw_count);
    }

    @Override
    public void initData() {
        Bundle extras = getIntent().getExtras();
        sn = extras.getString("DEVICE_ADDRESS");
        name = extras.getString("DEVICE_NAME");
        ((TextView) findViewById(R.id.bar_title)).setText(name);
        findViewById(R.id.bar_left_image).setVisibility(View.VISIBLE);
        tv_state.setText(R.string.bpw_connecting);
        // The receiver is registered before binding, so the GATT broadcasts that follow the
        // connection reach it.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        bindService(new Intent(this, BPWBluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void setListener() {
        findViewById(R.id.bar_left_image).setOnClickListener(this);
        findViewById(R.id.tv_bpw_colock).setOnClickListener(this);
        findViewById(R.id.tv_bpw_read).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_left_image:
                finish();
                break;
            case R.id.tv_bpw_colock:
                Bundle bundle = new Bundle();
                // The windows read so far travel to BPWColockActivity in the extras as a
                // Serializable ArrayList.
                bundle.putSerializable("colocklist", colocklist);
                startActivity(new Intent(this, BPWColockActivity.class).putExtras(bundle));
                break;
            case R.id.tv_bpw_read:
                // Clearing the record makes the next GETHISTORYDATA frame count as the count
                // frame, so each press starts a fresh read.
                mBpwData = null;
                sendCMD(BaseDeviceCommond.GETHISTORYDATA(), CmdCode.GETHISTORYDATA);
                break;
            default:
                break;
        }
    }

    public static void sendCMD(byte[] cmd, CmdCode code) {
        // mCmdCode is set before the write so the reply is not parsed as the previous command's;
        // with no bound service the code still changes but nothing is sent.
        mCmdCode = code;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.write(cmd);
        }
    }

    private void onFrame(byte[] data) {
        if (mCmdCode == CmdCode.SETSYSTIME) {
            tv_time.setText(BaseCommondManager.ReadSYStime(data));
        } else if (mCmdCode == CmdCode.SETSPOTIME) {
            // Each SETSPOTIME reply adds one window, and an open BPWColockActivity is given the
            // whole list again.
            colocklist.add(BaseCommondManager.ReadSPOtime(data));
            if (BPWColockActivity.instance != null) {
                BPWColockActivity.instance.refrsh(colocklist);
            }
        } else if (mCmdCode == CmdCode.GETHISTORYDATA) {
            if (mBpwData == null) {
                // first the count frame, then one frame a reading: time [3..8], SBP, DBP, PR
                mCount = Integer.parseInt(BaseCommondManager.ReadAllCount(data));
                // The new, empty record marks that the count frame has passed; every later frame
                // becomes a reading.
                mBpwData = new NewDeviceBpwData();
            } else {
                mBpwData.Data.add(BaseCommondManager.ReadSYStime(data) + "*" + Utils.Byte2Int(data[9])
                        + "*" + Utils.Byte2Int(data[10]) + "*" + Utils.Byte2Int(data[11]));
            }
            // Progress is shown through bpw_count as readings stored and readings announced: a
            // read announcing 3 shows 0 and 3 after the count frame, then 1, 2 and 3.
            tv_count.setText(getString(R.string.bpw_count, mBpwData.Data.size(), mCount));
            // mCount > 0 keeps a read that announced no readings from saving an empty record; with
            // a count of 3 the third reading frame triggers save.
            if (mCount > 0 && mBpwData.Data.size() == mCount) {
                save();
            }
        }
    }

    /** Keeps the readings as a record in the user's preferences, keyed by its start time. */
    private void save() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            // DateFormat.parse reads from the start of the string and ignores the trailing
            // *SBP*DBP*PR, so the first and last readings give the collection span, provided
            // ReadSYStime yields yyyy/MM/dd HH:mm:ss.
            mBpwData.mStartCollectTime = format.parse(mBpwData.Data.get(0)).getTime();
            mBpwData.mEndCollectTime = format.parse(mBpwData.Data.get(mCount - 1)).getTime();
        } catch (ParseException e) {
            // When a time does not parse, nothing is saved and no notice is shown; the readings
            // stay in mBpwData until the next read resets it.
            return;
        }
        // start_time is in seconds: 90,500 ms becomes 90 after integer division.
        mBpwData.start_time = mBpwData.mStartCollectTime / 1000;
        mBpwData.deviceType = 16;
        mBpwData.did = sn;
        mBpwData.sn_name = name;
        mBpwData.sdk = "";
        mBpwData.TotalCount = mCount + "";
        NewDeviceAllData allData = new NewDeviceAllData();
        allData.key = "BP";
        allData.BP = mBpwData;
        // Records go into a preferences file named by the user's mobile, under start_time as a
        // string, so a second record with the same start time replaces the first; commit writes
        // synchronously before the notice appears.
        User user = Preferences.getUserInfo();
        getSharedPreferences(user.mobile, MODE_PRIVATE).edit()
                .putString(mBpwData.start_time + "", JsonUtils.toJson(allData)).commit();
        showSuccessNotify(getString(R.string.bpw_saved));
    }

    /**
     * The three actions the receiver handles, matched on their full strings.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        // Cleared because the field is static and would otherwise still point at the unbound
        // service.
        mBluetoothLeService = null;
    }
}
