/*
 * Looks up the app's own package with its requested-permission list and reports whether the given
 * name appears in it; whether the permission was granted is not checked.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Whether the application's manifest declares a permission (granted or not).
 */
final class PermissionUtils {
    private PermissionUtils() {
    }

    /**
     * Gives false when the package is not found or declares no permissions; permission must not be
     * null, as equals is called on it.
     */
    static boolean isDeclared(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (permission.equals(p))
                        return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
