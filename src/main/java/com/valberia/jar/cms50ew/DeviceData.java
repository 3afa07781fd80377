package com.valberia.jar.cms50ew;

/**
 * Holder that DevicePackManager keeps for the device as a whole; nothing is read from it yet.
 */
public class DeviceData {
}
