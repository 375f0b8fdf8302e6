/*
 * JSON-array Volley request that attaches the app's device headers, plus helpers that work out
 * which screen a request comes from. getHeaders delegates to the static getDeviceHeaders with the
 * context given at construction, so requests built without one send an empty Referer and no
 * location headers. getReferrerFromActivities finds the unpaused activity through reflection on
 * the framework's ActivityThread and asks it, or one of its fragments, for a RequestReferrer name.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jaredrummler.android.device.DeviceName;
import com.zallara.vision2020.permissions.DevicePermissions;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DeviceJsonArrayRequest extends JsonArrayRequest {

    /**
     * Stays null with the five-argument constructor.
     */
    private Context context = null;

    public DeviceJsonArrayRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener){
        super(method, url, jsonRequest, listener, errorListener);
    }

    public DeviceJsonArrayRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, Context context){
        this(method, url, jsonRequest, listener, errorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return getDeviceHeaders(context);
    }

    /**
     * The device headers that every request of the app sends; DeviceJsonObjectRequest and
     * DeviceStringRequest use them too.
     */
    public static Map<String, String> getDeviceHeaders(Context context) {
        Map<String,String> params = new HashMap<String, String>();
        // Read from AppSettings on every call, so a stored authorization value changed elsewhere
        // applies to the next request; empty if none is stored.
        String authorization = AppSettings.getString("authorization", "");
        params.put("X-Request-ID", Utility.deviceId);
        params.put("Authorization", authorization);
        params.put("Referer", context == null ? "" : context.getClass().getSimpleName());
        // If the package lookup fails the App-Build header is simply left out.
        try {
            params.put("App-Build", App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("Device", DeviceName.getDeviceName());

        // With a context, which must then be an AppCompatActivity, the location from Utility adds
        // latitude and longitude when permission is held; without permission on Android 6+ the
        // permission is requested and this call returns without location.
        if(context != null) {
            if(DevicePermissions.canAccessLocation()) {
                Location location = Utility.getCurrentLocation((AppCompatActivity) context);
                if(location != null){
                    params.put("X-Device-Lat", "" + location.getLatitude());
                    params.put("X-Device-Lon", "" + location.getLongitude());
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions((AppCompatActivity)context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, DevicePermissions.REQUEST_LOCATION_PERMISSION);
            }
        }

        return params;
    }

    public static String getReferrer(){
        //Try the call stack first, then fall back to the running activities.
        String referrer = getReferrerFromCallStack();
        // Null and empty results from the call stack both fall through to the activity lookup, and
        // a null final result becomes an empty string.
        if(referrer == null || referrer.isEmpty()) referrer = getReferrerFromActivities();
        return referrer == null ? "" : referrer;
    }

    public static String getReferrerFromCallStack(){
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for(int i = 1; i < elements.length; i++){
            StackTraceElement element = elements[i];

        }
        return "";
    }

    public static String getReferrerFromActivities(){
        try {
            // Reads the hidden mActivities map of the process's ActivityThread by reflection; if
            // any class, method or field is missing the exception is printed and an empty string
            // is returned.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            if(activities == null) return "";

            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();

                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                // Only records not marked paused are inspected; with several, the first one in map
                // iteration order that yields a referrer wins.
                if(!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    // Support fragments for AppCompatActivity, framework fragments otherwise; the
                    // first fragment implementing RequestReferrer is returned before the activity
                    // itself is checked, so a fragment's name wins over its activity's.
                    if(activity instanceof AppCompatActivity){
                        List<Fragment> fragments = ((AppCompatActivity) activity).getSupportFragmentManager().getFragments();
                        for(Fragment fragment : fragments) if(fragment instanceof Utility.RequestReferrer) return ((Utility.RequestReferrer) fragment).getRequestReferrer();
                    } else {
                        List<android.app.Fragment> fragments = activity.getFragmentManager().getFragments();
                        for(android.app.Fragment fragment : fragments) if(fragment instanceof Utility.RequestReferrer) return ((Utility.RequestReferrer) fragment).getRequestReferrer();
                    }
                    // Reached only when no fragment supplied a referrer; an activity that is not a
                    // RequestReferrer leads on to the next record.
                    if(activity instanceof Utility.RequestReferrer) return ((Utility.RequestReferrer) activity).getRequestReferrer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
