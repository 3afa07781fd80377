/*
 * One item's name, value, unit, result label and trends, all kept as strings.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class SpoItemsDetailData implements Serializable {
    public String name;
    public String value;
    public String unit;
    public String result; // low,high,normal
    public String trends;
}
