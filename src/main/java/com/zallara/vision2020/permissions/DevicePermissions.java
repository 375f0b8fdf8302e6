/*
 * Static checks of what the device and its runtime permissions allow, each asked against the
 * application context from App.getContext(). The two request codes are plain constants, so callers
 * can match the results of a permission request to what they asked for.
 */
package com.zallara.vision2020.permissions;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.zallara.vision2020.App;

public class DevicePermissions {

    public static final int REQUEST_LOCATION_PERMISSION = 1;
    public static final int REQUEST_CALL_PERMISSION = 2;

    public static boolean canAccessLocation() {
        // True when either fine or coarse location is granted, so coarse-only access still counts
        // as location access.
        return (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean canAccessCall() {
        return (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasTelephony() {
        return App.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Storage access is judged only by the WRITE_EXTERNAL_STORAGE grant.
     */
    public static boolean hasDriveAccess() {
        return ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

}
