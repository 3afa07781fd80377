package com.solvanex.patient.activity.myreport;

import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.solvanex.patient.MainActivity;
import com.solvanex.patient.ServerRule;
import com.solvanex.patient.data.DeviceTestData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.data.NewDeviceBpwData;
import com.solvanex.patient.data.NewDeviceECGData;
import com.solvanex.patient.data.NewDeviceECGDetailData;
import com.solvanex.patient.data.NewDeviceSP10Data;
import com.solvanex.patient.data.NewDeviceSP10Detail;
import com.solvanex.patient.data.NewDeviceSpo2Data;
import com.solvanex.patient.data.NewSP10ParamInfo;
import com.solvanex.patient.data.NewPatientInfo;
import com.solvanex.patient.data.NewResponseDeviceData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.net.DeviceApi;
import com.solvanex.patient.utils.Base64;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Uploads measurements through DeviceApi as the device screens send them, and opens report screens. */
public final class Uploads {
    /**
     * Seconds since the epoch, fixed once per run so uploads and the days opened agree; send
     * passes it on in milliseconds.
     */
    static final long NOW = System.currentTimeMillis() / 1000;

    /** SpO2 97 % and pulse 70 once a second, with a 20 s fall to each dip value every 200 s from 200 s, 600 s at least. */
    public static NewDeviceAllData spo2(long start, int age, int... dips) {
        NewDeviceSpo2Data spos = new NewDeviceSpo2Data();
        spos.start_time = start;
        spos.Data = new ArrayList<>();
        // Each pass is one second and adds two entries, SpO2 then pulse; three dips give 800 s,
        // 1600 entries.
        for (int i = 0; i < Math.max(600, 200 * (dips.length + 1)); i++) {
            // Division truncates toward zero, so dip is also 0 for i from 1 to 399; the i >= 200
            // test is what keeps the first 200 s at 97.
            int dip = (i - 200) / 200;
            // Dip k covers seconds 200(k+1) to 200(k+1)+19, e.g. the second dip 400 to 419.
            boolean in = i >= 200 && (i - 200) % 200 < 20 && dip < dips.length;
            spos.Data.add(in ? dips[dip] : 97);
            spos.Data.add(70);
        }
        spos.PatientInfo = new NewPatientInfo();
        spos.PatientInfo.setAge(age);
        NewDeviceAllData all = new NewDeviceAllData();
        all.key = "spos";
        all.spos = spos;
        return all;
    }

    /** Lung function of a man of 40 and 175 cm: each blow as FVC, FEV1 (sent in mL, as the spirometer screen does), FET (s), its time start (the record's own left 0, as the screen leaves it). */
    public static NewDeviceAllData lung(long start, String... blows) {
        NewDeviceSP10Data plum = new NewDeviceSP10Data();
        plum.Data = new ArrayList<>();
        for (String blow : blows) {
            String[] v = blow.split(",");
            NewDeviceSP10Detail detail = new NewDeviceSP10Detail();
            detail.start_time = start;
            detail.Paraminfo = new NewSP10ParamInfo();
            // E.g. "4.5,3.6,6" becomes FVC "4500.0", FEV1 "3600.0", FET "6".
            detail.Paraminfo.FVC = "" + Double.parseDouble(v[0]) * 1000.0;
            detail.Paraminfo.FEV1 = "" + Double.parseDouble(v[1]) * 1000.0;
            detail.Paraminfo.FET = v[2];
            // The flow figures are fixed; only volumes and times vary between blows.
            detail.Paraminfo.PEF = detail.Paraminfo.FEF2575 = detail.Paraminfo.FEF25 = detail.Paraminfo.FEF50 = detail.Paraminfo.FEF75 = "5000.0";
            plum.Data.add(detail);
        }
        plum.PatientInfo = new NewPatientInfo();
        plum.PatientInfo.setAge(40);
        plum.PatientInfo.setGender("1.0");
        plum.PatientInfo.setHeight("175");
        NewDeviceAllData all = new NewDeviceAllData();
        all.key = "plum";
        all.plum = plum;
        return all;
    }

    /** Blood-pressure readings "HH:mm SBP/DBP" of the day before, night from 22 to 6, not on treatment. */
    static NewDeviceAllData bp(long day, String... readings) {
        NewDeviceBpwData bp = new NewDeviceBpwData();
        String date = new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(day * 1000));
        for (String reading : readings) {
            // "10:00 150/96" splits into "10:00", "150", "96" and is sent as "<date>
            // 10:00:00*150*96*70".
            String[] v = reading.split("[ /]");
            bp.Data.add(date + " " + v[0] + ":00*" + v[1] + "*" + v[2] + "*70");
        }
        bp.NightStart = "22";
        bp.NightEnd = "6";
        bp.BPTreatment = "2";
        bp.start_time = day;
        NewDeviceAllData all = new NewDeviceAllData();
        all.key = "BP";
        all.BP = bp;
        return all;
    }

    /** Uploads data with the DeviceApi method the device screens use for kind ("sleep", "spo2" or a DuoCan case type); the report id. */
    public static String send(String kind, String deviceType, NewDeviceAllData data) throws InterruptedException {
        DeviceTestData body = new DeviceTestData();
        // JSON, compressed, then base64; ReportRulesTest shows a body in another form is refused.
        body.base64 = Base64.encode(Utils.Compress.byteCompress(JsonUtils.toJson(data).getBytes()));
        User user = Preferences.getUserInfo();
        DeviceApi api = new DeviceApi(RuntimeEnvironment.getApplication());
        AtomicReference<Result<NewResponseDeviceData>> answer = new AtomicReference<>();
        BaseVolley.ResponseListener<NewResponseDeviceData> listener = new BaseVolley.ResponseListener<NewResponseDeviceData>() {
            @Override
            public void onResponse(Result<NewResponseDeviceData> result) {
                answer.set(result);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error fails the test instead of being taken as an answer.
                throw new AssertionError(error);
            }
        };
        if (kind.equals("sleep")) {
            api.NewuploadSP10String(user.patient_uid, "D1", "D1", deviceType, null, user.nickname, 600000, "3", 1, NOW * 1000, body, listener);
        } else if (kind.equals("spo2")) {
            api.NewuploadNewSp02String(user.patient_uid, "D1", "D1", deviceType, null, user.nickname, 600000, "3", 1, NOW * 1000, body, listener);
        } else {
            api.NewuploadDuocanString(user.patient_uid, "D1", "D1", deviceType, null, user.nickname, 600000, "3", 1, NOW * 1000, body, kind, listener);
        }
        ServerRule.waitFor(() -> answer.get() != null);
        // A refused upload fails here, before caseid is read.
        assertTrue(answer.get().isSuccess());
        return answer.get().data.caseid;
    }

    /** Single-lead ECG recordings from start, a minute apart, of the heart rates given, as the SpO209 screen sends them. */
    static NewDeviceAllData ecg(long start, String... rates) {
        NewDeviceECGData ecg = new NewDeviceECGData();
        ecg.Data = new ArrayList<>();
        for (String rate : rates) {
            NewDeviceECGDetailData recording = new NewDeviceECGDetailData();
            // Start times step 60 s for each recording already added.
            recording.start_time = start + 60 * ecg.Data.size();
            recording.Pulse = rate;
            // 256 equal samples, a flat trace.
            recording.Data = new ArrayList<>(java.util.Collections.nCopies(256, "2048"));
            ecg.Data.add(recording);
        }
        ecg.PatientInfo = new NewPatientInfo();
        NewDeviceAllData all = new NewDeviceAllData();
        all.key = "ecg";
        all.ecg = ecg;
        return all;
    }

    /**
     * Opens, as a user taps them, the home page's report calendar, the day of time (this month), the
     * kind named and the report at row of its list; returns the screen that the row opens once shown holds.
     */
    public static <T extends android.app.Activity> T open(MainActivity main, long time, String kind, int row, java.util.function.Predicate<T> shown) throws InterruptedException {
        DayReportListActivity reports = ReportCalendarTest.openKind(main, time, kind, row + 1);
        ReportCalendarTest.tapReport(reports, row);
        // The row opens the report screen; shown decides when its data has arrived.
        T activity = ServerRule.startNext(reports);
        ServerRule.waitFor(() -> shown.test(activity));
        return activity;
    }
}
