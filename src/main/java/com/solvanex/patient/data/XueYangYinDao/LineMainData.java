/*
 * Wraps a single data string.
 */
package com.solvanex.patient.data.XueYangYinDao;

public class LineMainData {
    public String data;
}
