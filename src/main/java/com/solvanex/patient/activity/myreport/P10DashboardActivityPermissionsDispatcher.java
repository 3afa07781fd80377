/*
 * Runs screenShot and share on P10DashboardActivity only once both storage permissions are held.
 * Each entry point runs the action at once if they are granted. If a rationale is due, it hands
 * OnShow a PermissionRequest; otherwise it asks the system with its own request code. The answer
 * returns through the activity's onRequestPermissionsResult, which forwards it here to run the
 * action or a denial handler.
 */
package com.solvanex.patient.activity.myreport;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class P10DashboardActivityPermissionsDispatcher {
    /**
     * Separate codes 15 and 16 let a result be matched to the action that asked, even though both
     * ask for the same two permissions.
     */
    private static final int REQUEST_SCREENSHOT = 15;

    private static final String[] PERMISSION_SCREENSHOT = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final int REQUEST_SHARE = 16;

    private static final String[] PERMISSION_SHARE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private P10DashboardActivityPermissionsDispatcher() {
    }

    static void screenShotWithPermissionCheck(P10DashboardActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCREENSHOT)) {
            target.screenShot();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCREENSHOT)) {
            target.OnShow(new P10DashboardActivityScreenShotPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
        }
    }

    static void shareWithPermissionCheck(P10DashboardActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHARE)) {
            target.share();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHARE)) {
            target.OnShow(new P10DashboardActivitySharePermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
        }
    }

    static void onRequestPermissionsResult(P10DashboardActivity target, int requestCode,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SCREENSHOT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.screenShot();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target,
                        PERMISSION_SCREENSHOT)) {
                    target.OnNeverAsk();
                } else {
                    target.OnDenied();
                }
                break;
            case REQUEST_SHARE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.share();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target,
                        PERMISSION_SHARE)) {
                    target.OnNeverAsk();
                } else {
                    target.OnDenied();
                }
                break;
            // Codes from other requests are ignored.
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly, so a pending rationale does not keep a finished activity
     * reachable. proceed repeats the system request with code 15 and cancel reports a denial; both
     * do nothing once the activity has been collected.
     */
    private static final class P10DashboardActivityScreenShotPermissionRequest implements PermissionRequest {
        private final WeakReference<P10DashboardActivity> weakTarget;

        private P10DashboardActivityScreenShotPermissionRequest(P10DashboardActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            P10DashboardActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
        }

        @Override
        public void cancel() {
            P10DashboardActivity target = weakTarget.get();
            if (target == null) return;
            target.OnDenied();
        }
    }

    /**
     * Same as the screenshot request, but repeats the request with the share code 16.
     */
    private static final class P10DashboardActivitySharePermissionRequest implements PermissionRequest {
        private final WeakReference<P10DashboardActivity> weakTarget;

        private P10DashboardActivitySharePermissionRequest(P10DashboardActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            P10DashboardActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
        }

        @Override
        public void cancel() {
            P10DashboardActivity target = weakTarget.get();
            if (target == null) return;
            target.OnDenied();
        }
    }
}
