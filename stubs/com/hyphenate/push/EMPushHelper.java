// Plain stand-in written for this project for the Hyphenate customer-service (helpdesk) SDK,
// which the app uses for its customer-service chat sign-in, chat screen intents and push.
// No push service runs here, so the listener is kept but never called.
package com.hyphenate.push;

/**
 * Process-wide holder of the push error listener.
 */
public class EMPushHelper {
    private static final EMPushHelper INSTANCE = new EMPushHelper();

    private PushListener pushListener;

    private EMPushHelper() {
    }

    public static EMPushHelper getInstance() {
        return INSTANCE;
    }

    public void setPushListener(PushListener pushListener) {
        this.pushListener = pushListener;
    }
}
