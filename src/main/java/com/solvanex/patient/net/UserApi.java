/*
 * Wraps three server calls for the patient: the list of their doctors, one doctor's
 * text-consultation bookings, and booking or cancelling such a consultation. Each public method
 * reads the stored user, stops at the validation check, and builds a string map of its own
 * arguments plus the user's patient_uid, oauth_token and oauth_token_secret. It then hands that
 * map and the listener to BaseVolley, which reports the parsed result or the error.
 */
package com.solvanex.patient.net;

import android.content.Context;

import com.android.volley.VolleyError;
import com.solvanex.patient.data.DoctorData;
import com.solvanex.patient.data.DoctorDetialData;
import com.solvanex.patient.data.User;
import com.solvanex.patient.utils.Preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's doctors and text-consultation bookings through the shared BaseVolley instance. Each
 * method reports a 401 to the listener and sends nothing when the stored user fails validation.
 */
public class UserApi {
    BaseVolley baseVolley;

    public UserApi(Context context) {
        baseVolley = BaseVolley.getInstance(context);
    }

    /*
    * 我的医生
    */
    public void getMyDoctorFromNet(int start, int limit, final BaseVolley.ResponseListener<DoctorData[]> listener) {
        // The user is read afresh on each call rather than kept in a field.
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            // The error reaches the listener at once, on the calling thread, and no request is
            // queued.
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // Numbers go into the map as decimal text, since every parameter is a string.
        params.put("start", start + "");
        params.put("limit", limit + "");
        params.put("patient_uid", user.patient_uid);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        // The empty array exists only for its runtime class, DoctorData[].class, so the reply is
        // parsed as an array of doctors.
        DoctorData[] data = new DoctorData[0];
        // For this GET, BaseVolley.getParams combines the map with the mydoctor URL instead of
        // sending it as a body.
        baseVolley.performGetRequest(BaseVolley.getParams("https://dev.server.example/api/doctors/mydoctor", params), listener, data.getClass());
    }

    /*
    * 医生的图文预约列表
    */
    public void getMyDoctorTuWenListFromNet(String doctor_uid, String hospital_name, final BaseVolley.ResponseListener<DoctorDetialData> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("doctor_uid", doctor_uid);
        params.put("hospital_name", hospital_name);
        params.put("patient_uid", user.patient_uid);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        // This sends the same credentials as the doctor list, but the reply is parsed as one
        // DoctorDetialData object.
        baseVolley.performGetRequest(BaseVolley.getParams("https://dev.server.example/api/doctors/doctortuwen", params), listener, DoctorDetialData.class);
    }

    /*
    * 图文预约，status "0"
    */
    public void getMyDoctorTuWenFromNet(String uid, String status, final BaseVolley.ResponseListener<Void> listener) {
        // Booking and cancelling share one request, and only the status the caller passes tells
        // them apart.
        tuWenSubscribe(uid, status, listener);
    }

    /*
    * 取消图文预约，status "3"
    */
    public void getCancleMyDoctorTuWenFromNet(String uid, String status, final BaseVolley.ResponseListener<Void> listener) {
        // Nothing here checks the status value, so the caller must pass the cancel status.
        tuWenSubscribe(uid, status, listener);
    }

    private void tuWenSubscribe(String uid, String status, final BaseVolley.ResponseListener<Void> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("status", status);
        params.put("patient_uid", user.patient_uid);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        // Unlike the two reads, this is a POST with the map passed as it stands. The listener is
        // typed Void, so it only learns whether the call succeeded.
        baseVolley.performPostRequest("https://dev.server.example/api/doctors/tuwensubscribe", params, listener, Void.class);
    }
}
