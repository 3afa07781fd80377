/*
 * Gson maps the JSON keys 1, 2 and 3 to the fields one, two and three, because Java names cannot
 * start with a digit.
 */
package com.solvanex.patient.activity.mcenter.Data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MyHealthOption implements Serializable {

    @SerializedName("1")
    public MyHealthOptionItem one;

    @SerializedName("2")
    public MyHealthOptionItem two;
    @SerializedName("3")
    public MyHealthOptionItem three;

}
