/*
 * Wraps the patient-side device and order endpoints. Each public method checks the stored user,
 * builds a string map of fields, and hands it to the shared BaseVolley together with the class the
 * reply is parsed into. Every call adds api_type 1 and the user's two oauth tokens. Results come
 * back only through the listener, so the methods return nothing. Listing and detail calls go out
 * as GET with the map folded into the URL by getParams, while adding a device, creating an order
 * and applying an order action go out as POST with the map as the body.
 */
package com.solvanex.patient.activity.MyCash.CashApi;

import android.content.Context;

import com.android.volley.VolleyError;
import com.solvanex.patient.Const;
import com.solvanex.patient.activity.MyCash.CashData.AddDeviceData;
import com.solvanex.patient.activity.MyCash.CashData.CashDevList;
import com.solvanex.patient.activity.MyCash.CashData.Cashgenorder;
import com.solvanex.patient.activity.MyCash.CashData.CashpatMainplist;
import com.solvanex.patient.activity.MyCash.CashData.Deviceequ;
import com.solvanex.patient.activity.MyCash.CashData.OrderAction;
import com.solvanex.patient.activity.MyCash.CashData.OrderMainDetail;
import com.solvanex.patient.data.User;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.patient.utils.Preferences;
import com.solvanex.patient.utils.StringUtils;

import java.util.HashMap;

public class CashApi {

    /**
     * Read from Preferences once, at construction; every call below validates and reads this same
     * reference rather than fetching the user again.
     */
    User user = Preferences.getUserInfo();
    BaseVolley baseVolley;

    public CashApi(Context mContext) {

        // Shared request helper obtained from the context; all seven methods send their requests
        // through it.
        baseVolley = BaseVolley.getInstance(mContext);

    }

    /**
     * Fetches the patient's devices, expected as a JSON array and parsed into CashDevList[].
     */
    public void getMyCashDevList(final BaseVolley.ResponseListener<CashDevList[]> l) {
        // If the stored user fails validation, the listener gets an error built with 401 at once,
        // on the calling thread, and nothing is sent; every method here starts with this same
        // guard.
        if (!baseVolley.validateUser(user)) {
            l.onErrorResponse(new VolleyError(401));
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("patient_uid", user.patient_uid);
        params.put("api_type", "1");
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);

        // The empty array exists only so that tmp.getClass() yields the CashDevList[] class, which
        // lets the parser build an array instead of a single object.
        CashDevList[] tmp = new CashDevList[0];
        String url = Const.ServerUrl.DEVLIST;

        baseVolley.performGetRequest(BaseVolley.getParams(url, params), l, tmp.getClass());
    }

    /**
     * Fetches a Deviceequ for the patient, with device_type_id fixed at 0 instead of taken from
     * the caller.
     */
    public void getMyCashDevNumber(final BaseVolley.ResponseListener<Deviceequ> l){
        if(!baseVolley.validateUser(user)){
            l.onErrorResponse(new VolleyError(401));
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("patient_uid",user.patient_uid);
        params.put("api_type","1");
        params.put("device_type_id","0");
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);

        String url = Const.ServerUrl.DEVICEEQU;
        baseVolley.performGetRequest(BaseVolley.getParams(url,params),l,Deviceequ.class);
    }

    /**
     * Registers a device by serial, code and type id for the current patient as a POST; the reply
     * is parsed into AddDeviceData.
     */
    public void getAddDevice(String device_sn,String device_code,String device_type_id,
                             final BaseVolley.ResponseListener<AddDeviceData> l){
        if(!baseVolley.validateUser(user)){
            l.onErrorResponse(new VolleyError(401));
            return;
        }
        HashMap<String,String> params=new HashMap<>();
        params.put("patient_uid",user.patient_uid);
        params.put("device_sn",device_sn);
        params.put("device_code",device_code);
        params.put("device_type_id",device_type_id);
        params.put("api_type","1");
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);

        String url=Const.ServerUrl.ADDDEVICE;
        baseVolley.performPostRequest(url,params,l,AddDeviceData.class);
    }

    /**
     * Creates an order for a device. The caller's number argument is sent as both price and
     * amount, while the number key is always 1, so passing 30 yields price=30, amount=30,
     * number=1; doctor_uid comes from ids.
     */
    public void genorder(String device_id,String device_sn,String device_type_id,
                         String number,String ids,final BaseVolley.ResponseListener<Cashgenorder> l){
        if(!baseVolley.validateUser(user)){
            l.onErrorResponse(new VolleyError(401));
            return;
        }
        HashMap<String,String> params=new HashMap<>();
        params.put("device_id",device_id);
        params.put("device_sn",device_sn);
        params.put("device_type_id",device_type_id);
        params.put("patient_uid",user.patient_uid);
        params.put("doctor_uid",ids);
        // Trade type, pay_id, pay_name and order_type are fixed here, so every order from this
        // method carries that single payment choice.
        params.put("trade_type","APP");
        params.put("pay_id","1");
        params.put("pay_name","微信");
        params.put("order_type","1");
        params.put("number","1");
        params.put("price",number);
        params.put("amount",number);
        params.put("api_type","1");
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);

        String url=Const.ServerUrl.GENORDER;
        baseVolley.performPostRequest(url,params,l,Cashgenorder.class);
    }

    /**
     * Paged list of the patient's orders; type, page and limit pass through unchanged as strings,
     * and the reply holds the rows plus a count.
     */
    public void getMyDevList(String type,String page,String limit,
                             final BaseVolley.ResponseListener<CashpatMainplist>l){
        if(!baseVolley.validateUser(user)){
            l.onErrorResponse(new VolleyError(401));
            return;
        }
        HashMap<String,String> params=new HashMap<>();
        params.put("patient_uid",user.patient_uid);
        params.put("type",type);
        params.put("page",page);
        params.put("limit",limit);
        params.put("api_type","1");
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);

        String url=Const.ServerUrl.PATPLIST;
        baseVolley.performGetRequest(BaseVolley.getParams(url,params),l,CashpatMainplist.class);
    }


    /**
     * Looks up one order by both its code and its id via GET; the reply carries the detail and its
     * progress entries.
     */
    public void getMyOrderDetail(String code,String id,
                                        final BaseVolley.ResponseListener<OrderMainDetail> l) {
        if (!baseVolley.validateUser(user)) {
            l.onErrorResponse(new VolleyError(401));
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("order_code",code);
        params.put("order_id",id);
        params.put("api_type","1");
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);

        String url = Const.ServerUrl.ORDERDETAIL;
        baseVolley.performGetRequest(BaseVolley.getParams(url, params), l, OrderMainDetail.class);
    }

    /**
     * Posts an apply action on an order, with doctor_uid taken from ids and the patient id taken
     * from the stored user.
     */
    public void orderaction(String order_id, String reason_id, String reasons_reject,
                             String ids, final BaseVolley.ResponseListener<OrderAction> l) {
        if (!baseVolley.validateUser(user)) {
            l.onErrorResponse(new VolleyError(401));
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", "apply");
        params.put("patient_uid", user.patient_uid);
        params.put("order_id", order_id);
        params.put("doctor_uid",ids);
        // Each optional reason is added only when StringUtils.isNotEmptyWithTrim accepts it;
        // otherwise its key is left out of the request entirely instead of being sent blank.
        if(StringUtils.isNotEmptyWithTrim(reason_id)){
            params.put("reasid",reason_id);
        }

        if(StringUtils.isNotEmptyWithTrim(reasons_reject)){
            params.put("reasonsreject",reasons_reject);
        }

        params.put("api_type", "1");
        params.put("oauth_token", user.oauthToken);
        params.put("oauth_token_secret", user.oauthTokenSecret);

        String url = Const.ServerUrl.ORDERACTION;
        baseVolley.performPostRequest(url, params, l, OrderAction.class);
    }
}
