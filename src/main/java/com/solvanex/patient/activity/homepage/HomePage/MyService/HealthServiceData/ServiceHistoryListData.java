package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

/**
 * One entry of the service history list. ctime is in seconds; an entry with id 0 and ctime 0 is
 * used by the lists as a group header.
 */
public class ServiceHistoryListData {
    /**
     * An id of 0 together with a ctime of 0 marks a group header, not a record.
     */
    public int id; // 记录ID
    public int type; // 1滴定数据 2回访数据
    public long ctime; // 创建时间 (秒)
}
