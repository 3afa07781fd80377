/*
 * Holds the three reading blocks as raw encoded strings; the keys inside each sample string match
 * the fields of the matching MyHealthOther*Data class.
 */
package com.solvanex.patient.activity.mcenter.Data;

public class MyHealthOther
{
    /**
     "other": {
     "uid": "6",
     "bloodpressure_data": "a:1:{s:6:\"option\";s:1:\"2\";}",
     "bloodsugar_data": "a:2:{s:13:\"bloodsuger_level\";i:3;s:6:\"option\";i:1;}",
     "bloodfat_data": "a:4:{s:17:\"total_cholesterol\";i:3;s:12:\"triglyceride\";i:3;s:16:\"high_cholesterol\";i:3;s:15:\"low_cholesterol\";i:3;}"
     }*/

    public String uid;
    public String bloodpressure_data;
    public String bloodsugar_data;
    public String bloodfat_data;

}
