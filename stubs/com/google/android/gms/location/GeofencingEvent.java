// Stand-in for com.google.android.gms.location.GeofencingEvent (com.google.android.gms:play-services-location):
// geofencing is a device service of Google Play services, which the build and test machines lack.
// An event is read from the broadcast's extras: int "geofence_error_code" (absent: no error), int
// "geofence_transition" (a Geofence.GEOFENCE_TRANSITION_* value) and the String ArrayList
// "geofence_request_ids" of the triggering geofences. An intent without them gives an event with no
// error, transition -1 and no geofences; fromIntent never returns null.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent == null ? -1 : intent.getIntExtra("geofence_error_code", -1);
        transition = intent == null ? -1 : intent.getIntExtra("geofence_transition", -1);
        ArrayList<String> ids = intent == null ? null : intent.getStringArrayListExtra("geofence_request_ids");
        if (ids != null) {
            for (String id : ids) {
                Geofence geofence = GeofencingClient.registered(id);
                triggering.add(geofence != null ? geofence : new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    /**
     * A null intent gives an event here; the real class returns null for it.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
