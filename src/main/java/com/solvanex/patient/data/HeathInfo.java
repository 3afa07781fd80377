/*
 * Serializable record mapped by Gson, with the JSON key publish_time read into publishTime and the
 * other keys matching the field names.
 */
package com.solvanex.patient.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HeathInfo implements Serializable{

	private static final long serialVersionUID = -7499532310815677575L;
	public String content;
	public String title;
	@SerializedName("publish_time")
	public long publishTime;
	public int id;
	public int comment;
	public int like;
	public int clicked;
	public String url;
	public BannerData pictures;
	

	
	/**
	 * Treats any non-positive id as empty, including the default 0 of an instance that was never
	 * filled.
	 */
	public boolean isEmpty(){
		return (id<=0);
	}
}
