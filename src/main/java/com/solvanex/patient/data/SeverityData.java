/*
 * Severity described by a name, a degree level, its title, description and color, all as strings.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class SeverityData implements Serializable {
	public String name;
	public String degree_title;
    public String degree_description;// "未见呼吸暂停",
    public String degree; // "level0"
    public String degree_color;// "Green",
}
