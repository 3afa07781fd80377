/*
 * Serializable holder pairing a device type's numeric id with its name.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class DeviceType implements Serializable {
    public int id;
    public String name;
}
