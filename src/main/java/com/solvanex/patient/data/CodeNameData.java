/*
 * Pairs a code with a name, both as text.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class CodeNameData implements Serializable {

	public String code;
	
	public String name;
	
}
