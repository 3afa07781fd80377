package com.solvanex.patient.data;

import java.io.Serializable;

public class Calendar implements Serializable{

	public String id;
	public String service_id; //服务ID
	public String uid; //用户ID
	public String day; // 日期
	public String start_time; //服务开始时间
	public String end_time; //服务结束时间
	public String ts_index; // 时间索引
	public String type; //服务类型
	public String price; //服务价格
	public String location; // 服务地址
	public String status; //服务状态
	public String mtime;
	public String is_del;
	public long ctime;
	
}
