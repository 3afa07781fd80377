/*
 * Guards the report activity's screenshot and share actions behind the two storage permissions.
 * Each *WithPermissionCheck method runs the action at once when both permissions are held;
 * otherwise it either asks the activity to show a rationale or requests the permissions under its
 * own request code. onRequestPermissionsResult uses that code to decide which action to resume or
 * which denial callback to fire. The nested request classes let the rationale UI continue or
 * cancel later while holding the activity only weakly.
 */
package com.solvanex.patient.activity.myreport;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class NewSpoReportActivityPermissionsDispatcher {
  /**
   * The two codes must differ so the result handler can tell which action asked; both actions
   * request the same two permissions.
   */
  private static final int REQUEST_SCREENSHOT = 13;

  private static final int REQUEST_SHARE = 14;

  private static final String[] PERMISSION_SCREENSHOT = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final String[] PERMISSION_SHARE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * The class holds only static helpers, so the private constructor prevents instances.
   */
  private NewSpoReportActivityPermissionsDispatcher() {
  }

  static void screenShotWithPermissionCheck(NewSpoReportActivity target) {
    // Both permissions must be granted; if read is granted but write is not, the action does not
    // run yet.
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCREENSHOT)) {
      target.screenShot();
    } else {
      // The activity shows its rationale dialog when a permission was denied before and can still
      // be asked for; otherwise the system dialog is requested directly.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCREENSHOT)) {
        target.OnShow(new NewSpoReportActivityScreenShotPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
      }
    }
  }

  static void shareWithPermissionCheck(NewSpoReportActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHARE)) {
      target.share();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHARE)) {
        target.OnShow(new NewSpoReportActivitySharePermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
      }
    }
  }

  static void onRequestPermissionsResult(NewSpoReportActivity target, int requestCode,
      int[] grantResults) {
    // Codes other than 13 and 14 fall through untouched, so other permission requests routed
    // through the activity are ignored here.
    switch (requestCode) {
      case REQUEST_SCREENSHOT:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.screenShot();
      } else {
        // After a denial, no rationale means further requests will not be shown, which is routed
        // to OnNeverAsk; otherwise it counts as a plain denial.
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
   * The activity is held through a WeakReference so a pending request does not keep a finished
   * activity alive; proceed and cancel do nothing once it has been collected.
   */
  private static final class NewSpoReportActivityScreenShotPermissionRequest implements PermissionRequest {
    private final WeakReference<NewSpoReportActivity> weakTarget;

    private NewSpoReportActivityScreenShotPermissionRequest(NewSpoReportActivity target) {
      this.weakTarget = new WeakReference<NewSpoReportActivity>(target);
    }

    @Override
    public void proceed() {
      NewSpoReportActivity target = weakTarget.get();
      if (target == null) return;
      // The request is re-issued with the screenshot code so its result lands in the
      // REQUEST_SCREENSHOT branch and can resume screenShot.
      ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
    }

    @Override
    public void cancel() {
      NewSpoReportActivity target = weakTarget.get();
      if (target == null) return;
      // Cancelling the rationale is reported the same way as a denial.
      target.OnDenied();
    }
  }

  /**
   * Mirrors the screenshot request, but proceed uses the share code so a grant resumes share
   * instead.
   */
  private static final class NewSpoReportActivitySharePermissionRequest implements PermissionRequest {
    private final WeakReference<NewSpoReportActivity> weakTarget;

    private NewSpoReportActivitySharePermissionRequest(NewSpoReportActivity target) {
      this.weakTarget = new WeakReference<NewSpoReportActivity>(target);
    }

    @Override
    public void proceed() {
      NewSpoReportActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
    }

    @Override
    public void cancel() {
      NewSpoReportActivity target = weakTarget.get();
      if (target == null) return;
      target.OnDenied();
    }
  }
}
