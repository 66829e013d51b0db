// Stand-in for com.google.android.gms.location.Geofence (com.google.android.gms:play-services-location):
// geofencing is a device service of Google Play services, which the build and test machines lack.
// The constants keep the Google API's values.
package com.google.android.gms.location;

/**
 * This build() checks nothing and returns only the request id and toString. The library's build
 * throws IllegalArgumentException when the id, region, expiration or transitions are unset.
 */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private long expiration;
        private int transitionTypes;

        public Builder() {
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radiusMeters;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expiration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            final String id = requestId;
            final String region = "(" + latitude + ", " + longitude + ") r=" + radius + " m, expires " + expiration
                    + ", transitions " + transitionTypes;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public String toString() {
                    return "Geofence " + id + " " + region;
                }
            };
        }
    }
}
