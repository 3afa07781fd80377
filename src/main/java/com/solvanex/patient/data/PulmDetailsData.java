/*
 * Serializable wrapper that holds a single PulmItemsData under the field items.
 */
package com.solvanex.patient.data;

import java.io.Serializable;

public class PulmDetailsData implements Serializable {
    public PulmItemsData items;
}
