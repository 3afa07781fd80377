package com.solvanex.patient.activity.MyCash.CashData;

import java.io.Serializable;

/**
 * One device type available for deposit rental.
 */
public class CashDevList implements Serializable {
    /**
     * Serializable, so an instance can travel in an Intent extra.
     */
    public String device_type_id;
    public String device_type_name;
    public String imgurl;
}
