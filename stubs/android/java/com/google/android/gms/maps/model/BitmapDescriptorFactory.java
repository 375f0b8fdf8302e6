// Stand-in for the Google Maps SDK's BitmapDescriptorFactory: the default pin in a hue (degrees on
// the colour wheel) or an icon from a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_BLUE = 240.0f;

    private BitmapDescriptorFactory() {
    }

    /**
     * Any float is accepted here, while the Maps SDK documents the hue as at least 0 and below
     * 360.
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(Float.NaN, resourceId);
    }
}
