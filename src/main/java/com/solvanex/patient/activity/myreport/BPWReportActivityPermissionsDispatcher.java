/*
 * Gates the report screen's screenshot and share actions behind runtime storage permissions. Each
 * check method runs its action at once when both storage permissions are already held; otherwise
 * it either gives the activity a request object through OnShow so it can explain first, or asks
 * the system directly under a request code. The activity must pass the system's answer to
 * onRequestPermissionsResult, which uses that code to rerun the action or report a refusal through
 * OnDenied or OnNeverAsk. The nested request classes hold the activity weakly, so a pending
 * explanation does not keep it from being collected.
 */
package com.solvanex.patient.activity.myreport;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BPWReportActivityPermissionsDispatcher {

    /**
     * Both actions need the same two storage permissions, but each has its own array, which is the
     * one its result branch checks.
     */
    private static final String[] PERMISSION_SCREENSHOT = new String[] {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    
    /**
     * Codes 0 and 1 tell the two flows apart when the answer comes back; any other code falls to
     * the default branch and is ignored.
     */
    private static final int REQUEST_SCREENSHOT = 0;
    
    private static final String[] PERMISSION_SHARE = new String[] {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    
    private static final int REQUEST_SHARE = 1;
    
    private BPWReportActivityPermissionsDispatcher() {
    }

    static void screenShotWithPermissionCheck(BPWReportActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCREENSHOT)) {
            target.screenShot();
        } else {
            // A rationale is due when the user refused before without choosing never ask again, so
            // the activity decides, through proceed or cancel, whether the system prompt appears.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCREENSHOT)) {
                target.OnShow(new BPWReportActivityScreenShotPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
            }
        }
    }

    static void shareWithPermissionCheck(BPWReportActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHARE)) {
            target.share();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHARE)) {
                target.OnShow(new BPWReportActivitySharePermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
            }
        }
    }

    /**
     * verifyPermissions needs every entry in grantResults granted, so refusing only one of the two
     * storage permissions still fails the screenshot.
     */
    static void onRequestPermissionsResult(BPWReportActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
                case REQUEST_SCREENSHOT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.screenShot();
                } else {
                    // After a refusal, a false rationale check means the user chose never ask
                    // again, which gets OnNeverAsk instead of OnDenied.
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
     * Handed to OnShow so the activity can resume or drop the screenshot request after it shows
     * its explanation.
     */
    private static final class BPWReportActivityScreenShotPermissionRequest implements PermissionRequest {
            private final WeakReference<BPWReportActivity> weakTarget;
            
            private BPWReportActivityScreenShotPermissionRequest(BPWReportActivity target) {
                this.weakTarget = new WeakReference<BPWReportActivity>(target);
            }
            
            @Override
            public void proceed() {
                BPWReportActivity target = weakTarget.get();
                // If the activity was collected while the explanation was showing, the request
                // quietly ends.
                if (target == null) return;
                ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
            }
            
            @Override
            public void cancel() {
                BPWReportActivity target = weakTarget.get();
                if (target == null) return;
                // Declining the explanation counts as a plain refusal, never as never ask again.
                target.OnDenied();
            }
            }
            
            /**
             * Same as the screenshot request, but resumes under the share code so the answer
             * reruns share.
             */
            private static final class BPWReportActivitySharePermissionRequest implements PermissionRequest {
            private final WeakReference<BPWReportActivity> weakTarget;
            
            private BPWReportActivitySharePermissionRequest(BPWReportActivity target) {
                this.weakTarget = new WeakReference<BPWReportActivity>(target);
            }
            
            @Override
            public void proceed() {
                BPWReportActivity target = weakTarget.get();
                if (target == null) return;
                ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
            }
            
            @Override
            public void cancel() {
                BPWReportActivity target = weakTarget.get();
                if (target == null) return;
                target.OnDenied();
            }
            }
            }
