/*
 * Stand-in, written for this project, for the SP10 spirometer maker's library (not in the tree and
 * served by no registry): one test read off the spirometer, an element of
 * com.example.sp10value.DevicePackManager.mDeviceDataJarsList. Only the members that
 * DeviceDetailSP10Activity reads.
 */
package cn.com.valberia.jar.cases;

public class Sp10DataJar {
    public Sp10PatientInfo mPatientInfo;
    public Sp10ParamInfo mParamInfo;
    /** The flow curve as the spirometer sampled it, in 0.01 L/s; expiration is positive. */
    public int[] mData;
    /** Per sample: the volume breathed out since the start (litres), the time (seconds), the flow (L/s). */
    public double[] mPtVolume;
    public double[] mPtTime;
    public double[] mPtRate;
}
