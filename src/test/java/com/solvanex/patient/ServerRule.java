package com.solvanex.patient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solvanex.patient.activity.mcenter.LoginActivity;
import com.solvanex.patient.net.BaseVolley;
import com.solvanex.standin.PatientServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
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

    /** Registers an account, logs in with it through LoginActivity and returns the main screen that opens. */
    public MainActivity login(String mobile, String password) throws InterruptedException {
        server.addAccount(mobile, password, mobile);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.account_edit)).setText(mobile);
        ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        ((CheckBox) activity.findViewById(R.id.i_agree)).setChecked(true);
        activity.findViewById(R.id.login_button).performClick();
        waitFor(activity::isFinishing);
        return startNext(activity);
    }

    /** Starts, as Android would, the activity that from asked to start last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> screen = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(screen, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds: Volley answers from its own threads. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
