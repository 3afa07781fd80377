/*
 * Wraps a single Diagnosis under the field diagnosis.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ReportDiagnostic implements Serializable {
    public Diagnosis diagnosis;
}
