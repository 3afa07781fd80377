/*
 * Stand-in, written for this project, for the SP10 spirometer maker's library (not in the tree and
 * served by no registry): the results of one test, as com.example.sp10value.DevicePackManager
 * reads them. Only the members that DeviceDetailSP10Activity reads.
 */
package cn.com.valberia.jar.cases;

public class Sp10ParamInfo {
    /** Volumes in litres, flows in litres a second. */
    public double mFVC;
    public double mFEV1;
    public double mPEF;
    public double mFEF25;
    public double mFEF75;
    public double mFEF2575;
    public double mFEF50;
    /** Forced expiratory time, in seconds. */
    public double mFET;
    /** Extrapolated volume and end-of-test volume, in litres. */
    public double mEV;
    public double mEOTV;
    /** Time to the peak flow, in seconds. */
    public double mPEFT;
    /** Samples in the flow curve. */
    public int mLength;
}
