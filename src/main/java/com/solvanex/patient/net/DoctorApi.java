/*
 * Wraps the app's doctor and hospital HTTP calls: doctor details, doctor or hospital search,
 * doctor lists, appointment service data, and binding or cancelling a doctor service. Each method
 * reads the stored user from Preferences and stops with a 401 VolleyError on the listener if
 * BaseVolley rejects it. Otherwise it builds a string map that always includes the OAuth token
 * pair. Reads go out as GETs whose URL BaseVolley.getParams builds from the map, and the two
 * service changes are POSTs with the map as form fields. Each call names the class its reply is
 * parsed into.
 */
package com.solvanex.patient.net;

import android.content.Context;

import com.android.volley.VolleyError;
import com.solvanex.patient.data.DoctorData;
import com.solvanex.patient.data.DoctorDetialData;
import com.solvanex.patient.data.HospitalData;
import com.solvanex.patient.data.User;
import com.solvanex.patient.utils.Preferences;

import java.util.HashMap;
import java.util.Map;

public class DoctorApi {
    private static final int LIST_MAX = 50;
    BaseVolley baseVolley;

    public DoctorApi(Context context) {
        // Only the helper is kept between calls; the user is read again in every method.
        baseVolley = BaseVolley.getInstance(context);
    }

    /**
     * @param doctor_uid
     * @param doctor_uuid
     * @param hospital_name
     * @param listener
     * 获取医生详情
     */
    public void getMyDoctorDetailFromNet(String doctor_uid, String doctor_uuid, String hospital_name,final BaseVolley.ResponseListener<DoctorDetialData> listener) {
        // As in every method here, a user that BaseVolley rejects gets an immediate 401
        // VolleyError on the listener, so the listener must not be null, and no request is sent.
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        // Here the query is written by getParams, as in the other requests, including
        // patient_uid from the stored user.
        Map<String, String> params = new HashMap<String, String>();
        params.put("patient_uid", user.patient_uid);
        params.put("doctor_uid", doctor_uid);
        params.put("doctor_uuid", doctor_uuid);
        params.put("hospital_name", hospital_name);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        String url = BaseVolley.getParams("https://dev.server.example/api/doctors/doctordetails", params);
        // The reply is parsed as a single DoctorDetialData object.
        baseVolley.performGetRequest(url, listener, DoctorDetialData.class);
    }

    /*
    *  按类型和关键字搜索医生
    */
    public void getSearchMyDoctorFromNet(String type, String keyword, int start, int limit, final BaseVolley.ResponseListener<DoctorData[]> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // start and limit are sent as decimal text; nothing here checks their range.
        params.put("start", start + "");
        params.put("limit", limit + "");
        params.put("type", type);
        params.put("keyword", keyword);
        params.put("patient_uid", user.patient_uid);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        DoctorData[] data = new DoctorData[0];
        // Shares the searchdoctorandhospital endpoint and field set with
        // getSearchMyHospiatlFromNet; only the parse class differs, here a DoctorData array.
        baseVolley.performGetRequest(BaseVolley.getParams("https://dev.server.example/api/doctors/searchdoctorandhospital", params), listener, data.getClass());
    }




    /**
     * start and limit come before type and keyword here, the reverse of getSearchMyDoctorFromNet,
     * so callers must not swap arguments by position between the two.
     */
    public void getSearchMyHospiatlFromNet(int start, int limit, String type, String keyword, final BaseVolley.ResponseListener<HospitalData[]> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("start", start + "");
        params.put("limit", limit + "");
        params.put("type", type);
        params.put("keyword", keyword);
        params.put("patient_uid", user.patient_uid);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        HospitalData[] ds = new HospitalData[0];
        // Sends the same GET as the doctor search, parsed into a HospitalData array instead.
        baseVolley.performGetRequest(BaseVolley.getParams("https://dev.server.example/api/doctors/searchdoctorandhospital", params), listener, ds.getClass());
    }


    public void getMyDoctorFromNetByCity(String hospital_name, String doctor_name, String hospital_id, int start, int limit, final BaseVolley.ResponseListener<DoctorData[]> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("start", start + "");
        params.put("limit", limit + "");
        params.put("hospital_name", hospital_name);
        params.put("doctor_name", doctor_name);
        // hospital_name, doctor_name and hospital_id are all sent together with start and limit
        // paging; the doctorlist reply is parsed as a DoctorData array.
        params.put("hospital_id", hospital_id);
        params.put("patient_uid", user.patient_uid);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        DoctorData[] dates = new DoctorData[0];
        baseVolley.performGetRequest(BaseVolley.getParams("https://dev.server.example/api/doctors/doctorlist", params), listener, dates.getClass());

    }

    /*
    * 设置为私人医生
    */
    public void setDoctorService(String doctorUid, final BaseVolley.ResponseListener<Void> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        params.put("patient_uid", user.patient_uid);
        params.put("doctor_uid", doctorUid);
        // direction is sent as the fixed string "2"; patient_uid comes from the stored user, not
        // from the caller.
        params.put("direction", "2");
        baseVolley.performPostRequest("https://dev.server.example/api/doctors/bindreportservice", params, listener,
                Void.class);

    }

    /*
    *获取医院预约服务
    *hospitalName 医院名字
    */
    public void getDoctorYuYueService(String hospitalName, String time, String uid, final BaseVolley.ResponseListener<DoctorDetialData> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        // uid comes from the caller while patient_uid is read from the stored user, so both ids
        // travel in one request.
        params.put("uid", uid);
        params.put("patient_uid", user.patient_uid);
        params.put("hospital_name", hospitalName);
        params.put("time", time);
        // A fresh DoctorDetialData is built only to get its class for parsing; the object itself
        // is not used otherwise.
        DoctorDetialData dates = new DoctorDetialData();
        baseVolley.performGetRequest(BaseVolley.getParams("https://dev.server.example/api/doctors/doctorsubscribe", params), listener, dates.getClass());
    }

    /*
    * 取消服务
    */
    public void cancelService(String orderId, final BaseVolley.ResponseListener<Void> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        // Unlike setDoctorService, no patient_uid is sent; the order is identified by order_id
        // alone, with the same fixed direction "2".
        params.put("order_id", orderId);
        params.put("direction", "2");
        baseVolley.performPostRequest("https://dev.server.example/api/doctors/cancelreportservice", params, listener,
                Void.class);
    }
}
