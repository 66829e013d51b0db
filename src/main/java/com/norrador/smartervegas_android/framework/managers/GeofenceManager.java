/*
 * Chooses which server-defined geo regions to register as system geofences, keeping at most
 * numOfRegionsToMonitorAtOnce registered (15 by default). initGeofencing loads the region list
 * from the server when needed. It then runs initMonitoringCallback, which registers the regions
 * nearest the last triggered region, or the user's location, and unregisters the rest. Per-region
 * timestamps let callers ignore a region that triggered less than ten seconds ago. Fetched regions
 * are also passed to GeoRegionsForegroundManager for foreground tracking.
 */
package com.norrador.smartervegas_android.framework.managers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.GeoRegion;
import com.norrador.smartervegas_android.framework.receiver.GeofenceBroadcastReceiver;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GeofenceManager {
    private static GeofenceManager helper;
    /**
     * Maps each region id to the time setRegionIdTriggeringTimestamp last ran for it; entries are
     * never removed.
     */
    private HashMap<String, Date> lastInitTriggeringRegionIdTimes = new HashMap<>();
    public static synchronized GeofenceManager getInstance() {
        if (helper == null) {
            helper = new GeofenceManager();
        }
        return helper;
    }

    /**
     * Every known region by id; null until the first fetch from the server.
     */
    private HashMap<String, GeoRegion> allRegionsHash;
    private int numOfRegionsToMonitorAtOnce = 15;

    public void setRegionIdTriggeringTimestamp(String regionId) {
        lastInitTriggeringRegionIdTimes.put(regionId,new Date());
    }
    /**
     * Recent means strictly under 10 seconds since the stored time. Example: set at t=0, a check
     * at 9.9 s returns true and a check at 10 s returns false. Unknown ids return false.
     */
    public boolean hasRegionIdTriggeredRecently(String regionId) {
        boolean inRecentTime = false;
        if (lastInitTriggeringRegionIdTimes.containsKey(regionId)) {
            Date rightNow = new Date();
            Date lastTime = lastInitTriggeringRegionIdTimes.get(regionId);
            if (rightNow.getTime() < (lastTime.getTime() + (10 * 1000))) {
                inRecentTime = true;
            }
        }
        return inRecentTime;
    }

    /**
     * Takes effect at the next monitoring pass; geofences already registered are left as they are.
     */
    public void setNumOfRegionsToMonitorAtOnce(int val) {
        numOfRegionsToMonitorAtOnce = val;
    }
    /**
     * Sorts a copy by distance to the point, nearest first, and returns at most count regions.
     * Distances are recomputed in every comparison. Example: 8 regions with count 15 return all 8,
     * sorted.
     */
    private ArrayList<GeoRegion> getClosestRegionToLocation(ArrayList<GeoRegion> geoRegions, double latitude, double longitude, int count) {
        ArrayList<GeoRegion> sortedGeoRegions = new ArrayList<>(geoRegions);
        Collections.sort(sortedGeoRegions, new Comparator<GeoRegion>() {
            @Override
            public int compare(GeoRegion geoRegionOne, GeoRegion geoRegionTwo) {
                float metersAway1 = LocManager2.distanceInMetersBetween(latitude, longitude, geoRegionOne.getLatitude().doubleValue(), geoRegionOne.getLongitude().doubleValue());
                float metersAway2 = LocManager2.distanceInMetersBetween(latitude, longitude, geoRegionTwo.getLatitude().doubleValue(), geoRegionTwo.getLongitude().doubleValue());
                if (metersAway1 < metersAway2) {
                    return -1;
                } else if (metersAway1 == metersAway2) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        if (count > sortedGeoRegions.size()) {
            count =  sortedGeoRegions.size();
        }
        ArrayList<GeoRegion> returnRegions = new ArrayList<GeoRegion>();
        for (int i = 0; i < count; i++) {
            returnRegions.add(sortedGeoRegions.get(i));
        }
        return returnRegions;
    }

    // Monitors the regions closest to the last triggered region (or the user's location) and drops the rest.
    private TAction<GeoRegion> initMonitoringCallback = new TAction<GeoRegion>() {
         @Override
         public void execute(GeoRegion lastTriggeredRegion) {
             // With no known regions nothing is added or removed, so existing geofences stay
             // registered.
             if (allRegionsHash ==  null || allRegionsHash.size() == 0) {
                 return;
             }
             LocManager2.Loc userLocation = LocManager2.getLastLocation();
             // With neither a triggered region nor a known location, the center stays at 0,0 and
             // the nearest regions are measured from there.
             double id_latitude = 0;
             double id_longitude = 0;
             if (lastTriggeredRegion != null) {
                 id_latitude = lastTriggeredRegion.getLatitude().doubleValue();
                 id_longitude = lastTriggeredRegion.getLongitude().doubleValue();
             } else if (userLocation != null) {
                 id_latitude = userLocation.getLatitude();
                 id_longitude = userLocation.getLongitude();
             }
             ArrayList<GeoRegion> allRegions = new ArrayList<GeoRegion>(allRegionsHash.values());
             ArrayList<GeoRegion> regionsToMonitor = getClosestRegionToLocation(allRegions, id_latitude, id_longitude, numOfRegionsToMonitorAtOnce);

             HashMap<String, GeoRegion> regionsToMonitorHash = new HashMap<>();
             for (GeoRegion geoRegion : regionsToMonitor) {
                // The triggered region is left out of the new set, so it lands in removeIds and is
                // unregistered. Example: with 40 regions and the triggered one among the nearest
                // 15, 14 are registered and 26 removed.
                if (lastTriggeredRegion != null && geoRegion.getRegionId().equals(lastTriggeredRegion.getRegionId())) {
                    continue;
                 }
                 regionsToMonitorHash.put(geoRegion.getRegionId(),geoRegion);
             }
             final ArrayList<String> removeIds = new ArrayList<>();
             for (GeoRegion geoRegion : allRegions) {
                 if (regionsToMonitorHash.containsKey(geoRegion.getRegionId())) {
                     continue;
                 }
                 removeIds.add(geoRegion.getRegionId());
             }

             ArrayList<GeoRegion> regions = new ArrayList<>(regionsToMonitorHash.values());
             List<Geofence> mGeofenceList = new ArrayList<Geofence>();
             for (GeoRegion region : regions) {
               mGeofenceList.add(new Geofence.Builder()
                // Set the request ID of the geofence. This is a string to identify this
                // geofence.
                .setRequestId(region.getRegionId())
                .setCircularRegion(
                        region.getLatitude().doubleValue(),
                        region.getLongitude().doubleValue(),
                        region.getDistanceRadius().floatValue()
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT)
                .build());
             }


             GeofencingRequest.Builder geofenceRequestBuilder = new GeofencingRequest.Builder();
             // INITIAL_TRIGGER_ENTER makes the system report an enter at once for any geofence the
             // device is already inside when it is added.
             geofenceRequestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
             geofenceRequestBuilder.addGeofences(mGeofenceList);
             final GeofencingRequest geofencingRequest = geofenceRequestBuilder.build();

             // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent across
             // passes, delivered to GeofenceBroadcastReceiver.
             Intent intent = new Intent(SmarterVGApplication.getContext(), GeofenceBroadcastReceiver.class);
             PendingIntent geofencePendingIntent;
             // Android 12 and later require a mutability flag; geofence transitions need FLAG_MUTABLE, which exists from API 31.
             if (Build.VERSION.SDK_INT >= 31) {
                 geofencePendingIntent = PendingIntent.getBroadcast(SmarterVGApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
             } else {
                 geofencePendingIntent = PendingIntent.getBroadcast(SmarterVGApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
             }

             GeofencingClient client = LocationServices.getGeofencingClient(SmarterVGApplication.getContext());
             // Removal runs before the permission check. Without fine location permission,
             // unneeded geofences are still dropped but none are added.
             if (removeIds.size() > 0) {
                 client.removeGeofences(removeIds);
             }
             if (ActivityCompat.checkSelfPermission(SmarterVGApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                 return;
             }
             // The success and failure listeners are empty, so the outcome of the registration is
             // not acted on.
             client.addGeofences(geofencingRequest,geofencePendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
                 @Override
                 public void onSuccess(Void aVoid) {
                 }
             }).addOnFailureListener(new OnFailureListener() {
                 @Override
                 public void onFailure(Exception e) {
                 }
             });
         }
    };

    /**
     * regionId names the region that just triggered; an id not in the list centers the pass on the
     * user's location instead. A fetch happens when no regions are cached or when UserManager2's
     * geo-regions hash is empty; otherwise the cached regions are used at once.
     */
    public void initGeofencing(String regionId) {
        boolean needToFetch = false;
        if (allRegionsHash == null) {
            needToFetch = true;
        }
        if (UserManager2.getGeoRegionsHash().isEmpty()) {
            needToFetch = true;
        }
        if (!needToFetch) {
            GeoRegion startingMonitorRegion = null;
            if (allRegionsHash.containsKey(regionId)) {
                startingMonitorRegion = allRegionsHash.get(regionId);
            }
            initMonitoringCallback.execute(startingMonitorRegion);
            return;
        }
        final String lastTriggeredGeoRegionId = regionId;
        // On fetch failure the callback is empty, so the geofences do not change.
        Api.getService().getGeoRegions(new TAction<List<GeoRegion>>() {
            @Override
            public void execute(List<GeoRegion> geoRegions) {
                allRegionsHash = new HashMap<>();
                for (GeoRegion geoRegion : geoRegions) {
                    allRegionsHash.put(geoRegion.getRegionId(),geoRegion);
                }
                GeoRegion startingMonitorRegion = null;
                if (allRegionsHash.containsKey(lastTriggeredGeoRegionId)) {
                    startingMonitorRegion = allRegionsHash.get(lastTriggeredGeoRegionId);
                }

                initMonitoringCallback.execute(startingMonitorRegion);
                // overwrite is false, so the foreground manager keeps any list it already has.
                GeoRegionsForegroundManager.getInstance().loadGeoRegions(geoRegions,false);
            }
        }, new Action() {
            @Override
            public void execute() {

            }
        });
    }
}
