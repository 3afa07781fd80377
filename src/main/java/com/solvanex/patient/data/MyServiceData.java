/*
 * Serializable account record with Gson mapping for im_nickname and im_username. The type code is
 * held as an int, while the status code is held as a string, so the two are compared differently.
 */
package com.solvanex.patient.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MyServiceData  implements Serializable{
   
    public String oid;
    public String uid;
    
    //类型 1用户 2医生 3管理员
    public int type;
    @SerializedName("im_nickname")
    public String imNickName;

	@SerializedName("im_username")
	public String imUserName;
    public String nickname;
    public String avatar;
    public String mobile;
    public String email;
    
    //有效状态  1有效 0无效
    public String status;

}
