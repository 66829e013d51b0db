/*
 * Handles the configuration response: a successful body is applied to several app-wide settings
 * stores on Api.executorService, and then one of three caller callbacks is chosen. The sections
 * rateUs, locationManager, remoteParams, logger, httpEngine and a version-specific block are each
 * read only if present. Many missing keys clear or reset the matching setting. The outcome depends
 * on the maintenance flag in ParameterManager, which is set to false before the background work
 * starts, and on comparing the installed version with minVersion. Error responses and network
 * failures log the error and then take the same path as an acceptable version.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.AppRater;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.ParameterManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.norrador.smartervegas_android.framework.services.LocationService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback for a JsonObject config body. Any of the three actions may be null, because
 * each is checked before it runs.
 */
public class ConfigResponseHandler implements Callback<JsonObject> {
    private Action versionOk;
    private TAction<String> needsUpdate;
    /**
     * Unlike the other two callbacks, this one runs directly on the executor thread rather than
     * being posted to the main looper.
     */
    private Action maintenanceMode;

    public ConfigResponseHandler(Action versionOk, TAction<String> needsUpdate, Action maintenanceMode) {
        this.versionOk = versionOk;
        this.needsUpdate = needsUpdate;
        this.maintenanceMode = maintenanceMode;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Only successful (2xx) responses are parsed; any other status goes to the logging branch
        // further down.
        if (response.isSuccessful()) {
            final JsonObject res = response.body();

            // The flag is cleared on the calling thread before the task is queued, so a config
            // without remoteParams.maintenanceMode always ends in normal mode. The check at the
            // end then reflects only this response.
            ParameterManager.getInstance().setMaintenanceMode(false);

            // All parsing and store updates run on the shared executor; versionOk and needsUpdate
            // are posted back to the main looper afterwards.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Each rateUs key that is present is stored in AppRater.Config, and each
                    // missing key has its stored value removed. If the whole rateUs object is
                    // absent, none of these values is touched.
                    if (res.has("rateUs")) {
                        JsonObject rateUs = res.getAsJsonObject("rateUs");

                        if (rateUs.has("useNewRateUs")) {
                            AppRater.Config.setUseNewRateUs(rateUs.get("useNewRateUs").getAsBoolean());
                        }
                        else {
                            AppRater.Config.removeUseNewRateUs();
                        }

                        if (rateUs.has("minLaunches")) {
                            AppRater.Config.setMinLaunches(rateUs.get("minLaunches").getAsInt());
                        }
                        else {
                            AppRater.Config.removeMinLaunches();
                        }

                        if (rateUs.has("minDaysSinceInstall")) {
                            AppRater.Config.setMinDaysSinceInstall(rateUs.get("minDaysSinceInstall").getAsInt());
                        }
                        else {
                            AppRater.Config.removeMinDaysSinceInstall();
                        }

                        if (rateUs.has("minDaysSinceLastLaunch")) {
                            AppRater.Config.setMinDaysSinceLastLaunch(rateUs.get("minDaysSinceLastLaunch").getAsInt());
                        }
                        else {
                            AppRater.Config.removeMinDaysSinceLastLaunch();
                        }

                        if (rateUs.has("maxDaysSinceLastLaunch")) {
                            AppRater.Config.setMaxDaysSinceLastLaunch(rateUs.get("maxDaysSinceLastLaunch").getAsInt());
                        }
                        else {
                            AppRater.Config.removeMaxDaysSinceLastLaunch();
                        }

                        if (rateUs.has("minDaysSinceLastPrompt")) {
                            AppRater.Config.setMinDaysSinceLastPrompt(rateUs.get("minDaysSinceLastPrompt").getAsInt());
                        }
                        else {
                            AppRater.Config.removeMinDaysSinceLastPrompt();
                        }

                        if (rateUs.has("minLaunchesSinceLastPrompt")) {
                            AppRater.Config.setMinLaunchesSinceLastPrompt(rateUs.get("minLaunchesSinceLastPrompt").getAsInt());
                        }
                        else {
                            AppRater.Config.removeMinLaunchesSinceLastPrompt();
                        }
                    }

                    // Same set-or-remove rule for the location thresholds, applied only when
                    // locationManager is present.
                    if (res.has("locationManager")) {
                        JsonObject locationManager = res.getAsJsonObject("locationManager");

                        if (locationManager.has("minDistance")) {
                            LocationService.Config.setMinDistance(locationManager.get("minDistance").getAsInt());
                        }
                        else {
                            LocationService.Config.removeMinDistance();
                        }

                        if (locationManager.has("minTime")) {
                            LocationService.Config.setMinTime(locationManager.get("minTime").getAsInt());
                        }
                        else {
                            LocationService.Config.removeMinTime();
                        }

                        if (locationManager.has("minDistanceInVegas")) {
                            LocationService.Config.setMinDistanceInVegas(locationManager.get("minDistanceInVegas").getAsInt());
                        }
                        else {
                            LocationService.Config.removeMinDistanceInVegas();
                        }

                        if (locationManager.has("minTimeInVegas")) {
                            LocationService.Config.setMinTimeInVegas(locationManager.get("minTimeInVegas").getAsInt());
                        }
                        else {
                            LocationService.Config.removeMinTimeInVegas();
                        }

                        // The server's array is handed over as is. Without it, hot zones fall back
                        // to a single built-in zone named vegas with fixed coordinates.
                        if (locationManager.has("hotZones")) {
                            LocManager2.setHotZones(locationManager.get("hotZones").getAsJsonArray());
                        }
                        else {
                            JsonArray hotZones = new JsonArray();
                            JsonObject hotZone = new JsonObject();
                            hotZone.addProperty("name", "vegas");
                            hotZone.addProperty("latitude", 36.08510684);
                            hotZone.addProperty("longitude", -115.15465736);
                            hotZones.add(hotZone);
                            LocManager2.setHotZones(hotZones);
                        }
                    }

                    // The coin flags, minGameVersion and the four coupon levels are written only
                    // when present, so a missing key keeps whatever was stored before.
                    if (res.has("remoteParams")) {
                        JsonObject remoteParams = res.getAsJsonObject("remoteParams");

                        // This overrides the false written before the task was queued; within this
                        // handler it is the only way maintenance mode becomes true.
                        if (remoteParams.has("maintenanceMode")) {
                            boolean mm = remoteParams.get("maintenanceMode").getAsBoolean();
                            ParameterManager.getInstance().setMaintenanceMode(mm);
                        }

                        // Coins
                        if (remoteParams.has("coinsEnabled")) {
                            boolean coinsEnabled = remoteParams.get("coinsEnabled").getAsBoolean();
                            ParameterManager.getInstance().setCoinsEnabled(coinsEnabled);
                        }

                        if (remoteParams.has("coinsInVegasOnly")) {
                            boolean coinsInVegasOnly = remoteParams.get("coinsInVegasOnly").getAsBoolean();
                            ParameterManager.getInstance().setCoinsInVegasOnly(coinsInVegasOnly);
                        }

                        if (remoteParams.has("minGameVersion")) {
                            int minGameVersion = remoteParams.get("minGameVersion").getAsInt();
                            ParameterManager.getInstance().setMinGameVersion(minGameVersion);
                        }

                        if (remoteParams.has("minCouponPromotionLevelForShowSectionAll")) {
                            int minCouponPromotionLevel = remoteParams.get("minCouponPromotionLevelForShowSectionAll").getAsInt();
                            ParameterManager.getInstance().setMinCouponPromotionLevelForShowSectionAll(minCouponPromotionLevel);
                        }

                        if (remoteParams.has("minCouponPromotionLevelForShowSectionFeatured")) {
                            int minCouponPromotionLevel = remoteParams.get("minCouponPromotionLevelForShowSectionFeatured").getAsInt();
                            ParameterManager.getInstance().setMinCouponPromotionLevelForShowSectionFeatured(minCouponPromotionLevel);
                        }

                        if (remoteParams.has("minCouponPromotionLevelForDiningSectionAll")) {
                            int minCouponPromotionLevel = remoteParams.get("minCouponPromotionLevelForDiningSectionAll").getAsInt();
                            ParameterManager.getInstance().setMinCouponPromotionLevelForDiningSectionAll(minCouponPromotionLevel);
                        }

                        if (remoteParams.has("minCouponPromotionLevelForDiningSectionFeatured")) {
                            int minCouponPromotionLevel = remoteParams.get("minCouponPromotionLevelForDiningSectionFeatured").getAsInt();
                            ParameterManager.getInstance().setMinCouponPromotionLevelForDiningSectionFeatured(minCouponPromotionLevel);
                        }

                        // Banner Styles
                        if (remoteParams.has("bannerStyles")) {
                            // Each of the five categories missing from bannerStyles is stored as
                            // an empty string. If bannerStyles itself is absent, all five keep
                            // their previous values.
                            JsonObject bannerStyles = remoteParams.getAsJsonObject("bannerStyles");

                            if (bannerStyles.has("nightlife")) {
                                ParameterManager.getInstance().setBannerStyle("nightlife", bannerStyles.get("nightlife").getAsString());
                            }
                            else {
                                ParameterManager.getInstance().setBannerStyle("nightlife", "");
                            }

                            if (bannerStyles.has("dining")) {
                                ParameterManager.getInstance().setBannerStyle("dining", bannerStyles.get("dining").getAsString());
                            }
                            else {
                                ParameterManager.getInstance().setBannerStyle("dining", "");
                            }

                            if (bannerStyles.has("attractions")) {
                                ParameterManager.getInstance().setBannerStyle("attractions", bannerStyles.get("attractions").getAsString());
                            }
                            else {
                                ParameterManager.getInstance().setBannerStyle("attractions", "");
                            }

                            if (bannerStyles.has("museums")) {
                                ParameterManager.getInstance().setBannerStyle("museums", bannerStyles.get("museums").getAsString());
                            }
                            else {
                                ParameterManager.getInstance().setBannerStyle("museums", "");
                            }

                            if (bannerStyles.has("shows")) {
                                ParameterManager.getInstance().setBannerStyle("shows", bannerStyles.get("shows").getAsString());
                            }
                            else {
                                ParameterManager.getInstance().setBannerStyle("shows", "");
                            }
                        }

                        // Banner weighted priorities
                        if (remoteParams.has("bannerWeightedPriorities")) {
                            // Inside remoteParams, a missing bannerWeightedPriorities object, a
                            // missing priorities entry or a parse error each store an empty map,
                            // so earlier priorities are always replaced.
                            JsonObject bwp = remoteParams.getAsJsonObject("bannerWeightedPriorities");
                            if (bwp.has("priorities")) {
                                JsonObject priorities = bwp.getAsJsonObject("priorities");

                                try {
                                    // Parsed into an untyped map, Gson turns every JSON number
                                    // into a Double. Each value is therefore cast to double and
                                    // truncated to int, so {"x": 2.9} becomes x=2.
                                    HashMap map = new Gson().fromJson(priorities.toString(), HashMap.class);
                                    HashMap<String, Integer> finalMap = new HashMap<>();
                                    for (Object k : map.keySet()) {
                                        double val = (double) map.get(k);
                                        finalMap.put((String)k, (int)val);
                                    }
                                    ParameterManager.getInstance().setBannerWeightedPriorities(finalMap);
                                }
                                catch (Exception e) {
                                    // Reached when a value is not a number, for example a string
                                    // (ClassCastException) or null (unboxing fails); the whole map
                                    // is then dropped.
                                    ParameterManager.getInstance().setBannerWeightedPriorities(new HashMap<String, Integer>());
                                }
                            }
                            else {
                                ParameterManager.getInstance().setBannerWeightedPriorities(new HashMap<String, Integer>());
                            }
                        }
                        else {
                            ParameterManager.getInstance().setBannerWeightedPriorities(new HashMap<String, Integer>());
                        }

                        // Easter eggs
                        if (remoteParams.has("easterEggSearches")) {
                            // A missing list is replaced by an empty array, so earlier easter eggs
                            // do not carry over.
                            JsonArray easterEggs = remoteParams.getAsJsonArray("easterEggSearches");
                            ParameterManager.getInstance().setEasterEggs(easterEggs);
                        }
                        else {
                            ParameterManager.getInstance().setEasterEggs(new JsonArray());
                        }

                        // Permission Alert A/B Test
                        if (remoteParams.has("permissionAlertVersionWeights")) {
                            // A version is drawn only once per user: while one is stored, new
                            // weights are ignored.
                            if (UserManager2.getPermissionAlertVersion() == null) {
                                JsonObject weightObj = remoteParams.getAsJsonObject("permissionAlertVersionWeights");
                                // One entry is added per weight unit, so a=2, b=1 with c absent
                                // gives [a, a, b]. Zero or negative weights add nothing.
                                List<String> options = new ArrayList<>();

                                if (weightObj.has("a")) {
                                    int aWeight = weightObj.get("a").getAsInt();

                                    for (int i = 0; i < aWeight; i++) {
                                        options.add("a");
                                    }
                                }
                                if (weightObj.has("b")) {
                                    int bWeight = weightObj.get("b").getAsInt();
                                    for (int i = 0; i < bWeight; i++) {
                                        options.add("b");
                                    }
                                }
                                if (weightObj.has("c")) {
                                    int cWeight = weightObj.get("c").getAsInt();
                                    for (int i = 0; i < cWeight; i++) {
                                        options.add("c");
                                    }
                                }

                                // Shuffling and taking the first entry picks each letter in
                                // proportion to its weight; with [a, a, b], a wins with
                                // probability 2/3. An empty list stores no version.
                                if (options.size() > 0) {
                                    Collections.shuffle(options);
                                    UserManager2.setPermissionAlertVersion(options.get(0));
                                }
                            }
                        }
                        else {
                            // Removing the weights from the config clears the stored version, so a
                            // later config that brings weights back draws a new one.
                            UserManager2.removePermissionAlertVersion();
                        }
                    }
                    else {
                        // When remoteParams is absent, hot zones are reset to the same single
                        // built-in zone used when locationManager lacks hotZones.
                        JsonArray hotZones = new JsonArray();
                        JsonObject hotZone = new JsonObject();
                        hotZone.addProperty("name", "vegas");
                        hotZone.addProperty("latitude", 36.08510684);
                        hotZone.addProperty("longitude", -115.15465736);
                        hotZones.add(hotZone);
                        LocManager2.setHotZones(hotZones);
                    }

                    // loggingEnabled is only ever set here, never removed, so an absent key keeps
                    // the current logging setting.
                    if (res.has("logger")) {
                        JsonObject logger = res.getAsJsonObject("logger");

                        if (logger.has("loggingEnabled")) {
                            Logger.defaultInstance().setLoggingEnabled(logger.get("loggingEnabled").getAsBoolean());
                        }
                    }

                    // The top-level engine is set or removed first; the version block below may
                    // then override it.
                    if (res.has("httpEngine")) {
                        Api.setHttpEngine(res.get("httpEngine").getAsString());
                    }
                    else {
                        Api.removeHttpEngine();
                    }

                    // Builds the key of the version-specific block from the installed version
                    // string; for example, 2.5.1 becomes _2_5_1.
                    String vString = "_" + SmarterVGApplication.getVersionString().replace(".", "_");

                    // This block is processed after the top-level value, so it wins. A version
                    // block without httpEngine removes the engine even if the top level has just
                    // set one.
                    if (res.has(vString)) {
                        JsonObject versionSpecificConfig = res.getAsJsonObject(vString);

                        if (versionSpecificConfig.has("httpEngine")) {
                            Api.setHttpEngine(versionSpecificConfig.get("httpEngine").getAsString());
                        }
                        else {
                            Api.removeHttpEngine();
                        }
                    }

                    // Both keys are read without a has() check, so every successful config must
                    // carry minVersion and downloadUrl.
                    String minVersion = res.get("minVersion").getAsString();
                    final String downloadUrl = res.get("downloadUrl").getAsString();

                    // The download URL is stored whatever the outcome, not only when an update is
                    // needed.
                    ParameterManager.getInstance().setDownloadUrl(downloadUrl);

                    // Only a result of exactly -1 is treated as too old; 0 and positive results
                    // take the versionOk path.
                    int versionCompare = SmarterVGApplication.versionCompare(SmarterVGApplication.getVersionString(), minVersion);
                    // Maintenance mode takes precedence over the version check, whatever
                    // versionCompare returned.
                    if (ParameterManager.getInstance().getMaintenanceMode()) {
                        if (maintenanceMode != null) {
                            maintenanceMode.execute();
                        }
                    }
                    else {
                        if (versionCompare == -1) {
                            if (needsUpdate != null) {
                                // downloadUrl is final so that this Runnable can capture it after
                                // the executor task finishes.
                                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        needsUpdate.execute(downloadUrl);
                                    }
                                });
                            }
                        }
                        else {
                            if (versionOk != null) {
                                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        versionOk.execute();
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
        else {
            // The error details, if any could be extracted, are tagged with this handler's name
            // and logged. Maintenance mode and the stored settings are left as they were.
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);
            if (errorObject != null) {
                errorObject.addProperty("handler", "ConfigResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", errorObject);
            }

            if (versionOk != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        versionOk.execute();
                    }
                });
            }
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        // A transport failure, where there is no HTTP response, is logged the same way and also
        // ends in versionOk.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);
        if (errorObject != null) {
            errorObject.addProperty("handler", "ConfigResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", errorObject);
        }

        if (versionOk != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    versionOk.execute();
                }
            });
        }
    }
}
