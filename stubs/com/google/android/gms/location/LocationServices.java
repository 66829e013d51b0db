// Stand-in for com.google.android.gms.location.LocationServices (com.google.android.gms:play-services-location):
// geofencing is a device service of Google Play services, which the build and test machines lack.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
