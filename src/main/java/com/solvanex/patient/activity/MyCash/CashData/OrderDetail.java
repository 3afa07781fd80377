package com.solvanex.patient.activity.MyCash.CashData;

import java.io.Serializable;

/**
 * One order with its device and refund details. Every field is text as received; times are
 * timestamps to be formatted by the caller.
 */
public class OrderDetail implements Serializable {
    public String order_id;
    public String device_id;
    public String device_sn;
    public String device_type_id;
    public String device_type_name;
    public String imgurl;
    public String rentalprice;
    public String pay_status;
    public String pay_name;
    public String ctime;
    public String paytime;
    /**
     * Refund status "1" to "6": applied, agreed, refunding, refunded, rejected, failed.
     */
    public String back_status;
    public String back_order_code;
    public String sqctime; // 申请退款时间
}
