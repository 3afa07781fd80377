/*
 * Holds an image string with a code and a key.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class VerifyImageData implements Serializable{

    public String image;
    public int code;
    public String key;
}
