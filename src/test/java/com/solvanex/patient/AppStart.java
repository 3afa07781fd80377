/*
 * Has one test that starts a PatientServer, sets BaseVolley's server property to its URL and then
 * launches SplashActivity. After idling the main looper it picks the showing dialog's window if
 * there is one and otherwise the activity's window. printTexts walks that view tree recursively,
 * and writePng draws it into a bitmap. The server is stopped in finally, even when launching
 * fails.
 */
package com.solvanex.patient;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvanex.patient.net.BaseVolley;
import com.solvanex.standin.PatientServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): plays the device's part, starting the app from Oranger and its
 * launcher activity with the server's stand-in up, then prints the screen that is up with its
 * visible texts and writes a PNG of it to target/screen.png. Surefire does not run it with the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        PatientServer server = PatientServer.start();
        // Set before the activity is built, so requests made during start-up already go to the
        // local server.
        System.setProperty(BaseVolley.SERVER_PROPERTY, server.url());
        try {
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Runs work posted during setup, such as showing a dialog, before the screen is
            // inspected.
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that exists but is no longer showing falls back to the activity window.
            View screen = dialog != null && dialog.isShowing()
                    ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            System.out.println("Screen: " + (dialog != null && dialog.isShowing()
                    ? dialog.getClass().getSimpleName() + " over " : "") + activity.getClass().getSimpleName());
            printTexts(screen);
            writePng(screen, new File("target/screen.png"));
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown is false if the view or any of its ancestors is hidden, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews are left out of the printed list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View view, File file) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // still gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
