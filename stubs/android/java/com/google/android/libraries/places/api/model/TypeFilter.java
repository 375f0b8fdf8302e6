// Stand-in for the Google Places SDK's TypeFilter: CITIES limits the autocomplete to cities.
package com.google.android.libraries.places.api.model;

/**
 * Only CITIES is declared, while the Places SDK's TypeFilter also has ADDRESS, ESTABLISHMENT,
 * GEOCODE and REGIONS.
 */
public enum TypeFilter {
    CITIES
}
