/*
 * Holds one department's id, status, name, phone, grade, content and address.
 */
package com.solvanex.patient.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DepartmentData implements Serializable{

	/**
	 * Gson reads id from the JSON key code.
	 */
	@SerializedName("code")
	public String id;
	
	public int status;
	public String name;
	public String phone;
	public String grade;
	public String content;
	public String address;
	
}
