/*
 * Handles geofence transitions that Play services location delivers as intents. Errors and unknown
 * transition types are only logged. For enter, exit or dwell, it takes the first triggering
 * geofence's id and skips the event if GeofenceManager reports that region as triggered recently.
 * Otherwise it stamps the region, posts a UTC timestamped event to the server when the app is in
 * the background, and then hands the region id to GeofenceManager.initGeofencing.
 */
package com.norrador.smartervegas_android.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.framework.managers.GeofenceManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    private String TAG = "GeofenceBroadcastReceiver";
    /**
     * Created on the first transition and reused afterwards by the same receiver instance; the UTC
     * zone plus the quoted Z yields second-precision UTC text.
     */
    public DateFormat dateFormat;

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // On an error event, only the readable status string is logged; no timestamp is stored, no
        // request is sent and geofencing is not reinitialised.
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Any other transition value goes to the else branch and is only logged.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            String timestamp = dateFormat.format(new Date());
            // Only the first triggering geofence drives the duplicate check, the post and the
            // reinitialisation; the other ids appear only in the logged details.
            String regionId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
            geofencingEvent.getTriggeringGeofences().get(0).getRequestId();
            String transition = getTransitionString(geofenceTransition);
            // This check must come before setRegionIdTriggeringTimestamp, because marking the
            // region first would make its own check report a recent trigger and drop every event.
            if (GeofenceManager.getInstance().hasRegionIdTriggeredRecently(regionId)) {
                return;
            }

            // trigger the update so the event isn't fired multiple times in a short amount of time
            GeofenceManager.getInstance().setRegionIdTriggeringTimestamp(regionId);

            // Get the transition details as a String.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            // The details string is used only for the log line after initGeofencing.
            String geofenceTransitionDetails = getGeofenceTransitionDetails(SmarterVGApplication.getContext(),
                    geofenceTransition,
                    triggeringGeofences
            );

            try {
                // The post happens only while the app is not in the foreground. Any exception from
                // the request is swallowed, so initGeofencing still runs afterwards.
                if (!SmarterVGApplication.isAppInForeground(SmarterVGApplication.getContext())) {
                    Api.getService().postGeoRegion(
                            regionId,
                            transition,
                            timestamp,
                            UserManager2.getGeoRegionsHash(),
                            "android",
                            null,
                            null);
                    Log.d("GEOREGION_POST RECEIVER", regionId);
                }
            } catch (Exception e) {
            }
            // Runs whether or not a post was attempted, as long as the duplicate check passed.
            GeofenceManager.getInstance().initGeofencing(regionId);
            Log.i(TAG, geofenceTransitionDetails);
        }else{
            Log.e(TAG,"transitionError");
        }
    }

    /**
     * Joins every triggering id after the transition word; for example, an exit with ids a and b
     * gives "exit: a, b".
     */
    private String getGeofenceTransitionDetails(
            Context context,
            int geofenceTransition,
            List<Geofence> triggeringGeofences) {

        String geofenceTransitionString = getTransitionString(geofenceTransition);

        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList);

        return geofenceTransitionString + ": " + triggeringGeofencesIdsString;
    }

    /**
     * Dwell maps to the same "enter" value as enter, so the server receives "enter" for both; any
     * other value maps to an empty string.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "enter";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "enter";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "exit";
            default:
                return "";
        }
    }
}
