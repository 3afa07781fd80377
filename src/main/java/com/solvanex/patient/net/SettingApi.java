/*
 * Sends the settings-related requests: city and hospital lists, the upgrade check, and the user's
 * customer-service contacts, all through the BaseVolley helper taken in the constructor.
 */
package com.solvanex.patient.net;

import android.content.Context;

import com.solvanex.patient.data.CityData;
import com.solvanex.patient.data.HospitalData;
import com.solvanex.patient.data.MyServiceData;
import com.solvanex.patient.data.UpgradeInfo;
import com.solvanex.patient.data.User;
import com.solvanex.patient.utils.Preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 系统设置接口
 */
public class SettingApi {
    BaseVolley baseVolley;
    /**
     * The user is read from Preferences once, when the instance is created, and every request of
     * this object uses that value; no validateUser check runs before sending.
     */
    User user = Preferences.getUserInfo();

    public SettingApi(Context context) {
        baseVolley = BaseVolley.getInstance(context);
    }

    /*
     * 获取城市列表
     * 
     */
    public void getCityList(BaseVolley.ResponseListener<CityData[]> listener) {
        CityData[] cities = new CityData[0];
        Map<String, String> params = new HashMap<String, String>();
        params.put("start", 0 + "");
        // The list is fixed to the first page of 20 entries; the map goes both into the GET URL
        // and as a separate argument to ParamsGetRequest.
        params.put("limit", 20 + "");
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);
        baseVolley.ParamsGetRequest(BaseVolley.getParams("https://dev.server.example/api/setting/regionallist", params), listener, cities.getClass(), params);
    }

    /*
   * 获取医院列表
   * 
   */
    public void getHospital(String area_id, BaseVolley.ResponseListener<HospitalData[]> listener) {
        HospitalData[] data = new HospitalData[0];
        Map<String, String> params = new HashMap<String, String>();
        params.put("start", 0 + "");
        params.put("limit", 20 + "");
        params.put("area_id", area_id);
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);

        baseVolley.performGetRequest(BaseVolley.getParams("https://dev.server.example/api/setting/getListHospital", params), listener, data.getClass());
    }


    /*
    * 获取检查更新
    */
    public void checkUpgrade(BaseVolley.ResponseListener<UpgradeInfo> listener) {
        // Carries no token pair, only fixed platform and apptype query values, and parses the
        // reply as one UpgradeInfo.
        baseVolley.performGetRequest("https://dev.server.example/api/setting/version?platform=1&apptype=1", listener, UpgradeInfo.class);
    }

    /*
    * 获取我的客服
    */
    public void getMyServices(BaseVolley.ResponseListener<MyServiceData[]> listener) {
        MyServiceData[] services = new MyServiceData[0];
        // Also sent without tokens; the empty array only supplies the MyServiceData[] class for
        // parsing.
        baseVolley.performGetRequest("https://dev.server.example/api/setting/mykefu", listener, services.getClass());
    }

}
