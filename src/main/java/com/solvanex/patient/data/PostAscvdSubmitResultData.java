/*
 * Wraps a single id string in a serializable object.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class PostAscvdSubmitResultData implements Serializable
{
    public String id;
}
