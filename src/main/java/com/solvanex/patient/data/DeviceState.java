/*
 * Serializable holder of a device state's id, name and logo URL.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class DeviceState implements Serializable {
    public int id;
    public String name;
    public String logoUrl;
}
