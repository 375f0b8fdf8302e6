// Stand-in for the Google Maps SDK's OnMapReadyCallback: what SupportMapFragment.getMapAsync calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
