/*
 * Gates two actions of ChildDashboardActivity, screenShot and share, behind the same pair of
 * external-storage permissions. Each WithPermissionCheck method runs its action at once when both
 * permissions are held. Otherwise it either hands the activity a PermissionRequest through OnShow
 * so it can explain first, or asks the system directly. The activity must forward the system's
 * answer to onRequestPermissionsResult, which matches it by request code and then runs the action
 * or calls OnNeverAsk or OnDenied.
 */
package com.solvanex.patient.activity.myreport;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ChildDashboardActivityPermissionsDispatcher {

    /**
     * Request codes tie a system permission reply back to the action that asked for it; the two
     * values must differ, or onRequestPermissionsResult would send a reply down the wrong branch.
     */
    private static final int REQUEST_SCREENSHOT = 4;

    private static final int REQUEST_SHARE = 5;

    private static final String[] PERMISSION_SCREENSHOT = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_SHARE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private ChildDashboardActivityPermissionsDispatcher() {
    }

    static void screenShotWithPermissionCheck(ChildDashboardActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCREENSHOT)) {
            target.screenShot();
        } else {
            // True when the user denied before without choosing never-ask, so the activity gets a
            // chance to show a rationale; the wrapped request later resumes or cancels the flow.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCREENSHOT)) {
                target.OnShow(new ChildDashboardActivityScreenShotPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
            }
        }
    }

    static void shareWithPermissionCheck(ChildDashboardActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHARE)) {
            target.share();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHARE)) {
                target.OnShow(new ChildDashboardActivitySharePermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
            }
        }
    }

    /**
     * Codes other than REQUEST_SCREENSHOT and REQUEST_SHARE fall to the default branch and are
     * ignored, so other requests the activity makes pass through untouched.
     */
    static void onRequestPermissionsResult(ChildDashboardActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SCREENSHOT:
                // Passes only if every entry in grantResults is granted; for example, read granted
                // but write denied counts as a denial.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.screenShot();
                } else {
                    // After a denial, a missing rationale means the user chose never-ask, so
                    // OnNeverAsk is called; otherwise the denial is reported as a plain OnDenied.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCREENSHOT)) {
                        target.OnNeverAsk();
                    } else {
                        target.OnDenied();
                    }
                }
                break;
            case REQUEST_SHARE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.share();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHARE)) {
                        target.OnNeverAsk();
                    } else {
                        target.OnDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so that a rationale prompt outliving the activity does not keep it
     * alive; proceed and cancel do nothing once it has been collected.
     */
    private static final class ChildDashboardActivityScreenShotPermissionRequest implements PermissionRequest {

        private final WeakReference<ChildDashboardActivity> weakTarget;

        private ChildDashboardActivityScreenShotPermissionRequest(ChildDashboardActivity target) {
            this.weakTarget = new WeakReference<ChildDashboardActivity>(target);
        }

        @Override
        public void proceed() {
            ChildDashboardActivity target = weakTarget.get();
            if (target == null) return;
            // Reuses REQUEST_SCREENSHOT so the system's reply comes back through the screenshot
            // branch of onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
        }

        @Override
        public void cancel() {
            ChildDashboardActivity target = weakTarget.get();
            if (target == null) return;
            // Declining the rationale is reported as a plain denial, never as never-ask.
            target.OnDenied();
        }
    }

    /**
     * Mirrors the screenshot request, but proceed asks under REQUEST_SHARE so the reply reaches
     * the share branch.
     */
    private static final class ChildDashboardActivitySharePermissionRequest implements PermissionRequest {

        private final WeakReference<ChildDashboardActivity> weakTarget;

        private ChildDashboardActivitySharePermissionRequest(ChildDashboardActivity target) {
            this.weakTarget = new WeakReference<ChildDashboardActivity>(target);
        }

        @Override
        public void proceed() {
            ChildDashboardActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
        }

        @Override
        public void cancel() {
            ChildDashboardActivity target = weakTarget.get();
            if (target == null) return;
            target.OnDenied();
        }
    }
}
