/*
 * Holds a pair of float values, a high and a low.
 */
package com.solvanex.patient.data;

public class TempInfo {
    public float highvalue;
    public float lowvalue;
}
