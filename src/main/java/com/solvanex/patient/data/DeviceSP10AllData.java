/*
 * Wraps a single DeviceSP10Data under the field name plum.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class DeviceSP10AllData implements Serializable {

	public DeviceSP10Data plum;

}
