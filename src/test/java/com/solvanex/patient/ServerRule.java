package com.solvanex.patient;

import com.solvanex.patient.net.BaseVolley;
import com.solvanex.standin.PatientServer;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

/** Runs the server's stand-in for one test and points the app at it. */
public class ServerRule extends ExternalResource {
    public PatientServer server;

    @Override
    protected void before() throws Exception {
        server = PatientServer.start();
        System.setProperty(BaseVolley.SERVER_PROPERTY, server.url());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(BaseVolley.SERVER_PROPERTY);
    }

    /** Runs the main looper until the condition holds: Volley answers from its own threads. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
