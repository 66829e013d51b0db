/*
 * Receives location fixes from the platform and saves each one, with its time and the magnetic
 * declination there, in the app's default SharedPreferences; it then posts the fix to the server
 * and passes it to the foreground region checker. The static helpers read those stored values
 * back, so other code can use the last known position without holding a listener, and every
 * distance string is measured from that stored fix. Hot zones are kept as a JSON array of objects
 * with name, latitude and longitude; setIsInHotZone tests a location against them and stores a
 * flag that getIsInHotZone reads. locToGeoJson turns a Loc into a GeoJSON-style point stamped with
 * the current UTC time. The synchronized static methods share the class lock, so saving and
 * reading the last fix cannot interleave.
 */
package com.norrador.smartervegas_android.framework.managers;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class LocManager2 implements LocationListener {

    /**
     * Plain snapshot of one fix that Gson writes to and reads from preferences using the private
     * field names as JSON keys. Renaming a field changes the stored JSON, and values saved under
     * the old name would then read back as 0.
     */
    public static class Loc {

        private double latitude;
        private double longitude;
        private double altitude;
        private double bearing;
        private double speed;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double lat) {
            this.latitude = lat;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double lng) {
            this.longitude = lng;
        }

        public double getAltitude() {
            return altitude;
        }

        public void setAltitude(double altitude) {
            this.altitude = altitude;
        }

        public double getBearing() {
            return bearing;
        }

        public void setBearing(double bearing) {
            this.bearing = bearing;
        }

        public double getSpeed() {
            return speed;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        /**
         * Gives the initial great-circle bearing from this point to the given one, in degrees
         * clockwise from true north. Example: from (0, 0) to (0, 1), dLon is positive and the
         * second atan2 argument is 0, so the result is π/2, which is 90°, due east.
         */
        public double getBearingToLocation(double lat, double lng) {
            double lat1 = degreesToRadians(latitude);
            double lng1 = degreesToRadians(longitude);
            double lat2 = degreesToRadians(lat);
            double lng2 = degreesToRadians(lng);

            double dLon = lng2 - lng1;
            double bearing = atan2(sin(dLon)*cos(lat2), cos(lat1)*sin(lat2) - sin(lat1)*cos(lat2)*cos(dLon));

            // atan2 returns values in (-π, π]; adding 2π moves westward results into range, so
            // -π/2 becomes 3π/2, or 270°, and the result always lies in [0, 360).
            if (bearing < 0) bearing += 2*Math.PI;

            return radiansToDegrees(bearing);
        }

        private double degreesToRadians(double degrees) {
            return degrees*(Math.PI/180);
        }
        private double radiansToDegrees(double radians) {
            return radians*(180/Math.PI);
        }
    }

    /**
     * All of these keys live in the default SharedPreferences of the application context.
     */
    private static final String KEY_LAST_LOCATION = "com.norrador.smartervegas.LocManager2.lastLocation";
    private static final String KEY_LAST_LOCATION_TIME = "com.norrador.smartervegas.LocManager2.lastLocationTime";
    private static final String KEY_LAST_DECLINATION = "com.norrador.smartervegas.LocManager2.lastDeclination";
    private static final String KEY_HOTZONES = "com.norrador.smartervegas.LocManager2.hotZones";
    private static final String KEY_IS_IN_HOTZONE = "com.norrador.smartervegas.LocManager2.isInHotZone";

    /**
     * A location closer than this many meters to any hot zone center counts as inside that zone.
     */
    private static final int DISTANCE_FROM_CENTER_FOR_CONTINUOUS_LOCATION_TRACKING = 48500; // In m

    @Override
    public void onLocationChanged(Location location) {
        // The time is taken once, so the stored time and the time posted to the server are the
        // same value.
        Date lastLocationTime = new Date();

        // The fix is saved before anything else runs, so getLastLocation already returns this fix
        // when the post and the region check run.
        Loc loc = setLastLocationAndTime(location, lastLocationTime);
        Log.d("LocationManager", "Location updated: [" + location.getLatitude() + "," + location.getLongitude() + "] a[" + location.getAltitude() + "] c[" + (double) location.getBearing() + "] s[" + (double) location.getSpeed() + "]");

        // The field model needs position, altitude in meters and a time. Its declination, in
        // degrees, is the angle between magnetic and true north at this point, and it is stored
        // for later reads.
        GeomagneticField field = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                System.currentTimeMillis());
        float declination = field.getDeclination();
        setLastDeclination(declination);

        Api.getService().postLocation(loc, lastLocationTime, null, null);

        // The region check uses the stored Loc copy rather than the platform Location.
        GeoRegionsForegroundManager.getInstance().checkRegionTriggersAndPostForLocation(loc.latitude, loc.longitude);
    }

    /**
     * Only checks whether permission is held and never asks for it; either fine or coarse
     * permission is enough to return true.
     */
    public static boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(SmarterVGApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
         || ContextCompat.checkSelfPermission(SmarterVGApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the fix into a Loc, widening the float bearing and speed to double, and stores it as
     * JSON next to the time in epoch milliseconds. commit() writes synchronously before returning,
     * so a read right after this call sees the new values.
     */
    public static synchronized Loc setLastLocationAndTime(Location location, Date time) {
        Gson gson = new GsonBuilder().create();
        Loc loc = new Loc();
        loc.setLatitude(location.getLatitude());
        loc.setLongitude(location.getLongitude());
        loc.setAltitude(location.getAltitude());
        loc.setBearing(location.getBearing());
        loc.setSpeed(location.getSpeed());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.putString(KEY_LAST_LOCATION, gson.toJson(loc));
        editor.putLong(KEY_LAST_LOCATION_TIME, time.getTime());
        editor.commit();
        return loc;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // Nothing to do here
    }

    @Override
    public void onProviderEnabled(String s) {
        // Nothing to do here
    }

    @Override
    public void onProviderDisabled(String s) {
        // Nothing to do here
    }

    /**
     * Returns null until a fix has been saved; otherwise it rebuilds the Loc from the stored JSON.
     */
    public static synchronized Loc getLastLocation() {
        Gson gson = new GsonBuilder().create();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String locStr = sharedPreferences.getString(KEY_LAST_LOCATION, null);
        if (locStr == null) return null;
        Loc loc = gson.fromJson(locStr, Loc.class);
        return loc;
    }

    /**
     * 0 is the read default, so a missing value returns null; a stored time of exactly 0 would
     * also come back as null.
     */
    public static synchronized Date getLastLocationTime() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        Long time = sharedPreferences.getLong(KEY_LAST_LOCATION_TIME, 0);
        if (time == 0) return null;
        return new Date(time);
    }

    public static synchronized void setLastDeclination(float declination) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.putFloat(KEY_LAST_DECLINATION, declination);
        editor.commit();
    }

    /**
     * Returns 0.0 degrees until the first fix has stored a declination.
     */
    public static synchronized float getLastDeclination() {
        Gson gson = new GsonBuilder().create();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        return sharedPreferences.getFloat(KEY_LAST_DECLINATION, 0.0f);
    }

    /**
     * Replaces the whole stored list; nothing is merged with the zones already saved.
     */
    public static void setHotZones(JsonArray locations) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        Gson gson = new Gson();
        editor.putString(KEY_HOTZONES, gson.toJson(locations));
        editor.commit();
    }

    public static void removeHotZones() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_HOTZONES);
        editor.commit();
    }

    /**
     * Defaults to "[]", so when nothing is stored the result is an empty array rather than null.
     */
    public static JsonArray getHotZones() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        Gson gson = new Gson();
        return gson.fromJson(sharedPreferences.getString(KEY_HOTZONES, "[]"), JsonArray.class);
    }

    /**
     * Scans the zones and stops at the first one within the tracking radius; if the list is empty
     * or nothing is close enough, false is stored. Each zone must have name, latitude and
     * longitude entries, or the get(...) call returns null and the next step throws. Example: a
     * zone center 30 km away gives 30000 < 48500, so the flag is true.
     */
    public static void setIsInHotZone(Location currentLoc) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        boolean isInHotZone = false;

        JsonArray hotZones = getHotZones();
        for (JsonElement jsonElement : hotZones) {
            JsonObject zone = jsonElement.getAsJsonObject();
            String name = zone.get("name").getAsString();
            double latitude = zone.get("latitude").getAsDouble();
            double longitude = zone.get("longitude").getAsDouble();
            // The zone name is used only as the provider string of the temporary Location.
            Location zoneLocation = new Location(name);
            zoneLocation.setLatitude(latitude);
            zoneLocation.setLongitude(longitude);

            double distance = Math.abs(currentLoc.distanceTo(zoneLocation));
            if (distance < DISTANCE_FROM_CENTER_FOR_CONTINUOUS_LOCATION_TRACKING) {
                isInHotZone = true;
                break;
            }
        }
        editor.putBoolean(KEY_IS_IN_HOTZONE, isInHotZone);
        editor.commit();
    }

    /**
     * Reads false until setIsInHotZone has run at least once.
     */
    public static boolean getIsInHotZone() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        return sharedPreferences.getBoolean(KEY_IS_IN_HOTZONE, false);
    }

    /**
     * distanceBetween puts the distance in meters in slot 0; the array has three slots so it can
     * also hold the start and end bearings, which are ignored here.
     */
    public static float distanceInMetersBetween(double srcLat, double srcLng, double destLat, double destLng) {
        float[] distance = {0.0f,0.0f,0.0f};
        Location.distanceBetween(srcLat, srcLng, destLat, destLng, distance);
        return distance[0];
    }

    /**
     * Formats the distance from the last stored fix, or returns "" when there is none. "miles"
     * divides by 1609 and any other unit setting divides by 1000 and shows km. Above 100 the value
     * is cut to a whole number (152.7 becomes "152"), a whole value drops its decimals (3218 m is
     * exactly 2.0 miles, giving "2 miles"), and anything else keeps one decimal (2500 m gives "2.5
     * km").
     */
    public static String getDistanceString(double destLat, double destLng) {
        Loc lastLocation = LocManager2.getLastLocation();
        if (lastLocation == null) return "";
        double srcLat = lastLocation.getLatitude();
        double srcLng = lastLocation.getLongitude();
        String resultStr;
        double result;
        float meters = 0;
        Log.d("LOC", "lat : " + destLat + ", lng : " + destLng);
        meters = LocManager2.distanceInMetersBetween(srcLat, srcLng, destLat, destLng);
        String unit = UserManager2.getDistanceUnits();
        result = unit.equals("miles") ? meters / (float) 1609 : meters / (float) 1000;
        if (result > 100) {
            resultStr = String.format("%d", ((long) result));
        } else if (result == (long) result) {
            resultStr = String.format("%d", ((long) result));
        } else {
            // Formatting uses the default locale, so the decimal separator may be a comma.
            resultStr = String.format("%.1f", result);
        }
        resultStr += unit.equals("miles") ? " miles" : " km";
        return resultStr;
    }

    /**
     * Follows the same unit and rounding rules as getDistanceString, but wraps the number and unit
     * in <b> tags for HTML display.
     */
    public static String getDistanceStringHtmlBold(double destLat, double destLng) {
        Loc lastLocation = LocManager2.getLastLocation();
        if (lastLocation == null) return "";
        double srcLat = lastLocation.getLatitude();
        double srcLng = lastLocation.getLongitude();
        String resultStr;
        double result;
        float meters = 0;
        Log.d("LOC", "lat : " + destLat + ", lng : " + destLng);
        meters = LocManager2.distanceInMetersBetween(srcLat, srcLng, destLat, destLng);
        String unit = UserManager2.getDistanceUnits();
        result = unit.equals("miles") ? meters / (float) 1609 : meters / (float) 1000;
        if (result > 100) {
            resultStr = String.format("%d", ((long) result));
        } else if (result == (long) result) {
            resultStr = String.format("%d", ((long) result));
        } else {
            resultStr = String.format("%.1f", result);
        }
        resultStr = "<b>" + resultStr + (unit.equals("miles") ? " miles</b>" : " km</b>");
        return resultStr;
    }

    /**
     * Follows the same unit and rounding rules, but returns only the number, with no unit; it
     * returns "" when no fix is stored.
     */
    public static String getDistanceNumberString(double destLat, double destLng) {
        Loc lastLocation = LocManager2.getLastLocation();
        if (lastLocation == null) return "";
        double srcLat = lastLocation.getLatitude();
        double srcLng = lastLocation.getLongitude();
        Log.d("LOC", "lat : " + destLat + ", lng : " + destLng);
        float meters = LocManager2.distanceInMetersBetween(srcLat, srcLng, destLat, destLng);
        String unit = UserManager2.getDistanceUnits();
        double result = unit.equals("miles") ? meters / (float) 1609 : meters / (float) 1000;
        String resultStr = "";
        if (result > 100) {
            resultStr = String.format("%d", ((long) result));
        } else if (result == (long) result) {
            resultStr = String.format("%d", ((long) result));
        } else {
            resultStr = String.format("%.1f", result);
        }
        return resultStr;
    }

    /**
     * Stamps the object with the time of this call, not the time of the fix, formatted in UTC.
     */
    public static JsonObject locToGeoJson(Loc loc) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String time = df.format(new Date());

        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();
        double altitude = loc.getAltitude();
        double bearing = loc.getBearing();
        double speed = loc.getSpeed();

        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("time", time);

        JsonArray coordinates = new JsonArray();
        // GeoJSON coordinate order is longitude first, then latitude.
        coordinates.add(new JsonPrimitive(longitude));
        coordinates.add(new JsonPrimitive(latitude));
        JsonObject geom = new JsonObject();
        geom.addProperty("type", "Point");
        geom.add("coordinates", coordinates);
        dataObj.add("loc", geom);

        // Zero values are left out, so a real altitude, bearing or speed of exactly 0 cannot be
        // told apart from a missing one. The bearing is sent under the key "course".
        if (altitude != 0.0) dataObj.addProperty("altitude", altitude);
        if (bearing != 0.0) dataObj.addProperty("course", bearing);
        if (speed != 0.0) dataObj.addProperty("speed", speed);
        return dataObj;
    }
}
