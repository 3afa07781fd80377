/*
 * Serializable record of a doctor and the patient's relationship with them, filled through Gson.
 * @SerializedName maps the JSON keys expired_time, appointed_time, im_nickname and im_username
 * onto differently named fields, and every other field uses its own name as the key. The class has
 * no methods, so callers read and write the public fields directly.
 */
package com.solvanex.patient.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DoctorData implements Serializable {
	/**
	 * Values 0, 1 and 2 match the codes noted for appointedstatus, and -1 is an extra idle value.
	 * Nothing in this class uses these constants.
	 */
	public static final int STATUS_IDEL = -1;
	public static final int STATUS_VALIDATION = 0;
	public static final int STATUS_ADDED = 1;
	public static final int STATUS_REFUSED = 2;
	/**
	 * A fixed serialVersionUID lets previously serialized instances still deserialize after
	 * compatible field changes.
	 */
	private static final long serialVersionUID = -1220212509404596354L;

	public String uid;
	public String doctor_uid;
	public String doctor_uuid;
	public String photoUrls;
	//医生编号
	public String sid;

	public String comment;
	public String content;
	public String patient_uuid;
	public String patient_id;
	//医生关系状态  1:医生已接受 2：医生拒绝
	public String status;
	@SerializedName("expired_time")
	public long expiredTime;

	public String name;
	public String title;
	@SerializedName("appointed_time")
	public long appointmentTime;// appointment
	public String address;
	public String order_id;
	public String doctor_name;//医生名字
	public String hospital_name;//医院
	public String grade;//级别

	//0-未验证1-已添加2-已拒绝
    public int appointedstatus;
    public int friendstatus;
	public String logoUrl;
	public String department;
	/**
	 * Nickname and username come from the im_ keys, while im_password has no annotation and keeps
	 * its JSON name as written.
	 */
	@SerializedName("im_nickname")
	public String imNick;

	@SerializedName("im_username")
	public String userName;
    public String im_password;
	public String avatar;
	public String specialityList;
	public String speciality;
	public String worktime;

	//联系电话
	public String mobile;

	//联系邮箱
	public String email;

}
