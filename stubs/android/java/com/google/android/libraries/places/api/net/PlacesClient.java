// Stand-in for the Google Places SDK's PlacesClient: the app creates one and calls nothing on it.
package com.google.android.libraries.places.api.net;

/**
 * Empty here, while the Places SDK's PlacesClient declares calls such as fetchPlace and
 * findAutocompletePredictions.
 */
public interface PlacesClient {
}
