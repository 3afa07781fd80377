/*
 * Wraps a single caseid string in a serializable object.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class NewResponseDeviceData implements Serializable {
    public String caseid;
}
