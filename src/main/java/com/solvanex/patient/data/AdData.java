/*
 * Holds one advertisement record with its picture set, link, text and title, and reports whether
 * the record is unset.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class AdData implements Serializable{
	public int id;
	public BannerData pictures;
	public String url;
	public String content;
	public String title;
	
	/**
	 * A non-positive id, including the default 0 of a freshly built object, marks the record as
	 * empty.
	 */
	public boolean isEmpty() {
		return id <= 0;
	}
	
}
