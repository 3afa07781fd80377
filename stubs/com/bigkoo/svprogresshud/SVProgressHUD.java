// Plain stand-in written for this project for the SVProgressHUD Android library, which the app
// uses for its progress, info, success and error HUDs. Here each HUD is a plain
// android.app.ProgressDialog (progress) or a message-only android.app.AlertDialog (info, success,
// error, dismissed after a delay), kept per Context so that isShowing and dismiss work per screen.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static HUD keyed by Context: at most one HUD per Context, a new one replacing the old. The show
 * methods must be called on the UI thread with an Activity context.
 */
public class SVProgressHUD {
    /**
     * How long info and success messages stay when no duration is given, in ms.
     */
    private static final long DEFAULT_DURATION = 2000L;

    /**
     * Both weak, so a HUD never keeps its activity alive; a showing dialog is held by its window.
     */
    private static final Map<Context, WeakReference<Dialog>> HUDS = new WeakHashMap<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private SVProgressHUD() {
    }

    /**
     * Shows an indeterminate progress HUD with the status until dismiss is called.
     */
    public static void showWithStatus(Context context, String status) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(status);
        show(context, dialog);
    }

    public static void showInfoWithStatus(Context context, String status) {
        showInfoWithStatus(context, status, DEFAULT_DURATION);
    }

    /**
     * Shows the status for duration ms.
     */
    public static void showInfoWithStatus(Context context, String status, long duration) {
        showMessage(context, status, duration);
    }

    public static void showSuccessWithStatus(Context context, String status) {
        showMessage(context, status, DEFAULT_DURATION);
    }

    /**
     * Shows the error status for duration ms.
     */
    public static void showErrorWithStatus(Context context, String status, long duration) {
        showMessage(context, status, duration);
    }

    /**
     * Whether a HUD of this Context is on screen.
     */
    public static synchronized boolean isShowing(Context context) {
        Dialog dialog = get(context);
        return dialog != null && dialog.isShowing();
    }

    /**
     * Dismisses the HUD of this Context, if any.
     */
    public static synchronized void dismiss(Context context) {
        WeakReference<Dialog> ref = HUDS.remove(context);
        Dialog dialog = ref != null ? ref.get() : null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static synchronized void show(Context context, Dialog dialog) {
        dismiss(context);
        HUDS.put(context, new WeakReference<>(dialog));
        dialog.show();
    }

    private static Dialog get(Context context) {
        WeakReference<Dialog> ref = HUDS.get(context);
        return ref != null ? ref.get() : null;
    }

    private static void showMessage(final Context context, String status, long duration) {
        final Dialog dialog = new AlertDialog.Builder(context).setMessage(status).create();
        show(context, dialog);
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (SVProgressHUD.class) {
                    // Only when no newer HUD replaced this one.
                    if (get(context) != dialog) {
                        return;
                    }
                    // The activity may be gone by the time the message ends, its windows with it,
                    // so there is nothing left to dismiss.
                    if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                        HUDS.remove(context);
                    } else {
                        dismiss(context);
                    }
                }
            }
        }, duration);
    }
}
