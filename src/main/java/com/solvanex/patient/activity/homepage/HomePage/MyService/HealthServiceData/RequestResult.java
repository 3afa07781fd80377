/*
 * Carries a response's int code, a message and its data kept as a string.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

public class RequestResult {
    public int code;
    public String data;
    public String message;
}
