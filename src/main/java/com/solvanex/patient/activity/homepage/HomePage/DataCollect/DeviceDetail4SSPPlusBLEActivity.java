/*
 * Connects to a Bluetooth pulse oximeter, reads its stored SpO2 and pulse-rate readings, saves
 * each reading set locally and uploads it after the user confirms their details in MyInfoSubmit.
 * Control runs as a chain of callbacks: initData starts the connection, the connected status asks
 * for the firmware version, and a successful version read starts communicate. Each PieceData
 * callback then builds a NewDeviceAllData record and writes it to SharedPreferences. When the
 * device reports the end of its data, MyInfoSubmit is opened; a RESULT_OK return fills in patient
 * details, compresses and Base64-encodes the record and posts it through DeviceApi. A successful
 * upload deletes the stored copy of the uploaded record.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.solvanex.patient.utils.Utils;
import com.valberia.spo2.code.bean.DayStepsData;
import com.valberia.spo2.code.bean.EcgData;
import com.valberia.spo2.code.bean.FiveMinStepsData;
import com.valberia.spo2.code.bean.PieceData;
import com.valberia.spo2.code.bean.SpO2PointData;
import com.valberia.spo2.code.callback.CommunicateCallback;
import com.valberia.spo2.code.callback.ConnectCallback;
import com.valberia.spo2.code.callback.GetFirmwareVersionCallback;
import com.valberia.spo2.code.connect.ValberiaSdk;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Fields such as mDeviceData, allData, datasp and the timing values are written by one callback
 * and read by a later one, so they carry data across the connect, read, confirm and upload steps.
 */
public class DeviceDetail4SSPPlusBLEActivity extends BaseActivity {

    //设备
    private TextView mPulseRate;
    private TextView mSpo2;
    private TextView mDeviceStatus;
    private LinearLayout ll_inittime;
    private String device_version;
    private TextView uploadtime;
    private TextView collecttime;
    /**
     * Opened for each piece, under a file named by the user's mobile number; UploadResult reuses
     * it to delete the uploaded entry, so it is set only once at least one piece has arrived.
     */
    SharedPreferences datasp;

    //同步
    private TextView mSync;
    private static final String TAG = "DeviceDetail4SSPPlusBLE";
    /**
     * Created in initData and released in onDestroy; every device request goes through it.
     */
    private ValberiaSdk sdk;
    /**
     * Read from the launching Intent; initData finishes the activity if the extras hold no device.
     */
    private BluetoothDevice bluetoothDevice = null;
    private boolean isConnected = false;
    /**
     * Holds the display name, Bluetooth address and type code derived in initData; each piece and
     * the upload call copy from it.
     */
    private DeviceData mDeviceData = new DeviceData();
    private DecimalFormat decimalFormat;
    /**
     * Millisecond timestamps. The collect pair spans from the last piece's arrival to the end of
     * data, and the upload pair spans the network call.
     */
    private long mStartUploadTime = 0;
    private long mStartCollectTime = 0;
    private long mEndUploadTime = 0;
    private long mEndCollectTime = 0;
    /**
     * Carries the compressed, Base64-encoded payload handed to the upload call.
     */
    private DeviceTestData allssp = new DeviceTestData();
    /**
     * Rebuilt on every piece, so after onDataResultEnd it holds the last piece received.
     */
    private NewDeviceAllData allData;
    /**
     * user supplies the mobile number that names the preferences file, plus the ids sent with the
     * upload; newuser supplies the patient details embedded in each record.
     */
    private User user = new User();
    private NewUser newuser = new NewUser();
    private DeviceApi mApi = new DeviceApi(this);

    @Override
    public void setContentView() {
        setContentView(R.layout.device_detail);
    }

    @Override
    public void findIDs() {
        // The indicator shown here is hidden by the disconnect, firmware failure, communication
        // failure, empty-data and end-of-data paths.
        showProgressNotify(R.string.loading);
        mDeviceStatus = (TextView) findViewById(R.id.device_status);
        mPulseRate = (TextView) findViewById(R.id.device_pulse_rate);
        ll_inittime = (LinearLayout) findViewById(R.id.ll_inittime);
        // The upload timing row stays hidden until an upload succeeds.
        ll_inittime.setVisibility(View.GONE);
        uploadtime = (TextView) findViewById(R.id.uploadtime);
        collecttime = (TextView) findViewById(R.id.collecttime);
        mSpo2 = (TextView) findViewById(R.id.device_spo2);
        mSync = (TextView) findViewById(R.id.device_sync);
         mSync.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        user = Preferences.getUserInfo();
        newuser = Preferences.getUser();

        // Formats PI values with one decimal place, e.g. 2.5.
        decimalFormat = new DecimalFormat("0.0");
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            bluetoothDevice = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            if (bluetoothDevice == null) {
                finish();
                return;
            }
            String name = bluetoothDevice.getName();
            // Falls back to a name passed in the Intent when the device reports none; with no name
            // at all the activity closes.
            if (TextUtils.isEmpty(name)) {
                name = bundle.getString("EXTRA_device_name");

            }
            if (TextUtils.isEmpty(name)) {
                finish();
                return;
            }
            // The display name swaps the SpO211 prefix for PU, so SpO2110001 becomes PU0001. The
            // type checks below still test the unchanged name: SpO202 gives 1, SpO209 gives 2,
            // SpO211 gives 17, and any other prefix leaves deviceType at its DeviceData default.
            mDeviceData.name = name.replace("SpO211", "PU");
            mDeviceData.did = bluetoothDevice.getAddress();
            if (name.startsWith("SpO202")) {
                mDeviceData.deviceType = 1;
            } else if (name.startsWith("SpO209")) {
                mDeviceData.deviceType = 2;
            } else if (name.startsWith("SpO211")) {
                mDeviceData.deviceType = 17;
            }
        }

        // Connection results arrive in connectCallback, which drives the rest of the sync.
        sdk = new ValberiaSdk(getApplicationContext());
        sdk.init(true);
        //蓝牙通信连接
        sdk.connect(bluetoothDevice, connectCallback);
    }

    @Override
    public void setListener() {

    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Status 2 shows connecting, and 3 marks the device online and starts the firmware query.
     * Statuses 4 through 7 all count as offline: they show the retry label and stop the progress
     * indicator. Any other code changes nothing.
     */
    private ConnectCallback connectCallback = new ConnectCallback() {
        @Override
        public void onConnectStatus(final int i) {
            // Posted to the UI thread because this code updates views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (i) {
                        case 2:
                            mDeviceStatus.setText(R.string.device_connecting);
                            mDeviceStatus.setTextColor(Color.parseColor("#88cb00"));
                            break;
                        case 3:
                            mDeviceStatus.setText(R.string.device_on_line);
                            mDeviceStatus.setTextColor(Color.parseColor("#2995f7"));
                            isConnected = true;
                            //获取固件版本
                            sdk.getFirmwareVersion(getFirmwareVersionCallback);
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            isConnected = false;
                            mDeviceStatus.setText(R.string.device_off_line);
                            mDeviceStatus.setTextColor(Color.parseColor("#A8A8A8"));
                            showStatusLabel(R.id.device_sync_retry);
                            hideProgressNotify(); //断开连接了，就不颤抖了
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onOpenStatus(int i) {

        }
    };

    /**
     * The firmware version is kept for the upload request, and only a successful read goes on to
     * start data transfer; a failure stops the progress indicator and requests nothing further.
     */
    private GetFirmwareVersionCallback getFirmwareVersionCallback = new GetFirmwareVersionCallback() {
        @Override
        public void onSuccess(String s) {
            Log.e(TAG, "固件版本号 = " + s);
            device_version = s;
            // Starts the data transfer whose results arrive in communicateCallback.
            sdk.communicate(communicateCallback);
        }

        @Override
        public void onFail(int i) {
            Log.e(TAG, "获取固件版本失败 i = " + i);
            hideProgressNotify();//获取固件版本失败，就不颤抖了
        }
    };

    /**
     * Only piece data is stored and uploaded. Point SpO2 and ECG results are only logged, step
     * results are ignored, and the empty-data and end-of-data callbacks close the sync.
     */
    private CommunicateCallback communicateCallback = new CommunicateCallback() {
        @Override
        public void onFail(final int errorCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "run: 通信失败--------" + errorCode);
                    hideProgressNotify();
                }
            });
        }

        @Override
        public void onDeleteSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "删除全部数据");
                }
            });
        }

        @Override
        public void onDeleteFail() {
            Log.e(TAG, "删除数据失败");
        }

        @Override
        public void onPointSpO2DataResult(final ArrayList<SpO2PointData> pointSpO2Datas) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Point readings are logged here but never stored or uploaded.
                    if (null != pointSpO2Datas) {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append("spo2Length = " + pointSpO2Datas.size() + "\n");
                        for (int i = 0; i < pointSpO2Datas.size(); i++) {
                            SpO2PointData spO2PointData = pointSpO2Datas.get(i);
                            stringBuffer.append("date = " + spO2PointData.getDate() + "\n");
                            stringBuffer.append("spo2 = " + spO2PointData.getSpo2Data() + "   ");
                            stringBuffer.append("pr = " + spO2PointData.getPrData() + "\n");
                        }
                        Log.e(TAG, "run1: " + stringBuffer.toString());
                    }
                }
            });
        }

        @Override
        public void onEachPieceDataResult(final PieceData pieceData) {
            // Set on every piece, before the UI post, so the collection span measured in
            // onDataResultEnd starts at the last piece's arrival.
            mStartCollectTime = System.currentTimeMillis();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null piece is ignored, leaving allData and the stored records unchanged.
                    if (null != pieceData) {
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append("dataType = " + pieceData.getDataType() + "\n");
                        stringBuffer.append("totalNumber = " + pieceData.getTotalNumber() + "\n");
                        stringBuffer.append("caseCount = " + pieceData.getCaseCount() + "\n");
                        stringBuffer.append("supportPI = " + pieceData.getSupportPI() + "\n");
                        stringBuffer.append("length = " + pieceData.getLength() + "\n");
                        stringBuffer.append("startTime = " + pieceData.getStartTime() + "\n");
                        Log.e(TAG, "length = " + pieceData.getLength());
                        for (int i = 0; i < pieceData.getLength(); i++) {
                            stringBuffer.append("spo2 = " + pieceData.getSpo2Data()[i] + "   ");
                            stringBuffer.append("pr = " + pieceData.getPrData()[i] + "\n");
                            // PI arrives in tenths, e.g. 25 becomes 2.5, and is logged only when
                            // the device supplies it.
                            if (null != pieceData.getPiData()) {
                                float pi = pieceData.getPiData()[i] / 10.0f;
                                stringBuffer.append("pi = " + decimalFormat.format(pi) + "\n");
                            }
                        }
                        Log.e(TAG, "run2: " + stringBuffer.toString());

                        NewDeviceSpo2Data DeviceData = new NewDeviceSpo2Data();

                        // The start-time string is converted to milliseconds and then to seconds;
                        // this value also becomes the preferences key.
                        DeviceData.start_time = DateUtils.StringTOLong(pieceData.getStartTime()) / 1000;
                        Log.e(TAG, "run: " + DeviceData.start_time);
                        DeviceData.Data = new ArrayList<Integer>();

                        // spo2 and pulse rate values, interleaved and comma separated
                        StringBuilder sbData = new StringBuilder();

                        boolean isFirst = true;
                        for (int i = 0; i < pieceData.getLength(); i++) {
                            if (!isFirst) {
                                sbData.append(",");
                            }
                            isFirst = false;
                            int spo2 = pieceData.getSpo2Data()[i];
                            int bpm = pieceData.getPrData()[i];

                            sbData.append(spo2);
                            sbData.append(",");
                            sbData.append(bpm);

                        }

                        // For example, spo2 {97, 98} and pr {72, 75} give the string 97,72,98,75,
                        // which is split and parsed into Data [97, 72, 98, 75].
                        String[] strData = sbData.toString().split(",");
                        for (int i = 0; i < strData.length; i++) {
                            DeviceData.Data.add(Integer.parseInt(strData[i]));
                        }

                        DeviceData.mStartCollectTime = mStartCollectTime;
                        // mEndCollectTime is set only in onDataResultEnd, so here it still holds
                        // the value from an earlier sync, or 0 on the first one.
                        DeviceData.mEndCollectTime = mEndCollectTime;

                        DeviceData.did = mDeviceData.did;
                        DeviceData.sn_name = mDeviceData.name;
                        DeviceData.deviceType = mDeviceData.deviceType;

                        allData = new NewDeviceAllData();
                        allData.spo2 = DeviceData;
                        allData.key = "spo2";

                        // Patient details come from newuser as stored in Preferences;
                        // onActivityResult overwrites most of them before upload.
                        allData.spo2.PatientInfo = new NewPatientInfo();
                        allData.spo2.PatientInfo.setAge(Integer.parseInt((DateUtils.getAge(newuser.real_info.birthday))));
                        allData.spo2.PatientInfo.setHeight("" + newuser.real_info.height);
                        allData.spo2.PatientInfo.setWeight("" + newuser.real_info.weight);
                        allData.spo2.PatientInfo.setMobile("" + newuser.mobile);
                        allData.spo2.PatientInfo.setUserName(newuser.nickname);
                        allData.spo2.PatientInfo.setGender("" + newuser.real_info.sex);

                        //如果上传失败，就存本地
                        datasp = getSharedPreferences(user.mobile, MODE_PRIVATE);
                        // commit writes synchronously. Because the key is the start time in
                        // seconds, a piece with the same start time replaces the earlier entry,
                        // and UploadResult deletes the entry by the same key.
                        datasp.edit().putString("" + allData.spo2.start_time,
                                JsonUtils.toJson(allData)).commit();
                    }
                }
            });
        }

        @Override
        public void onEachEcgDataResult(final EcgData ecgData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "" + ecgData.getSize());
                    Log.e(TAG, "" + ecgData.getUploadCount());
                    Log.e(TAG, "" + ecgData.getCurrentCount());
                    Log.e(TAG, "" + ecgData.getPr());

                }
            });
        }

        @Override
        public void onFiveMinStepsDataResult(ArrayList<FiveMinStepsData> arrayList) {

        }

        @Override
        public void onDayStepsDataResult(ArrayList<DayStepsData> arrayList) {
        }

        @Override
        public void onDataResultEmpty() {
            // With no data the sync ends here and MyInfoSubmit is never opened, so nothing is
            // uploaded.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressNotify();//重要,停止颤抖
                    showStatusLabel(R.id.device_sync_nodata);
                    Log.e(TAG, "无数据");

                }
            });
        }

        @Override
        public void onDataResultEnd() {
            // Runs on the callback's thread; setTime posts the text change to the UI thread
            // itself.
            mEndCollectTime = System.currentTimeMillis();

            setTime(collecttime, Utils.getTimeDifference(mStartCollectTime, mEndCollectTime));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressNotify();
                    Log.e(TAG, "数据接收完毕");

                    // The synced label is shown before MyInfoSubmit opens.
                    showStatusLabel(R.id.device_sync_status);

                    Intent intent = new Intent(DeviceDetail4SSPPlusBLEActivity.this, MyInfoSubmit.class);
                    // The upload waits for MyInfoSubmit to return RESULT_OK with a "new_user"
                    // extra under MyInfoSubmit.REQUEST_CODE. Any other result leaves the data stored
                    // locally only.
                    startActivityForResult(intent, MyInfoSubmit.REQUEST_CODE);
                }
            });
        }


    };

    /**
     * Posts to the UI thread so callers on any thread can use it.
     */
    private void setTime(final TextView textView, final String time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textView.setText(time);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, so any result with RESULT_OK starts the upload. It needs an
        // Intent carrying a new_user extra, and allData built by at least one piece.
        if (resultCode == RESULT_OK) {

            mStartUploadTime = System.currentTimeMillis();

            NewUser new_user = (NewUser) data.getExtras().getSerializable("new_user");

            allData.spo2.PatientInfo.setAge(Integer.parseInt((DateUtils.getAge(newuser.real_info.birthday))));
            // Mobile is not set again here, so it keeps the value written when the piece arrived.
            allData.spo2.PatientInfo.setBirthday("" + new_user.real_info.birthday);
            allData.spo2.PatientInfo.setHeight("" + new_user.real_info.height);
            allData.spo2.PatientInfo.setWeight("" + new_user.real_info.weight);
            allData.spo2.PatientInfo.setUserName(new_user.nickname);
            allData.spo2.PatientInfo.setGender("" + new_user.real_info.sex);

            try {
                // The record's JSON is compressed and then Base64-encoded. If that throws, the
                // trace is printed and the upload below still runs with whatever allssp.base64
                // held before.
                allssp.base64 = Base64.encode(Utils.Compress.byteCompress(JsonUtils.toJson(allData).getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The duration sent is the end time minus the last piece's start time in milliseconds;
            // the reply comes back in UploadResult.
            mApi.NewuploadSP10String(user.patient_uid, mDeviceData.did, mDeviceData.name, "1", device_version, user.nickname, mEndCollectTime - mStartCollectTime, "3", 1, mStartUploadTime, allssp, new UploadResult());

            showProgressNotify(R.string.loading);
        }
    }


    /**
     * Hides the seven sync labels and then shows the requested one. For an id from that list
     * exactly one label ends up visible; another id is shown alongside the hidden labels.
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
    public void showView(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(id);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * On success, shows the upload duration and deletes the stored record. A failed result or a
     * network error keeps the record in SharedPreferences, and only the network error shows the
     * retry label.
     */
    private class UploadResult implements BaseVolley.ResponseListener<NewResponseDeviceData> {
        @Override
        public void onResponse(Result<NewResponseDeviceData> result) {
            mEndUploadTime = System.currentTimeMillis();
            if (result != null && result.isSuccess()) {
                ll_inittime.setVisibility(View.VISIBLE);
                uploadtime.setText(Utils.getTimeDifference(mStartUploadTime, mEndUploadTime));
                showSuccessNotify(getString(R.string.device_upload_success) + "...");
                // Uses the same start-time key under which the piece was stored.
                datasp.edit().remove("" + allData.spo2.start_time).commit();
            } else {
                showFailureNotify(getString(R.string.device_upload_fail) + "...");
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            showFailureNotify(getString(R.string.device_upload_fail) + "...");
            mEndUploadTime = System.currentTimeMillis();
            showStatusLabel(R.id.device_sync_retry);
        }
    }


    @Override
    protected void onDestroy() {
        // sdk is null when initData finished before creating it; otherwise searching stops and the
        // connection is dropped before teardown.
        if (sdk != null) {
            sdk.stopBluetoothSearch();
            sdk.disconnect();
        }
        super.onDestroy();
    }
}
