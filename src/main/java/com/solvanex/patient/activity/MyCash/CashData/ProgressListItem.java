/*
 * One progress entry of an order, holding order_id and back_order_id with a status and time.
 */
package com.solvanex.patient.activity.MyCash.CashData;

import java.io.Serializable;

public class ProgressListItem implements Serializable{
    public String id;
    public String ctime;
    public String order_id;
    public String back_order_id;
    public String status;
}
