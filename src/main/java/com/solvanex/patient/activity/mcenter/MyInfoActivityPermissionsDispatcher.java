/*
 * Decides, for MyInfoActivity, whether opening the camera or the gallery can go ahead at once or
 * must first ask for runtime permissions, and routes the system's answer back to the same
 * activity. Each WithPermissionCheck method does one of three things: it calls the action
 * directly, it requests permissions under its own request code, or, for the camera only, it hands
 * a PermissionRequest to the activity so the activity can explain first. The activity must forward
 * its permission results to onRequestPermissionsResult, where the request code is matched back to
 * the action.
 */
package com.solvanex.patient.activity.mcenter;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MyInfoActivityPermissionsDispatcher {

    /**
     * Request codes that onRequestPermissionsResult uses to tell the camera answer from the
     * gallery answer.
     */
    private static final int REQUEST_OPENCAMERA = 11;

    private static final int REQUEST_OPENGALLERY = 12;

    /**
     * The camera path needs all three permissions. The gallery path needs only the two storage
     * permissions.
     */
    private static final String[] PERMISSION_OPENCAMERA = new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_OPENGALLERY = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private MyInfoActivityPermissionsDispatcher() {
    }

    static void OpenCameraWithPermissionCheck(MyInfoActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENCAMERA)) {
            target.OpenCamera();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENCAMERA)) {
            // A rationale is due, so the activity gets a request object. Calling proceed asks
            // again; calling cancel is treated as a denial.
            target.OnShow(new MyInfoActivityOpenCameraPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA);
        }
    }

    static void OpenGalleryWithPermissionCheck(MyInfoActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENGALLERY)) {
            target.OpenGallery();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_OPENGALLERY, REQUEST_OPENGALLERY);
        }
    }

    static void onRequestPermissionsResult(MyInfoActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_OPENCAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.OpenCamera();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_OPENCAMERA)) {
                    // The camera was denied and the system would no longer show a rationale, so
                    // this is treated as the never-ask-again case rather than a plain denial.
                    target.OnNeverAsk();
                } else {
                    target.OnDenied();
                }
                break;
            case REQUEST_OPENGALLERY:
                // The gallery has no denial callback. If any permission is refused, nothing
                // happens.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.OpenGallery();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so that a pending rationale prompt does not keep a finished
     * activity alive. Both methods do nothing once the activity has been collected.
     */
    private static final class MyInfoActivityOpenCameraPermissionRequest implements PermissionRequest {

        private final WeakReference<MyInfoActivity> weakTarget;

        private MyInfoActivityOpenCameraPermissionRequest(MyInfoActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            MyInfoActivity target = weakTarget.get();
            if (target == null) return;
            // Re-issues the camera request with the same code, so the answer comes back through
            // the REQUEST_OPENCAMERA branch.
            ActivityCompat.requestPermissions(target, PERMISSION_OPENCAMERA, REQUEST_OPENCAMERA);
        }

        @Override
        public void cancel() {
            MyInfoActivity target = weakTarget.get();
            if (target == null) return;
            target.OnDenied();
        }
    }
}
