/*
 * Serializable IM account record whose fields map from the im_username, im_nickname and
 * im_password JSON keys through @SerializedName.
 */
package com.solvanex.patient.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IMUser implements Serializable{
	 public String uid;
	 @SerializedName("im_username")
	 public String imUserName;
	 @SerializedName("im_nickname")
	 public String imNickName;
	 @SerializedName("im_password")
	 public String imPassword;
	 
	 /**
	  * Returns empty when uid, user name or password is null or zero-length; a string of spaces
	  * counts as present. The nickname is not required.
	  */
	 public boolean isEmpty(){
		 return TextUtils.isEmpty(uid) || TextUtils.isEmpty(imUserName) || TextUtils.isEmpty(imPassword);
	 }
}
