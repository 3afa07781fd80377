package com.solvanex.patient.activity.MyCash.CashData;

import java.io.Serializable;

/**
 * Response of an order action such as a refund request; only the result code is read.
 */
public class OrderAction implements Serializable {
}
