/*
 * A lazily created singleton that holds one Volley RequestQueue, so every screen shares the queue
 * and its worker threads. getInstance is synchronized so that two first calls cannot build two
 * queues.
 */
package com.zallara.vision2020;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue, created on first use from the application context.
 */
public class VolleyHttpClient {

    private static VolleyHttpClient mInstance;
    private final RequestQueue mRequestQueue;

    private VolleyHttpClient(Context context) {
        // The application context is used, so the queue does not hold whichever activity first
        // asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * The context is used only on the first call; later calls ignore it.
     */
    public static synchronized VolleyHttpClient getInstance(Context context) {
        if (mInstance == null)
            mInstance = new VolleyHttpClient(context);
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
