/*
 * Runs the dashboard's screenshot and share actions only once both external-storage permissions
 * are held. Each action checks the grants first and runs at once if they are held. Otherwise it
 * either hands the activity a pending request through OnShow so it can explain itself, or asks the
 * system directly under that action's request code. The activity's permission-result callback must
 * pass its results to onRequestPermissionsResult. That method uses the request code to decide
 * which action to run, or whether to report a plain refusal or a permanent one.
 */
package com.solvanex.patient.activity.myreport;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class DashboardActivityPermissionsDispatcher {
  /**
   * Codes 6 and 7 must differ so a result can be routed back to the action that asked, even though
   * both actions ask for the same two permissions.
   */
  private static final int REQUEST_SCREENSHOT = 6;

  private static final String[] PERMISSION_SCREENSHOT = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_SHARE = 7;

  private static final String[] PERMISSION_SHARE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private DashboardActivityPermissionsDispatcher() {
  }

  static void screenShotWithPermissionCheck(DashboardActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCREENSHOT)) {
      target.screenShot();
    } else {
      // True when the user refused earlier without blocking further prompts, so the activity can
      // explain before the system dialog appears.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCREENSHOT)) {
        target.OnShow(new DashboardActivityScreenShotPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
      }
    }
  }

  static void shareWithPermissionCheck(DashboardActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHARE)) {
      target.share();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHARE)) {
        target.OnShow(new DashboardActivitySharePermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
      }
    }
  }

  static void onRequestPermissionsResult(DashboardActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SCREENSHOT:
      // The action runs only if every requested permission came back granted.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.screenShot();
      } else {
        // After a refusal, having no rationale to show means the user blocked further prompts, so
        // OnNeverAsk is called; otherwise the refusal goes to OnDenied.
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
      // Results for any other request code are ignored here.
      default:
      break;
    }
  }

  private static final class DashboardActivityScreenShotPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending request does not keep a finished activity alive; proceed and cancel
     * do nothing once it has been collected.
     */
    private final WeakReference<DashboardActivity> weakTarget;

    private DashboardActivityScreenShotPermissionRequest(DashboardActivity target) {
      this.weakTarget = new WeakReference<DashboardActivity>(target);
    }

    @Override
    public void proceed() {
      DashboardActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
    }

    @Override
    public void cancel() {
      DashboardActivity target = weakTarget.get();
      if (target == null) return;
      target.OnDenied();
    }
  }

  private static final class DashboardActivitySharePermissionRequest implements PermissionRequest {
    private final WeakReference<DashboardActivity> weakTarget;

    private DashboardActivitySharePermissionRequest(DashboardActivity target) {
      this.weakTarget = new WeakReference<DashboardActivity>(target);
    }

    @Override
    public void proceed() {
      DashboardActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
    }

    @Override
    public void cancel() {
      DashboardActivity target = weakTarget.get();
      if (target == null) return;
      target.OnDenied();
    }
  }
}
