/*
 * Holds the four risk fields severity, spo2_min, pause_maxtime and pulse_summary, each as a plain
 * string with no parsing.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class RiskMessageData implements Serializable {
	public String severity; // patientInfo_riskmessage_severity_yellow,
	public String spo2_min; // patientInfo_riskmessage_spo2min_lt92
	public String pause_maxtime; // patientInfo_riskmessage_pausemaxtime_gt15s
	public String pulse_summary; // patientInfo_riskmessage_pulsesummary_four
}
