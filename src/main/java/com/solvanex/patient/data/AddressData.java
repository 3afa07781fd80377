/*
 * Pairs a title with content text for one address entry.
 */
package com.solvanex.patient.data;

public class AddressData {
	public String title;
	public String content;
}
