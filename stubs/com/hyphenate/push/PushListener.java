// Plain stand-in written for this project for the Hyphenate customer-service (helpdesk) SDK,
// which the app uses for its customer-service chat sign-in, chat screen intents and push.
package com.hyphenate.push;

/**
 * Told about push service errors.
 */
public interface PushListener {
    void onError(EMPushType pushType, long errorCode);
}
