package com.solvanex.patient.activity.MyCash.CashData;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Signed payment parameters returned when an order is generated; they are handed to the WeChat pay
 * request unchanged.
 */
public class Cashgenorder implements Serializable {
    public String appid;
    public String partnerid;
    public String prepayid;
    /**
     * Maps JSON "package", which cannot be a Java field name.
     */
    @SerializedName("package")
    public String packageValue;
    public String noncestr;
    public String timestamp;
    /**
     * The fields are signed together, so every value must pass on exactly as received.
     */
    public String sign;
}
