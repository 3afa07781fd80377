/*
 * Carries the result of a call: a numeric code, an error message and a SuccessResult with device
 * details, each set and read through plain accessors with no checks.
 */
package com.cynenix.micms.bean;

public class CallResult {

    private int mCode;
    private String mErrorMsg;
    private SuccessResult mSuccessResult;

    public int getCode() {
        return mCode;
    }

    public void setCode(int pCode) {
        this.mCode = pCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public void setErrorMsg(String pErrorMsg) {
        this.mErrorMsg = pErrorMsg;
    }

    public SuccessResult getSuccessResult() {
        return mSuccessResult;
    }

    public void setSuccessResult(SuccessResult pSuccessResult) {
        this.mSuccessResult = pSuccessResult;
    }

}
