/*
 * One service entry: id, name, type, doctor uid and status, all as strings.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ServiceData implements Serializable {
    public String id;
    public String name;
    public String type;
    public String doctor_uid;
    public String status; // "UNKNOWN"
}
