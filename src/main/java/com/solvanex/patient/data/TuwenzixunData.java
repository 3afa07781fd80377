/*
 * Holds one consultation record's times, doctor details, ids and status, all kept as strings.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class TuwenzixunData implements Serializable {

    public String start_time;
    public String doctor_name;
    public String logoUrl;
    public String cid;
    public String ctime;
    public String doctor_uid;
    public String mtime;
    public String status;
    public String hxcg_id;
}
