// Stand-in for the Google Maps SDK's Marker: a marker on the stand-in GoogleMap, which creates it
// in addMarker. It keeps its look (icon, alpha, z-index) and tag so a test can read them.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    /**
     * Fixed once the marker is made, while the Maps SDK's Marker can be moved with setPosition.
     */
    private final LatLng position;
    private final List<Marker> markers;
    private BitmapDescriptor icon;
    private float alpha;
    private float zIndex;
    private Object tag;

    /** Made by GoogleMap.addMarker; markers is the map's list, which the marker leaves on remove(). */
    public Marker(String id, MarkerOptions options, List<Marker> markers) {
        this.id = id;
        this.position = options.position;
        this.icon = options.icon;
        this.alpha = options.alpha;
        this.zIndex = options.zIndex;
        this.markers = markers;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Null is the default red pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        markers.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + " at " + position + ", icon=" + icon + ", alpha=" + alpha + ", zIndex=" + zIndex + "}";
    }
}
