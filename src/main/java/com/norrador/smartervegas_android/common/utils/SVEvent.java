/*
 * Builds an analytics event that snapshots install, session, user and device state from the Logger
 * singleton and UserManager2, then serializes it to a Gson JsonObject. The constructor fills every
 * field it sets in one pass, so an event reflects the state at the moment it is created, not when
 * it is sent. toJsonObject only reads those fields and writes both dates as UTC strings. Event ids
 * join the current epoch milliseconds, the logged-in identity (or "a"), and a random ten-digit
 * number.
 */
package com.norrador.smartervegas_android.common.utils;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class SVEvent {

    String eventId;
    String eventName;
    String sessionId;
    Date dateOfInstall;
    Integer timeOfInstall;
    JsonObject locationOfInstall;
    String client;
    JsonArray clients;
    Date userTimestamp;
    Integer timeOfDay;
    String userId;
    String anonymousUserId;
    String os;
    JsonObject location;
    JsonObject network;
    Boolean branchInstall;
    String loggerId;
    String deviceName;
    Boolean isBackground;
    JsonObject data;
    String identity;

    public SVEvent(String eventName, JsonObject data) {

        // The id is built first and reads the access token on its own, separately from the
        // identity read further down.
        eventId = this.createEventId();
        this.eventName = eventName;
        client = SmarterVGApplication.getClientString();
        clients = SmarterVGApplication.getPreviousClients();
        // A missing or empty install date leaves dateOfInstall null. A parse failure only prints
        // the stack trace and also leaves it null, so toJsonObject omits the key.
        if( Logger.defaultInstance().getInstallDate() != null && !Logger.defaultInstance().getInstallDate().isEmpty()){
            try {
                dateOfInstall = Logger.defaultInstance().dateFormat.parse(Logger.defaultInstance().getInstallDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Any install time below zero counts as unknown and leaves timeOfInstall null.
        if( Logger.defaultInstance().getInstallTimeOfDay() > -1 ){
            timeOfInstall = Logger.defaultInstance().getInstallTimeOfDay();
        }
        if( Logger.defaultInstance().getInstallLocation() != null ){
            locationOfInstall = Logger.defaultInstance().getInstallLocation();
        }
        userTimestamp = new Date();
        timeOfDay = Utils.DateUtils.localTimeOfDay(userTimestamp);
        userId = null;
        // Without an access token, identity stays null.
        identity = UserManager2.getAccessToken2() != null ? UserManager2.getAccessToken2().getIdentity() : null;
        if( UserManager2.getAnonymousIdentity() != null ){
            anonymousUserId = UserManager2.getAnonymousIdentity();
        }
        os = "Android";
        location = Logger.defaultInstance().getLatestLocation();
        sessionId = Logger.defaultInstance().getSessionId();
        loggerId = Logger.defaultInstance().getLoggerId();
        branchInstall = Logger.defaultInstance().getBranchInstall();
        isBackground = Logger.defaultInstance().getIsBackground();
        this.data = data;
    }

    public JsonObject toJsonObject() {
        // The pattern puts a literal Z after a time converted to UTC, so the output matches
        // ISO-8601 UTC only because of the time zone set on the next line.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("eventId", eventId);
        jsonObject.addProperty("eventName", eventName);
        jsonObject.addProperty("sessionId", sessionId);

        if( dateOfInstall != null ){
            jsonObject.addProperty("dateOfInstall", dateFormat.format(dateOfInstall));
        }

        // Gson turns a null value into JSON null here. So timeOfInstall and locationOfInstall keys
        // are always present, unlike the null-guarded keys below, which are left out entirely.
        jsonObject.addProperty("timeOfInstall", timeOfInstall);
        jsonObject.add("locationOfInstall", locationOfInstall);

        // An empty clients array is left out, just like a null one.
        if( clients != null && clients.size() > 0 ) {
            jsonObject.add("clients", clients);
        }

        jsonObject.addProperty("client", client);
        if( userTimestamp != null ) {
            jsonObject.addProperty("userTimestamp", dateFormat.format(userTimestamp));
        }
        jsonObject.addProperty("timeOfDay", timeOfDay);
        jsonObject.addProperty("userId", userId);
        jsonObject.addProperty("anonymousUserId", anonymousUserId);
        jsonObject.add("location", location);
        jsonObject.addProperty("os", os);
        if( network != null ) {
            jsonObject.add("network", network);
        }
        if( loggerId != null ) {
            jsonObject.addProperty("loggerId", loggerId);
        }
        if ( deviceName != null ) {
            jsonObject.addProperty("deviceName", deviceName);
        }
        if( branchInstall != null ) {
            jsonObject.addProperty("branchInstall", branchInstall);
        }
        if( isBackground != null ) {
            jsonObject.addProperty("isBackground", isBackground);
        }

        // The data object is attached as given, without a copy, so later changes made by the
        // caller show up in the output.
        jsonObject.add("data", data);

        return jsonObject;
    }

    /**
     * The result has the form time-identity-random, with "a" standing in for the identity when no
     * access token exists.
     */
    private String createEventId() {

        boolean userLoggedIn = UserManager2.getAccessToken2() != null ? true : false;

        String eventId = "";
        String time = "" + new Date().getTime();
        String userId = userLoggedIn ? UserManager2.getAccessToken2().getIdentity() : "a";
        // Adding 1000000000 to a value in [0, 999999999] gives 1000000000 to 1999999999, so the
        // number always has ten digits and starts with 1.
        String randomTenDigitNumber = "" + (1000000000 + new Random().nextInt(1000000000)); // nextInt gives [0,1000000000)
        eventId = time + "-" + userId + "-" + randomTenDigitNumber;
        return eventId;
    }

    public String getEventId() { return eventId; }
    public String getIdentity() { return identity; }
}
