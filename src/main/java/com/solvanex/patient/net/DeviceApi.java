/*
 * Builds and sends the app's device-related HTTP calls through a shared BaseVolley helper. These
 * calls register and unbind devices, upload measurement data in several formats, and read the
 * user's devices and device status. Each method first reads the stored user from Preferences. If
 * BaseVolley rejects that user, the method reports a 401 VolleyError straight to the listener and
 * sends nothing. Otherwise it fills a string map with the OAuth token pair and the call's fields,
 * then either posts it as a form or turns it into a GET URL, naming the class the reply is parsed
 * into.
 */
package com.solvanex.patient.net;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.solvanex.patient.Const;
import com.solvanex.patient.data.Device.DeviceStatus;
import com.solvanex.patient.data.DeviceAllData;
import com.solvanex.patient.data.DeviceData;
import com.solvanex.patient.data.DeviceSP10AllData;
import com.solvanex.patient.data.DeviceTestData;
import com.solvanex.patient.data.KeyValueData;
import com.solvanex.patient.data.NewResponseDeviceData;
import com.solvanex.patient.data.ResponseDeviceData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class DeviceApi {
    /**
     * Request helper obtained in the constructor from BaseVolley.getInstance; every method here
     * sends through it.
     */
    BaseVolley baseVolley;

    public DeviceApi(Context context) {
        baseVolley = BaseVolley.getInstance(context);
    }

    public void registerDevice(final DeviceData re, final BaseVolley.ResponseListener<DeviceData> listener) {
        User user = Preferences.getUserInfo();
        // The check runs on every call because the user is read fresh from Preferences each time;
        // on failure the listener is called synchronously, so it must not be null.
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        params.put("sn", re.sn);
        params.put("name", re.name);
        params.put("brand_id", re.deviceBrand);
        // deviceType is turned into text by concatenating it with an empty string, since the map
        // holds only strings.
        params.put("type_id", "" + re.deviceType);
        // The reply is parsed as a DeviceData, the same type as the request object.
        baseVolley.performPostRequest("https://dev.server.example/api/device/register", params, listener,
                DeviceData.class);
    }


    public void unBindDevice(String deviceId, final BaseVolley.ResponseListener<Result> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        // The device id is sent twice: in the did field and in the URL path.
        params.put("did", deviceId);
        String url = String.format("https://dev.server.example/api/device/detail/%s", deviceId);
        // The _method field asks the server to handle this POST as a DELETE on the device detail
        // path; the reply is parsed as a plain Result.
        params.put("_method", "DELETE");
        baseVolley.performPostRequest(url, params, listener,
                Result.class);

    }


    /*
     *
     * 详细数据上传
     *
      */
    public void uploadSpo2(String deviceId, DeviceAllData data, BaseVolley.ResponseListener<KeyValueData[]> listener) {
        // Passes 0 for both times, so collect_time goes out as "0" and upload_time as 0 / 1000 =
        // "0".
        uploadSpo2(deviceId, 0, 0, data, listener);
    }

    public void uploadSpo2(String deviceId, long collect_time, long upload_time, DeviceAllData data, BaseVolley.ResponseListener<KeyValueData[]> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        // The whole DeviceAllData is serialized to one JSON string by JsonUtils and sent as a
        // single form field.
        params.put("data", JsonUtils.toJson(data));
        params.put("collect_time", collect_time + "");
        // upload_time is taken in milliseconds and sent in whole seconds with truncation, so
        // 1500000123456 becomes "1500000123"; collect_time is sent as given, unscaled.
        params.put("upload_time", (upload_time / 1000) + "");
        params.put("did", deviceId);
        String url = "https://dev.server.example/api/device/alldata2";
        // The empty array exists only to supply the KeyValueData[] class, so the reply is parsed
        // as an array of KeyValueData.
        KeyValueData[] s = new KeyValueData[0];
        baseVolley.performPostRequest(url, params, listener,
                s.getClass());
    }

    // 上传数据
    public void uploadSpo2Le(String deviceId, DeviceAllData data, BaseVolley.ResponseListener<KeyValueData[]> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        // Only data goes in the form body here; the token pair is placed in the URL query by
        // String.format, and no collect or upload time is sent.
        params.put("data", JsonUtils.toJson(data));
        String url = String.format("https://dev.server.example/api/device/alldata2/%s?oauth_token=%s&oauth_token_secret=%s",
                deviceId, user.oauthToken, user.oauthTokenSecret);
        KeyValueData[] s = new KeyValueData[0];
        baseVolley.performPostRequest(url, params, listener,
                s.getClass());
    }


    /*
     *
     * 上传体检一体机(SP10)设备数据的BASE64码
     *
      */
    public void uploadSp10(String didString, String uidString, DeviceTestData data, BaseVolley.ResponseListener<ResponseDeviceData> listener) {
        // Delegates to uploadSP10String, not to uploadSP10, with both times 0, so the base64
        // payload is sent with collect_time "0" and upload_time "0".
        uploadSP10String(didString, uidString, 0, 0, data, listener);
    }

    /*
     *  SP10 上传数据
      */
    public void uploadSP10(String didString, long collect_time, long upload_time, DeviceSP10AllData data, BaseVolley.ResponseListener<KeyValueData[]> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        // Same fields, endpoint and reply type as uploadSpo2; only the type of the object
        // serialized to JSON differs.
        params.put("data", JsonUtils.toJson(data));
        params.put("collect_time", collect_time + "");
        params.put("upload_time", (upload_time / 1000) + "");
        params.put("did", didString);

        String url = "https://dev.server.example/api/device/alldata2";
        KeyValueData[] s = new KeyValueData[0];
        baseVolley.performPostRequest(url, params, listener,
                s.getClass());
    }

    /*
     *  SPO2　上传数据 json格式
     * data 设备数据
     */
    public void uploadSpo2ByJson(DeviceData data, BaseVolley.ResponseListener<Void> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        // Start and end times are sent exactly as held, with no millisecond-to-second conversion,
        // unlike upload_time in the other uploads.
        params.put("start_time", data.startTime + "");
        params.put("end_time", data.endtTime + "");
        params.put("name", data.name);//设备名称
        params.put("did", data.did);//设备ID
        // Only the nested data field is serialized, using a new Gson instance; the reply is parsed
        // as Void.class.
        params.put("data", new Gson().toJson(data.data));//设备数据
        String url = "https://dev.server.example/api/device/alldata2";
        baseVolley.performPostRequest(url, params, listener, Void.class);
    }

    //获取用户的注册引用设备
    public void getMyRegisterDevices(int start, int limit, final BaseVolley.ResponseListener<DeviceData[]> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // start and limit page through the list and are sent as decimal text without bounds
        // checks.
        params.put("start", "" + start);
        params.put("limit", "" + limit);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        DeviceData[] dates = new DeviceData[0];
        // The logged line shows the endpoint and paging values, without the token pair.
        Log.d("DeviceApi", "url = https://dev.server.example/api/device/mine start = " + start + " limit = " + limit);
        // BaseVolley.getParams builds the GET URL from the base path and the map, and the reply is
        // parsed as a DeviceData array.
        baseVolley.performGetRequest(BaseVolley.getParams("https://dev.server.example/api/device/mine", params), listener, dates.getClass());

    }


    /*
     *  SP10 上传数据
     *  upload_time 　上传数据的时间
     * collect_time　数据采集时间
     *
      */
    public void uploadSP10String(String didString, String uidString, long collect_time, long upload_time, DeviceTestData data, BaseVolley.ResponseListener<ResponseDeviceData> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        // The payload is sent as data.base64 exactly as held, without JSON encoding; body_version
        // is fixed at "1", and the reply is parsed as ResponseDeviceData.
        params.put("data", data.base64);
        params.put("collect_time", collect_time + "");
        params.put("upload_time", (upload_time / 1000) + "");
        params.put("body_version", "1");
        params.put("uid", uidString);
        params.put("did", didString);
        String url = "https://dev.server.example/api/device/alldata2";
        baseVolley.performPostRequest(url, params, listener,
                ResponseDeviceData.class);
    }

    /**
     * Posts a base64 payload with device metadata to Const.ServerUrl.NEW_DEVICE_UPLOAD_DATA.
     * Unlike the two methods below, it sends no case_type field. The payload travels in body
     * rather than in data.
     */
    public void NewuploadSP10String(String uidString, String deviceCode,
                                    String name, String type, String version,
                                    String collector, long collect_time, String caseString,
                                    int isgizpInt, long upload_time, DeviceTestData data,
                                    BaseVolley.ResponseListener<NewResponseDeviceData> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uidString);
        params.put("device_code", deviceCode);
        params.put("device_name", name);
        params.put("device_type", type);
        // device_version is left out of the form entirely when version is null, empty or only
        // whitespace, so a version of "  " sends no such field.
        if (StringUtils.isNotEmptyWithTrim(version)) {
            params.put("device_version", version);
        }
        params.put("collector", collector);
        params.put("collect_time", collect_time + "");
        params.put("data_source", caseString);
        params.put("isgizp", isgizpInt + "");
        // Follows the same rule as the older uploads: milliseconds in, whole seconds out, so 90000
        // becomes "90".
        params.put("upload_time", (upload_time / 1000) + "");
        params.put("body_version", "1");
        params.put("body", data.base64);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        String url = Const.ServerUrl.NEW_DEVICE_UPLOAD_DATA;
        baseVolley.performPostRequest(url, params, listener, NewResponseDeviceData.class);
    }

    /**
     * Sends the same form as NewuploadSP10String plus a fixed case_type of "26", posted to
     * NEW_DEVICE_UPLOAD_NEWDATA instead.
     */
    public void NewuploadNewSp02String(String uidString, String deviceCode,
                                       String name, String type, String version,
                                       String collector, long collect_time, String caseString,
                                       int isgizpInt, long upload_time, DeviceTestData data,
                                       BaseVolley.ResponseListener<NewResponseDeviceData> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uidString);
        params.put("device_code", deviceCode);
        params.put("device_name", name);
        params.put("device_type", type);
        if (StringUtils.isNotEmptyWithTrim(version)) {
            params.put("device_version", version);
        }
        params.put("collector", collector);
        params.put("collect_time", collect_time + "");
        params.put("data_source", caseString);
        params.put("isgizp", isgizpInt + "");
        params.put("upload_time", (upload_time / 1000) + "");
        params.put("body_version", "1");
        params.put("case_type", "26");
        // body holds the base64 text; the data field used by the older uploads is not sent here.
        params.put("body", data.base64);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        String url = Const.ServerUrl.NEW_DEVICE_UPLOAD_NEWDATA;
        baseVolley.performPostRequest(url, params, listener, NewResponseDeviceData.class);
    }

    /**
     * Identical to NewuploadNewSp02String except that case_type comes from the caller; both post
     * the same fields to NEW_DEVICE_UPLOAD_NEWDATA.
     */
    public void NewuploadDuocanString(String uidString, String deviceCode,
                                      String name, String type, String version,
                                      String collector, long collect_time, String caseString,
                                      int isgizpInt, long upload_time, DeviceTestData data,
                                      String case_type,
                                      BaseVolley.ResponseListener<NewResponseDeviceData> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uidString);
        params.put("device_code", deviceCode);
        params.put("device_name", name);
        params.put("device_type", type);
        if (StringUtils.isNotEmptyWithTrim(version)) {
            params.put("device_version", version);
        }
        params.put("collector", collector);
        params.put("collect_time", collect_time + "");
        // data_source carries caseString while case_type carries the separate case_type argument;
        // the code does not tie the two together.
        params.put("data_source", caseString);
        params.put("isgizp", isgizpInt + "");
        params.put("upload_time", (upload_time / 1000) + "");
        params.put("body_version", "1");
        params.put("case_type", case_type);
        params.put("body", data.base64);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        String url = Const.ServerUrl.NEW_DEVICE_UPLOAD_NEWDATA;
        baseVolley.performPostRequest(url, params, listener, NewResponseDeviceData.class);
    }

    //获取 自己的设备信息数据。
    public void getMyDeviceStatus(String name, String sn, BaseVolley.ResponseListener<DeviceStatus> listener) {
        User user = Preferences.getUserInfo();
        if (!baseVolley.validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        params.put("name", name);
        params.put("sn", sn);
        String url = Const.ServerUrl.DEVICE_DEVICESTATUS;
        // Sent as a GET whose URL BaseVolley.getParams builds from DEVICE_DEVICESTATUS and the
        // map; the reply is parsed into a single DeviceStatus.
        baseVolley.performGetRequest(BaseVolley.getParams(url, params), listener, DeviceStatus.class);
    }
}
