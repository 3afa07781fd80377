/*
 * Reports a device time operation's success and message, and a device time given as a string.
 */
package com.cynenix.micms.interfaces;

public interface IDeviceTimeListener {
    void operatorResult(boolean isSuccess, String msg);

    void deviceTime(String data);
}
