/*
 * Serializable district tree node holding code, name and childs. toString returns only the name.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class DistrictData implements Serializable {
	public String code;
	public String name;
	public DistrictData[] childs;
	@Override
	public String toString() {
		return name;
	}
}
