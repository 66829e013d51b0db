// Stand-in for com.google.android.gms.maps.model.Circle (com.google.android.gms:play-services-maps):
// the maps SDK runs inside Google Play services, which the build and test machines lack.
// It keeps the values it is given; the stand-in GoogleMap makes it.
package com.google.android.gms.maps.model;

public abstract class Circle {
    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private boolean clickable;

    protected Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
