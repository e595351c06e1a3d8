/*
 * Gates two MainActivity actions behind runtime permissions: fetchData needs
 * WRITE_EXTERNAL_STORAGE and checkForContactPermission needs GET_ACCOUNTS. Each WithCheck method
 * runs the action at once when the permission is held. Otherwise it either shows the activity's
 * rationale with a request object whose proceed asks the system, or asks the system directly. The
 * activity must pass its permission result to onRequestPermissionsResult, which picks the flow by
 * request code and then runs the action or a denied or never-ask callback.
 */
package com.velberia.buno.UI.Activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    private static final String[] PERMISSION_FETCHDATA = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * The two request codes must differ; onRequestPermissionsResult tells the flows apart only by
     * this value.
     */
    private static final int REQUEST_FETCHDATA = 0;
    private static final String[] PERMISSION_CHECKFORCONTACTPERMISSION = new String[]{"android.permission.GET_ACCOUNTS"};
    private static final int REQUEST_CHECKFORCONTACTPERMISSION = 1;

    /**
     * Static methods only; no instances are made.
     */
    private MainActivityPermissionsDispatcher() {
    }

    static void fetchDataWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_FETCHDATA)) {
            target.fetchData();
        } else {
            // True when the user has denied the permission before without choosing not to be asked
            // again, so the rationale is shown first.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FETCHDATA)) {
                target.showRationaleForStorage(new MainActivityPermissionsDispatcher.FetchDataPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_FETCHDATA, REQUEST_FETCHDATA);
            }
        }
    }

    static void checkForContactPermissionWithCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKFORCONTACTPERMISSION)) {
            target.checkForContactPermission();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKFORCONTACTPERMISSION)) {
                target.showRationaleForContacts(new MainActivityPermissionsDispatcher.CheckForContactPermissionPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_CHECKFORCONTACTPERMISSION, REQUEST_CHECKFORCONTACTPERMISSION);
            }
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FETCHDATA:
                // For apps targeting below SDK 23 the current permission is checked instead of
                // grantResults, and a missing one is reported as denied.
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_FETCHDATA)) {
                    target.showDeniedForStorage();
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.fetchData();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FETCHDATA)) {
                    target.showNeverAskForStorage();
                } else {
                    target.showDeniedForStorage();
                }
                break;
            case REQUEST_CHECKFORCONTACTPERMISSION:
                if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKFORCONTACTPERMISSION)) {
                    target.showDeniedForContacts();
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.checkForContactPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKFORCONTACTPERMISSION)) {
                    target.showNeverAskForContacts();
                } else {
                    target.showDeniedForContacts();
                }
            // This case has no break, so it reaches default, which only breaks.
            default:
                break;
        }
    }

    /**
     * Handed to the rationale UI; it holds the activity weakly so a pending rationale does not
     * keep it alive, and both methods do nothing once it is gone.
     */
    private static final class FetchDataPermissionRequest implements PermissionRequest {
        private final WeakReference<MainActivity> weakTarget;

        private FetchDataPermissionRequest(MainActivity target) {
            this.weakTarget = new WeakReference<MainActivity>(target);
        }

        public void proceed() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                // REQUEST_FETCHDATA routes the result to the storage case in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(target, MainActivityPermissionsDispatcher.PERMISSION_FETCHDATA, REQUEST_FETCHDATA);
            }

        }

        /**
         * Declining the rationale is reported the same way as a denied permission.
         */
        public void cancel() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                target.showDeniedForStorage();
            }

        }
    }

    /**
     * Same as FetchDataPermissionRequest, for the GET_ACCOUNTS flow.
     */
    private static final class CheckForContactPermissionPermissionRequest implements PermissionRequest {
        private final WeakReference<MainActivity> weakTarget;

        private CheckForContactPermissionPermissionRequest(MainActivity target) {
            this.weakTarget = new WeakReference<MainActivity>(target);
        }

        public void proceed() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                // REQUEST_CHECKFORCONTACTPERMISSION routes the result to the accounts case in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(target, MainActivityPermissionsDispatcher.PERMISSION_CHECKFORCONTACTPERMISSION, REQUEST_CHECKFORCONTACTPERMISSION);
            }

        }

        /**
         * Declining the rationale reports the accounts permission as denied.
         */
        public void cancel() {
            MainActivity target = this.weakTarget.get();
            if (target != null) {
                target.showDeniedForContacts();
            }

        }
    }
}
