/*
 * Wraps a Volley JSON object request so that every send carries the headers built by
 * DeviceJsonArrayRequest.getDeviceHeaders from an optional stored context. Callers choose the
 * six-argument constructor to supply that context; with the five-argument one it stays null.
 */
package com.zallara.vision2020;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * A JsonObjectRequest that sends the same device headers as DeviceJsonArrayRequest.
 */
public class DeviceJsonObjectRequest extends JsonObjectRequest {

    /**
     * Set only by the six-argument constructor and passed to getDeviceHeaders unchanged, including
     * when it is null.
     */
    private Context context = null;

    public DeviceJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        super(method, url, jsonRequest, listener, errorListener);
    }

    public DeviceJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Context context){
        this(method, url, jsonRequest, listener, errorListener);
        this.context = context;
    }

    /**
     * Returns the device headers in place of any the base request would give, since super is never
     * called.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return DeviceJsonArrayRequest.getDeviceHeaders(context);
    }
}
