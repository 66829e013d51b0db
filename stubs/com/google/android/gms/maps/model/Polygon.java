// Stand-in for com.google.android.gms.maps.model.Polygon (com.google.android.gms:play-services-maps):
// the maps SDK runs inside Google Play services, which the build and test machines lack.
// It keeps the values it is given; the stand-in GoogleMap makes it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Polygon {
    private final List<LatLng> points;
    private int fillColor, strokeColor;
    private float strokeWidth = 10f;
    private boolean clickable;

    protected Polygon(PolygonOptions options) {
        points = new ArrayList<>(options.points);
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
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

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
