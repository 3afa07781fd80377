/*
 * Lists the device measurement records saved on the phone for the signed-in user and lets the user
 * delete or upload each one. Records are JSON strings kept in a SharedPreferences file named after
 * the user's mobile number. A tap parses the record into NewDeviceAllData and picks its sub-record
 * by key; after MyInfoSubmit returns OK, patient details are copied in and the record is
 * compressed, Base64-encoded and sent through DeviceApi, or handed to FTPService for xdt files.
 * The fields position, allData, spo2Data and datatype carry state from tap to dialog, activity
 * result and the success callbacks, so that order must hold.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solvanex.patient.BaseActivity;
import com.solvanex.patient.R;
import com.solvanex.patient.activity.homepage.HomePage.adapter.HistoryDataAdapter;
import com.solvanex.patient.data.DeviceTestData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceECGData;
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

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDataActivity extends BaseActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private ListView mListView;

    /**
     * listItems and keys are parallel lists, and index i in both refers to the same preference
     * entry, so every add or remove must touch both at the same index.
     */
    private ArrayList<String> listItems = new ArrayList<String>();
    private ArrayList<String> keys = new ArrayList<String>();
    private HistoryDataAdapter mAdapter;

    private TextView title;
    private ImageView barLeftImage;

    private ImageView barBottomLine;

    /**
     * The API helper is built when the field is initialised, with this activity as its context.
     */
    private DeviceApi mApi = new DeviceApi(this);
    private User mUser;
    /**
     * Holds the sub-record of the tapped item. onActivityResult reads deviceType, did, sn_name,
     * version, sdk and the collect times from it. Before any tap it is empty, so getInt throws and
     * the catch in onActivityResult ends the upload.
     */
    JSONObject spo2Data = new JSONObject();

    private SharedPreferences preferences;
    private NewDeviceAllData allData;

    /**
     * Index of the last tapped record. UploadResult and StatusReceiver remove the entry at this
     * index on success, and a long-click delete of an earlier row shifts it down so it keeps
     * pointing at the same record.
     */
    private int position;

    private StatusReceiver statisReceiver;//定义广播接收者

    /**
     * Its base64 field is overwritten with each upload payload before the object is passed to
     * DeviceApi.
     */
    private DeviceTestData history = new DeviceTestData();

    /**
     * Either "sleepdata" or "nosleepdata", set by the choose dialog. Only "nosleepdata" selects
     * NewuploadNewSp02String; null or "sleepdata" selects NewuploadSP10String. The value stays
     * from an earlier choice until it is set again.
     */
    private String datatype;
    private String spoData;

    /**
     * Wall-clock milliseconds at which the current upload started, passed to every DeviceApi call.
     */
    private long mStartUploadTime = 0;
    private TextView upLoadView;
    private ChooseDataTypeDialog chooseDataTypeDialog;


    @Override
    public void setContentView() {

        setContentView(R.layout.activity_historydata);
    }

    @Override
    public void findIDs() {

        initActionBar();
        mListView = (ListView) findViewById(R.id.m_listview);

        mAdapter = new HistoryDataAdapter(this, listItems);
        mListView.setAdapter(mAdapter);


    }

    @Override
    public void initData() {

        // onStart dereferences mUser.mobile to open the preference file, so mUser must be set
        // before onStart runs.
        mUser = Preferences.getUserInfo();
        Log.i("HistoryData", mUser.name + "  nickName = " + mUser.nickname);

        allData = new NewDeviceAllData();

        statisReceiver = new StatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.status");
        // Android 13 and later accept an export flag here. RECEIVER_NOT_EXPORTED limits the
        // receiver to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statisReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statisReceiver, filter);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both lists are rebuilt from the preference file each time the screen starts, for example
        // when it returns from MyInfoSubmit. Their order follows the map's iteration order, not
        // save order.
        listItems.clear();
        keys.clear();
        preferences = getSharedPreferences(mUser.mobile, Context.MODE_PRIVATE);
        // The cast requires every stored value to be a String. Any other type fails with
        // ClassCastException when the value is read in the loop.
        Map<String, String> events = (Map<String, String>) preferences.getAll();
        for (Map.Entry<String, String> entry : events.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Entries with a null or empty value are skipped and left in the file.
            if (value != null && !value.equals("")) {

                if (key == null || key.equals("")) {
                    // An entry under the empty key is deleted from the file and never listed.
                    preferences.edit().remove("").commit();
                } else {
                    // This is a case-sensitive substring test on the whole JSON text. A value is
                    // listed when any of these words appears anywhere in it, and "BP" must be
                    // upper case.
                    if (value.contains("spo2") || value.contains("ecg") || value.contains("plum") || value.contains("xdt") || value.contains("flp") || value.contains("BP")) {
                        listItems.add(value);
                        keys.add(key);
                    }
                }
            }

        }
        mAdapter.notifyDataSetChanged();


    }


    @Override
    public void setListener() {
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);

    }

    /**
     * Sets the bar title and shows the left image, which closes the screen, and the bottom
     * divider.
     */
    private void initActionBar() {
        title = (TextView) findViewById(R.id.bar_title);
        title.setText("历史数据");
        barLeftImage = (ImageView) findViewById(R.id.bar_left_image);
        barLeftImage.setVisibility(View.VISIBLE);
        barLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        barBottomLine = (ImageView) findViewById(R.id.bar_bottom_line);
        barBottomLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Asks for confirmation, then deletes the record from the file and both lists. Returning true
     * consumes the long press, so onItemClick does not also fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, long id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定删除?");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The record's text is read before removal, because the xdt file cleanup below
                // still needs it.
                String data = listItems.get(index);
                String key = keys.get(index);

                preferences.edit().remove(key).commit();
                listItems.remove(index);
                keys.remove(index);
                // Keeps position on the same record. With position 3, deleting row 1 makes it 2.
                // Deleting the row at position itself leaves it unchanged, so it then names the
                // following row.
                if (index < position) {
                    position--;
                }
                mAdapter.notifyDataSetChanged();

                // Keys containing '-' are treated as xdt records. The filename stored in the
                // record is the base for three companion files, and File.delete simply returns
                // false for any that are missing.
                if (key.contains("-")) {
                    NewDeviceAllData data2 = JsonUtils.fromJson(data, NewDeviceAllData.class);
                    String aa = data2.xdt.filename;
                    File ecg = new File(aa + "-ECG.dat");
                    File inf = new File(aa + "-INF.inf");
                    File sc = new File(aa + "-SC.dat");
                    ecg.delete();
                    inf.delete();
                    sc.delete();
                }


                Utils.showToast(HistoryDataActivity.this, "删除成功", 500);
                // The screen closes once the last record is gone.
                if (listItems.size() == 0) {
                    finish();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();

        return true;
    }

    /**
     * The parameter shadows the field, so this.position stores the tapped index for the later
     * callbacks. The record is parsed into allData now, and spoData keeps the raw JSON for the
     * dialog to re-parse.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        this.position = position;
        String value = listItems.get(position);
        String key = keys.get(position);

        spoData = mAdapter.getItem(position);
        allData = JsonUtils.fromJson(spoData, NewDeviceAllData.class);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("是否上传?");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Re-parses the raw JSON and copies the sub-object named by allData.key into
                    // spo2Data, which onActivityResult reads after MyInfoSubmit returns.
                    JSONObject device = new JSONObject(spoData);
                    if (allData.key.equals("ecg")) {
                        spo2Data = device.getJSONObject("ecg");
                        NewDeviceECGData ecg = JsonUtils.fromJson(spo2Data.toString(), NewDeviceECGData.class);
                    } else if (allData.key.equals("spo2")) {
                        spo2Data = device.getJSONObject("spo2");
                        NewDeviceSpo2Data spo2 = JsonUtils.fromJson(spo2Data.toString(), NewDeviceSpo2Data.class);
                    } else if (allData.key.equals("plum")) {
                        spo2Data = device.getJSONObject("plum");
                    } else if (allData.key.equals("xdt")) {
                        spo2Data = device.getJSONObject("xdt");
                    } else if (allData.key.equals("flp")) {
                        spo2Data = device.getJSONObject("flp");
                    } else if (allData.key.equals("BP")) {
                        spo2Data = device.getJSONObject("BP");
                    } else if (allData.key.equals("spos")) {
                        spo2Data = device.getJSONObject("spos");
                    }
                    // getInt throws JSONException when the sub-record has no deviceType. The catch
                    // below then skips opening any screen.
                    Log.i("HistoryData", "deviceType = " + spo2Data.getInt("deviceType"));
                    // BP opens MyInfoSubmit with the extra bpwdata=bpw. spo2, flp and spos first
                    // ask for sleep or non-sleep data through the choose dialog. Every other key
                    // goes straight to MyInfoSubmit.
                    if (allData.key.equals("BP")) {
                        startActivityForResult(new Intent(HistoryDataActivity.this, MyInfoSubmit.class).putExtra("bpwdata", "bpw"), MyInfoSubmit.REQUEST_CODE);
                    } else {
                        if (allData.key.equals("spo2") || allData.key.equals("flp") || allData.key.equals("spos")) {
                            ShowChooseDataTypeDialog();


                        } else {
                            Intent intent = new Intent(HistoryDataActivity.this, MyInfoSubmit.class);
                            startActivityForResult(intent, MyInfoSubmit.REQUEST_CODE);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i("HistoryData", "spoData = " + spoData);

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();


    }

    /**
     * Any result other than RESULT_OK ends here with nothing sent. Each branch copies birthday,
     * age, height, weight, nickname and sex from the returned NewUser into the matching
     * sub-record's PatientInfo, serialises the whole allData, compresses and Base64-encodes it,
     * and uploads it with a device code. Any exception, such as a missing extra or field, is
     * caught at the end, and the progress notice is then not shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) {
            return;
        }
        Log.i("HistoryData", "spo2Data = " + spo2Data.toString());
        // Stamped once before branching, so every upload path sends the same start time.
        mStartUploadTime = System.currentTimeMillis();
        try {
            // deviceType 1 fills the spo2 sub-record and uploads with code "1" and the record's
            // version.
            if (spo2Data.getInt("deviceType") == 1) {
                Bundle bundle = intent.getExtras();
                NewUser user = (NewUser) bundle.getSerializable("new_user");

                // Age comes from DateUtils.getAge as text and is parsed to int. A non-numeric
                // result throws and abandons the upload through the outer catch.
                allData.spo2.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(user.real_info.birthday)));
                allData.spo2.PatientInfo.setBirthday(user.real_info.birthday + "");
                allData.spo2.PatientInfo.setHeight(user.real_info.height + "");
                allData.spo2.PatientInfo.setWeight(user.real_info.weight + "");
                allData.spo2.PatientInfo.setUserName(user.nickname);
                allData.spo2.PatientInfo.setGender(user.real_info.sex + "");


                // Payload: the JSON bytes in the platform default charset are compressed, then
                // Base64-encoded into history.base64.
                String string = JsonUtils.toJson(allData);
                String base = Base64.encode(Utils.Compress.byteCompress(string.getBytes()));
                history.base64 = base;

                if ("nosleepdata".equals(datatype)) {
                    // The duration is mEndCollectTime minus mStartCollectTime. For example, 5000
                    // and 2000 give 3000, in the same unit the record uses.
                    mApi.NewuploadNewSp02String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "1", spo2Data.getString("version"), mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());
                } else {
                    mApi.NewuploadSP10String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "1", spo2Data.getString("version"), mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());

                }
            } else if (spo2Data.getInt("deviceType") == 2) {
                Bundle bundle = intent.getExtras();
                NewUser user = (NewUser) bundle.getSerializable("new_user");
                if (allData.spo2 != null) {
                    allData.spo2.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(user.real_info.birthday)));
                    allData.spo2.PatientInfo.setBirthday(user.real_info.birthday + "");
                    allData.spo2.PatientInfo.setHeight(user.real_info.height + "");
                    allData.spo2.PatientInfo.setWeight(user.real_info.weight + "");
                    allData.spo2.PatientInfo.setUserName(user.nickname);
                    allData.spo2.PatientInfo.setGender(user.real_info.sex + "");
                }

                if (allData.ecg != null) {
                    allData.ecg.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(user.real_info.birthday)));
                    allData.ecg.PatientInfo.setBirthday(user.real_info.birthday + "");
                    allData.ecg.PatientInfo.setHeight(user.real_info.height + "");
                    allData.ecg.PatientInfo.setWeight(user.real_info.weight + "");
                    allData.ecg.PatientInfo.setUserName(user.nickname);
                    allData.ecg.PatientInfo.setGender(user.real_info.sex + "");

                }
                String string = JsonUtils.toJson(allData);
                String base = Base64.encode(Utils.Compress.byteCompress(string.getBytes()));
                history.base64 = base;
                if (allData.spo2 != null) {
                    if ("nosleepdata".equals(datatype)) {
                        mApi.NewuploadNewSp02String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "2", null, mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());
                    } else {
                        mApi.NewuploadSP10String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "2", null, mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());
                    }

                } else {
                    mApi.NewuploadSP10String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "2", null, mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());
                }


            } else if (spo2Data.getInt("deviceType") == 3) {
                Bundle bundle = intent.getExtras();
                NewUser user = (NewUser) bundle.getSerializable("new_user");

                allData.plum.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(user.real_info.birthday)));
                allData.plum.PatientInfo.setBirthday(user.real_info.birthday + "");
                allData.plum.PatientInfo.setHeight(user.real_info.height + "");
                allData.plum.PatientInfo.setWeight(user.real_info.weight + "");
                allData.plum.PatientInfo.setUserName(user.nickname);
                allData.plum.PatientInfo.setGender(user.real_info.sex + "");

                String string = JsonUtils.toJson(allData);
                String base = Base64.encode(Utils.Compress.byteCompress(string.getBytes()));
                history.base64 = base;
                mApi.NewuploadSP10String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "11", null, mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());
            } else if (spo2Data.getInt("deviceType") == 15) {
                Bundle bundle = intent.getExtras();
                NewUser user = (NewUser) bundle.getSerializable("new_user");

                allData.flp.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(user.real_info.birthday)));
                allData.flp.PatientInfo.setBirthday(user.real_info.birthday + "");
                allData.flp.PatientInfo.setHeight(user.real_info.height + "");
                allData.flp.PatientInfo.setWeight(user.real_info.weight + "");
                allData.flp.PatientInfo.setUserName(user.nickname);
                allData.flp.PatientInfo.setGender(user.real_info.sex + "");

                String string = JsonUtils.toJson(allData);
                String base = Base64.encode(Utils.Compress.byteCompress(string.getBytes()));
                history.base64 = base;
                if ("nosleepdata".equals(datatype)) {
                    mApi.NewuploadNewSp02String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "15", spo2Data.getString("sdk"), mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());
                } else {
                    mApi.NewuploadSP10String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "15", spo2Data.getString("sdk"), mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());
                }

            } else if (spo2Data.getInt("deviceType") == 16) {
                Bundle bundle = intent.getExtras();
                NewUser user = (NewUser) bundle.getSerializable("new_user");

                allData.BP.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(user.real_info.birthday)));
                allData.BP.PatientInfo.setBirthday(user.real_info.birthday + "");
                allData.BP.PatientInfo.setHeight(user.real_info.height + "");
                allData.BP.PatientInfo.setWeight(user.real_info.weight + "");
                allData.BP.PatientInfo.setUserName(user.nickname);
                allData.BP.PatientInfo.setGender(user.real_info.sex + "");

                String string = JsonUtils.toJson(allData);
                String base = Base64.encode(Utils.Compress.byteCompress(string.getBytes()));
                history.base64 = base;
                mApi.NewuploadSP10String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "16", spo2Data.getString("sdk"), mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());
            } else if (spo2Data.getInt("deviceType") == 14) {
                allData.xdt.PatientInfo = new NewPatientInfo();
                Bundle bundle = intent.getExtras();
                NewUser user = (NewUser) bundle.getSerializable("new_user");

                allData.xdt.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(user.real_info.birthday)));
                allData.xdt.PatientInfo.setBirthday(user.real_info.birthday + "");
                allData.xdt.PatientInfo.setHeight(user.real_info.height + "");
                allData.xdt.PatientInfo.setWeight(user.real_info.weight + "");
                allData.xdt.PatientInfo.setUserName(user.nickname);
                allData.xdt.PatientInfo.setGender(user.real_info.sex + "");
                allData.xdt.PatientInfo.setMobile(user.mobile + "");

                // Only one FTPService transfer is started at a time. A running one just produces a
                // toast.
                if (!isMyServiceRunning(FTPService.class)) {
                    File ecg = new File(allData.xdt.filename + "-ECG.dat");
                    File dat = new File(allData.xdt.filename + ".dat");
                    // A "-ECG.dat" file is renamed to "<filename>.dat" before upload. Otherwise an
                    // existing ".dat" file is used as is. When neither exists, a failure notice is
                    // shown.
                    if (ecg.exists()) {
                        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
                        File file = new File(allData.xdt.filename + ".dat");
                        ecg.renameTo(file);
                        // The size is stored in KB rounded to two decimals. For example, 1536
                        // bytes gives 1.50 and 2048 bytes gives 2.00. The "#.00" pattern formats
                        // with US symbols, so Double.valueOf always sees "." as the
                        // decimal separator.
                        Double filesize = Double.valueOf(df.format(((double) file.length() / 1024)));
                        allData.xdt.size = filesize;
                        ArrayList<String> uploadFiles = new ArrayList<String>();
                        uploadFiles.add(allData.xdt.filename + ".dat");
                        // FTPService receives a one-element path list and the whole allData,
                        // including the size in KB.
                        startService(FTPService.newIntent(this, uploadFiles, allData));
                    } else if (dat.exists()) {
                        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
                        Double filesize = Double.valueOf(df.format(((double) dat.length() / 1024)));
                        allData.xdt.size = filesize;
                        ArrayList<String> uploadFiles = new ArrayList<String>();
                        uploadFiles.add(allData.xdt.filename + ".dat");
                        startService(FTPService.newIntent(this, uploadFiles, allData));
                    } else {
                        Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
                        showFailureNotify(getString(R.string.device_upload_fail) + "...");
                    }

                } else {
                    Toast.makeText(this, "An FTP transfer already running", Toast.LENGTH_SHORT).show();
                }

            } else if (spo2Data.getInt("deviceType") == 17) {
                Bundle bundle = intent.getExtras();
                NewUser user = (NewUser) bundle.getSerializable("new_user");

                allData.spos.PatientInfo.setAge(Integer.parseInt(DateUtils.getAge(user.real_info.birthday)));
                allData.spos.PatientInfo.setBirthday(user.real_info.birthday + "");
                allData.spos.PatientInfo.setHeight(user.real_info.height + "");
                allData.spos.PatientInfo.setWeight(user.real_info.weight + "");
                allData.spos.PatientInfo.setUserName(user.nickname);
                allData.spos.PatientInfo.setGender(user.real_info.sex + "");


                String string = JsonUtils.toJson(allData);
                String base = Base64.encode(Utils.Compress.byteCompress(string.getBytes()));
                history.base64 = base;
                if ("nosleepdata".equals(datatype)) {
                    mApi.NewuploadNewSp02String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "17", spo2Data.getString("version"), mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());
                } else {
                    mApi.NewuploadSP10String(mUser.patient_uid, spo2Data.getString("did"), spo2Data.getString("sn_name"), "17", spo2Data.getString("version"), mUser.nickname, spo2Data.getLong("mEndCollectTime") - spo2Data.getLong("mStartCollectTime"), "3", 1, mStartUploadTime, history, new UploadResult());
                }

            }

            // Reached after any branch, including the xdt branch and an unmatched deviceType. It
            // is skipped only when an exception was thrown.
            showProgressNotify(R.string.loading);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * onStart has already rebuilt the list by now, so an empty preference file closes the screen
     * right away.
     */
    @Override
    protected void onResume() {
        if (listItems.size() == 0) {
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initData.
        unregisterReceiver(statisReceiver);
    }

    /**
     * Reacts to the "android.intent.action.status" broadcast. A missing status extra reads as -1
     * and is ignored, like any value other than 0 or 1.
     */
    public class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", -1);
            Log.d("===", "===> " + status);

            if (status == 0) {
                showSuccessNotify(getString(R.string.device_upload_success) + "...");
                // Removes the record at the stored position, which must still point at the
                // uploaded record. Success also closes the screen when it was the last one.
                preferences.edit().remove(keys.get(position)).commit();
                keys.remove(position);
                listItems.remove(position);
                mAdapter.notifyDataSetChanged();
                if (listItems.size() == 0) {
                    Toast.makeText(HistoryDataActivity.this, getString(R.string.device_upload_success) + "...", Toast.LENGTH_SHORT).show();
                    finish();
                }

            } else if (status == 1) {
                showFailureNotify(getString(R.string.device_upload_fail) + "...");
            }
        }
    }

    /**
     * A successful result removes the uploaded record from the file and both lists. Otherwise the
     * progress notice is hidden, the server message is shown when there is one, and the record
     * stays so it can be retried.
     */
    private class UploadResult implements BaseVolley.ResponseListener<NewResponseDeviceData> {
        @Override
        public void onResponse(Result<NewResponseDeviceData> result) {
            if (result != null && result.isSuccess()) {
                showSuccessNotify(getString(R.string.device_upload_success) + "...");
                preferences.edit().remove(keys.get(position)).commit();
                keys.remove(position);
                listItems.remove(position);
                mAdapter.notifyDataSetChanged();

                if (listItems.size() == 0) {
                    finish();
                }
            } else {
                hideProgressNotify();
                if (result != null) {
                    Toast.makeText(HistoryDataActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network failures only show a failure notice and log the message when it is non-null.
            // The record is kept.
            showFailureNotify(getString(R.string.device_upload_fail) + "...");
            if (error.getMessage() != null) {
                Log.i("HistoryData", error.getMessage());
            }
        }
    }

    /**
     * Matches by fully qualified class name against the running services the system reports. From
     * Android 8 that list covers the caller's own services, which includes FTPService.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets datatype from the pressed button, then opens MyInfoSubmit. Its result leads to
     * onActivityResult, which reads datatype.
     */
    private void ShowChooseDataTypeDialog() {
        chooseDataTypeDialog = new ChooseDataTypeDialog(HistoryDataActivity.this, new ChooseDataTypeDialog.ChooseDataTypeDialogListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.sleepdata:
                        datatype = "sleepdata";
                        chooseDataTypeDialog.dismiss();
                        startActivityForResult(new Intent(HistoryDataActivity.this, MyInfoSubmit.class), MyInfoSubmit.REQUEST_CODE);
                        break;
                    case R.id.nosleepdata:
                        datatype = "nosleepdata";
                        chooseDataTypeDialog.dismiss();
                        startActivityForResult(new Intent(HistoryDataActivity.this, MyInfoSubmit.class), MyInfoSubmit.REQUEST_CODE);
                        break;
                }
            }
        });
        chooseDataTypeDialog.show();
        // ColorDrawable(0) is fully transparent, so only the dialog's own layout is visible.
        chooseDataTypeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Display display = this.getWindowManager().getDefaultDisplay(); // 获取屏幕分辨率
        int height = display.getHeight();//高度
        int width = display.getWidth();//宽度
        WindowManager.LayoutParams params = chooseDataTypeDialog.getWindow().getAttributes(); // 获取对话框当前的参值
        // The dialog takes 80% of the display width and 70% of its height. For example, a
        // 1080x1920 display gives 864x1344.
        params.width = (int) (width * 0.8); // 宽度设置为屏幕的0.8
        params.height = (int) (height * 0.7);
        chooseDataTypeDialog.getWindow().setAttributes(params); // 设置生效
    }
}
