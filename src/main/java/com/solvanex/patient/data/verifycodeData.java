/*
 * Holds a code string and a valid flag as a string.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class verifycodeData implements Serializable {

    public String code;
    public String valid;
}
