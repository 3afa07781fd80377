/*
 * Guards DeviceSearchActivity.scanBtLeDevice with the fine-location permission. If the permission
 * is already held, the scan runs at once. Otherwise a pending request that keeps the enable flag
 * is stored, and the code either shows the rationale or asks the system using
 * REQUEST_SCANBTLEDEVICE. The activity must forward its permission results here. When the
 * permission is granted, the pending request's grant() runs the scan. The pending request is
 * cleared for that request code whatever the result.
 */
package com.solvanex.patient.activity.homepage.HomePage.DataCollect;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * 蓝牙权限要求
 */
final class DeviceSearchActivityPermissionsDispatcher {
    private static final int REQUEST_SCANBTLEDEVICE = 8;

    private static final String[] PERMISSION_SCANBTLEDEVICE = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    /**
     * A single static pending request shared by all instances; each new check replaces the
     * previous one.
     */
    private static GrantableRequest PENDING_SCANBTLEDEVICE;

    private DeviceSearchActivityPermissionsDispatcher() {
    }

    static void scanBtLeDeviceWithPermissionCheck(DeviceSearchActivity target, Boolean enable) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCANBTLEDEVICE)) {
            target.scanBtLeDevice(enable);
        } else {
            PENDING_SCANBTLEDEVICE = new DeviceSearchActivityScanBtLeDevicePermissionRequest(target, enable);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCANBTLEDEVICE)) {
                target.showRationale(PENDING_SCANBTLEDEVICE);
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_SCANBTLEDEVICE, REQUEST_SCANBTLEDEVICE);
            }
        }
    }

    static void onRequestPermissionsResult(DeviceSearchActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SCANBTLEDEVICE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_SCANBTLEDEVICE != null) {
                        PENDING_SCANBTLEDEVICE.grant();
                    }
                }
                PENDING_SCANBTLEDEVICE = null;
                break;
            default:
                break;
        }
    }

    private static final class DeviceSearchActivityScanBtLeDevicePermissionRequest implements GrantableRequest {
        /**
         * Weak reference so a pending request does not keep a finished activity alive; proceed and
         * grant do nothing once it has been collected.
         */
        private final WeakReference<DeviceSearchActivity> weakTarget;

        private final Boolean enable;

        private DeviceSearchActivityScanBtLeDevicePermissionRequest(DeviceSearchActivity target, Boolean enable) {
            this.weakTarget = new WeakReference<DeviceSearchActivity>(target);
            this.enable = enable;
        }

        @Override
        public void proceed() {
            DeviceSearchActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_SCANBTLEDEVICE, REQUEST_SCANBTLEDEVICE);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            DeviceSearchActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.scanBtLeDevice(enable);
        }
    }
}
