/*
 * Wraps one Diagnosis object.
 */
package com.solvanex.patient.data.XueYangYinDao;

public class Report_diagnostic {
    public Diagnosis diagnosis;
}
