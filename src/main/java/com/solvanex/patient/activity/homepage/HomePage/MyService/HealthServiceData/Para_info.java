/*
 * Holds ventilator parameter settings, all as strings, with getters and setters. Only
 * ventilation_mode is converted: its getter turns a stored code from "1" to "4" into a mode name.
 * getVentilation_modeIndex turns a name back into the code, which the caller stores through
 * setVentilation_mode.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyService.HealthServiceData;

public class Para_info {
    public String temp_control;
    public String humidity_control;
    public String ventilation_mode;
    /**
     * The pressure limits are kept as the text received, with no parsing or range checks here.
     */
    public String IPAPmax;
    public String EPAPmin;
    public String ps_max;
    public String ps_min;
    public String greatest_pressure;
    public String minimum_pressure;

    public String getTemp_control() {
        return temp_control;
    }

    public void setTemp_control(String temp_control) {
        this.temp_control = temp_control;
    }

    public String getHumidity_control() {
        return humidity_control;
    }

    public void setHumidity_control(String humidity_control) {
        this.humidity_control = humidity_control;
    }

    public String getVentilation_mode() {
        // Unset or unrecognised codes display as CPAP, the same label as "1"; for example, "5"
        // gives "CPAP".
        return "1".equals(ventilation_mode)?"CPAP":"2".equals(ventilation_mode)?"APAP":"3".equals(ventilation_mode)?"AutoB":"4".equals(ventilation_mode)?"BiPAP":"CPAP";
    }
    public String getVentilation_modeIndex(String mode) {
        // Reads its argument, not the field, and returns a code from "1" to "4" for any input. An
        // unknown name such as "Auto" maps to "1".
        return "CPAP".equals(mode)?"1":"APAP".equals(mode)?"2":"AutoB".equals(mode)?"3":"BiPAP".equals(mode)?"4":"1";
    }

    public void setVentilation_mode(String ventilation_mode) {
        this.ventilation_mode = ventilation_mode;
    }

    public String getIPAPmax() {
        return IPAPmax;
    }

    public void setIPAPmax(String IPAPmax) {
        this.IPAPmax = IPAPmax;
    }

    public String getEPAPmin() {
        return EPAPmin;
    }

    public void setEPAPmin(String EPAPmin) {
        this.EPAPmin = EPAPmin;
    }

    public String getPs_max() {
        return ps_max;
    }

    public void setPs_max(String ps_max) {
        this.ps_max = ps_max;
    }

    public String getPs_min() {
        return ps_min;
    }

    public void setPs_min(String ps_min) {
        this.ps_min = ps_min;
    }

    public String getGreatest_pressure() {
        return greatest_pressure;
    }

    public void setGreatest_pressure(String greatest_pressure) {
        this.greatest_pressure = greatest_pressure;
    }

    public String getMinimum_pressure() {
        return minimum_pressure;
    }

    public void setMinimum_pressure(String minimum_pressure) {
        this.minimum_pressure = minimum_pressure;
    }
}
