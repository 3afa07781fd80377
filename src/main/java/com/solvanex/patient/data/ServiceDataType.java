/*
 * Wraps a single ServiceData under the field serviceData.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class ServiceDataType implements Serializable {
	public ServiceData serviceData;
}
