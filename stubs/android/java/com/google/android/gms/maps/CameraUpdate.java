// Stand-in for the Google Maps SDK's CameraUpdate: a camera move made by CameraUpdateFactory and
// carried out by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** Exactly one of these is set. */
    final CameraPosition position;
    final LatLng target;
    final LatLngBounds bounds;
    /** Pixels kept clear around the bounds. */
    final int padding;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }
}
