/*
 * Checks runtime permission state through ContextCompat and PackageManager. hasPermission and
 * filterPermission query the current grant state of a given list, verifyPermissions reads the
 * result codes returned by a permission request, and getAppRequestedPermission lists what the
 * package declares. PermissionAction is a callback type for reporting whether all requested
 * permissions were granted.
 */
package cn.ac.alvario.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

/**
 * @hide
 */
public class PermissionUtil {
    private static final String TAG = "PermissionUtil";

    /**
     * Permission action
     */
    public interface PermissionAction {
        void onPermissionRequestResult(boolean allGranted);
    }

    /**
     * Check whether the app has all of the given permissions.
     */
    public static boolean hasPermission(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array leaves granted true, so the
        // method returns true.
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    /**
     * Find the requested permissions that were not granted.
     **/
    public static String[] verifyPermissions(@Nullable String[] requirePermissions,
                                             @Nullable int[] grantedPermissions) {
        // Null, empty or mismatched-length input returns null rather than an empty array, so
        // callers must tell null (unusable input) apart from an empty result (all granted).
        if (grantedPermissions == null ||
                requirePermissions == null ||
                grantedPermissions.length < 1 ||
                requirePermissions.length != grantedPermissions.length) {
            return null;
        }

        List<String> deniedPermissions = new LinkedList<>();
        // Results are paired with names by index: names {A, B} with results {GRANTED, DENIED} give
        // {B}.
        for (int i = 0; i < grantedPermissions.length; i++) {
            if (grantedPermissions[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(requirePermissions[i]);
            }
        }
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    public static String[] getAppRequestedPermission(Context context) {
        // This empty array is what is returned when the package lookup throws
        // NameNotFoundException.
        String[] requestedPermission = new String[0];
        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            requestedPermission = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return requestedPermission;
    }
    public static String[] filterPermission(Context context, String[] permissions) {
        List<String> needRequestPermission = new LinkedList<>();
        // find the denied permission.
        for (String permission: permissions) {
            // Unlike verifyPermissions, this checks the live grant state, so the result is the
            // subset still worth requesting; empty input gives an empty array.
            if (ContextCompat.checkSelfPermission(context,
                    permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermission.add(permission);
            }
        }
        return needRequestPermission.toArray(new String[needRequestPermission.size()]);
    }

}
