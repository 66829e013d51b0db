/*
 * Mutable data holder for a user record, with one field for each value the server may send, read
 * and written only through plain getters and setters. No setter validates or converts its input,
 * and no field is derived from another, so keeping name consistent with firstName and lastName is
 * up to the caller. The class defines no equals or hashCode, so two objects for the same identity
 * are different keys in a set or map.
 */
package com.norrador.smartervegas_android.framework.models;

import java.util.Date;

/**
 * The signed-in user (from /me) or one of their contacts (from the contact lists). Numbers and flags
 * are boxed: null means the server did not send them.
 */
public class SVUser {

    /**
     * Just a field here; nothing in the class requires identity to be non-null or unique.
     */
    private String identity;
    /**
     * Kept as the server's string; nothing here limits it to particular values.
     */
    private String type;
    private String facebookId;
    private String phone;
    private String firstName;
    private String lastName;
    private String name;
    private String imageUrl;
    private String email;
    /**
     * Each Boolean flag has three states. Writing if (user.getIncognito()) unboxes the value and
     * throws NullPointerException when it was not sent, so compare with Boolean.TRUE.equals
     * instead.
     */
    private Boolean verifiedEmail;
    private Boolean verifiedPassword;
    private Boolean incognito;
    private Boolean locationSettingsVegasOnly;
    /**
     * A Date is mutable and the getter returns the stored reference, so changing the returned
     * object also changes this user's value.
     */
    private Date locationSettingsLimitedTimeExpiration;
    /**
     * Stored as a boxed Double like the location values below it, so any arithmetic that unboxes
     * it needs a null check first.
     */
    private Double idleTime;
    /**
     * Latitude and longitude are independent nullable fields, so one can be set while the other
     * stays null; check both before using them as a position.
     */
    private Double latitude;
    private Double longitude;
    private Double locationAltitude;
    private Double locationSpeed;
    private Double locationCourse;
    private Double locationVerticalAccuracy;
    /**
     * Free text; no set of allowed values is enforced here.
     */
    private String status;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getVerifiedEmail() {
        return verifiedEmail;
    }

    public void setVerifiedEmail(Boolean verifiedEmail) {
        this.verifiedEmail = verifiedEmail;
    }

    public Boolean getVerifiedPassword() {
        return verifiedPassword;
    }

    public void setVerifiedPassword(Boolean verifiedPassword) {
        this.verifiedPassword = verifiedPassword;
    }

    public Boolean getIncognito() {
        return incognito;
    }

    public void setIncognito(Boolean incognito) {
        this.incognito = incognito;
    }

    public Boolean getLocationSettingsVegasOnly() {
        return locationSettingsVegasOnly;
    }

    public void setLocationSettingsVegasOnly(Boolean locationSettingsVegasOnly) {
        this.locationSettingsVegasOnly = locationSettingsVegasOnly;
    }

    public Date getLocationSettingsLimitedTimeExpiration() {
        return locationSettingsLimitedTimeExpiration;
    }

    public void setLocationSettingsLimitedTimeExpiration(Date locationSettingsLimitedTimeExpiration) {
        this.locationSettingsLimitedTimeExpiration = locationSettingsLimitedTimeExpiration;
    }

    public Double getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(Double idleTime) {
        this.idleTime = idleTime;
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

    public Double getLocationAltitude() {
        return locationAltitude;
    }

    public void setLocationAltitude(Double locationAltitude) {
        this.locationAltitude = locationAltitude;
    }

    public Double getLocationSpeed() {
        return locationSpeed;
    }

    public void setLocationSpeed(Double locationSpeed) {
        this.locationSpeed = locationSpeed;
    }

    public Double getLocationCourse() {
        return locationCourse;
    }

    public void setLocationCourse(Double locationCourse) {
        this.locationCourse = locationCourse;
    }

    public Double getLocationVerticalAccuracy() {
        return locationVerticalAccuracy;
    }

    public void setLocationVerticalAccuracy(Double locationVerticalAccuracy) {
        this.locationVerticalAccuracy = locationVerticalAccuracy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
