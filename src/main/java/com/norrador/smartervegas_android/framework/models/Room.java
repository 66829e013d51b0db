/*
 * Holds one room's details: text fields, integer sizes and counts, yes/no features, and lists of
 * image strings and YouTube ids. Static methods reach the database through the
 * SmarterVegasDbHelper singleton. Lookup by categoryId returns a list, so one category can map to
 * several rooms. Lookups catch exceptions and return null, and deletion by hash is left to the
 * helper.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;

import java.util.ArrayList;
import java.util.List;

public class Room {
    /**
     * Hash kept per room. Only the helper's delete method compares it against anything.
     */
    private String blockHash;
    private int id;
    /**
     * Value matched by getForCategoryId. It is distinct from id.
     */
    private int categoryId;
    private String bedType;
    private String infoUrl;
    private String name;
    private String smoking;
    private String specialFeatures;
    /**
     * The square-footage fields fromSqft, sqft and toSqft are independent ints. Nothing here
     * checks that fromSqft is at most toSqft, and each defaults to 0 when unset.
     */
    private int fromSqft;
    private int numOfBathrooms;
    /**
     * The bedroom minimum and maximum are set separately and never checked against each other.
     */
    private int numOfBedroomsMax;
    private int numOfBedroomsMin;
    private int numOfTVs;
    /**
     * Stored only. This class does no ordering with it.
     */
    private int sortId;
    /**
     * All feature flags default to false, so a flag that is never set reads as absent.
     */
    private boolean isSuite;
    private boolean hasBalcony;
    private boolean hasDeskSpace;
    private boolean hasDiningArea;
    private boolean hasFloorToCeilingWindow;
    private boolean hasKitchen;
    private boolean hasLivingRoom;
    private boolean hasMeetingRoom;
    private boolean hasSeatingArea;
    private boolean hasSofaBed;
    private boolean hasWasherDryer;
    private boolean hasWetBar;
    private int sqft;
    private int toSqft;

    /**
     * Both lists are created in the constructor and never reassigned, so the add methods need no
     * null check.
     */
    private List<String> images;
    private List<String> youtubeIds;

    /**
     * Text fields start null and numeric fields start at 0. Only the two lists are set up here.
     */
    public Room() {
        images = new ArrayList<>();
        youtubeIds = new ArrayList<>();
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

    public String getBedType() {
        return bedType;
    }

    public void setBedType(String bedType) {
        this.bedType = bedType;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSmoking() {
        return smoking;
    }

    public void setSmoking(String smoking) {
        this.smoking = smoking;
    }

    public String getSpecialFeatures() {
        return specialFeatures;
    }

    public void setSpecialFeatures(String specialFeatures) {
        this.specialFeatures = specialFeatures;
    }

    public int getFromSqft() {
        return fromSqft;
    }

    public void setFromSqft(int fromSqft) {
        this.fromSqft = fromSqft;
    }

    public int getNumOfBathrooms() {
        return numOfBathrooms;
    }

    public void setNumOfBathrooms(int numOfBathrooms) {
        this.numOfBathrooms = numOfBathrooms;
    }

    public int getNumOfBedroomsMax() {
        return numOfBedroomsMax;
    }

    public void setNumOfBedroomsMax(int numOfBedroomsMax) {
        this.numOfBedroomsMax = numOfBedroomsMax;
    }

    public int getNumOfBedroomsMin() {
        return numOfBedroomsMin;
    }

    public void setNumOfBedroomsMin(int numOfBedroomsMin) {
        this.numOfBedroomsMin = numOfBedroomsMin;
    }

    public int getNumOfTVs() {
        return numOfTVs;
    }

    public void setNumOfTVs(int numOfTVs) {
        this.numOfTVs = numOfTVs;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public int getSqft() {
        return sqft;
    }

    public void setSqft(int sqft) {
        this.sqft = sqft;
    }

    public int getToSqft() {
        return toSqft;
    }

    public void setToSqft(int toSqft) {
        this.toSqft = toSqft;
    }

    /**
     * Feature getters use the has form, while isSuite and its setter setSuite follow a different
     * naming pattern.
     */
    public boolean hasBalcony() {
        return hasBalcony;
    }

    public void setHasBalcony(boolean hasBalcony) {
        this.hasBalcony = hasBalcony;
    }

    public boolean hasDeskSpace() {
        return hasDeskSpace;
    }

    public void setHasDeskSpace(boolean hasDeskSpace) {
        this.hasDeskSpace = hasDeskSpace;
    }

    public boolean hasDiningArea() {
        return hasDiningArea;
    }

    public void setHasDiningArea(boolean hasDiningArea) {
        this.hasDiningArea = hasDiningArea;
    }

    public boolean hasFloorToCeilingWindow() {
        return hasFloorToCeilingWindow;
    }

    public void setHasFloorToCeilingWindow(boolean hasFloorToCeilingWindow) {
        this.hasFloorToCeilingWindow = hasFloorToCeilingWindow;
    }

    public boolean hasKitchen() {
        return hasKitchen;
    }

    public void setHasKitchen(boolean hasKitchen) {
        this.hasKitchen = hasKitchen;
    }

    public boolean hasLivingRoom() {
        return hasLivingRoom;
    }

    public void setHasLivingRoom(boolean hasLivingRoom) {
        this.hasLivingRoom = hasLivingRoom;
    }

    public boolean hasMeetingRoom() {
        return hasMeetingRoom;
    }

    public void setHasMeetingRoom(boolean hasMeetingRoom) {
        this.hasMeetingRoom = hasMeetingRoom;
    }

    public boolean hasSeatingArea() {
        return hasSeatingArea;
    }

    public void setHasSeatingArea(boolean hasSeatingArea) {
        this.hasSeatingArea = hasSeatingArea;
    }

    public boolean hasSofaBed() {
        return hasSofaBed;
    }

    public void setHasSofaBed(boolean hasSofaBed) {
        this.hasSofaBed = hasSofaBed;
    }

    public boolean hasWasherDryer() {
        return hasWasherDryer;
    }

    public void setHasWasherDryer(boolean hasWasherDryer) {
        this.hasWasherDryer = hasWasherDryer;
    }

    public boolean hasWetBar() {
        return hasWetBar;
    }

    public void setHasWetBar(boolean hasWetBar) {
        this.hasWetBar = hasWetBar;
    }

    public boolean isSuite() {
        return isSuite;
    }

    public void setSuite(boolean suite) {
        isSuite = suite;
    }

    /**
     * Returns the live list, so callers' changes affect this room.
     */
    public List<String> getImages() {
        return images;
    }

    /**
     * Appends without a duplicate check.
     */
    public void addImage(String image) {
        images.add(image);
    }

    /**
     * Clears in place, which empties any list a caller obtained earlier.
     */
    public void deleteImages() {
        if (images != null) {
            images.clear();
        }
    }

    /**
     * Live list, as with getImages.
     */
    public List<String> getYoutubeIds() {
        return youtubeIds;
    }

    public void addYoutubeId(String youtubeId) {
        youtubeIds.add(youtubeId);
    }

    /**
     * Clears in place, so earlier references see an empty list.
     */
    public void deleteYoutubeIds() {
        if (youtubeIds != null) {
            youtubeIds.clear();
        }
    }


    // --- Data Source ---

    public static List<Room> getForCategoryId(Context context, int categoryId) {
        // Returns every room the helper finds for the category id. What comes back for no match is
        // up to the helper.
        try {
            return SmarterVegasDbHelper.getInstance(context).getRoomsForCategoryId(categoryId);
        } catch (Exception e) {
            // The exception is printed and swallowed, so callers only see null.
            e.printStackTrace();
        }
        // Null means the lookup threw, not that no rooms exist.
        return null;
    }

    public static List<Room> getAll(Context context) {
        try {
            // Returns the helper's list of all rooms, or null if the read threw.
            return SmarterVegasDbHelper.getInstance(context).getRooms();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void deleteAllWithWrongHashes(Context context) {
        // No try/catch here, so helper exceptions reach the caller.
        SmarterVegasDbHelper.getInstance(context).deleteRoomsWithWrongHashes();
    }


}
