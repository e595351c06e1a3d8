/*
 * Routes the note fragment's need to read external storage through Android runtime permissions
 * using the PermissionsDispatcher library. The WithCheck entry either runs the action at once,
 * shows a rationale, or requests the permission. onRequestPermissionsResult then turns the answer
 * into the action, a denied callback or a never-ask callback. The fragment must pass its own
 * permission result here for request code 2 to be handled.
 */
package com.velberia.buno.UI.Fragment;

import android.Manifest;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.v13.PermissionUtilsV13;

final class NoteFragmentPermissionsDispatcher {

    private static final String[] PERMISSION_NEEDPERMISSIONREADEXTERNALSTORAGE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final int REQUEST_NEEDPERMISSIONREADEXTERNALSTORAGE = 2;

    private NoteFragmentPermissionsDispatcher() {
    }

    static void needPermissionReadExternalStorageWithCheck(NoteFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_NEEDPERMISSIONREADEXTERNALSTORAGE)) {
            target.needPermissionReadExternalStorage();
        } else {
            // A rationale is shown when the system advises one, and the request object lets the
            // fragment go on or give up after the user reads it.
            if (PermissionUtilsV13.getInstance().shouldShowRequestPermissionRationale(target, PERMISSION_NEEDPERMISSIONREADEXTERNALSTORAGE)) {
                target.showRationaleForExternalStorage(new NeedPermissionReadExternalStoragePermissionRequest(target));
            } else {
                PermissionUtilsV13.getInstance().requestPermissions(target, PERMISSION_NEEDPERMISSIONREADEXTERNALSTORAGE, REQUEST_NEEDPERMISSIONREADEXTERNALSTORAGE);
            }
        }
    }

    static void onRequestPermissionsResult(NoteFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_NEEDPERMISSIONREADEXTERNALSTORAGE:
                // Below target SDK 23, a permission not held leads straight to the denied
                // callback; otherwise the grant results decide.
                if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_NEEDPERMISSIONREADEXTERNALSTORAGE)) {
                    target.showDeniedForReadExternalStorage();
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        target.needPermissionReadExternalStorage();
                    } else {
                        // After a denial with no rationale advised, the user can no longer be
                        // asked, so the never-ask callback runs instead of the plain denial.
                        if (!PermissionUtilsV13.getInstance().shouldShowRequestPermissionRationale(target, PERMISSION_NEEDPERMISSIONREADEXTERNALSTORAGE)) {
                            target.showNeverAskForReadExternalStorage();
                        } else {
                            target.showDeniedForReadExternalStorage();
                        }
                    }
                }
                break;
            // Other request codes are ignored, so the fragment can pass every result through here.
            default:
                break;
        }
    }

    private static final class NeedPermissionReadExternalStoragePermissionRequest implements PermissionRequest {
        /**
         * A weak reference keeps a pending rationale from holding the fragment in memory; proceed
         * and cancel do nothing once it is gone.
         */
        private final WeakReference<NoteFragment> weakTarget;

        private NeedPermissionReadExternalStoragePermissionRequest(NoteFragment target) {
            this.weakTarget = new WeakReference<NoteFragment>(target);
        }

        @Override
        public void proceed() {
            NoteFragment target = weakTarget.get();
            if (target == null) return;
            // The same request code is used so the answer lands in the matching case of
            // onRequestPermissionsResult.
            PermissionUtilsV13.getInstance().requestPermissions(target, PERMISSION_NEEDPERMISSIONREADEXTERNALSTORAGE, REQUEST_NEEDPERMISSIONREADEXTERNALSTORAGE);
        }

        @Override
        public void cancel() {
            NoteFragment target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForReadExternalStorage();
        }
    }
}
