// Stand-in for com.google.maps.android.data.geojson.GeoJsonFeature (com.google.maps.android:android-maps-utils):
// the library is built on the Google Maps SDK, which is itself a stand-in here.
package com.google.maps.android.data.geojson;

import com.google.maps.android.data.Feature;

import java.util.Map;

public class GeoJsonFeature extends Feature {
    private GeoJsonPolygonStyle polygonStyle;

    GeoJsonFeature(Map<String, String> properties) {
        super(properties);
    }

    public void setPolygonStyle(GeoJsonPolygonStyle style) {
        polygonStyle = style;
    }
}
