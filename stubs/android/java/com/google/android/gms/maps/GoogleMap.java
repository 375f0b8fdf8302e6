// Stand-in for the Google Maps SDK's GoogleMap. The real map is drawn by Google Play services,
// which this host lacks, so this one draws nothing: it keeps what the app puts on it (markers,
// circles, camera, padding, listeners, my-location flag, UiSettings) for the app's code to work
// with and for a test to read (getMarkers, getCircles, getPadding). A test plays the user with
// clickMarker, clickMap, longClickMap and clickMyLocationButton.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    /** Width in dp of the whole world at zoom 0. */
    private static final int WORLD_DP = 256;

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private int nextMarkerId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;

    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;

    public interface OnMarkerClickListener {
        /** Returning true consumes the click; false lets the map centre on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    /** Removes every marker and circle. */
    public void clear() {
        markers.clear();
        circles.clear();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** The circles on the map, in the order they were added. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        // Always 21 here; the Maps SDK's maximum zoom depends on the camera position and the map
        // type.
        return MAX_ZOOM;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.position != null) {
            camera = update.position;
        } else if (update.target != null) {
            camera = new CameraPosition(update.target, camera.zoom);
        } else {
            camera = new CameraPosition(update.bounds.getCenter(), zoomToFit(update.bounds, update.padding));
        }
    }

    /** Nothing is animated here: the camera is where it ends up at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The largest zoom at which the bounds fit the map's view less its padding and the update's
     * padding; the current zoom while the view has no size yet.
     */
    private float zoomToFit(LatLngBounds bounds, int boundsPadding) {
        View view = fragment.getView();
        // Without a view or a size, this stub keeps the current zoom, while the Maps SDK throws
        // IllegalStateException for a bounds update before the map has been laid out.
        if (view == null) {
            return camera.zoom;
        }
        float density = view.getResources().getDisplayMetrics().density;
        double width = (view.getWidth() - padding[0] - padding[2] - 2 * boundsPadding) / density;
        double height = (view.getHeight() - padding[1] - padding[3] - 2 * boundsPadding) / density;
        if (width <= 0 || height <= 0) {
            return camera.zoom;
        }
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(log2(width / WORLD_DP / lngFraction), log2(height / WORLD_DP / latFraction));
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    /** Left, top, right, bottom, in pixels. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** Left, top, right, bottom, as last given to setPadding. */
    public int[] getPadding() {
        return padding.clone();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    /**
     * There are no tiles to wait for: the map counts as loaded as soon as the main looper gets to
     * it, and then calls the callback once (unless another one replaced it meanwhile).
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onMapLoadedCallback == callback) {
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    /**
     * A user taps the marker, which must be on the map. Unless the listener consumes the click,
     * the camera centres on the marker.
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("not on the map: " + marker);
        }
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            // Only the camera moves here; the Maps SDK also opens the marker's info window, if it
            // has one.
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /** A user taps the map where there is no marker. */
    public void clickMap(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** A user presses and holds the map. */
    public void longClickMap(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /**
     * A user taps the my-location button, which the map shows only while my-location is enabled.
     * There is no location layer here, so a click the listener does not consume moves nothing.
     */
    public void clickMyLocationButton() {
        if (!myLocationEnabled) {
            throw new IllegalStateException("my-location is not enabled, so there is no button");
        }
        if (onMyLocationButtonClickListener != null) {
            onMyLocationButtonClickListener.onMyLocationButtonClick();
        }
    }
}
