/*
 * Holds a tag's id, name and its selection flag as a string.
 */
package com.solvanex.patient.data;

public class TagData {
	public String id;
	public String name;
	public String isselect;
}
