/*
 * Delivers ECG data for each section, then a final result with a normal flag, sampled voltages, a
 * count and an array of SArrhymiaResult.
 */
package com.cynenix.micms.interfaces;

import com.cynenix.mirhythm.algthm.SArrhymiaResult;

public interface ReportCallBack {
    void sectionResult(short[] sectionEcgData);

    void finalResult(boolean isNormal, short[] sampleVoltage, int count, SArrhymiaResult[] results);
}
