/*
 * A Volley string request whose headers come from DeviceJsonArrayRequest.getDeviceHeaders. It
 * passes along either the AppCompatActivity found behind the caller's context or null. The
 * constructor unwraps the context once, so getHeaders only reads the stored field.
 */
package com.zallara.vision2020;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A StringRequest that sends the same device headers as DeviceJsonArrayRequest.
 */
public class DeviceStringRequest extends StringRequest {

    /**
     * Only ever holds an AppCompatActivity or null, never another kind of context.
     */
    private Context context = null;

    public DeviceStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Context context){
        super(method, url, listener, errorListener);
        // A view's context can be a wrapper around the activity; the headers need the activity
        // itself, or no context at all.
        while (context instanceof ContextWrapper && !(context instanceof AppCompatActivity))
            context = ((ContextWrapper) context).getBaseContext();
        // Example: an application context unwraps to a base that is no ContextWrapper, so the loop
        // ends without a match and null is stored; a null argument is stored as null too.
        this.context = context instanceof AppCompatActivity ? context : null;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return DeviceJsonArrayRequest.getDeviceHeaders(context);
    }
}
