// Plain stand-in written for this project for the Hyphenate customer-service (helpdesk) SDK,
// which the app uses for its customer-service chat sign-in, chat screen intents and push.
package com.hyphenate.util;

import android.util.Log;

/**
 * SDK logging, delegated to android.util.Log.
 */
public class EMLog {
    private EMLog() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
