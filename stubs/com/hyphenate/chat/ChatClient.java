// Plain stand-in written for this project for the Hyphenate customer-service (helpdesk) SDK,
// which the app uses for its customer-service chat sign-in, chat screen intents and push.
// There is no chat server here: login always succeeds locally (so the app goes on to open its
// chat screen) and only the signed-in state of this process is kept.
package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.Callback;

/**
 * Process-wide chat client that only remembers whether a login succeeded.
 */
public class ChatClient {
    private static final ChatClient INSTANCE = new ChatClient();

    private volatile boolean loggedIn;

    private ChatClient() {
    }

    public static ChatClient getInstance() {
        return INSTANCE;
    }

    /**
     * Whether a login succeeded in this process and was not logged out since.
     */
    public boolean isLoggedInBefore() {
        return loggedIn;
    }

    /**
     * Signs in without a server: marks the client logged in and calls back onSuccess on the
     * calling thread.
     */
    public void login(String userName, String password, Callback callback) {
        loggedIn = true;
        callback.onSuccess();
    }

    /**
     * Signs out; unbindToken has no effect as there is no push token. The callback may be null.
     */
    public void logout(boolean unbindToken, Callback callback) {
        loggedIn = false;
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
