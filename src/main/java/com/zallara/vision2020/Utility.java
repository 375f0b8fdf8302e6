/*
 * Static helpers used across the app: string checks and padding, app version lookup, local-time
 * millis, view ID generation and a best last-known location. The class keeps some state in static
 * fields. The device ID is read once when the class loads, a shared atomic counter backs generated
 * view IDs, and validate() stores its compiled pattern and matcher in static fields on each call.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.zallara.vision2020.data.db.ExceptionContract;
import com.zallara.vision2020.exception.ExceptionHandler;
import com.zallara.vision2020.permissions.DevicePermissions;
import com.zallara.vision2020.permissions.UserPermissions;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {

    // Email Validator pattern
    private static final String EMAIL_PATTERN = "";
    private static final String CSV_PATTERN = "^[0-9]+[\\s]*(,[\\s]*[0-9]+)*$";
    private static Pattern pattern;
    private static Matcher matcher;
    /**
     * Read once, during class initialisation, from the secure setting ANDROID_ID, so
     * App.getContext() must already return a context before any Utility member is first used.
     */
    public static String deviceId = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    public interface RequestReferrer {
        public String getRequestReferrer();
    }


    public static boolean isDebugMode() {
        return false;
    }

    /**
     * Matches the input against EMAIL_PATTERN.
     *
     * @param email
     * @return true if the whole input matches the pattern
     */
    public static boolean validate(final String email) {
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Returns true only for a non-null string with at least one non-whitespace character, so both
     * "" and "   " give false.
     */
    public static boolean isNotNull(String str) {
        if (str != null && str.trim().length() > 0)
            return true;
        return false;
    }

    /**
     * Counts non-overlapping matches by resuming the search just past each hit; for key "aa" in
     * "aaaa" the hits are at 0 and 2, giving 2, not 3.
     */
    public static int countOccurrences(String key, String from) {
        int count = 0;
        int index = 0;
        while ((index = from.indexOf(key, index)) != -1) {
            count++;
            index += key.length();
        }
        return count;
    }

    /**
     * Returns the manifest versionName; if the package lookup fails it logs the failure through
     * ExceptionHandler as a system error with the username and stack trace, then returns "".
     */
    public static String getAppVersion() {
        String version = "";
        PackageInfo pInfo;
        try {
            pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR,
                    UserPermissions.getUsername(),
                    e.getMessage()+" : "+ ExceptionHandler.exceptionStacktraceToString(e),
                    null, null, null, null,
                    null);
        }
        return version;

    }

    /**
     * Adds the default zone's current offset to epoch millis, so the result is shifted to local
     * wall-clock time; at UTC-5 it is 18,000,000 ms less than System.currentTimeMillis().
     */
    public static long getCurrentDate() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset(System.currentTimeMillis()) + System.currentTimeMillis();
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link android.view.View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // If another thread moved the counter since get(), the swap fails and the loop retries
            // with the fresh value, so two callers never get the same ID; after 0x00FFFFFF is
            // returned, the next caller gets 1.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    //Pass full Activity Instance in where getCurrentlocation() is used (needed for Marshmallow devices)
    public static Location getCurrentLocation(Activity activity) {

        // Keeps the last known fix with the smallest accuracy radius among enabled providers, or
        // null if none has one. Without location access it only requests ACCESS_FINE_LOCATION on
        // API 23+ with a non-null activity; the answer arrives later in the activity's callback,
        // so this call still returns null.
        LocationManager mLocationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location mLocation = null;
        if (DevicePermissions.canAccessLocation()) {
            //noinspection MissingPermission
            List<String> providers = mLocationManager.getProviders(true);
            for (String provider : providers) {
                //noinspection MissingPermission
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                // A smaller getAccuracy() means a tighter radius in metres, so a 5 m fix replaces
                // a 30 m one, whatever its provider or age.
                if (mLocation == null || l.getAccuracy() < mLocation.getAccuracy()) {
                    mLocation = l;
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, DevicePermissions.REQUEST_LOCATION_PERMISSION);
            }
        }
        return mLocation;
    }

    /**
     * Accepts unsigned integers separated by commas, with optional whitespace after the first
     * number and after each comma: "1, 2,3" and "7" match, while "", "1,,2" and "-1" do not.
     */
    public static boolean validateCSV(final String input) {
        return Pattern.compile(CSV_PATTERN).matcher(input).matches();
    }

    /**
     * Left-pads with '0' to eight characters, so "123" becomes "00000123"; input of eight or more
     * characters comes back unchanged, never truncated.
     */
    public static String getLeftZeroPaddingEight(String orderNumber){
        int orderLength =  orderNumber.length();
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<(8-orderLength); i++){
            sb.append(0);
        }
        sb.append(orderNumber);
        return sb.toString();
    }

    /**
     * Same padding with a width of six: "42" becomes "000042".
     */
    public static String getLeftZeroPaddingSix(String orderNumber){
        int orderLength =  orderNumber.length();
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<(6-orderLength); i++){
            sb.append(0);
        }
        sb.append(orderNumber);
        return sb.toString();
    }

    public static String nullToBlank(Character c){
        return c == null ? "" : String.valueOf(c);
    }

    public static String nullToBlank(String s){
        return s == null ? "" : s;
    }



}
