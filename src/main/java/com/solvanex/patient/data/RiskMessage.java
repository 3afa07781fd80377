/*
 * Four risk summary strings, plus a nested RiskMessageData that uses the same four field names.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class RiskMessage implements Serializable {
	public String severity;
	public String spo2_min;
	public String pause_maxtime;
	public String pulse_summary;
	public RiskMessageData risk_message;
}
