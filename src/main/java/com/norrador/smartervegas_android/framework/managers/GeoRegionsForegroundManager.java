/*
 * Tracks, while the app runs, which geo regions contain the user's location, and posts an enter or
 * exit event to the server for each change since the last check. loadGeoRegions marks every region
 * as outside, then evaluates the last known location at once.
 * checkRegionTriggersAndPostForLocation then compares and updates those flags for each new
 * location. Separately, the class stores a set of unlocked voucher ids as JSON in default
 * SharedPreferences. Ids can be added to that set (which sends a local broadcast), popped, or
 * removed.
 */
package com.norrador.smartervegas_android.framework.managers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.framework.models.GeoRegion;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GeoRegionsForegroundManager {
    public static final String LOCAL_BROADCAST_INTENT_FILTER_VOUCHER_UNLOCK_IDS_ADDED = "LOCAL_BROADCAST_INTENT_FILTER_VOUCHER_UNLOCK_IDS_ADDED";
    private static final String KEY_VOUCHER_UNLOCK_HASH_SET = "com.norrador.smartervegas.GeoRegionsForegroundManager.voucherUnlockHashSet";
    private static GeoRegionsForegroundManager helper;
    private Gson gson = new Gson();
    /**
     * Null until loadGeoRegions runs; the check method treats null as nothing loaded.
     */
    private ArrayList<GeoRegion> geoRegions = null;
    /**
     * Maps each region id to whether the last check found the location inside that region.
     */
    private HashMap<String, Boolean> geoRegionsStatuses = null;
    private SimpleDateFormat dateFormat = null;

    public static synchronized GeoRegionsForegroundManager getInstance() {
        if (helper == null) {
            helper = new GeoRegionsForegroundManager();
        }
        return helper;
    }

    /**
     * Without overwrite, a list that is already loaded is kept, so only the first call or a reset
     * takes effect. Each load marks every region as outside, so regions containing the last known
     * location post an enter right away.
     */
    public void loadGeoRegions(List<GeoRegion> geoRegions, boolean overwrite) {
        if (this.geoRegions != null && !overwrite) {
            return;
        }
        this.geoRegions = new ArrayList<>(geoRegions);
        this.geoRegionsStatuses = new HashMap<>();
        for (GeoRegion geoRegion : geoRegions) {
            this.geoRegionsStatuses.put(geoRegion.getRegionId(),false);
        }
        LocManager2.Loc lastLocation = LocManager2.getLastLocation();
        if (lastLocation != null) {
            GeoRegionsForegroundManager.getInstance().checkRegionTriggersAndPostForLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

    /**
     * A region flagged false before and true now counts as entered; true before and false now
     * counts as exited. Example: flags {A:false, B:true} and a location inside only A post an
     * enter for A and an exit for B. All posts from one call share a single UTC timestamp string.
     */
    public void checkRegionTriggersAndPostForLocation(double latitude, double longitude) {
        if (this.geoRegions == null) {
            return;
        }
        ArrayList<GeoRegion> enteredRegions = new ArrayList<>();
        ArrayList<GeoRegion> exitedRegions = new ArrayList<>();
        for (GeoRegion geoRegion : this.geoRegions) {
            Boolean statusBefore = this.geoRegionsStatuses.get(geoRegion.getRegionId());
            Boolean statusAfter = isLocationInsideGeoRegion(geoRegion,latitude,longitude);
            if (statusBefore != statusAfter) {
                if (!statusBefore) {
                    enteredRegions.add(geoRegion);
                } else {
                    exitedRegions.add(geoRegion);
                }
            }
            this.geoRegionsStatuses.put(geoRegion.getRegionId(),statusAfter);
        }
        // The UTC formatter is built on first use and then reused.
        if (dateFormat == null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.dateFormat = dateFormat;
        }
        String dateString = dateFormat.format(new Date());
        for (GeoRegion geoRegion : enteredRegions) {
            Log.d("REGION_STATUS", "REGION ENTERED : " + geoRegion.getRegionName() + "  ---  " + geoRegion.getRegionId());
            Api.getService().postGeoRegion(geoRegion.getRegionId(),"enter",dateString, UserManager2.getGeoRegionsHash(),"android",null,null);
            Log.d("GEOREGION_POST FG ENTER",geoRegion.getRegionId());
        }
        for (GeoRegion geoRegion : exitedRegions) {
            Log.d("REGION_STATUS", "REGION EXITED : " + geoRegion.getRegionName() + "  ---  " + geoRegion.getRegionId());
            Api.getService().postGeoRegion(geoRegion.getRegionId(),"exit",dateString, UserManager2.getGeoRegionsHash(),"android",null,null);
            Log.d("GEOREGION_POST FG EXIT",geoRegion.getRegionId());
        }
    }

    /**
     * Clearing the statuses and reloading with overwrite marks every region as outside again, so
     * the next check reposts enters for regions the user is in. Expects loadGeoRegions to have run
     * first.
     */
    public void resetPostLogin() {
        this.geoRegionsStatuses.clear();
        this.loadGeoRegions(this.geoRegions, true);
    }

    /**
     * Inside means strictly closer than the region's radius in meters; a point exactly on the
     * radius counts as outside.
     */
    private boolean isLocationInsideGeoRegion(GeoRegion geoRegion, double latitude, double longitude) {
        return LocManager2.distanceInMetersBetween(latitude, longitude, geoRegion.getLatitude().doubleValue(), geoRegion.getLongitude().doubleValue()) < geoRegion.getDistanceRadius().floatValue();
    }

    /**
     * True only when a stored set exists and is not empty.
     */
    public boolean hasUnlockedVoucherIds() {
        HashSet<String> unlockedVoucherIdsHashSet = this.getVoucherUnlockedIdsHashSet();
        return unlockedVoucherIdsHashSet != null && unlockedVoucherIdsHashSet.size() > 0;
    }
    /**
     * Returns null when nothing has been stored yet, because Gson yields null for a null JSON
     * string.
     */
    public HashSet<String> getVoucherUnlockedIdsHashSet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String collectionString = prefs.getString(GeoRegionsForegroundManager.KEY_VOUCHER_UNLOCK_HASH_SET, null);
        Type type = new TypeToken<HashSet<String>>(){}.getType();
        HashSet<String> hashSet = gson.fromJson(collectionString , type);
        return hashSet;
    }
    /**
     * Merges ids into the stored set, so duplicates collapse. The set is written back
     * synchronously with commit, then the local intent is broadcast for listeners.
     */
    public void addVoucherUnlockedIdsToHashSet(ArrayList<String> ids) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        HashSet<String> hashSet = this.getVoucherUnlockedIdsHashSet();
        if (hashSet == null) {
            hashSet = new HashSet<String>();
        }

        hashSet.addAll(ids);
        editor.putString(GeoRegionsForegroundManager.KEY_VOUCHER_UNLOCK_HASH_SET,gson.toJson(hashSet));
        editor.commit();

        Intent intent = new Intent(GeoRegionsForegroundManager.LOCAL_BROADCAST_INTENT_FILTER_VOUCHER_UNLOCK_IDS_ADDED);
        LocalBroadcastManager.getInstance(SmarterVGApplication.getContext()).sendBroadcast(intent);
        Log.d("VOUCHER_UNLOCK", "Vouchers added ---");
        for (String id : ids) {
            Log.d("VOUCHER_UNLOCK", id);
        }
        Log.d("VOUCHER_UNLOCK", "--------");
    }
    /**
     * Returns the stored ids in no fixed order and leaves an empty set stored. Returns null, not
     * an empty list, when there is nothing to pop.
     */
    public ArrayList<String> popVoucherUnlockedIdsFromHashSet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();

        ArrayList<String> arrayList = null;
        HashSet<String> hashSet = this.getVoucherUnlockedIdsHashSet();
        if (hashSet == null || hashSet.size() == 0) {
            return null;
        } else {
            arrayList = new ArrayList<String>(hashSet);
        }
        hashSet.clear();
        editor.putString(GeoRegionsForegroundManager.KEY_VOUCHER_UNLOCK_HASH_SET,gson.toJson(hashSet));
        editor.commit();
        return arrayList;
    }
    /**
     * Deletes the key, after which getVoucherUnlockedIdsHashSet returns null.
     */
    public void removeVoucherUnlockedIdsHashSet() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(GeoRegionsForegroundManager.KEY_VOUCHER_UNLOCK_HASH_SET);
        editor.commit();
        return;
    }
}
