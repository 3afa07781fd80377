/*
 * Holds a report's status, type, service_id and id, all as strings.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class Report implements Serializable {
	public String status; // 1 可查看,0 不可查看
	public String type;
	public String service_id;
	public String id;
}
