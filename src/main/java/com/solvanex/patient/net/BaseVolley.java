package com.solvanex.patient.net;

import android.content.Context;
import android.net.Uri;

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
import com.solvanex.patient.activity.mcenter.Data.MyHealthMainData;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineAddTagData;
import com.solvanex.patient.activity.mcenter.Data.MyMedcineData;
import com.solvanex.patient.data.MycenterPaientInfo;
import com.solvanex.patient.data.Result;
import com.solvanex.patient.data.User;
import com.solvanex.patient.data.verifycodeData;
import com.solvanex.patient.utils.Base64;
import com.solvanex.patient.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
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
    private static final String[] API_HOSTS = {"dev.server.example", "dev.example", "dev.patient-app.example"};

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
            sb.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            separator = '&';
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean validateUser(User user) {
        return user != null && !user.isEmpty();
    }

    public <T> void performPostRequest(String url, Map<String, String> params, ResponseListener<T> listener, Class<?> clazz) {
        getQueue().add(new ResultRequest<T>(Request.Method.POST, url, params, listener, clazz));
    }

    public <T> void performGetRequest(String url, ResponseListener<T> listener, Class<?> clazz) {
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

    /** The stored user's oauth_token and oauth_token_secret, for the calls that need a login. */
    private static Map<String, String> userParams() {
        Map<String, String> params = new HashMap<String, String>();
        User user = Preferences.getUserInfo();
        if (user != null) {
            params.put("oauth_token", user.oauthToken);
            params.put("oauth_token_secret", user.oauthTokenSecret);
        }
        return params;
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
        params.values().removeIf(Objects::isNull);
        performPostRequest(Const.ServerUrl.Base_url + "/api/users/profile", params, listener, User.class);
    }

    /** Uploads the picture file as the avatar; data.avatar is its new address. */
    public void uploadAvatar(String localFilePath, ResponseListener<User> listener) {
        Map<String, String> params = userParams();
        try {
            params.put("avatar", Base64.encode(Files.readAllBytes(new File(localFilePath).toPath())));
        } catch (IOException e) {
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

    private synchronized RequestQueue getQueue() {
        if (mQueue == null) {
            Context context = mContext != null && mContext.getApplicationContext() != null
                    ? mContext.getApplicationContext() : Oranger.S_CONTEXT;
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
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        Uri uri = Uri.parse(url);
        for (String host : API_HOSTS) {
            if (host.equals(uri.getHost())) {
                String encodedQuery = uri.getEncodedQuery();
                return server + uri.getEncodedPath() + (encodedQuery == null ? "" : "?" + encodedQuery);
            }
        }
        return url;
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
            mType = TypeToken.getParameterized(Result.class, clazz).getType();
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
                if (result == null) {
                    return Response.error(new ParseError(response));
                }
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JsonParseException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(Result<T> result) {
            mListener.onResponse(result);
        }
    }
}
