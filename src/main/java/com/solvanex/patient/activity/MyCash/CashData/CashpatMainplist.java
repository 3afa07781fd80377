/*
 * Page of order rows from getMyDevList, with the total count as text.
 */
package com.solvanex.patient.activity.MyCash.CashData;

import java.io.Serializable;

public class CashpatMainplist implements Serializable {
    public Cashpatplist[] plist;
    public String count;
}
