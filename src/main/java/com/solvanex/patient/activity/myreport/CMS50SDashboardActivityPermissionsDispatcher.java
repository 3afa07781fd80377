/*
 * Makes the CMS50S dashboard's screenshot and share actions wait for runtime storage permissions.
 * A check method runs the action directly when read and write storage are granted; if not, it
 * either passes a request object to OnShow so the activity can explain first, or asks the system
 * at once under a request code. The activity has to route the system's reply into
 * onRequestPermissionsResult, where the code picks which action reruns or whether OnDenied or
 * OnNeverAsk is called. Pending request objects keep only a weak reference to the activity.
 */
package com.solvanex.patient.activity.myreport;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CMS50SDashboardActivityPermissionsDispatcher {

    /**
     * The screenshot and share paths ask for identical permissions, yet each result branch checks
     * its own array.
     */
    private static final String[] PERMISSION_SCREENSHOT = new String[] {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    
    /**
     * Codes 2 and 3 differ from the 0 and 1 of the report dispatcher; a reply with any code other
     * than these two is ignored here.
     */
    private static final int REQUEST_SCREENSHOT = 2;
    
    private static final String[] PERMISSION_SHARE = new String[] {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    
    private static final int REQUEST_SHARE = 3;
    
    private CMS50SDashboardActivityPermissionsDispatcher() {
    }

    static void screenShotWithPermissionCheck(CMS50SDashboardActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCREENSHOT)) {
            target.screenShot();
        } else {
            // True when the user has refused before but not chosen never ask again; the activity
            // then shows its explanation and calls proceed or cancel.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCREENSHOT)) {
                target.OnShow(new CMS50SDashboardActivityScreenShotPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
            }
        }
    }

    static void shareWithPermissionCheck(CMS50SDashboardActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHARE)) {
            target.share();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHARE)) {
                target.OnShow(new CMS50SDashboardActivitySharePermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
            }
        }
    }

    /**
     * Both permissions must come back granted for the action to run, since verifyPermissions fails
     * on any refused entry.
     */
    static void onRequestPermissionsResult(CMS50SDashboardActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
                case REQUEST_SCREENSHOT:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.screenShot();
                } else {
                    // Checked after the refusal: if no rationale is now due, the user has blocked
                    // further prompts, so OnNeverAsk is chosen.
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
     * Lets the activity continue or abandon the screenshot request once its explanation has been
     * seen.
     */
    private static final class CMS50SDashboardActivityScreenShotPermissionRequest implements PermissionRequest {
            private final WeakReference<CMS50SDashboardActivity> weakTarget;
            
            private CMS50SDashboardActivityScreenShotPermissionRequest(CMS50SDashboardActivity target) {
                this.weakTarget = new WeakReference<CMS50SDashboardActivity>(target);
            }
            
            @Override
            public void proceed() {
                CMS50SDashboardActivity target = weakTarget.get();
                // A collected activity means there is nothing left to prompt for, so proceed does
                // nothing.
                if (target == null) return;
                ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
            }
            
            @Override
            public void cancel() {
                CMS50SDashboardActivity target = weakTarget.get();
                if (target == null) return;
                // Turning down the explanation is reported through OnDenied, the same as refusing
                // the system prompt.
                target.OnDenied();
            }
            }
            
            /**
             * Mirrors the screenshot request but asks under the share code, so a granted answer
             * reruns share.
             */
            private static final class CMS50SDashboardActivitySharePermissionRequest implements PermissionRequest {
            private final WeakReference<CMS50SDashboardActivity> weakTarget;
            
            private CMS50SDashboardActivitySharePermissionRequest(CMS50SDashboardActivity target) {
                this.weakTarget = new WeakReference<CMS50SDashboardActivity>(target);
            }
            
            @Override
            public void proceed() {
                CMS50SDashboardActivity target = weakTarget.get();
                if (target == null) return;
                ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
            }
            
            @Override
            public void cancel() {
                CMS50SDashboardActivity target = weakTarget.get();
                // Returns early when the activity has already been collected.
                if (target == null) return;
                target.OnDenied();
            }
            }
            }
