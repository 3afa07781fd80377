package com.solvanex.patient;

/**
 * Robolectric's test application for Oranger (found by its name): the same app, except that
 * onTerminate, which Robolectric calls after every test but a device practically never does, does
 * not end the JVM with System.exit.
 */
public class TestOranger extends Oranger {
    /**
     * Does not call super, so Oranger's onTerminate never runs in a test.
     */
    @Override
    public void onTerminate() {
    }
}
