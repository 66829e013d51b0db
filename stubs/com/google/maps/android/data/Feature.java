// Stand-in for com.google.maps.android.data.Feature (com.google.maps.android:android-maps-utils):
// the library is built on the Google Maps SDK, which is itself a stand-in here. Properties are strings.
package com.google.maps.android.data;

import java.util.Map;

public class Feature {
    private final Map<String, String> properties;

    protected Feature(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getProperty(String property) {
        return properties.get(property);
    }

    public boolean hasProperty(String property) {
        return properties.containsKey(property);
    }
}
