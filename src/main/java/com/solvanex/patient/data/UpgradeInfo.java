/*
 * Describes an available app update with its name, description, version, download address and
 * force-update flag.
 */
package com.solvanex.patient.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 系统更新数据ModeL
 */
public class UpgradeInfo implements Serializable {

    public String name;
    public String description;
    /**
     * Gson reads the JSON key "version" into versionName.
     */
    @SerializedName("version")
    public String versionName;
    public int versionCode;
    public String downloadUrl;
    public String forceupdate;

}
