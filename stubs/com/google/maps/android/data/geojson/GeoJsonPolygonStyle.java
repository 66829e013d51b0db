// Stand-in for com.google.maps.android.data.geojson.GeoJsonPolygonStyle (com.google.maps.android:android-maps-utils):
// the library is built on the Google Maps SDK, which is itself a stand-in here. It keeps the style it is given.
package com.google.maps.android.data.geojson;

public class GeoJsonPolygonStyle {
    private int fillColor, strokeColor = 0xFF000000;
    private float strokeWidth = 10f;

    public GeoJsonPolygonStyle() {
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }
}
