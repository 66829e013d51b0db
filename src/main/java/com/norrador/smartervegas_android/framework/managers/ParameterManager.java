/*
 * Holds app-wide settings in memory in one shared instance that is created the first time it is
 * asked for. Nothing is saved, so each process starts from the field defaults until the setters
 * run: coins and maintenance mode are off, the download URL is empty, the minimum version is
 * 999999999, the coupon levels are null, and the banner maps and easter egg array are empty.
 * Banner styles are stored per destination id. The map and array getters and setters hand over the
 * stored objects themselves, so changes made through them are shared with every caller.
 */
package com.norrador.smartervegas_android.framework.managers;

import com.google.gson.JsonArray;

import java.util.HashMap;

public class ParameterManager {

    /**
     * The single shared instance, left null until getInstance first runs.
     */
    private static ParameterManager helper;

    private boolean coinsEnabled = false;
    private boolean coinsInVegasOnly = false;
    private boolean maintenanceMode = false;
    private String downloadUrl = "";
    private int minGameVersion = 999999999;
    /**
     * These four coupon levels stay null until they are set, so a caller that unboxes them to int
     * would throw.
     */
    private Integer minCouponPromotionLevelForShowSectionAll = null;
    private Integer minCouponPromotionLevelForShowSectionFeatured = null;
    private Integer minCouponPromotionLevelForDiningSectionAll = null;
    private Integer minCouponPromotionLevelForDiningSectionFeatured = null;
    /**
     * Maps a destination id to its banner style; one entry is kept per id.
     */
    private HashMap<String, String> bannerStyles = new HashMap<String, String>();
    private HashMap<String, Integer> bannerWeightedPriorities = new HashMap<String, Integer>();
    private JsonArray easterEggs = new JsonArray();

    /**
     * Synchronized on the class, so two threads calling at once cannot each create a separate
     * instance.
     */
    public static synchronized ParameterManager getInstance() {
        // Singleton instance accessor
        if (helper == null) helper = new ParameterManager();
        return helper;
    }

    /**
     * A second call with the same destId replaces the earlier style.
     */
    public void setBannerStyle(String destId, String style) {
        this.bannerStyles.put(destId, style);
    }

    /**
     * Returns null for an id that has no style set.
     */
    public String getBannerStyle(String destId) {
        return this.bannerStyles.get(destId);
    }

    /**
     * Returns the stored map itself, so changes the caller makes to it show up here.
     */
    public HashMap<String, Integer> getBannerWeightedPriorities() {
        return this.bannerWeightedPriorities;
    }

    /**
     * Keeps the caller's map as it is, so later changes the caller makes to that map are shared.
     */
    public void setBannerWeightedPriorities(HashMap<String, Integer> bannerWeightedPriorities) {
        this.bannerWeightedPriorities = bannerWeightedPriorities;
    }

    public boolean isCoinsEnabled() {
        return coinsEnabled;
    }

    public void setCoinsEnabled(boolean coinsEnabled) {
        this.coinsEnabled = coinsEnabled;
    }

    public boolean getMaintenanceMode() {
        return maintenanceMode;
    }

    public void setMaintenanceMode(boolean maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getMinGameVersion() {
        return this.minGameVersion;
    }

    public void setMinGameVersion(int minGameVersion) {
        this.minGameVersion = minGameVersion;
    }

    public Integer getMinCouponPromotionLevelForShowSectionAll() {
        return minCouponPromotionLevelForShowSectionAll;
    }

    public void setMinCouponPromotionLevelForShowSectionAll(Integer minCouponPromotionLevelForShowSectionAll) {
        this.minCouponPromotionLevelForShowSectionAll = minCouponPromotionLevelForShowSectionAll;
    }

    public Integer getMinCouponPromotionLevelForShowSectionFeatured() {
        return minCouponPromotionLevelForShowSectionFeatured;
    }

    public void setMinCouponPromotionLevelForShowSectionFeatured(Integer minCouponPromotionLevelForShowSectionFeatured) {
        this.minCouponPromotionLevelForShowSectionFeatured = minCouponPromotionLevelForShowSectionFeatured;
    }

    public Integer getMinCouponPromotionLevelForDiningSectionAll() {
        return minCouponPromotionLevelForDiningSectionAll;
    }

    public void setMinCouponPromotionLevelForDiningSectionAll(Integer minCouponPromotionLevelForDiningSectionAll) {
        this.minCouponPromotionLevelForDiningSectionAll = minCouponPromotionLevelForDiningSectionAll;
    }

    public Integer getMinCouponPromotionLevelForDiningSectionFeatured() {
        return minCouponPromotionLevelForDiningSectionFeatured;
    }

    public void setMinCouponPromotionLevelForDiningSectionFeatured(Integer minCouponPromotionLevelForDiningSectionFeatured) {
        this.minCouponPromotionLevelForDiningSectionFeatured = minCouponPromotionLevelForDiningSectionFeatured;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public JsonArray getEasterEggs() {
        return easterEggs;
    }

    public void setEasterEggs(JsonArray easterEggs) {
        this.easterEggs = easterEggs;
    }

    public boolean isCoinsInVegasOnly() {
        return coinsInVegasOnly;
    }

    public void setCoinsInVegasOnly(boolean coinsInVegasOnly) {
        this.coinsInVegasOnly = coinsInVegasOnly;
    }
}
