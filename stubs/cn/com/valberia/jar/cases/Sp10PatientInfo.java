/*
 * Stand-in, written for this project, for the SP10 spirometer maker's library (not in the tree and
 * served by no registry): the patient data that the spirometer stores with a test, as
 * com.example.sp10value.DevicePackManager reads it. Only the members that DeviceDetailSP10Activity
 * reads.
 */
package cn.com.valberia.jar.cases;

public class Sp10PatientInfo {
    /** When the test was blown, by the spirometer's clock: two-digit year, month 1 to 12. */
    public int mYear;
    public int mMonth;
    public int mDay;
    public int mHour;
    public int mMin;
    public int mSecond;
    /** Taken after a bronchodilator. */
    public boolean mMedication;
    public boolean mSmoke;
    /** The predicted-value standard chosen on the spirometer. */
    public int mStandard;
    /** The test's number on the spirometer. */
    public int mCaseID;
}
