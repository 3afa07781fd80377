/*
 * Dosage, unit and take time of one medicine entry, each held as text.
 */
package com.solvanex.patient.activity.mcenter.Data;

public class TakeData
{
    /**
     * "take_dosage":"1","unit":"片","take_time":["02:35","14:30","16:35"]
     */

    public String take_dosage;
    public String unit;
    public String take_time;

}
