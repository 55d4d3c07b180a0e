/*
 * Static helpers for runtime permissions: a fixed request code, a list holding the camera
 * permission, a check of current grants, a request call, and a check of the results the system
 * returns.
 */
package com.meldenix.ailab.docscanner.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

public class PermissionsUtils {
    public static final int REQUEST_CODE_PERMISSIONS = 1;
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    /**
     * Results come back to the activity's onRequestPermissionsResult under
     * REQUEST_CODE_PERMISSIONS, where checkHasAllPermission can test them.
     */
    public static void requestPermissions(@NonNull Activity context, @NonNull String[] permissions) {
        ActivityCompat.requestPermissions(context, permissions,
                PermissionsUtils.REQUEST_CODE_PERMISSIONS);
    }

    /**
     * Stops at the first permission not granted. An empty array returns true.
     */
    public static boolean checkSelfPermission(@NonNull Context context, @NonNull String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkHasAllPermission(@NonNull String[] permissions,
                                                @NonNull int[] grantResults) {
        // The two arrays must have equal lengths. Only the results are checked, not which
        // permission each one belongs to, and an empty pair (an interrupted request) gives false.
        if (grantResults.length == permissions.length && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
