/*
 * Holds the details of one pool as fields, plus a list of image strings. It reaches the database
 * through the SmarterVegasDbHelper singleton. A pool can be fetched by its categoryId, or every
 * pool can be read at once. Both lookups catch any exception, print it and return null. The
 * blockHash is kept on each pool, and deleteAllWithWrongHashes leaves the choice of rows to delete
 * to the helper.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;

import java.util.ArrayList;
import java.util.List;

public class Pool {
    /**
     * Hash value stored with the pool. This class only holds it, and the comparison against other
     * hashes happens inside the helper's delete method.
     */
    private String blockHash;
    private int id;
    /**
     * Value matched by getForCategoryId. It is separate from id, which is this record's own
     * identifier.
     */
    private int categoryId;
    /**
     * Set once in the constructor and never reassigned, so addImage can append without a null
     * check.
     */
    private List<String> images;
    /**
     * From here on, every attribute is kept as raw text, including counts such as numOfPools and
     * numOfJacuzzis and yes/no style values such as heated. Nothing in this class parses or checks
     * them, and any that were never set stay null.
     */
    private String access;
    private String adultOnlyArea;
    private String amenities;
    private String cabanas;
    private String chairAndChaises;
    private String depth;
    private String familyFriendly;
    private String foodServices;
    private String handicapAccessible;
    private String heated;
    private String indoorOutdoor;
    private String landscape;
    private String location;
    private String numOfJacuzzis;
    private String numOfPools;
    private String phone;
    private String poolClub;
    private String poolClubAdmission;
    private String poolHours;
    private String poolOfficialWebsite;
    private String poolsideWifi;
    private String review;
    private String sizeOfPoolArea;
    private String toplessSunbathingArea;
    private String towelService;
    private String toyRental;
    private String vibeEnergyCrowd;
    private String waterFeatures;
    /**
     * The three booking links, like the official website, are plain strings with no format check
     * on set.
     */
    private String cabanasBookingLink;
    private String daybedsBookingLink;
    private String eventsBookingLink;

    /**
     * Starts with an empty image list, while every text field stays null until its setter is
     * called.
     */
    public Pool() {
        images = new ArrayList<>();
    }

    public String getBlockHash() {
        return blockHash;
    }

    public void setBlockHash(String blockHash) {
        this.blockHash = blockHash;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up on this pool.
     */
    public List<String> getImages() {
        return images;
    }

    /**
     * Appends without checking for duplicates, so the same image string can appear more than once.
     */
    public void addImage(String image) {
        images.add(image);
    }

    /**
     * Empties the list in place. Callers still holding the list from getImages see it become
     * empty.
     */
    public void deleteImages() {
        if (images != null) {
            images.clear();
        }
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getAdultOnlyArea() {
        return adultOnlyArea;
    }

    public void setAdultOnlyArea(String adultOnlyArea) {
        this.adultOnlyArea = adultOnlyArea;
    }

    public String getAmenities() {
        return amenities;
    }

    public void setAmenities(String amenities) {
        this.amenities = amenities;
    }

    public String getCabanas() {
        return cabanas;
    }

    public void setCabanas(String cabanas) {
        this.cabanas = cabanas;
    }

    public String getChairAndChaises() {
        return chairAndChaises;
    }

    public void setChairAndChaises(String chairAndChaises) {
        this.chairAndChaises = chairAndChaises;
    }

    public String getDepth() {
        return depth;
    }

    public void setDepth(String depth) {
        this.depth = depth;
    }

    public String getFamilyFriendly() {
        return familyFriendly;
    }

    public void setFamilyFriendly(String familyFriendly) {
        this.familyFriendly = familyFriendly;
    }

    public String getFoodServices() {
        return foodServices;
    }

    public void setFoodServices(String foodServices) {
        this.foodServices = foodServices;
    }

    public String getHandicapAccessible() {
        return handicapAccessible;
    }

    public void setHandicapAccessible(String handicapAccessible) {
        this.handicapAccessible = handicapAccessible;
    }

    public String getHeated() {
        return heated;
    }

    public void setHeated(String heated) {
        this.heated = heated;
    }

    public String getIndoorOutdoor() {
        return indoorOutdoor;
    }

    public void setIndoorOutdoor(String indoorOutdoor) {
        this.indoorOutdoor = indoorOutdoor;
    }

    public String getLandscape() {
        return landscape;
    }

    public void setLandscape(String landscape) {
        this.landscape = landscape;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNumOfJacuzzis() {
        return numOfJacuzzis;
    }

    public void setNumOfJacuzzis(String numOfJacuzzis) {
        this.numOfJacuzzis = numOfJacuzzis;
    }

    public String getNumOfPools() {
        return numOfPools;
    }

    public void setNumOfPools(String numOfPools) {
        this.numOfPools = numOfPools;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPoolClubAdmission() {
        return poolClubAdmission;
    }

    public void setPoolClubAdmission(String poolClubAdmission) {
        this.poolClubAdmission = poolClubAdmission;
    }

    public String getPoolClub() {
        return poolClub;
    }

    public void setPoolClub(String poolClub) {
        this.poolClub = poolClub;
    }

    public String getPoolHours() {
        return poolHours;
    }

    public void setPoolHours(String poolHours) {
        this.poolHours = poolHours;
    }

    public String getPoolsideWifi() {
        return poolsideWifi;
    }

    public void setPoolsideWifi(String poolsideWifi) {
        this.poolsideWifi = poolsideWifi;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getSizeOfPoolArea() {
        return sizeOfPoolArea;
    }

    public void setSizeOfPoolArea(String sizeOfPoolArea) {
        this.sizeOfPoolArea = sizeOfPoolArea;
    }

    public String getToplessSunbathingArea() {
        return toplessSunbathingArea;
    }

    public void setToplessSunbathingArea(String toplessSunbathingArea) {
        this.toplessSunbathingArea = toplessSunbathingArea;
    }

    public String getTowelService() {
        return towelService;
    }

    public void setTowelService(String towelService) {
        this.towelService = towelService;
    }

    public String getToyRental() {
        return toyRental;
    }

    public void setToyRental(String toyRental) {
        this.toyRental = toyRental;
    }

    public String getVibeEnergyCrowd() {
        return vibeEnergyCrowd;
    }

    public void setVibeEnergyCrowd(String vibeEnergyCrowd) {
        this.vibeEnergyCrowd = vibeEnergyCrowd;
    }

    public String getWaterFeatures() {
        return waterFeatures;
    }

    public void setWaterFeatures(String waterFeatures) {
        this.waterFeatures = waterFeatures;
    }

    /**
     * Stored exactly as given, with no URL check.
     */
    public String getPoolOfficialWebsite() {
        return poolOfficialWebsite;
    }

    public void setPoolOfficialWebsite(String poolOfficialWebsite) {
        this.poolOfficialWebsite = poolOfficialWebsite;
    }

    public String getCabanasBookingLink() {
        return cabanasBookingLink;
    }

    public void setCabanasBookingLink(String cabanasBookingLink) {
        this.cabanasBookingLink = cabanasBookingLink;
    }

    public String getDaybedsBookingLink() {
        return daybedsBookingLink;
    }

    public void setDaybedsBookingLink(String daybedsBookingLink) {
        this.daybedsBookingLink = daybedsBookingLink;
    }

    public String getEventsBookingLink() {
        return eventsBookingLink;
    }

    public void setEventsBookingLink(String eventsBookingLink) {
        this.eventsBookingLink = eventsBookingLink;
    }



    // --- Data Source ---

    public static Pool getForCategoryId(Context context, int categoryId) {
        // Returns the single pool the helper finds for this category id. What comes back when no
        // pool matches is decided by the helper.
        try {
            return SmarterVegasDbHelper.getInstance(context).getPoolForCategoryId(categoryId);
        } catch (Exception e) {
            // The exception is only printed and then dropped, so the caller cannot tell a failure
            // from a missing row.
            e.printStackTrace();
        }
        // Reached only when the lookup threw, so callers must handle null.
        return null;
    }

    /**
     * Returns the helper's full list of pools, or null if reading threw.
     */
    public static List<Pool> getAll(Context context) {
        try {
            return SmarterVegasDbHelper.getInstance(context).getPools();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null here signals a failed read rather than an empty list, so callers should check
        // before iterating.
        return null;
    }

    public static void deleteAllWithWrongHashes(Context context) {
        // Unlike the two lookups, this call has no try/catch, so any exception from the helper
        // reaches the caller.
        SmarterVegasDbHelper.getInstance(context).deletePoolsWithWrongHashes();
    }

}
