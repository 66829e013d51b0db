// Stand-in for com.google.maps.android.data.geojson.GeoJsonLayer (com.google.maps.android:android-maps-utils):
// the library is built on the Google Maps SDK, which is itself a stand-in here. It reads the features of
// the GeoJSON handed in (a FeatureCollection or a single Feature) with their properties as strings
// (JSON null as null); addLayerToMap/removeLayerFromMap switch isLayerOnMap(); nothing is drawn.
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.data.Layer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeoJsonLayer extends Layer {
    private final List<GeoJsonFeature> features = new ArrayList<>();

    public GeoJsonLayer(GoogleMap map, JSONObject geoJson) {
        super(map);
        if ("Feature".equals(geoJson.optString("type"))) {
            addFeature(geoJson);
        }
        JSONArray array = geoJson.optJSONArray("features");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject feature = array.optJSONObject(i);
            if (feature != null) {
                addFeature(feature);
            }
        }
    }

    private void addFeature(JSONObject feature) {
        Map<String, String> properties = new LinkedHashMap<>();
        JSONObject json = feature.optJSONObject("properties");
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                properties.put(key, json.isNull(key) ? null : json.opt(key).toString());
            }
        }
        features.add(new GeoJsonFeature(properties));
    }

    public void addLayerToMap() {
        layerOnMap = true;
    }

    public Iterable<GeoJsonFeature> getFeatures() {
        return features;
    }

    public interface GeoJsonOnFeatureClickListener extends Layer.OnFeatureClickListener {
    }
}
