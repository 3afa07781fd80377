package com.solvanex.patient.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks. Each method returns true when the permission is already held;
 * otherwise it asks for it with the given request code and returns false, and the answer comes
 * back in the activity's onRequestPermissionsResult.
 */
public class PermissionUtils {

    /**
     * 相机权限
     */
    public static boolean isCameraPermission(Activity activity, int requestCode) {
        // When this returns false, the caller must wait for onRequestPermissionsResult with the
        // same requestCode before using the camera.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA}, requestCode);
        return false;
    }

    /**
     * 存储读写权限
     */
    public static boolean isStoragePermission(Activity activity, int requestCode) {
        // Both permissions must be held. If either is missing, both are requested together in one
        // dialog.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request shows asynchronously. The false returned below means "not yet held", not
        // "denied".
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }
}
