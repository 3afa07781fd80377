/*
 * Plain holder of a single base64-encoded string field, with no behaviour.
 */
package com.solvanex.patient.data;

public class DeviceTestData {

    public String base64;

}
