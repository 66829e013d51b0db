// Stand-in for com.google.maps.android.data.Layer (com.google.maps.android:android-maps-utils):
// the library is built on the Google Maps SDK, which is itself a stand-in here. It keeps whether the
// layer is on its map and the click listener; nothing is drawn, so no feature is ever clicked.
package com.google.maps.android.data;

import com.google.android.gms.maps.GoogleMap;

public abstract class Layer {
    protected final GoogleMap map;
    protected boolean layerOnMap;
    private OnFeatureClickListener featureClickListener;

    protected Layer(GoogleMap map) {
        this.map = map;
    }

    public interface OnFeatureClickListener {
        void onFeatureClick(Feature feature);
    }

    public boolean isLayerOnMap() {
        return layerOnMap;
    }

    public void removeLayerFromMap() {
        layerOnMap = false;
    }

    public void setOnFeatureClickListener(OnFeatureClickListener listener) {
        featureClickListener = listener;
    }
}
