// Plain stand-in written for this project for the Hyphenate customer-service (helpdesk) SDK,
// which the app uses for its customer-service chat sign-in, chat screen intents and push.
package com.hyphenate.helpdesk.easeui.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hyphenate.helpdesk.model.VisitorInfo;

/**
 * Builds the intent that opens the chat screen (the target class) with the service IM number,
 * visitor info and the caller's bundle as extras under the EXTRA_ keys.
 */
public class IntentBuilder {
    public static final String EXTRA_SERVICE_IM_NUMBER = "service_im_number";
    public static final String EXTRA_VISITOR_INFO = "visitor_info";
    public static final String EXTRA_BUNDLE = "bundle";

    private final Context context;
    private Class<?> targetClass;
    private String serviceIMNumber;
    private VisitorInfo visitorInfo;
    private Bundle bundle;

    public IntentBuilder(Context context) {
        this.context = context;
    }

    public IntentBuilder setTargetClass(Class<?> targetClass) {
        this.targetClass = targetClass;
        return this;
    }

    public IntentBuilder setServiceIMNumber(String serviceIMNumber) {
        this.serviceIMNumber = serviceIMNumber;
        return this;
    }

    public IntentBuilder setVisitorInfo(VisitorInfo visitorInfo) {
        this.visitorInfo = visitorInfo;
        return this;
    }

    public IntentBuilder setBundle(Bundle bundle) {
        this.bundle = bundle;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, targetClass);
        intent.putExtra(EXTRA_SERVICE_IM_NUMBER, serviceIMNumber);
        if (visitorInfo != null) {
            intent.putExtra(EXTRA_VISITOR_INFO, visitorInfo);
        }
        if (bundle != null) {
            intent.putExtra(EXTRA_BUNDLE, bundle);
        }
        return intent;
    }
}
