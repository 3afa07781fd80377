// Plain stand-in written for this project for the Hyphenate customer-service (helpdesk) SDK,
// which the app uses for its customer-service chat sign-in, chat screen intents and push.
package com.hyphenate.helpdesk.model;

import java.io.Serializable;

/**
 * Visitor details shown to the customer-service agent; the setters chain. Serializable so that
 * IntentBuilder can pass it to the chat screen.
 */
public class VisitorInfo implements Serializable {
    private String nickName;
    private String phone;
    private String description;

    VisitorInfo() {
    }

    public VisitorInfo nickName(String nickName) {
        this.nickName = nickName;
        return this;
    }

    public VisitorInfo phone(String phone) {
        this.phone = phone;
        return this;
    }

    public VisitorInfo description(String description) {
        this.description = description;
        return this;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhone() {
        return phone;
    }

    public String getDescription() {
        return description;
    }
}
