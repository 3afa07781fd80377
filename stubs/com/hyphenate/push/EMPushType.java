// Plain stand-in written for this project for the Hyphenate customer-service (helpdesk) SDK,
// which the app uses for its customer-service chat sign-in, chat screen intents and push.
package com.hyphenate.push;

/**
 * Push service that reported an error. No push service is present here, so no constants are
 * needed.
 */
public enum EMPushType {
}
