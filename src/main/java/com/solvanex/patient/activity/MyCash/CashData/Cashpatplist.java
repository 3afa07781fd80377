/*
 * One order row inside CashpatMainplist.plist, covering order identity, prepay data, the device
 * and its type, statuses, goods quantities and amounts, and times. Every field is a public String
 * with a matching getter and setter, so direct field access and the accessors reach the same
 * value.
 */
package com.solvanex.patient.activity.MyCash.CashData;

import java.io.Serializable;

public class Cashpatplist implements Serializable {

    /**
     * order_id and order_code share their key names with the parameters that getMyOrderDetail
     * sends.
     */
    public String order_id;

    public String order_code;

    /**
     * The prepay id and its validity time are kept as raw strings; nothing here compares them with
     * is_expire or time_expire, so readers must do that themselves.
     */
    public String prepay_id;

    public String prepay_validtime;

    public String is_expire;

    /**
     * device_id and device_sn use the same key names as the values genorder sends.
     */
    public String device_id;

    public String device_sn;

    /**
     * The three status fields are opaque strings; this class gives their values no meaning, so
     * callers compare them with the codes the server returns.
     */
    public String order_status;

    public String pay_status;

    public String back_status;

    /**
     * Quantity and money fields are strings, so summing or formatting them needs parsing, and an
     * empty or non-numeric value would fail that parse.
     */
    public String goods_number;

    public String degoods_pricesc;

    public String goods_amount;

    public String order_amount;

    /**
     * ctime, time_expire and paytime stay in whatever text form the server sends; no conversion
     * happens in this class.
     */
    public String ctime;

    public String time_expire;

    public String paytime;

    /**
     * device_type_id, device_type_name and rentalprice use the same keys as AddDeviceData, while
     * imgurl is an extra image address for the row.
     */
    public String device_type_id;

    public String device_type_name;

    public String imgurl;

    public String rentalprice;

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getOrder_code() {
        return order_code;
    }

    public void setOrder_code(String order_code) {
        this.order_code = order_code;
    }

    public String getPrepay_id() {
        return prepay_id;
    }

    public void setPrepay_id(String prepay_id) {
        this.prepay_id = prepay_id;
    }

    public String getPrepay_validtime() {
        return prepay_validtime;
    }

    public void setPrepay_validtime(String prepay_validtime) {
        this.prepay_validtime = prepay_validtime;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public void setDevice_sn(String device_sn) {
        this.device_sn = device_sn;
    }

    public String getDevice_type_id() {
        return device_type_id;
    }

    public void setDevice_type_id(String device_type_id) {
        this.device_type_id = device_type_id;
    }

    public String getOrder_status() {
        return order_status;
    }

    public void setOrder_status(String order_status) {
        this.order_status = order_status;
    }

    public String getPay_status() {
        return pay_status;
    }

    public void setPay_status(String pay_status) {
        this.pay_status = pay_status;
    }

    public String getGoods_number() {
        return goods_number;
    }

    public void setGoods_number(String goods_number) {
        this.goods_number = goods_number;
    }

    /**
     * The accessor keeps the field's name exactly as it stands, because each getter and setter
     * here is named after its own field.
     */
    public String getDegoods_pricesc() {
        return degoods_pricesc;
    }

    public void setDegoods_pricesc(String degoods_pricesc) {
        this.degoods_pricesc = degoods_pricesc;
    }

    public String getGoods_amount() {
        return goods_amount;
    }

    public void setGoods_amount(String goods_amount) {
        this.goods_amount = goods_amount;
    }

    public String getOrder_amount() {
        return order_amount;
    }

    public void setOrder_amount(String order_amount) {
        this.order_amount = order_amount;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public String getTime_expire() {
        return time_expire;
    }

    public void setTime_expire(String time_expire) {
        this.time_expire = time_expire;
    }

    public String getPaytime() {
        return paytime;
    }

    public void setPaytime(String paytime) {
        this.paytime = paytime;
    }

    public String getBack_status() {
        return back_status;
    }

    public void setBack_status(String back_status) {
        this.back_status = back_status;
    }

    public String getDevice_type_name() {
        return device_type_name;
    }

    public void setDevice_type_name(String device_type_name) {
        this.device_type_name = device_type_name;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getRentalprice() {
        return rentalprice;
    }

    public void setRentalprice(String rentalprice) {
        this.rentalprice = rentalprice;
    }

    /**
     * Although declared last, these accessors still read and write the public is_expire field near
     * the top.
     */
    public String getIs_expire() {
        return is_expire;
    }

    public void setIs_expire(String is_expire) {
        this.is_expire = is_expire;
    }
}
