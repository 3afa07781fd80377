package com.solvanex.patient.activity.MyCash.CashData;

import java.io.Serializable;

/**
 * The patient's rented device count and total deposit amount, both kept as text as received.
 */
public class Deviceequ implements Serializable {
    /**
     * Both are Strings, so parse them before comparing or summing.
     */
    public String count; // 设备数量
    public String allamount; // 押金总额

    public String getCount() {
        return count;
    }
}
