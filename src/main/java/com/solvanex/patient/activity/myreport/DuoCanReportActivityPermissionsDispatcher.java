/*
 * Lets the multi-parameter report screen take a screenshot or share only once both
 * external-storage permissions are held. Each action runs at once if the grants are already in
 * place. Otherwise it offers the activity a pending request through OnShow when an explanation is
 * due, or asks the system directly. The activity must forward its permission results to
 * onRequestPermissionsResult, which picks the action to run, or the refusal callback, from the
 * request code.
 */
package com.solvanex.patient.activity.myreport;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class DuoCanReportActivityPermissionsDispatcher {
  /**
   * Codes 9 and 10 keep screenshot and share results apart even though both ask for the same two
   * storage permissions.
   */
  private static final int REQUEST_SCREENSHOT = 9;

  private static final String[] PERMISSION_SCREENSHOT = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_SHARE = 10;

  private static final String[] PERMISSION_SHARE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private DuoCanReportActivityPermissionsDispatcher() {
  }

  static void screenShotWithPermissionCheck(DuoCanReportActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCREENSHOT)) {
      target.screenShot();
    } else {
      // A rationale is due when the user refused before without blocking further prompts; the
      // activity then decides, through the request object, whether to ask again.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCREENSHOT)) {
        target.OnShow(new DuoCanReportActivityScreenShotPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
      }
    }
  }

  static void shareWithPermissionCheck(DuoCanReportActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHARE)) {
      target.share();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHARE)) {
        target.OnShow(new DuoCanReportActivitySharePermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
      }
    }
  }

  static void onRequestPermissionsResult(DuoCanReportActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SCREENSHOT:
      // The action runs only when every requested permission came back granted.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.screenShot();
      } else {
        // A refusal with no rationale left to show means further prompts are blocked, so
        // OnNeverAsk is called; otherwise it is a plain refusal and goes to OnDenied.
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

  private static final class DuoCanReportActivityScreenShotPermissionRequest implements PermissionRequest {
    /**
     * A weak reference keeps a waiting request from holding on to a closed activity; proceed and
     * cancel return quietly once it is gone.
     */
    private final WeakReference<DuoCanReportActivity> weakTarget;

    private DuoCanReportActivityScreenShotPermissionRequest(DuoCanReportActivity target) {
      this.weakTarget = new WeakReference<DuoCanReportActivity>(target);
    }

    @Override
    public void proceed() {
      DuoCanReportActivity target = weakTarget.get();
      if (target == null) return;
      // Asks again under the same code, so the result returns to the screenshot case above.
      ActivityCompat.requestPermissions(target, PERMISSION_SCREENSHOT, REQUEST_SCREENSHOT);
    }

    @Override
    public void cancel() {
      DuoCanReportActivity target = weakTarget.get();
      if (target == null) return;
      target.OnDenied();
    }
  }

  private static final class DuoCanReportActivitySharePermissionRequest implements PermissionRequest {
    private final WeakReference<DuoCanReportActivity> weakTarget;

    private DuoCanReportActivitySharePermissionRequest(DuoCanReportActivity target) {
      this.weakTarget = new WeakReference<DuoCanReportActivity>(target);
    }

    @Override
    public void proceed() {
      DuoCanReportActivity target = weakTarget.get();
      if (target == null) return;
      // Asks again under the share code, so the result reaches the share case.
      ActivityCompat.requestPermissions(target, PERMISSION_SHARE, REQUEST_SHARE);
    }

    @Override
    public void cancel() {
      DuoCanReportActivity target = weakTarget.get();
      if (target == null) return;
      target.OnDenied();
    }
  }
}
