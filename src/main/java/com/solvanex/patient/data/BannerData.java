/*
 * Holds small, medium and large image links for one picture.
 */
package com.solvanex.patient.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerData implements Serializable {

	/**
	 * A fixed serialVersionUID keeps Java-serialized instances readable after compatible changes
	 * to the class.
	 */
	private static final long serialVersionUID = -3883220072138637302L;

	public String small;
	public String medium;
	/**
	 * Gson fills large from the JSON key big.
	 */
	@SerializedName("big")
	public String large;
	
}
