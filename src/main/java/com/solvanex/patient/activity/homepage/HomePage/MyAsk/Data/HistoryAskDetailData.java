/*
 * One field of a detail record; the detail adapter shows its title and value, and a unit chosen by
 * its type.
 */
package com.solvanex.patient.activity.homepage.HomePage.MyAsk.Data;

public class HistoryAskDetailData {
    public String name;
    public String key;
    public String value;
    public String title;
    public String type;
    public String unit;
    public String unit_value;
}
