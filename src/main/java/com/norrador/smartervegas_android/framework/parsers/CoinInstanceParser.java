/*
 * Builds a CoinInstance from one JSON object: the hash is mandatory, every other key is optional
 * and falls back to null when missing or JSON null. The two timestamps are parsed through a Gson
 * instance that has the nested UTC date adapter registered, so they accept ISO-style values with
 * or without milliseconds.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.CoinInstance;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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

public class CoinInstanceParser {

    public CoinInstance parseToSingle(JsonObject input) {
        CoinInstance result = new CoinInstance();
        // A new Gson and adapter are built on every call; they are used only for the two date
        // fields below.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();

        // The hash is read without a null check, so it must be present and non-null or the call
        // throws.
        result.setHashId(input.get("hash").getAsString());
        if (hasNotNull(input, "coinId") == true) {
            result.setCoinId(input.get("coinId").getAsString());
        }
        else {
            result.setCoinId(null);
        }
        if (hasNotNull(input, "credits") == true) {
            // Credits are boxed, so a missing value stays null instead of becoming 0.
            result.setCredits(input.get("credits").getAsDouble());
        }
        else {
            result.setCredits(null);
        }
        if (hasNotNull(input, "creditType") == true) {
            result.setCreditType(input.get("creditType").getAsString());
        }
        else {
            result.setCreditType(null);
        }
        if (hasNotNull(input, "status") == true) {
            result.setStatus(input.get("status").getAsString());
        }
        else {
            result.setStatus(null);
        }
        if (hasNotNull(input, "voucherId") == true) {
            result.setVoucherId(input.get("voucherId").getAsString());
        }
        else {
            result.setVoucherId(null);
        }
        if (hasNotNull(input, "claimedAt") == true) {
            // Routed through the registered adapter, so a string matching neither pattern ends the
            // parse with a JsonParseException.
            Date claimedAt = gson.fromJson(input.get("claimedAt"), Date.class);
            result.setClaimedAt(claimedAt);
        }
        else {
            result.setClaimedAt(null);
        }
        if (hasNotNull(input, "redeemedAt") == true) {
            Date redeemedAt = gson.fromJson(input.get("redeemedAt"), Date.class);
            result.setRedeemedAt(redeemedAt);
        }
        else {
            result.setRedeemedAt(null);
        }
        if (hasNotNull(input, "missionScheduleId") == true) {
            result.setMissionScheduleId(input.get("missionScheduleId").getAsString());
        }
        else {
            result.setMissionScheduleId(null);
        }
        return result;
    }

    /**
     * Same rule as in CategoryItemParser: the key must exist and must not be JSON null.
     */
    private Boolean hasNotNull(JsonObject catItemObj, String checkThis) {
        return (catItemObj.has(checkThis) == true && catItemObj.get(checkThis).isJsonNull() == false);
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing parser instance. Both
     * formats are pinned to UTC and Locale.US, so parsing ignores the device's zone and locale.
     */
    public class GsonUTCDateAdapter implements JsonSerializer<Date>,JsonDeserializer<Date> {

        private final DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        private final DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        public GsonUTCDateAdapter() {
            dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Always writes the pattern without milliseconds, so any millisecond part of the Date is
         * dropped.
         */
        @Override public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat1.format(date));
        }

        /**
         * synchronized because SimpleDateFormat keeps mutable state while parsing. The pattern
         * without milliseconds is tried first; a value whose seconds are followed by ".123Z" fails
         * it and matches the second pattern, and a value matching neither throws a
         * JsonParseException wrapping the second failure.
         */
        @Override public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                return dateFormat1.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                try {
                    return dateFormat2.parse(jsonElement.getAsString());
                } catch (ParseException e2) {
                    throw new JsonParseException(e2);
                }
            }
        }
    }
}
