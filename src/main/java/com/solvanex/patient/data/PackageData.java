/*
 * Holds the package name, version code and name, and the first-install and last-update times as a
 * plain bean, with a getter and a setter for each field and a presence test.
 */
package com.solvanex.patient.data;

import android.text.TextUtils;

/**
 * The app's own package information, recorded at launch and cached in LocalConfig.
 */
public class PackageData {

    /**
     * The only field isEmpty() looks at. A record with a name but version code 0 and no times
     * still counts as present.
     */
    private String packageName;
    /**
     * An int that defaults to 0 when it was never set, and isEmpty() does not notice that.
     */
    private int versionCode;
    private String versionName;
    private long firstInstallTime;
    private long lastUpdateTime;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public void setFirstInstallTime(long firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * Nothing usable is stored when the package name is null or "".
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(packageName);
    }
}
