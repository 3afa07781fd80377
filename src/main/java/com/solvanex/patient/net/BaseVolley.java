package com.solvanex.patient.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.solvanex.patient.Const;
import com.solvanex.patient.Oranger;
import com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data.HistoryAskDetailMainData;
import com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data.HistoryAskMainData;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.MainServiceReport;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.OdiData;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.ServiceDetailData;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.ServiceHistoryListData;
import com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData.UserInfo;
import com.solvanex.patient.activity.mcenter.Data.MyFamilyMainData;
import com.solvanex.patient.data.LookAscvdResultData;
import com.solvanex.patient.data.PostAscvdSubmitResultData;
import com.solvanex.patient.data.AdData;
import com.solvanex.patient.data.HeathInfo;
import com.solvanex.patient.data.BPWDongtaiDetailData;
import com.solvanex.patient.data.CMS50SDeailData;
import com.solvanex.patient.data.ReportNewBootPageData;
import com.solvanex.patient.data.NewDeviceAllData;
import com.solvanex.patient.activity.mcenter.Data.MyHealthMainData;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineAddTagData;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;
import com.solvanex.patient.data.MycenterPaientInfo;
import com.solvanex.patient.data.NewReportData;
import com.solvanex.patient.data.ReportCalendarNewData;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.TuwenzixunData;
import com.solvanex.patient.data.User;
import com.solvanex.patient.data.XueYangYinDao.XueYangYinDaoMainData;
import com.solvanex.patient.data.verifycodeData;
import com.solvanex.patient.utils.JsonUtils;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.SerializableDiskCache;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.Base64;
import com.solvanex.patient.utils.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The app's one Volley queue and its server calls. Every response body is the envelope
 * {@link Result} ({"code":..,"message":..,"data":..}) parsed with Gson; success is code 200 and a
 * body code 401 means the login has expired, which callers check in onResponse. An HTTP error or a
 * body that does not parse reaches onErrorResponse. Responses are delivered on the main thread.
 */
public class BaseVolley {

    /**
     * System property naming the server that the app's API hosts stand for (e.g.
     * http://127.0.0.1:8080); unset, the URLs are used as written.
     */
    public static final String SERVER_PROPERTY = "patient.server";
    /**
     * Only URLs on exactly these hosts are redirected by toServer; every other URL, including
     * download links, goes out unchanged.
     */
    private static final String[] API_HOSTS = {"dev.server.example", "dev.example", "dev.patient-app.example"};

    /**
     * Built by the first getInstance call; the context given to any later call is ignored.
     */
    private static BaseVolley sInstance;
    private static final Gson GSON = new Gson();

    private final Context mContext;
    private RequestQueue mQueue;

    public interface ResponseListener<T> {
        void onResponse(Result<T> result);

        void onErrorResponse(VolleyError error);
    }

    /** Keeps the context only: it may not be attached yet (callers build Api objects in field initialisers). */
    public BaseVolley(Context context) {
        // Only stored here. The queue is made on the first request, when an application context
        // can be had.
        mContext = context;
    }

    public static synchronized BaseVolley getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BaseVolley(context);
        }
        return sInstance;
    }

    /** Appends the parameters to the url as a URL-encoded query string. */
    public static String getParams(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null key or value is sent as an empty string, e.g. {k: null} adds "k=".
            sb.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every JVM to support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    public boolean validateUser(User user) {
        // A null user and an empty one both count as not logged in.
        return user != null && !user.isEmpty();
    }

    public <T> void performPostRequest(String url, Map<String, String> params, ResponseListener<T> listener, Class<?> clazz) {
        // For POST, ResultRequest.getParams hands the map to Volley as the form body.
        getQueue().add(new ResultRequest<T>(Request.Method.POST, url, params, listener, clazz));
    }

    public <T> void performGetRequest(String url, ResponseListener<T> listener, Class<?> clazz) {
        // No params are passed, so a GET carries only what is already in the url's query string.
        getQueue().add(new ResultRequest<T>(Request.Method.GET, url, null, listener, clazz));
    }

    /** A GET whose url already carries params in its query string. */
    public <T> void ParamsGetRequest(String url, ResponseListener<T> listener, Class<?> clazz, Map<String, String> params) {
        performGetRequest(url, listener, clazz);
    }

    public void login(String username, String password, ResponseListener<User> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        // Login is sent before any token exists, so userParams is not used.
        performPostRequest(Const.ServerUrl.Base_url + "/api/users/patientlogin", params, listener, User.class);
    }

    /** Creates an account; verifycode is the SMS code sent by {@link #getVerifycode}. */
    public void register(String mobile, String password, String verifycode, ResponseListener<User> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("verifycode", verifycode);
        performPostRequest(Const.ServerUrl.Base_url + "/api/users/register", params, listener, User.class);
    }

    /** Fetches a captcha for the mobile; data is the picture as a "data:image/png;base64,..." URI. */
    public void getVerifyImage(String mobile, ResponseListener<String> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        // A GET, so the mobile goes in the query string through getParams.
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/users/verifyimage", params), listener, String.class);
    }

    /**
     * Has an SMS code sent to the mobile. type is "0" to register and "1" to reset the password;
     * sign is the text of the captcha from {@link #getVerifyImage}.
     */
    public void getVerifycode(String mobile, String type, String sign, ResponseListener<verifycodeData> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("type", type);
        params.put("sign", sign);
        performPostRequest(Const.ServerUrl.Base_url + "/api/users/verifycode", params, listener, verifycodeData.class);
    }

    /** Sets a new login password for a forgotten one; verifycode is the SMS code. */
    public void editLoginPwdFoget(String mobile, String password, String verifycode, ResponseListener<User> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("verifycode", verifycode);
        performPostRequest(Const.ServerUrl.Base_url + "/api/users/forgetpassword", params, listener, User.class);
    }

    /** Lists the user's consultations, limit of them from start: type "1" the current ones, "2" the history. */
    public void getMytuwenzixun(int start, int limit, String type, ResponseListener<TuwenzixunData[]> listener) {
        getMyBookings("/api/users/mytuwen", start, limit, type, listener, TuwenzixunData[].class);
    }

    /** Lists the user's clinic appointments like {@link #getMytuwenzixun}; data is null when there are none. */
    public void getMyyuyuejiuzhen(int start, int limit, String type, ResponseListener<User> listener) {
        getMyBookings("/api/users/myyuyue", start, limit, type, listener, User.class);
    }

    /**
     * Without a login the listener gets the 401 at once, on the calling thread, and no request is
     * made.
     */
    private <T> void getMyBookings(String path, int start, int limit, String type, ResponseListener<T> listener, Class<?> clazz) {
        User user = Preferences.getUserInfo();
        if (!validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return;
        }
        Map<String, String> params = userParams();
        params.put("start", start + "");
        params.put("limit", limit + "");
        params.put("type", type);
        performGetRequest(getParams(Const.ServerUrl.Base_url + path, params), listener, clazz);
    }

    /** The stored login's oauth_token and oauth_token_secret, the start of every call made for the user. */
    private Map<String, String> userParams() {
        // Without a login the map is empty and the caller's request still goes out with no tokens,
        // unlike reportParams and getMyBookings.
        Map<String, String> params = new HashMap<String, String>();
        User user = Preferences.getUserInfo();
        if (validateUser(user)) {
            params.put("oauth_token", user.oauthToken);
            params.put("oauth_token_secret", user.oauthTokenSecret);
        }
        return params;
    }

    /**
     * Sends the answers of the cardiovascular risk questionnaire; data.id names the stored
     * assessment. Codes: sex 1 man 2 woman, region 0 south 1 north, istv 1 town 0 country, the
     * yes/no answers 1/0, ch_unit and dl_unit 1 mg/dl 2 mmol/L.
     */
    public void postAscvdSubmit(int sex, String age, int ismed, String sp, String totalCh, int ch_unit, String high_dl,
                                int dl_unit, String waist, int issmoke, int isdiabetes, int region, int istv, int is_ascvd,
                                ResponseListener<PostAscvdSubmitResultData> listener) {
        // The tokens go in first. The answer fields use other keys, so none of them overwrite the
        // tokens.
        Map<String, String> params = userParams();
        params.put("sex", String.valueOf(sex));
        params.put("age", age);
        params.put("ismed", String.valueOf(ismed));
        params.put("sp", sp);
        params.put("total_ch", totalCh);
        params.put("ch_unit", String.valueOf(ch_unit));
        params.put("high_dl", high_dl);
        params.put("dl_unit", String.valueOf(dl_unit));
        params.put("waist", waist);
        params.put("issmoke", String.valueOf(issmoke));
        params.put("isdiabetes", String.valueOf(isdiabetes));
        params.put("region", String.valueOf(region));
        params.put("istv", String.valueOf(istv));
        params.put("is_ascvd", String.valueOf(is_ascvd));
        performPostRequest(Const.ServerUrl.Base_url + "/api/ascvd/submit", params, listener, PostAscvdSubmitResultData.class);
    }

    /** One stored assessment with its answers, resnum (the risk as a fraction) and resname (the level). */
    public void getAscvdResult(String id, ResponseListener<LookAscvdResultData> listener) {
        Map<String, String> params = userParams();
        params.put("id", id);
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/ascvd/result", params), listener, LookAscvdResultData.class);
    }

    /** A page (from 1) of the user's past assessments, newest first, with their count. */
    public void getHistoryAscvdResult(int page, int limit, ResponseListener<HistoryAskMainData> listener) {
        Map<String, String> params = userParams();
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(limit));
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/ascvd/history", params), listener, HistoryAskMainData.class);
    }

    /** A past assessment of questionnaire type, its answers from start on, at most limit of them. */
    public void getHistoryAscvdDetail(String type, String id, int start, int limit, ResponseListener<HistoryAskDetailMainData> listener) {
        Map<String, String> params = userParams();
        params.put("type", type);
        params.put("id", id);
        params.put("start", String.valueOf(start));
        params.put("limit", String.valueOf(limit));
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/ascvd/detail", params), listener, HistoryAskDetailMainData.class);
    }

    /** Disk-cache names of the latest news list and of the banners. */
    private static final String INFO_LIST_CACHE = "info_list";
    private static final String AD_LIST_CACHE = "ad_list";

    /** Hands the news list last saved by {@link #getLatestInfoListFromNet} to the listener, or null. */
    @SuppressWarnings("unchecked")
    public void getInfoListFromCache(ResponseListener<HeathInfo[]> listener) {
        // Delivered synchronously on the calling thread, not through the queue. The cast assumes
        // the cache file was written by getLatestInfoListFromNet.
        listener.onResponse((Result<HeathInfo[]>) SerializableDiskCache.readObject(INFO_LIST_CACHE, Oranger.S_CONTEXT));
    }

    /** One page of news from the start index, newest first; the first page is saved to the disk cache. */
    public void getLatestInfoListFromNet(int start, ResponseListener<HeathInfo[]> listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("start", String.valueOf(start));
        // The page size is fixed at 10, so start is an item index: the pages are 0, 10, 20 and so
        // on.
        params.put("limit", "10");
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/info/list", params),
                start == 0 ? new CacheResultListener<HeathInfo[]>(INFO_LIST_CACHE, listener) : listener, HeathInfo[].class);
    }

    /** Hands the banners last saved by {@link #getAdFromNet} to the listener, or null. */
    @SuppressWarnings("unchecked")
    public void getAdFromCache(ResponseListener<AdData[]> listener) {
        listener.onResponse((Result<AdData[]>) SerializableDiskCache.readObject(AD_LIST_CACHE, Oranger.S_CONTEXT));
    }

    public void getAdFromNet(ResponseListener<AdData[]> listener) {
        // The banner list has no paging, so every answer goes through the caching listener.
        performGetRequest(Const.ServerUrl.Base_url + "/api/ad/list", new CacheResultListener<AdData[]>(AD_LIST_CACHE, listener), AdData[].class);
    }

    /** The stored user's token pair, or null (the listener has had a 401) when no one is logged in. */
    private Map<String, String> reportParams(ResponseListener<?> listener) {
        // On null the listener has already had its error, and the caller must return without
        // sending anything.
        User user = Preferences.getUserInfo();
        if (!validateUser(user)) {
            listener.onErrorResponse(new VolleyError(401));
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        return params;
    }

    /** The figures of a report (SpO2, hypoxemia, lung function, multi-parameter). */
    public void getNewReportBootPage(String reportId, ResponseListener<ReportNewBootPageData> listener) {
        Map<String, String> params = reportParams(listener);
        if (params == null) {
            return;
        }
        params.put("report_id", reportId);
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/report/bootpage", params), listener, ReportNewBootPageData.class);
    }

    /** The figures of an ambulatory blood-pressure report; items.report_diagnostic is a JSON string. */
    public void getNewBPWReportBootPage(String reportId, ResponseListener<XueYangYinDaoMainData> listener) {
        Map<String, String> params = reportParams(listener);
        if (params == null) {
            return;
        }
        params.put("report_id", reportId);
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/report/bpwbootpage", params), listener, XueYangYinDaoMainData.class);
    }

    /** The blood-pressure figures of each of the patient's reports, for the trend. */
    public void getBPWDongtaiData(String patient_uid, ResponseListener<BPWDongtaiDetailData[]> listener) {
        Map<String, String> params = reportParams(listener);
        if (params == null) {
            return;
        }
        params.put("patient_uid", patient_uid);
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/report/bpwtrend", params), listener, BPWDongtaiDetailData[].class);
    }

    /** The SpO2 figures of each of the patient's reports, for the trend. */
    public void getCMS50SData(String patient_uid, ResponseListener<CMS50SDeailData[]> listener) {
        Map<String, String> params = reportParams(listener);
        if (params == null) {
            return;
        }
        params.put("patient_uid", patient_uid);
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/report/cms50strend", params), listener, CMS50SDeailData[].class);
    }

    /** Downloads url into file; data is the file. */
    public void downloadFile(String url, final File file, final ResponseListener<File> listener) {
        // The rewriter in getQueue also sees this url. It is left alone unless its host is one of
        // API_HOSTS.
        getQueue().add(new Request<Result<File>>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        }) {
            @Override
            protected Response<Result<File>> parseNetworkResponse(NetworkResponse response) {
                // This runs on a Volley network thread, with the whole body already in memory. An
                // existing file is truncated and overwritten.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(response.data);
                } catch (IOException e) {
                    // A write failure reaches the listener's onErrorResponse and is not reported
                    // as a success.
                    return Response.error(new VolleyError(e));
                }
                Result<File> result = new Result<File>();
                result.serverCode = Result.SUCCESS;
                result.data = file;
                // A null cache entry means the download is not stored in Volley's cache.
                return Response.success(result, null);
            }

            @Override
            protected void deliverResponse(Result<File> result) {
                listener.onResponse(result);
            }
        });
    }

    /** The user's family members: each one's family_uid, account and the nickname the user gave them. */
    public void getMyFamilyList(ResponseListener<MyFamilyMainData[]> listener) {
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/family/list", userParams()), listener, MyFamilyMainData[].class);
    }

    /** Adds the account of username, if password is its password, as a family member called nickname. */
    public void AddMyFamily(String username, String password, String nickname, ResponseListener<Object> listener) {
        Map<String, String> params = userParams();
        params.put("username", username);
        params.put("password", password);
        params.put("nickname", nickname);
        performPostRequest(Const.ServerUrl.Base_url + "/api/family/add", params, listener, Object.class);
    }

    /** Removes the family member family_uid from the user's family. */
    public void unbindMyFamily(String family_uid, ResponseListener<Object> listener) {
        Map<String, String> params = userParams();
        params.put("family_uid", family_uid);
        performPostRequest(Const.ServerUrl.Base_url + "/api/family/unbind", params, listener, Object.class);
    }

    /** Renames the family member family_uid to name. */
    public void EditMyFamilyName(String family_uid, String name, ResponseListener<Object> listener) {
        Map<String, String> params = userParams();
        params.put("family_uid", family_uid);
        params.put("name", name);
        performPostRequest(Const.ServerUrl.Base_url + "/api/family/editname", params, listener, Object.class);
    }

    /** Reports a record whose files FTPService stored on the FTP server under the given names. */
    public void uploadFtpData(List<String> files, NewDeviceAllData data, ResponseListener<Void> listener) {
        Map<String, String> params = userParams();
        // The names are joined with commas, e.g. [a.dat, b.dat] gives "a.dat,b.dat"; an empty list
        // sends "".
        params.put("files", TextUtils.join(",", files));
        params.put("data", JsonUtils.toJson(data));
        performPostRequest(Const.ServerUrl.Base_url + "/api/device/ftpdata", params, listener, Void.class);
    }

    /** The logged-in patient's profile as the "personal info" screen shows it. */
    public void getProfileInfo(ResponseListener<MycenterPaientInfo> listener) {
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/users/patientinfo", userParams()), listener, MycenterPaientInfo.class);
    }

    public void SaveProfileInfo(MycenterPaientInfo info, ResponseListener<Object> listener) {
        Map<String, String> params = userParams();
        params.put("realname", info.realname);
        params.put("sex", String.valueOf(info.sex));
        params.put("birthday", info.birthday);
        params.put("country", info.country);
        params.put("height", info.height);
        params.put("weight", info.weight);
        params.put("bmi", info.bmi);
        params.put("waist", info.waist);
        params.put("calibration_mpr", info.calibration_mpr);
        params.put("is_smoke", info.is_smoke);
        params.put("smoke_count", info.smoke_count);
        params.put("smoke_year", info.smoke_year);
        // Volley refuses a null form value: a field never filled in is not sent.
        params.values().removeIf(Objects::isNull);
        performPostRequest(Const.ServerUrl.Base_url + "/api/users/savepatientinfo", params, listener, Object.class);
    }

    /** Saves nickname, sex (0 man, 1 woman), birthday, height and weight; data is the saved user. */
    public void updateProfile(User user, ResponseListener<User> listener) {
        Map<String, String> params = userParams();
        params.put("nickname", user.nickname);
        params.put("sex", String.valueOf(user.sex));
        params.put("birthday", user.birthday);
        params.put("height", String.valueOf(user.height));
        params.put("weight", String.valueOf(user.weight));
        // String.valueOf never returns null, so only nickname and birthday can be dropped here.
        params.values().removeIf(Objects::isNull);
        performPostRequest(Const.ServerUrl.Base_url + "/api/users/profile", params, listener, User.class);
    }

    /** Uploads the picture file as the avatar; data.avatar is its new address. */
    public void uploadAvatar(String localFilePath, ResponseListener<User> listener) {
        Map<String, String> params = userParams();
        try {
            // The whole file is read into memory and sent Base64-encoded in the form body.
            params.put("avatar", Base64.encode(Files.readAllBytes(new File(localFilePath).toPath())));
        } catch (IOException e) {
            // On a read error the listener hears at once, on the calling thread, and nothing is
            // sent.
            listener.onErrorResponse(new VolleyError(e));
            return;
        }
        performPostRequest(Const.ServerUrl.Base_url + "/api/users/avatar", params, listener, User.class);
    }

    public void getMyHealthData(ResponseListener<MyHealthMainData> listener) {
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/users/healthfile", userParams()), listener, MyHealthMainData.class);
    }

    /** option is a JSON array of the chosen option ids; the others are JSON objects. */
    public void SaveMyHealthInfo(String option, String bloodsugarData, String bloodpressureData, String bloodfatData, ResponseListener<Object> listener) {
        Map<String, String> params = userParams();
        params.put("option", option);
        params.put("bloodsugar_data", bloodsugarData);
        params.put("bloodpressure_data", bloodpressureData);
        params.put("bloodfat_data", bloodfatData);
        performPostRequest(Const.ServerUrl.Base_url + "/api/users/savehealthfile", params, listener, Object.class);
    }

    /** The medicines, each dose time a row; type is a tag id to keep only that tag's, or "" for all. */
    public void getMyMedcineList(String type, ResponseListener<MyMedcineData[]> listener) {
        Map<String, String> params = userParams();
        params.put("type", type);
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/medicine/list", params), listener, MyMedcineData[].class);
    }

    /** take is a JSON array of TakeData, one a dose time. */
    public void ADDMyMedcine(String name, String take, String tagId, ResponseListener<MyMedcineData[]> listener) {
        Map<String, String> params = userParams();
        params.put("medicine_name", name);
        params.put("take", take);
        params.put("label_id", tagId);
        performPostRequest(Const.ServerUrl.Base_url + "/api/medicine/add", params, listener, MyMedcineData[].class);
    }

    public void EditMyMedcineInfo(String id, String name, String takeTime, String dosage, String tagId, String unit, ResponseListener<Object> listener) {
        Map<String, String> params = userParams();
        params.put("id", id);
        params.put("medicine_name", name);
        params.put("take_time", takeTime);
        params.put("take_dosage", dosage);
        params.put("label_id", tagId);
        params.put("unit", unit);
        performPostRequest(Const.ServerUrl.Base_url + "/api/medicine/edit", params, listener, Object.class);
    }

    public void DeleteMyMedcine(String id, ResponseListener<Object> listener) {
        Map<String, String> params = userParams();
        params.put("id", id);
        performPostRequest(Const.ServerUrl.Base_url + "/api/medicine/delete", params, listener, Object.class);
    }

    public void getMyMedcineTagList(ResponseListener<MyMedcineAddTagData[]> listener) {
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/medicine/labellist", userParams()), listener, MyMedcineAddTagData[].class);
    }

    public void AddMyMedcineTag(String name, ResponseListener<MyMedcineAddTagData> listener) {
        Map<String, String> params = userParams();
        params.put("name", name);
        performPostRequest(Const.ServerUrl.Base_url + "/api/medicine/addlabel", params, listener, MyMedcineAddTagData.class);
    }

    public void ReEditMyMedcineTag(String id, String name, ResponseListener<Object> listener) {
        Map<String, String> params = userParams();
        params.put("id", id);
        params.put("name", name);
        performPostRequest(Const.ServerUrl.Base_url + "/api/medicine/editlabel", params, listener, Object.class);
    }

    public void DeleteMyMedcineTag(String id, ResponseListener<Object> listener) {
        Map<String, String> params = userParams();
        params.put("id", id);
        performPostRequest(Const.ServerUrl.Base_url + "/api/medicine/deletelabel", params, listener, Object.class);
    }

    /** Changes the stored user's login password from oldpassword to password. */
    public void editLoginPwd(String oldpassword, String password, ResponseListener<Object> listener) {
        Map<String, String> params = userParams();
        params.put("oldpassword", oldpassword);
        params.put("password", password);
        performPostRequest(Const.ServerUrl.Base_url + "/api/users/editpassword", params, listener, Object.class);
    }

    /** Sends the user's feedback text. */
    public void feedback(String content, ResponseListener<String> listener) {
        Map<String, String> params = userParams();
        params.put("content", content);
        performPostRequest(Const.ServerUrl.Base_url + "/api/setting/feedback", params, listener, String.class);
    }

    /** The reports of uid from begin to end (unix seconds): each one's time, type and severity, for the calendar. */
    public void getNewMonthCalendarReport(String uid, String begin, String end, ResponseListener<ReportCalendarNewData[]> listener) {
        Map<String, String> params = reportParams(listener);
        if (params == null) {
            return;
        }
        params.put("uid", uid);
        params.put("start_time", begin);
        params.put("end_time", end);
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/report/calendar", params), listener, ReportCalendarNewData[].class);
    }

    /** One page of a day's reports; map holds uid, casetype (optional), page, limit, day (unix seconds) and the tokens. */
    public void getNewAllReport(Map<String, String> map, ResponseListener<NewReportData> listener) {
        // The map is used as given, with no token lookup, so the caller must put the tokens in it.
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/report/list", map), listener, NewReportData.class);
    }

    /** list[0] counts the user's reports by severity (normal, light, moderate, severe). */
    public void getPaientAllReport(ResponseListener<MainServiceReport> listener) {
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/service/reportstat", userParams()), listener, MainServiceReport.class);
    }

    /** The ODI4 of each of the user's reports, oldest first. */
    public void getPaientOdi(ResponseListener<OdiData[]> listener) {
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/service/odi", userParams()), listener, OdiData[].class);
    }

    public void getPaientInfo(ResponseListener<UserInfo> listener) {
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/service/patientinfo", userParams()), listener, UserInfo.class);
    }

    /** Saves the user's service info; the answer is the raw {code, data, message}, data the text to show. */
    public void editPaientInfo(UserInfo info, Response.Listener<JSONObject> listener) {
        Map<String, String> params = userParams();
        params.put("uname", info.uname);
        params.put("sex", String.valueOf(info.sex));
        params.put("birthday", info.birthday);
        params.put("mobile", info.mobile);
        params.put("nation", info.nation);
        params.put("address", info.address);
        params.put("height", info.height);
        params.put("weight", info.weight);
        params.put("bmi", info.bmi);
        params.put("waist", info.waist);
        params.put("is_smoke", String.valueOf(info.is_smoke));
        params.put("smoke_year", info.smoke_year);
        params.put("smoke_count", info.smoke_count);
        params.put("calibration_mpr", info.calibration_mpr);
        params.put("patient_info", info.patient_info);
        params.put("para_info", info.para_info);
        params.put("device_info", info.device_info);
        // This has the same effect as removeIf(Objects::isNull) in SaveProfileInfo: the fields
        // that are null are not sent.
        params.values().removeAll(Collections.singleton(null));
        // This bypasses the Result envelope. The listener gets the raw object and must check
        // "code" itself.
        getQueue().add(new JsonResultRequest(Const.ServerUrl.Base_url + "/api/service/editpatientinfo", params, listener));
    }

    public void getServiceHistoryList(ResponseListener<ServiceHistoryListData[]> listener) {
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/service/historylist", userParams()), listener, ServiceHistoryListData[].class);
    }

    public void getServiceHistoryDetail(int id, ResponseListener<ServiceDetailData> listener) {
        Map<String, String> params = userParams();
        params.put("id", String.valueOf(id));
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/service/historydetail", params), listener, ServiceDetailData.class);
    }

    /** The profile as the me tab shows it: nickname, name, telephone, avatar, sex (0 man, 1 woman), birthday, height, weight, calibration_mpr. */
    public void getProfile(ResponseListener<User> listener) {
        performGetRequest(getParams(Const.ServerUrl.Base_url + "/api/users/getprofile", userParams()), listener, User.class);
    }

    /**
     * Synchronized, so two first requests cannot each build a queue. The application context keeps
     * the queue from holding an Activity.
     */
    private synchronized RequestQueue getQueue() {
        if (mQueue == null) {
            Context context = mContext != null && mContext.getApplicationContext() != null
                    ? mContext.getApplicationContext() : Oranger.S_CONTEXT;
            // Every request's URL passes through toServer just before it is opened, so
            // SERVER_PROPERTY applies to all calls.
            mQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return toServer(originalUrl);
                }
            }));
        }
        return mQueue;
    }

    /** Points a URL on one of the app's API hosts at the server set by {@link #SERVER_PROPERTY}. */
    static String toServer(String url) {
        // Read on every request, so setting or clearing the property takes effect on the next
        // call.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        Uri uri = Uri.parse(url);
        for (String host : API_HOSTS) {
            // This is an exact, case-sensitive host match; subdomains and other hosts are left
            // alone.
            if (host.equals(uri.getHost())) {
                String encodedQuery = uri.getEncodedQuery();
                // The encoded path and query are reused, so values that getParams already encoded
                // are not encoded twice. Any fragment is dropped.
                return server + uri.getEncodedPath() + (encodedQuery == null ? "" : "?" + encodedQuery);
            }
        }
        return url;
    }

    /** A form POST whose answer goes to the listener as the raw JSON object. */
    private static class JsonResultRequest extends Request<JSONObject> {
        private final Map<String, String> mParams;
        private final Response.Listener<JSONObject> mListener;

        JsonResultRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener) {
            // No error listener is given; the caller supplies only a Response.Listener.
            super(Request.Method.POST, url, null);
            mParams = params;
            mListener = listener;
            // Not cached, so every call reaches the server.
            setShouldCache(false);
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // The body is decoded as UTF-8 whatever charset the response headers name.
                return Response.success(new JSONObject(new String(response.data, StandardCharsets.UTF_8)),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            mListener.onResponse(response);
        }
    }

    private static class ResultRequest<T> extends Request<Result<T>> {
        private final Map<String, String> mParams;
        private final ResponseListener<T> mListener;
        private final Type mType;

        ResultRequest(int method, String url, Map<String, String> params, final ResponseListener<T> listener, Class<?> clazz) {
            super(method, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onErrorResponse(error);
                }
            });
            mParams = params;
            mListener = listener;
            // Builds Result<clazz>, e.g. HeathInfo[].class gives Result<HeathInfo[]>, so Gson
            // types data correctly. Nothing checks clazz against T. A mismatch shows up as a
            // ClassCastException in the listener.
            mType = TypeToken.getParameterized(Result.class, clazz).getType();
            // Not cached, so a repeated call never returns a stored answer.
            setShouldCache(false);
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return mParams;
        }

        @Override
        protected Response<Result<T>> parseNetworkResponse(NetworkResponse response) {
            try {
                String body = new String(response.data, StandardCharsets.UTF_8);
                Result<T> result = GSON.fromJson(body, mType);
                // Gson returns null for an empty body, so an empty body becomes a ParseError
                // rather than a null result.
                if (result == null) {
                    return Response.error(new ParseError(response));
                }
                // Only the JSON is checked here. A body code of 401 or any other non-200 code
                // still arrives in onResponse.
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JsonParseException e) {
                // JsonSyntaxException is a JsonParseException, so malformed JSON and type
                // mismatches both end here.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(Result<T> result) {
            mListener.onResponse(result);
        }
    }
}
