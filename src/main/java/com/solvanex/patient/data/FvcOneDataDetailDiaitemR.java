/*
 * Serializable record of eleven measurement fields, fvc through fet. All are stored as strings, so
 * callers must parse them before doing arithmetic.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class FvcOneDataDetailDiaitemR implements Serializable {

	public String fvc;
	public String fev1;
	public String fef2575;
	public String pef;
	public String peft;
	public String fef25;
	public String fef50;
	public String fef75;
	public String ev;
	public String eotv;
	public String fet;

}
