/*
 * Carries a single integer status identifier.
 */
package com.solvanex.patient.data.Device;

public class DeviceStatus {
    public int status_id;
}
