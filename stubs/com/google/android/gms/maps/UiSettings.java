// Stand-in for com.google.android.gms.maps.UiSettings (com.google.android.gms:play-services-maps):
// the real map runs inside Google Play services, which the build and test machines lack.
// It keeps the settings it is given; no map controls are drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbar = true, compass = true, indoorLevelPicker = true, myLocationButton = true;
    private boolean zoomControls, scrollGestures = true, otherGestures = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = otherGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPicker = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
