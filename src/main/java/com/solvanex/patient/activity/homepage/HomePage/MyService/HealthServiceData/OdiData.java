/*
 * Pairs a report_time held as a long with a float odi4.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

public class OdiData{
    public long report_time;
    public float odi4;
}
