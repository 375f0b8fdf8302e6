// Stand-in for the Google Maps SDK's BitmapDescriptor: names a marker icon, either the default pin
// in a hue or a drawable resource. Nothing is drawn; a test reads which icon a marker has.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;
    private final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }

    /** The default pin's hue, or NaN for a resource icon. */
    public float getHue() {
        return hue;
    }

    /** The drawable resource id, or 0 for the default pin. */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitmapDescriptor)) {
            return false;
        }
        BitmapDescriptor other = (BitmapDescriptor) o;
        return Float.compare(hue, other.hue) == 0 && resourceId == other.resourceId;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(hue) + resourceId;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}"
                : "BitmapDescriptor{hue=" + hue + "}";
    }
}
