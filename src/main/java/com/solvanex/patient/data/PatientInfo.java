package com.solvanex.patient.data;

import java.io.Serializable;

/**
 * Patient details attached to a spirometry record (DeviceDataJar) and to a report list item
 * (AllReportData). Serializable because both holders travel in Intents.
 */
public class PatientInfo implements Serializable {

}
