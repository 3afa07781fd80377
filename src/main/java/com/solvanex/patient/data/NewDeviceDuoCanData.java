/*
 * Serializable pair of head and chest data objects. Each is created at construction, so neither
 * starts out null.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class NewDeviceDuoCanData implements Serializable{
	public NewDeviceDuoCanHeadData Head = new NewDeviceDuoCanHeadData();
	public NewDeviceDuoCanIChestData Chest = new NewDeviceDuoCanIChestData();

	public NewDeviceDuoCanData(){

	}

}
