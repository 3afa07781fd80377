/*
 * Plain stand-in, written for this project, for the device manager of FTDI's D2XX Java library
 * (com.ftdi.j2xx), which no registry serves. It lists the USB serial chips that are plugged in
 * (attach/detach, which a test or a device's stand-in calls in place of the USB cable) and opens
 * them; only the members that the app calls are here.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
    private static final List<FT_Device> plugged = new ArrayList<>();
    private static D2xxManager instance;

    public static class D2xxException extends Exception {
        public D2xxException(String message) {
            super(message);
        }
    }

    /** Plugs a chip into the phone's USB port. */
    public static synchronized void attach(FT_Device device) {
        plugged.add(device);
    }

    /** Pulls a chip out: an open handle to it stops working. */
    public static synchronized void detach(FT_Device device) {
        plugged.remove(device);
        device.close();
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (context == null) {
            throw new D2xxException("no context");
        }
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    public int createDeviceInfoList(Context context) {
        synchronized (D2xxManager.class) {
            return plugged.size();
        }
    }

    public FT_Device openByIndex(Context context, int index) {
        synchronized (D2xxManager.class) {
            if (index < 0 || index >= plugged.size()) {
                return null;
            }
            FT_Device device = plugged.get(index);
            device.open();
            return device;
        }
    }
}
