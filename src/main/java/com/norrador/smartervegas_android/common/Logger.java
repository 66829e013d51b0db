package com.norrador.smartervegas_android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.SVEvent;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stores analytics events in four SharedPreferences queues (persistent, high priority, anonymous,
 * pending), each a JSON object keyed by eventId, and posts them to the Api in batches.
 */
public class Logger {
    // Reference to the default app-wide instance.
    private static volatile Logger instance;

    // Shared preferences keys.
    private static final String KEY_LOGGING_ENABLED = "com.norrador.smartervegas.Logger.Config.loggingEnabled";
    private static final String KEY_SESSION_ID = "com.norrador.smartervegas.Logger.sessionId";
    private static final String KEY_SESSION_START_DATE = "com.norrador.smartervegas.Logger.sessionStartDate";
    private static final String KEY_INSTALL_DATE = "com.norrador.smartervegas.Logger.installDate";
    private static final String KEY_INSTALL_TIME_OF_DAY = "com.norrador.smartervegas.Logger.installTimeOfDay";
    private static final String KEY_INSTALL_LOCATION = "com.norrador.smartervegas.Logger.installLocation";
    private static final String KEY_LATEST_LOCATION = "com.norrador.smartervegas.Logger.latestLocationGeoJson";
    private static final String KEY_BRANCH_INSTALL = "com.norrador.smartervegas.Logger.branchInstall";
    private static final String KEY_IS_BACKGROUND = "com.norrador.smartervegas.Logger.isBackground";
    private static final String KEY_PERSISTENT_EVENTS = "com.norrador.smartervegas.Logger.persistentEvents";
    private static final String KEY_PERSISTENT_HIGH_PRIORITY_EVENTS = "com.norrador.smartervegas.Logger.persistentHighPriorityEvents";
    private static final String KEY_PERSISTENT_ANONYMOUS_EVENTS = "com.norrador.smartervegas.Logger.persistentAnonymousEvents";
    private static final String KEY_PENDING_EVENTS = "com.norrador.smartervegas.Logger.pendingEvents";

    // This is the number of events that Logger will attempt to accumulate before flushing to the Api.
    // For high priority events, this value is ignored, and the flush is immediate.
    private static final Integer MAX_PENDING_EVENTS_BEFORE_FLUSH = 10;

    // Random identifier that this particular device will use when naming generated events.
    public String loggerId = null;

    public String deviceName = null;

    // Last time we grabbed the device network state.
    private Date lastNetworkCheck = null;

    // Object that describes the most recent device network state.
    private JsonObject lastNetworkObject = null;

    // Gson parser, used to serialize JSON objects to SharedPreferences strings.
    private Gson gson = new Gson();

    // Formatter for all supplied and returned dates.
    public DateFormat dateFormat = null;

    // There can only be one full flush to the server (and db) at a time
    private boolean isFlushing = false;

    // Ref to the connection manager
    private ConnectivityManager connManager;

    /**
     * Default constructor
     */
    public Logger() {
        // Dates are written in UTC using US digits, with 'Z' as a literal character. For example,
        // 3:04:05 pm UTC on day 7 of month 2 of year 2020 becomes "2020-02-07T15:04:05Z".
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        connManager = (ConnectivityManager) SmarterVGApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // A fresh id is generated for each Logger object and is never persisted, so it changes
        // every time the process starts.
        this.loggerId = generateLoggerId();
    }

    /*=========================================
    **** Public Methods - Singleton ***********
    =========================================*/

    /**
     * For safe outside access to the application-wide default instance of this class.
     */
    public static Logger defaultInstance() {
        // This is double-checked locking; the volatile field makes sure another thread sees a
        // fully constructed instance. The first call needs the application context, because the
        // constructor reads it.
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the logger's random identifer.
     */
    public String getLoggerId() {
        return this.loggerId;
    }

    /**
     * Returns the name of the device for logging purposes.
     */
    public String getDeviceName() {
        return this.deviceName;
    }

    /*=========================================
    *** Public Methods - General ***************
    =========================================*/

    /**
     * Stores the supplied identifier for the current session as a shared pref value.
     */
    private void setSessionId(String sessionId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_SESSION_ID, sessionId);

        // commit() writes synchronously and blocks until the value is stored, so a get that
        // follows sees the new value.
        editor.commit();
    }

    /**
     * Returns the identifier of the current session.
     */
    public String getSessionId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String result = preferences.getString(KEY_SESSION_ID, null);
        return result;
    }

    /**
     * Stores the supplied session start date as a shared pref value.
     */
    private void setSessionStartDate(Date sessionStartDate) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        if (sessionStartDate != null) {
            editor.putString(KEY_SESSION_START_DATE, this.dateFormat.format(sessionStartDate));
        } else {
            // Passing null removes the stored start date, so getSessionStartDate returns null
            // afterwards.
            editor.remove(KEY_SESSION_START_DATE);
        }

        editor.commit();
    }

    /**
     * Returns a datetime string identifying the start of the current session.
     */
    private String getSessionStartDate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String result = preferences.getString(KEY_SESSION_START_DATE, null);
        return result;
    }

    /**
     * Allows outside process to change whether or not logging is enabled. Enabled by default.
     */
    public void setLoggingEnabled(boolean loggingEnabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(KEY_LOGGING_ENABLED, loggingEnabled);

        editor.commit();
    }

    /**
     * Returns a boolean indicating whether or not logging is enabled.
     */
    private boolean getLoggingEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        // If the key has never been stored, logging counts as enabled.
        Boolean result = preferences.getBoolean(KEY_LOGGING_ENABLED, true);
        return result;
    }

    /**
     * Stores the supplied install date as a shared pref value.
     */
    private void setInstallDate(Date installDate) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        // installDate must not be null, because format is called on it directly.
        editor.putString(KEY_INSTALL_DATE, this.dateFormat.format(installDate));

        editor.commit();
    }

    /**
     * Returns a datetime string identifying the install date.
     */
    public String getInstallDate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String result = preferences.getString(KEY_INSTALL_DATE, null);
        return result;
    }

    /**
     * Stores the supplied local time of day for the device install as a shared pref value.
     */
    private void setInstallTimeOfDay(Integer timeOfDay) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        // A null Integer throws here when it is unboxed for putInt.
        editor.putInt(KEY_INSTALL_TIME_OF_DAY, timeOfDay);

        editor.commit();
    }

    /**
     * Returns the local time of day of the install, or -1 if none is stored.
     */
    public Integer getInstallTimeOfDay() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        // -1 is returned when no install has been recorded, since logInstallEvent is what stores
        // this value.
        Integer result = preferences.getInt(KEY_INSTALL_TIME_OF_DAY, -1);
        return result;
    }

    /**
     * Stores the supplied install location as a shared pref value.
     */
    public void setInstallLocation(JsonObject installLocation) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_INSTALL_LOCATION, this.gson.toJson(installLocation));

        editor.commit();
    }

    /**
     * Returns the stored install location.
     */
    public JsonObject getInstallLocation() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String installDateString = preferences.getString(KEY_INSTALL_LOCATION, null);
        // When the key is absent, Gson is given a null string and returns null, so callers must
        // handle a null location.
        JsonObject result = gson.fromJson(installDateString, JsonObject.class);
        return result;
    }

    /**
     * Stores the supplied last geojson location as a shared pref value.
     */
    public void setLatestLocation(JsonObject latestGeoJsonLocation) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_LATEST_LOCATION, this.gson.toJson(latestGeoJsonLocation));

        editor.commit();
    }

    /**
     * Returns the last stored geojson location.
     */
    public JsonObject getLatestLocation() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String lastGeoJson = preferences.getString(KEY_LATEST_LOCATION, null);
        // This returns null until setLatestLocation has been called at least once.
        JsonObject result = gson.fromJson(lastGeoJson, JsonObject.class);
        return result;
    }


    /**
     * Stores a boolean indicating whether or not the previous installation was via Branch.
     */
    public void setBranchInstall(boolean branchInstall) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(KEY_BRANCH_INSTALL, branchInstall);

        editor.commit();
    }

    /**
     * Returns a boolean indicating whether or not the previous installation was via Branch.
     */
    public boolean getBranchInstall() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        Boolean result = preferences.getBoolean(KEY_BRANCH_INSTALL, false);
        return result;
    }

    /**
     * Stores the supplied boolean flagging it as a background event.
     */
    public void setIsBackground(boolean isBackground) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(KEY_IS_BACKGROUND, isBackground);

        editor.commit();
    }

    /**
     * Returns a boolean indicating whether or not the app is in the background.
     */
    public boolean getIsBackground() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        Boolean result = preferences.getBoolean(KEY_IS_BACKGROUND, false);
        return result;
    }

    /*=========================================
    *** Public Methods - Logging ***************
    =========================================*/

    /**
     * This will allow other classes (with sufficient information) to log an event to the server.
     * Convenience method for logging events that do not have special properties.
     */
    public void logEvent(String eventType) {
        logEvent(eventType, null);
    }

    /**
     * This will allow other classes (with sufficient information) to log an event to the server.
     * Convenience method for logging events that do not need to be prioritized.
     */
    public void logEvent(String eventType, JsonObject properties) {
        logEvent(eventType, properties, false);
    }

    /**
     * This will allow other classes (with sufficient information) to log an event to the server.
     */
    public void logEvent(String eventType, JsonObject properties, boolean highPriority) {
        // Are we suppressing logging in this application?
        if (!this.getLoggingEnabled()) {
            return;
        }

        // Wrap everything in a try to make sure nothing really bad happens in here
        try {
            // Create the event after collecting the cotenxt
            SVEvent newEvent = new SVEvent(eventType, properties);

            // Add it to the list of pending events
            if ((newEvent.getIdentity() != null) && (!newEvent.getIdentity().isEmpty())) {
                // High priority?
                if (highPriority) {
                    addEventToPersistentHighPriorityEvents(newEvent);
                } else {
                    addEventToPersistentEvents(newEvent);
                }
            } else {
                addEventToAnonymousEvents(newEvent);
            }

            // Are we anywhere near the max number of pending events?
            Set<Map.Entry<String, JsonElement>> pendingList = this.getPersistentEvents().entrySet();
            // The flush starts only when the persistent queue holds more than 10 entries, so it
            // happens on the 11th queued event. High-priority and anonymous events do not count
            // toward this total.
            if (pendingList != null && pendingList.size() > MAX_PENDING_EVENTS_BEFORE_FLUSH) {
                // Flush!
                this.flush();
            }
        } catch (Exception e) {
        } finally {
            // High priority events are always flushed right away, even after a failure.
            if (highPriority) {
                this.flush();
            }
        }
    }

    /**
     * Empties the current event queue and posts the events to the server. If the server errors, the queue will be preserved.
     */
    public void flush() {
        // Only one flush at a time; otherwise retry shortly.
        if (!this.isFlushing) {
            flushEventsToServer();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            // The retry calls flush again rather than flushEventsToServer, so the in-progress
            // check is repeated before each attempt.
            handler.postDelayed(new Runnable() {
                public void run() {
                    flush();
                }
            }, 2000);
        }
    }

    private void flushEventsToServer() {
        // Are we suppressing logging in this application?
        if (!this.getLoggingEnabled()) {
            return;
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // The work runs on a new background thread so the synchronous commit() calls and JSON
        // parsing stay off the calling thread.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // If any queue has grown too large, discard all queued events.
                // --- now get the numbers of each type of list
                int pendingSize = getPendingEvents().entrySet().size();
                int persistentSize = getPersistentEvents().entrySet().size();
                int persistentHighSize = getPersistentHighPriorityEvents().entrySet().size();
                int anonSize = getAnonymousEvents().entrySet().size();
                // MAX_PENDING_EVENTS_BEFORE_FLUSH * 1000 is 10 * 1000 = 10000 entries. If any
                // single queue holds more than that, all four queues are cleared and nothing is
                // sent on this run.
                if (pendingSize > MAX_PENDING_EVENTS_BEFORE_FLUSH * 1000 ||
                        persistentSize > MAX_PENDING_EVENTS_BEFORE_FLUSH * 1000 ||
                        persistentHighSize > MAX_PENDING_EVENTS_BEFORE_FLUSH * 1000 ||
                        anonSize > MAX_PENDING_EVENTS_BEFORE_FLUSH * 1000) {
                    // Nuke everything and leave
                    removePendingEvents();
                    removePersistentEvents();
                    removePersistentHighPriorityEvents();
                    removeAnonymousEvents();
                    return;
                }

                try {
                    // Make sure we're not still busy flushing before we get going up in here
                    if (isFlushing) {
                        return;
                    } else {
                        isFlushing = true;
                    }

                    // Host the events that will be sent and processed (in post)
                    Set<Map.Entry<String, JsonElement>> processedEvents;

                    // Start off with the High proirity entries. Move them directly to the pending events, regardless of size.
                    Set<Map.Entry<String, JsonElement>> persistentHighEntries = getPersistentHighPriorityEvents().entrySet();
                    // Every high-priority event is moved to pending, with no cap on how many. Each
                    // event's JSON must contain an "eventId" string; otherwise the move throws and
                    // the outer catch ends the run.
                    for (Map.Entry<String, JsonElement> entry : persistentHighEntries) {
                        // Pull out the identifying info
                        JsonObject event = entry.getValue().getAsJsonObject();
                        String eventId = event.get("eventId").getAsString();

                        // Move the table entry
                        // --- first insert it into the pending, and then remove it from the persistent list,
                        // --- so it is not kept in both lists.
                        addEventToPendingEvents(event);
                        removeFromPersistentHighPriorityEvents(eventId);
                    }

                    // Move a limited number of entries from the persistent list to the pending list
                    int shiftIndex = 0;
                    Set<Map.Entry<String, JsonElement>> persistentEntries = getPersistentEvents().entrySet();
                    for (Map.Entry<String, JsonElement> entry : persistentEntries) {
                        // shiftIndex counts from 0 and the loop breaks only once it exceeds 20, so
                        // one flush moves at most 21 persistent events (indexes 0 through 20). The
                        // rest wait for a later flush.
                        if (shiftIndex > (MAX_PENDING_EVENTS_BEFORE_FLUSH * 2)) {
                            break;
                        }

                        // Pull out the identifying info
                        JsonObject event = entry.getValue().getAsJsonObject();
                        String eventId = event.get("eventId").getAsString();

                        // Move the table entry
                        // --- first insert it into the pending, and then remove it from the persistent list,
                        // --- so it is not kept in both lists.
                        addEventToPendingEvents(event);
                        removeFromPersistentEvents(eventId);

                        shiftIndex += 1;
                    }

                    // Pick up everything we have in pending
                    processedEvents = getPendingEvents().entrySet();

                    if (processedEvents.size() > 0) {
                        // Construct the object to pass to the server
                        JsonArray eventsArray = new JsonArray();
                        for (Map.Entry<String, JsonElement> entry : processedEvents) {
                            eventsArray.add(entry.getValue().getAsJsonObject());
                        }

                        // Identified events are only posted when the current access token isn't anonymous.
                        if (!UserManager2.getAccessToken2().getIdentityType().equals("anonymous")) {
                            JsonObject params = new JsonObject();
                            params.add("events", eventsArray);

                            // Post the events to the server
                            Api.getService().postEvents(params, new TAction<JsonArray>() {
                                        @Override
                                        public void execute(JsonArray completedEvents) {
                                            // --- turn off the flag
                                            isFlushing = false;

                                            // Remove events with Ids
                                            if (completedEvents != null && completedEvents.size() > 0) {
                                                // Only the ids the server returns are removed. Any
                                                // pending event it does not acknowledge stays queued
                                                // and is sent again with the next batch.
                                                removePendingEventsWithIds(completedEvents);
                                            }
                                        }
                                    },
                                    new Action() {
                                        @Override
                                        public void execute() {
                                            // --- turn off the flag
                                            isFlushing = false;
                                        }
                                    });
                        }
                    }

                    // Pick up the anonymous entries (anonymous is anonymous, with or without identified events)
                    Set<Map.Entry<String, JsonElement>> anonEntries = getAnonymousEvents().entrySet();

                    // Anonymous events are posted on every flush, whatever the token's identity
                    // type. The server's returned ids decide which of them are deleted.
                    if (anonEntries.size() > 0) {
                        // Construct the object to pass to the server
                        JsonArray eventsArray = new JsonArray();
                        for (Map.Entry<String, JsonElement> entry : anonEntries) {
                            eventsArray.add(entry.getValue().getAsJsonObject());
                        }

                        JsonObject params = new JsonObject();
                        params.add("events", eventsArray);

                        // Post the anonymous events to the server
                        Api.getService().postAnonymousEvents(params, new TAction<JsonArray>() {
                                    @Override
                                    public void execute(JsonArray processedEvents) {
                                        // --- turn off the flag
                                        isFlushing = false;

                                        // Figure out which records we need to delete
                                        if (processedEvents != null && processedEvents.size() > 0) {
                                            removeAnonymousEventsWithIds(processedEvents);
                                        }
                                    }
                                },
                                new Action() {
                                    @Override
                                    public void execute() {
                                        // --- turn off the flag
                                        isFlushing = false;
                                    }
                                });
                    }
                } catch (Exception e) {
                } finally {
                    // The flag is cleared whenever this run ends, whether it returns, throws or
                    // completes. The Api callbacks clear it again when they fire.
                    isFlushing = false;
                }
            }
        });
    }

    /**
     * Flags the supplied install time of day and logs an install event if one hasn't already been logged.
     */
    public void logInstallEvent() {
        // The stored install date is what marks the install as already logged, so the install
        // event is sent at most once per app data lifetime.
        if (getInstallDate() != null) {
            return;
        }

        Date now = new Date();
        // The date and time of day are stored before the event is logged, so a failure while
        // logging still prevents a second install event.
        setInstallDate(now);
        setInstallTimeOfDay(Utils.DateUtils.localTimeOfDay(now));

        logEvent("install", new JsonObject(), true);
    }

    /**
     * Resets the tracked session info and logs a session start event.
     */
    public void logSessionStartEvent() {
        setIsBackground(false);
        // Each session start replaces the session id and start date, even if the previous session
        // never logged an end.
        setSessionId(this.generateSessionId());
        setSessionStartDate(new Date());

        logEvent("session", new JsonObject(), true);
    }

    /**
     * Stores session end info and logs a session end event.
     */
    public void logSessionEndEvent() {
        Date sessionStartDate = null;

        try {
            String sessionStartString = getSessionStartDate();
            if (sessionStartString != null) {
                sessionStartDate = this.dateFormat.parse(sessionStartString);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        JsonObject properties = new JsonObject();
        properties.addProperty("sessionId", getSessionId());
        // The length is added only when the start date could be parsed. For example, a session
        // started at 10:00:00 that ends at 10:01:30 gives 90 seconds.
        if (sessionStartDate != null) {
            properties.addProperty("sessionSecondsLength", Utils.DateUtils.secondsBetweenDates(sessionStartDate, new Date()));
        }

        logEvent("session", properties, true);

        // The session values are cleared only after the end event has been created, so that event
        // still carries this session's id.
        setSessionId(null);
        setSessionStartDate(null);
        setIsBackground(true);
    }

    /**
     * Utility methods follow, separated by prefix/data type
     */

    /**
     * Accepts a valid SVEvent, converts it to JSON, and stores it in persistent shared preferences.
     */
    private void addEventToPersistentEvents(SVEvent event) {
        // Get the existing collection
        JsonObject jsonPersistentEvents = getPersistentEvents();

        // Init the prefs stuff so we can put
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        // Add the new event
        jsonPersistentEvents.add(event.getEventId(), event.toJsonObject());

        // Persist
        editor.putString(KEY_PERSISTENT_EVENTS, gson.toJson(jsonPersistentEvents));

        editor.commit();
    }

    /**
     * Utility method to return an Events collection payload from persistent shared preferences.
     */
    private JsonObject getPersistentEvents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        // The "{}" default means an absent or cleared key reads back as an empty object rather
        // than null, so the size checks and loops need no null test.
        String persistentString = preferences.getString(KEY_PERSISTENT_EVENTS, "{}");

        // I guess we should make sure it's the right object
        // maybe a simple get property eventId to validate it?

        // Parse it into a json object
        JsonObject jsonPersistentEvents = gson.fromJson(persistentString, JsonObject.class);

        return jsonPersistentEvents;
    }

    /**
     * Removes the event with the supplied id from the persistent events in shared preferences.
     */
    private void removeFromPersistentEvents(String eventId) {
        // Get the existing collection
        JsonObject jsonPersistentEvents = getPersistentEvents();

        // Remove the event from the persistent list
        if (jsonPersistentEvents.has(eventId)) {
            jsonPersistentEvents.remove(eventId);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_PERSISTENT_EVENTS, gson.toJson(jsonPersistentEvents));

        editor.commit();
    }

    /**
     * Removes all persistent events from shared preferences.
     */
    private void removePersistentEvents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        // Removing the key, rather than storing "{}", still reads back as empty because of the
        // getter's default.
        editor.remove(KEY_PERSISTENT_EVENTS);

        editor.commit();
    }

    /**
     * Accepts a valid SVEvent, converts it to JSON, and stores it in persistent shared preferences.
     */
    private void addEventToPersistentHighPriorityEvents(SVEvent event) {
        // Get the existing collection
        JsonObject jsonPersistentHighPriorityEvents = getPersistentHighPriorityEvents();

        // Init the prefs stuff so we can put
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        // Add the new event
        jsonPersistentHighPriorityEvents.add(event.getEventId(), event.toJsonObject());

        editor.putString(KEY_PERSISTENT_HIGH_PRIORITY_EVENTS, gson.toJson(jsonPersistentHighPriorityEvents));

        editor.commit();
    }

    /**
     * Utility method to return an Events collection payload from persistent shared preferences.
     */
    private JsonObject getPersistentHighPriorityEvents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String persistentString = preferences.getString(KEY_PERSISTENT_HIGH_PRIORITY_EVENTS, "{}");

        // I guess we should make sure it's the right object
        // maybe a simple get property eventId to validate it?

        // Parse it into a json object
        JsonObject jsonPersistentHighPriorityEvents = gson.fromJson(persistentString, JsonObject.class);

        return jsonPersistentHighPriorityEvents;
    }

    /**
     * Removes the event with the supplied id from the high priority events in shared preferences.
     */
    private void removeFromPersistentHighPriorityEvents(String eventId) {
        // Get the existing collection
        JsonObject jsonPersistentHighPriorityEvents = getPersistentHighPriorityEvents();

        // Remove the event from the high priority list
        if (jsonPersistentHighPriorityEvents.has(eventId)) {
            jsonPersistentHighPriorityEvents.remove(eventId);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_PERSISTENT_HIGH_PRIORITY_EVENTS, gson.toJson(jsonPersistentHighPriorityEvents));

        editor.commit();
    }

    /**
     * Removes all high priority events from shared preferences.
     */
    private void removePersistentHighPriorityEvents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(KEY_PERSISTENT_HIGH_PRIORITY_EVENTS);

        editor.commit();
    }

    /**
     * Accepts a valid SVEvent, converts it to JSON, and stores it in persistent shared preferences.
     */
    private void addEventToAnonymousEvents(SVEvent event) {
        // Get the existing collection
        JsonObject jsonAnonymousEvents = getAnonymousEvents();

        // Init the prefs stuff so we can put
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        // Add the new event
        jsonAnonymousEvents.add(event.getEventId(), event.toJsonObject());

        // Persist
        editor.putString(KEY_PERSISTENT_ANONYMOUS_EVENTS, gson.toJson(jsonAnonymousEvents));

        editor.commit();
    }

    /**
     * Utility method to return an Events collection payload from persistent shared preferences.
     */
    private JsonObject getAnonymousEvents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String persistentString = preferences.getString(KEY_PERSISTENT_ANONYMOUS_EVENTS, "{}");

        // I guess we should make sure it's the right object
        // maybe a simple get property eventId to validate it?

        // Parse it into a json object
        JsonObject jsonAnonymousEvents = gson.fromJson(persistentString, JsonObject.class);

        return jsonAnonymousEvents;
    }

    /**
     * Accepts a SVEvent object and removes it from the anonymous events in shared preferences.
     */
    private void removeFromAnonymousEvents(SVEvent event) {
        // Get the existing collection
        JsonObject jsonPersistentAnonymousEvents = getAnonymousEvents();

        // Remove the event from the anonymous list
        if (jsonPersistentAnonymousEvents.has(event.getEventId())) {
            jsonPersistentAnonymousEvents.remove(event.getEventId());
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_PERSISTENT_ANONYMOUS_EVENTS, gson.toJson(jsonPersistentAnonymousEvents));

        editor.commit();
    }

    /**
     * Accepts a JsonArray of Ids and removes them from the anonymous event list
     */
    private void removeAnonymousEventsWithIds(JsonArray eventIds) {
        // Get the existing collection
        JsonObject jsonAnonymousEvents = getAnonymousEvents();

        for (JsonElement idArrayElement : eventIds) {
            // Each returned element must be a JSON string id; any other type makes getAsString
            // throw.
            if (jsonAnonymousEvents.has(idArrayElement.getAsString())) {
                jsonAnonymousEvents.remove(idArrayElement.getAsString());
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_PERSISTENT_ANONYMOUS_EVENTS, gson.toJson(jsonAnonymousEvents));

        editor.commit();
    }

    /**
     * Removes all anonymous events from shared preferences.
     */
    private void removeAnonymousEvents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(KEY_PERSISTENT_ANONYMOUS_EVENTS);

        editor.commit();
    }

    /**
     * Accepts an event JSON object and stores it in the pending events in shared preferences.
     */
    private void addEventToPendingEvents(JsonObject event) {
        // Get the existing collection
        JsonObject jsonPendingEvents = getPendingEvents();

        // Init the prefs stuff so we can put
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        // Add the new event
        jsonPendingEvents.add(event.get("eventId").getAsString(), event);

        // Persist
        editor.putString(KEY_PENDING_EVENTS, gson.toJson(jsonPendingEvents));

        editor.commit();
    }

    /**
     * Utility method to return an Events collection payload from persistent shared preferences.
     */
    private JsonObject getPendingEvents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String persistentString = preferences.getString(KEY_PENDING_EVENTS, "{}");

        // Parse it into a json object
        JsonObject jsonPendingEvents = gson.fromJson(persistentString, JsonObject.class);

        return jsonPendingEvents;
    }

    /**
     * Accepts a SVEvent object and removes it from the pending events in shared preferences.
     */
    private void removeFromPendingEvents(SVEvent event) {
        // Get the existing collection
        JsonObject jsonPendingEvents = getPendingEvents();

        // Remove the event from the pending list
        if (jsonPendingEvents.has(event.getEventId())) {
            jsonPendingEvents.remove(event.getEventId());
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_PENDING_EVENTS, gson.toJson(jsonPendingEvents));

        editor.commit();
    }

    /**
     * Accepts a JsonArray of Ids and removes them from the pending event list
     */
    private void removePendingEventsWithIds(JsonArray eventIds) {
        // Get the existing collection
        JsonObject jsonPendingEvents = getPendingEvents();

        // Ids in the array that are not present are skipped, so repeated or stale acknowledgements
        // have no effect.
        for (JsonElement idArrayElement : eventIds) {
            if (jsonPendingEvents.has(idArrayElement.getAsString())) {
                jsonPendingEvents.remove(idArrayElement.getAsString());
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_PENDING_EVENTS, gson.toJson(jsonPendingEvents));

        editor.commit();
    }

    /**
     * Removes all pending events from persistent shared preferences.
     */
    private void removePendingEvents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(KEY_PENDING_EVENTS);

        editor.commit();
    }

    /**
     * Returns a random 32-character lowercase hex string.
     */
    private String generateSessionId() {
        // 0x20 is 32 characters, each chosen from 16 symbols, which gives 16^32 possible ids.
        final Integer length = 0x20;
        final Random random = new Random();
        String result = "";

        for (int i = 0; i < length; i++) {
            // Each call picks one of the 16 characters with equal chance.
            result += "abcdef0123456789".charAt(random.nextInt(16));
        }

        return result;
    }

    /**
     * Returns a random 32-character lowercase hex string.
     */
    private String generateLoggerId() {
        final Integer length = 0x20;
        final Random random = new Random();
        String result = "";

        for (int i = 0; i < length; i++) {
            result += "abcdef0123456789".charAt(random.nextInt(16));
        }

        return result;
    }

    /**
     * Returns the absolute number of seconds between the two dates.
     */
    private long secondsBetweenDates(Date date1, Date date2) {
        // The order of the arguments does not matter, because the absolute value is taken.
        // toSeconds truncates, so 90500 ms gives 90 s.
        long dateDiff = date1.getTime() - date2.getTime();
        return Math.abs(TimeUnit.MILLISECONDS.toSeconds(dateDiff));
    }
}
