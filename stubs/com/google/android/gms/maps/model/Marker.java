// Stand-in for com.google.android.gms.maps.model.Marker (com.google.android.gms:play-services-maps):
// the maps SDK runs inside Google Play services, which the build and test machines lack.
// It keeps the values it is given; the stand-in GoogleMap makes it and supplies remove/showInfoWindow.
package com.google.android.gms.maps.model;

public abstract class Marker {
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private float anchorU, anchorV, rotation, zIndex;
    private boolean visible;
    private Object tag;

    protected Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        title = options.title;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public float getRotation() {
        return rotation;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public abstract void remove();

    public abstract void showInfoWindow();
}
