/*
 * Serializable name/value pair of strings, with no behaviour.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class KeyValueData implements Serializable{
    public String name;
    public String value;
}
