// Stand-in for com.google.android.gms.location.GeofenceStatusCodes (com.google.android.gms:play-services-location):
// geofencing is a device service of Google Play services, which the build and test machines lack.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GeofenceStatusCodes {
    private GeofenceStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case 1000:
                return "GEOFENCE_NOT_AVAILABLE";
            case 1001:
                return "GEOFENCE_TOO_MANY_GEOFENCES";
            case 1002:
                return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            case 1004:
                return "GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION";
            case 1005:
                return "GEOFENCE_REQUEST_TOO_FREQUENT";
            default:
                return CommonStatusCodes.getStatusCodeString(statusCode);
        }
    }
}
