package com.solvanex.patient.im;

import android.app.Application;
import android.os.Build;
import android.util.Log;

/**
 * Sets up Huawei (HMS) push for the customer-service IM. HMS push is only offered on Huawei
 * devices, and this build carries no HMS push service, so on such a device it only logs that no
 * push token is registered.
 */
public class HMSPushHelper {
    private static final String TAG = "HMSPushHelper";

    private static HMSPushHelper instance;

    private HMSPushHelper() {
    }

    /**
     * Synchronized, so concurrent first calls still share one instance.
     */
    public static synchronized HMSPushHelper getInstance() {
        if (instance == null) {
            instance = new HMSPushHelper();
        }
        return instance;
    }

    /**
     * Called from Application.onCreate.
     */
    public void initHMSAgent(Application application) {
        // The match ignores case, so "Huawei" and "HUAWEI" both pass; every other maker returns
        // silently.
        if (!"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
            return;
        }
        Log.i(TAG, "HMS push service not available, no push token registered");
    }
}
