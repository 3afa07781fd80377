/*
 * Holds a value and its t field, both as text.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class Cms50SResultSpo2MinData implements Serializable{

	public String value;
	public String t;

}
