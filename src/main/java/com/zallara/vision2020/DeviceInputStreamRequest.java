/*
 * Volley request that hands the raw response body to its listener as bytes, with caching off and
 * form parameters taken from the map given at construction. Its headers are the same set that
 * getDeviceHeaders in DeviceJsonArrayRequest builds, computed here inline.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jaredrummler.android.device.DeviceName;
import com.zallara.vision2020.permissions.DevicePermissions;

import java.util.HashMap;
import java.util.Map;

public class DeviceInputStreamRequest extends Request<byte[]> {

    private Map<String, String> mParams;
    private final Response.Listener<byte[]> mListener;
    private Context context = null;
    private String referrer = "";

    public DeviceInputStreamRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener error, HashMap<String, String> params, Context context){
        super(method, url, error);
        // Keeps Volley's cache from serving or storing these bodies.
        setShouldCache(false);
        mListener = listener;
        // Returned as-is by getParams.
        mParams = params;
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String,String> params = new HashMap<String, String>();
        String authorization = AppSettings.getString("authorization", "");
        params.put("X-Request-ID", Utility.deviceId);
        params.put("Authorization", authorization);
        // Referer is the simple class name of the context, or empty when none was passed.
        params.put("Referer", context == null ? "" : context.getClass().getSimpleName());
        try {
            params.put("App-Build", App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("Device", DeviceName.getDeviceName());

        // A non-null context must be an AppCompatActivity because of the casts below; with
        // location permission its current location adds latitude and longitude headers, and on
        // Android 6+ without it the activity is asked for the permission, which this request does
        // not wait for.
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

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

        // Wraps the raw body with cache metadata parsed from the response headers; no decoding
        // happens.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Passes the bytes straight to the listener given at construction.
        mListener.onResponse(response);
    }

}
