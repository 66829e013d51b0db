package com.norrador.smartervegas_android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.facebook.FacebookSdk;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationHub;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.framework.CustomNotificationListener;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.services.LocationService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Holds the application context for the static helpers and does the start-up work: image loader,
 * Facebook SDK, notification hub and channel, install and session events, background location.
 */
public class SmarterVGApplication extends Application {

    /**
     * The hub name and connection string must name the same notification hub;
     * NotificationHub.start registers this installation with it.
     */
    private static final String NOTIFICATION_HUB_NAME = "smartervegas";
    private static final String NOTIFICATION_HUB_CONNECTION_STRING =
            "Endpoint=sb://notifications.service-host.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=unset";
    private static final String NOTIFICATION_CHANNEL_ID = "SmarterVegas";
    private static final String KEY_CLIENTS = "com.norrador.smartervegas.SmarterVGApplication.clients";

    private static Context context;

    /**
     * The one-shot location listener of startUpdatingLocation; each fix is stored and posted.
     */
    private static final LocManager2 locationListener = new LocManager2();

    private int startedActivities = 0;
    private boolean recreating = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: rememberClient, the image loader and every static helper read this
        // field, and it stays null until this line has run.
        context = getApplicationContext();

        // Runs on every start, so the current client is in the stored list before
        // getPreviousClients is asked.
        rememberClient();

        // Sets the default options for the whole process; ImageLoader.getInstance() cannot display
        // anything before init.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
                .build());

        FacebookSdk.sdkInitialize(context);

        NotificationHub.start(this, NOTIFICATION_HUB_NAME, NOTIFICATION_HUB_CONNECTION_STRING);
        NotificationHub.setListener(new CustomNotificationListener());

        // Notification channels exist only from Android 8.0; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SmarterVegas Notification", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Logger.defaultInstance().logInstallEvent();

        // Background location, as after a reboot (BootBroadcastReceiver): the job takes a fix where permitted.
        LocationService.start(false);

        // A session runs from the first started activity until the last one stops; a rotation
        // (stop then start of the same screen) does not end it.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // On a rotation the count falls to 0 and rises again; the flag left by
                // onActivityStopped suppresses the new start event.
                if (startedActivities++ == 0 && !recreating) Logger.defaultInstance().logSessionStartEvent();
                // The flag covers only the next start, so a later real start is counted again.
                recreating = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Set before the count is checked, so a stop caused by a configuration change
                // never ends the session.
                recreating = activity.isChangingConfigurations();
                if (--startedActivities == 0 && !recreating) Logger.defaultInstance().logSessionEndEvent();
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The installed version name, e.g. "1.0".
     */
    public static String getVersionString() {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be null; "0" is the value also used when the package is not found.
            return versionName != null ? versionName : "0";
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * Sent as the X-SV-Client header and as the client of every logged event.
     */
    public static String getClientString() {
        // For example "android 1.0"; getPreviousClients and rememberClient compare against this
        // exact text.
        return "android " + getVersionString();
    }

    /**
     * The clients (earlier versions) this installation has run as before the current one, oldest
     * first; empty after a fresh install.
     */
    public static JsonArray getPreviousClients() {
        JsonArray previous = new JsonArray();
        // Stored order is the order in which clients first ran. A client that runs again after an
        // upgrade is not appended a second time.
        for (JsonElement client : storedClients()) {
            if (!client.getAsString().equals(getClientString())) previous.add(client);
        }
        return previous;
    }

    private static JsonArray storedClients() {
        // A missing key reads as "[]", an empty array.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CLIENTS, "[]");
        return JsonParser.parseString(stored).getAsJsonArray();
    }

    private static void rememberClient() {
        JsonArray clients = storedClients();
        JsonPrimitive current = new JsonPrimitive(getClientString());
        // The contains check on JsonPrimitive compares values, so each client is stored once.
        if (!clients.contains(current)) {
            clients.add(current);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString(KEY_CLIENTS, clients.toString());
            // apply writes asynchronously; the in-memory preferences already hold the new value
            // for the next read.
            editor.apply();
        }
    }

    /**
     * Compares dotted version strings part by part as numbers ("1.10" is newer than "1.9"; a
     * missing part counts as 0). Returns -1 when a is older than b, 1 when newer, 0 when equal.
     */
    public static int versionCompare(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        // The shorter version is padded with zeros, so "1.0" and "1" compare equal.
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int diff = Integer.compare(versionPart(partsA, i), versionPart(partsB, i));
            if (diff != 0) return diff < 0 ? -1 : 1;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        if (index >= parts.length) return 0;
        // Keeps only the leading digits of a part: "2b" counts as 2, and "beta" counts as 0.
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * True while one of the app's activities is visible to the user.
     */
    public static boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the main process, whose name equals the package name, is checked; a process
            // with a suffixed name is ignored.
            if (process.processName.equals(context.getPackageName())) {
                // Only IMPORTANCE_FOREGROUND counts; a visible but background importance gives
                // false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Starts location updates from the network and GPS providers, each where its permission is
     * granted. Every fix is stored and posted (LocManager2); the first accepted post stops them
     * again (stopUpdatingLocation). Must be called on a thread with a looper.
     */
    @SuppressLint("MissingPermission")
    public static void startUpdatingLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider is also checked, because requestLocationUpdates throws for a provider the
        // device does not have.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            // At least 10000 ms between updates and 0 m minimum distance, so a stationary device
            // still gets fixes.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListener);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            // The same listener as the network request, so one removeUpdates call in
            // stopUpdatingLocation ends both.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, locationListener);
        }
    }

    public static void stopUpdatingLocation() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }
}
