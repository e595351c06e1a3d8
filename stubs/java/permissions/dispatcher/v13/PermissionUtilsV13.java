// A small stand-in for the PermissionsDispatcher library's permissions.dispatcher.v13.PermissionUtilsV13,
// written from the app's calls: permission rationale and requests for a platform android.app.Fragment.
package permissions.dispatcher.v13;

import android.app.Fragment;

public final class PermissionUtilsV13 {

    private static final PermissionUtilsV13 INSTANCE = new PermissionUtilsV13();

    private PermissionUtilsV13() {
    }

    public static PermissionUtilsV13 getInstance() {
        return INSTANCE;
    }

    /**
     * True when a rationale should be shown for at least one of the permissions.
     */
    public boolean shouldShowRequestPermissionRationale(Fragment fragment, String... permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result comes back to the fragment's onRequestPermissionsResult.
     */
    public void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
