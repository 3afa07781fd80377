/*
 * Serializable pair of FvcOneDataDetailDiaitemR values, p and r, plus a level string.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class FvcOneDataDetailDiaitem implements Serializable {

	public FvcOneDataDetailDiaitemR p;
	public FvcOneDataDetailDiaitemR r;
	public String level;

}
