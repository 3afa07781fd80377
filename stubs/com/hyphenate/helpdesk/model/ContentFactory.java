// Plain stand-in written for this project for the Hyphenate customer-service (helpdesk) SDK,
// which the app uses for its customer-service chat sign-in, chat screen intents and push.
package com.hyphenate.helpdesk.model;

/**
 * Creates the message content objects of the chat SDK.
 */
public class ContentFactory {
    private ContentFactory() {
    }

    /**
     * A new visitor info with the given nick name (null for none).
     */
    public static VisitorInfo createVisitorInfo(String nickName) {
        return new VisitorInfo().nickName(nickName);
    }
}
