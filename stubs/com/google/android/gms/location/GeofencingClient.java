// Stand-in for com.google.android.gms.location.GeofencingClient (com.google.android.gms:play-services-location):
// geofencing is a device service of Google Play services, which the build and test machines lack.
// It keeps the registered geofences (one registry per process, as the service has one per app) and
// answers with real, completed Tasks; with no location service, nothing ever fires them.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private static final Map<String, Geofence> registered = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> targets = new LinkedHashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (registered) {
            for (Geofence geofence : request.geofences) {
                registered.put(geofence.getRequestId(), geofence);
                targets.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        synchronized (registered) {
            for (String id : geofenceRequestIds) {
                registered.remove(id);
                targets.remove(id);
            }
        }
        return Tasks.forResult(null);
    }

    static Geofence registered(String requestId) {
        synchronized (registered) {
            return registered.get(requestId);
        }
    }
}
