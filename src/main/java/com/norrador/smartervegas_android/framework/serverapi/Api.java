/*
 * Gathers the shared client-side API pieces. These are a fixed pool of ten worker threads, the
 * action names that fill the path segment of IRetrofitApi.relationshipAction, and a Gson adapter
 * that writes and reads UTC timestamps. getService always hands out the RetrofitService singleton
 * as the IApi implementation. An HTTP engine name can be stored in, read from or removed from the
 * default SharedPreferences under one key.
 */
package com.norrador.smartervegas_android.framework.serverapi;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.interfaces.IApi;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Api {

    private static final String KEY_API_HTTP_ENGINE = "com.norrador.smartervegas.Api.HttpEngine";

    /**
     * The pool is shared by all users of this class and is created once, when the class loads; at
     * most ten submitted tasks run at the same time and the rest wait in its queue.
     */
    public static ExecutorService executorService = Executors.newFixedThreadPool(10);

    /**
     * These values are the last path segment of IRetrofitApi.relationshipAction; for example,
     * RELATIONSHIP_ACTION_BLOCK targets v2/users/contacts/block.
     */
    public static final String RELATIONSHIP_ACTION_REQUEST = "request";
    public static final String RELATIONSHIP_ACTION_CANCEL = "cancel";
    public static final String RELATIONSHIP_ACTION_BLOCK = "block";
    public static final String RELATIONSHIP_ACTION_UNBLOCK = "unblock";
    public static final String RELATIONSHIP_ACTION_APPROVE = "approve";
    public static final String RELATIONSHIP_ACTION_DECLINE = "decline";
    public static final String RELATIONSHIP_ACTION_REMOVE = "remove";

    /**
     * Both formats are pinned to UTC and Locale.US, so device time zone and language settings do
     * not change the text written or read.
     */
    public static class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {


        private final DateFormat dateFormat1;
        private final DateFormat dateFormat2;

        public GsonUTCDateAdapter() {
            dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));

            dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * The methods are synchronized because each adapter shares its two SimpleDateFormat
         * instances, and SimpleDateFormat is not safe for concurrent use.
         */
        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat1.format(date));
        }

        /**
         * The first parse fails on text with a millisecond fraction, since a dot appears where the
         * literal Z is expected; that text is then read by the .SSS format. If both formats fail,
         * the second ParseException is wrapped in a JsonParseException.
         */
        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                return dateFormat1.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                // fall back to the format with milliseconds
                try {
                    return dateFormat2.parse(jsonElement.getAsString());
                } catch (ParseException e1) {
                    throw new JsonParseException(e1);
                }
            }
        }

    }

    /**
     * Returns the RetrofitService singleton without reading the stored engine name.
     */
    public static IApi getService() {
        return RetrofitService.getInstance();
    }

    public static void setHttpEngine(String engineName) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.putString(KEY_API_HTTP_ENGINE, engineName);
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    public static void removeHttpEngine() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_API_HTTP_ENGINE);
        editor.commit();
    }

    /**
     * Returns null if no name was ever set or after removeHttpEngine.
     */
    public static String getHttpEngine() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        return preferences.getString(KEY_API_HTTP_ENGINE, null);
    }

}
