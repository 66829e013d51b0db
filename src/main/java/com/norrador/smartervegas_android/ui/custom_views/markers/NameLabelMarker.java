/*
 * Holds a map marker reference and a name, with no map logic of its own: a caller creates and
 * assigns the marker, and removeMarker takes it off the map without clearing the reference.
 */
package com.norrador.smartervegas_android.ui.custom_views.markers;

import com.google.android.gms.maps.model.Marker;

public class NameLabelMarker {


    private float anchorX;
    private float anchorY;
    private Marker marker;
    private String name;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Applies the anchor at once only if a marker is already set.
     */
    public void setAnchor(float x, float y) {
        this.anchorX = x;
        this.anchorY = y;

        if (marker != null) {
            marker.setAnchor(x, y);
        }
    }

    public void removeMarker() {
        if (getMarker() != null) {
            getMarker().remove();
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }




}
