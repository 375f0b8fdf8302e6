// Stand-in for the Google Maps SDK's UiSettings: keeps which map controls the app turned on.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Both start false here; the Maps SDK enables both by default.
     */
    private boolean zoomControlsEnabled;
    private boolean compassEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
