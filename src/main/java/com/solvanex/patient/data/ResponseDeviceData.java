/*
 * Holds seven KeyValueData readings, one per named measurement such as pulse, spo2 and bp.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ResponseDeviceData implements Serializable {
	public KeyValueData pulse;
	public KeyValueData spo2;
	public KeyValueData FEV1;
	public KeyValueData FVC;
	public KeyValueData PEF;
	public KeyValueData bp;
	public KeyValueData step;
}
