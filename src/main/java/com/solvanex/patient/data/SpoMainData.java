/*
 * Main summary value: strings for name, value, unit, result and color, plus a float odi4.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class SpoMainData implements Serializable {
    public String name;
    public float odi4;
    public String value;
    public String unit;
    public String result; // low,high,normal
    public String result_color;
}
