/*
 * One named value with its unit, all three kept as strings.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class PulmItemsDetailsData implements Serializable {
    public String name;
    public String value;
    public String unit;
}
