/*
 * Wraps an array of ServiceReport entries in the field list.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

public class MainServiceReport {
    public ServiceReport []list;
}
