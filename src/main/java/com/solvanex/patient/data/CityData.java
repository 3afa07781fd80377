package com.solvanex.patient.data;

import java.io.Serializable;

/**
 * One city of the regional list; area_id is the id the hospital list is requested with.
 */
public class CityData implements Serializable {
    /**
     * Serializable, so a chosen city can be passed in an Intent extra.
     */
    public String area_id; // 城市ID
    public String name; // 城市名
}
