/*
 * Reply of getMyOrderDetail: one detail object plus its progress entries.
 */
package com.solvanex.patient.activity.MyCash.CashData;

import java.io.Serializable;
import java.util.List;

public class OrderMainDetail implements Serializable{
    public OrderDetail detail;
    public List<ProgressListItem> progress_list;
}
