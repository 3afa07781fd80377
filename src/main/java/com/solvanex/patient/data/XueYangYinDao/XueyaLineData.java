/*
 * Holds a list of strings in Data, which starts empty rather than null.
 */
package com.solvanex.patient.data.XueYangYinDao;

import java.util.ArrayList;

public class XueyaLineData {

    public ArrayList<String> Data = new ArrayList<>();
}
