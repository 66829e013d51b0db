/*
 * Mutable holder for one watched region, filled through its setters; it has no logic of its own.
 */
package com.norrador.smartervegas_android.framework.models;

/**
 * A circular region (centre and radius in metres) that the server watches for entry and exit.
 * Kept in the preferences as JSON by UserManager2.setGeoRegionsArray.
 */
public class GeoRegion {

    private String regionId;
    private String regionName;
    /**
     * Latitude, longitude and radius are boxed, so they stay null until set, and unboxing an unset
     * value to a primitive throws NullPointerException.
     */
    private Double latitude;
    private Double longitude;
    private Float distanceRadius;
    /**
     * The notify flags default to false and have only setters here; nothing in this class reads
     * them back.
     */
    private boolean notifyOnEntry;
    private boolean notifyOnExit;

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Float getDistanceRadius() {
        return distanceRadius;
    }

    public void setDistanceRadius(Float distanceRadius) {
        this.distanceRadius = distanceRadius;
    }

    public void setNotifyOnEntry(boolean notifyOnEntry) {
        this.notifyOnEntry = notifyOnEntry;
    }

    public void setNotifyOnExit(boolean notifyOnExit) {
        this.notifyOnExit = notifyOnExit;
    }
}
