// Stand-in for the Google Places SDK's Places: initialize keeps the API key, and createClient gives
// a PlacesClient. Place lookups are done by the stand-in AutocompleteActivity from a local file.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    /**
     * Ignores the context, which the Places SDK uses to set up its clients.
     */
    public static void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    /** Throws IllegalStateException before initialize. */
    public static PlacesClient createClient(Context context) {
        if (!isInitialized()) {
            throw new IllegalStateException("Places must be initialized first");
        }
        return new PlacesClient() {
        };
    }
}
