package com.solvanex.patient.widget.TagFlow;

/**
 * Type of an adapter of a FlowTagLayout's tags.
 */
public interface TagAdapter<T> {
}
