/*
 * Serializable record of title, content, severity and operator, plus a mcgillscore that defaults
 * to 0 and an optional Cms50SResultData result.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class Diagnosis implements Serializable {
	public String title;
	public String content;
	public int severity;
	public String operator;

	public int mcgillscore = 0;
	public Cms50SResultData result = null;

}
