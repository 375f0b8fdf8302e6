// Stand-in for the Google Places SDK's AutocompleteActivityMode; the stand-in AutocompleteActivity
// looks the same in every mode.
package com.google.android.libraries.places.widget.model;

/**
 * Only FULLSCREEN is declared, while the Places SDK also has OVERLAY.
 */
public enum AutocompleteActivityMode {
    FULLSCREEN
}
