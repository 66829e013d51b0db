/*
 * Builds a Coin from one JSON object: coinId is mandatory, blockHash falls back to a fixed
 * literal, isPickedUp to false and the remaining keys to null. Start and end dates go through the
 * nested UTC date adapter, which accepts values with or without milliseconds. The nested location
 * object supplies type and coordinates, and the rules array is scanned for a pickupDistance.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.Coin;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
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

public class CoinParser {

    public Coin parseToSingle(JsonObject input) {
        Coin result = new Coin();
        // Rebuilt on every call and used only for startDate and endDate.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();

        // coinId is read unguarded, so a missing or null value throws and no Coin is returned.
        result.setCoinId(input.get("coinId").getAsString());
        if (this.hasNotNull(input, "blockHash").booleanValue() == true) {
            result.setBlockHash(input.get("blockHash").getAsString());
        }
        else {
            // Same fallback literal as CategoryItemParser uses for a missing blockHash.
            result.setBlockHash("1111");
        }
        if (hasNotNull(input, "credits") == true) {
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
        if (hasNotNull(input, "isPickedUp") == true) {
            result.setIsPickedUp(input.get("isPickedUp").getAsBoolean());
        }
        else {
            // An absent or null isPickedUp counts as false, not null.
            result.setIsPickedUp(false);
        }
        if (hasNotNull(input, "missionId") == true) {
            result.setMissionId(input.get("missionId").getAsString());
        }
        else {
            result.setMissionId(null);
        }
        if (hasNotNull(input, "missionType") == true) {
            result.setMissionType(input.get("missionType").getAsString());
        }
        else {
            result.setMissionType(null);
        }
        if (hasNotNull(input, "status") == true) {
            result.setStatus(input.get("status").getAsString());
        }
        else {
            result.setStatus(null);
        }
        if (hasNotNull(input, "scheduleId") == true) {
            result.setScheduleId(input.get("scheduleId").getAsString());
        }
        else {
            result.setScheduleId(null);
        }
        if (this.hasNotNull(input, "startDate").booleanValue() == true) {
            // A string matching neither adapter pattern makes this throw a JsonParseException.
            Date startDate = gson.fromJson(input.get("startDate"), Date.class);
            result.setStartDate(startDate);
        }
        else {
            result.setStartDate(null);
        }
        if (this.hasNotNull(input, "endDate").booleanValue() == true) {
            Date endDate = gson.fromJson(input.get("endDate"), Date.class);
            result.setEndDate(endDate);
        }
        else {
            result.setEndDate(null);
        }

        // location, type, latitude, longitude
        if (hasNotNull(input, "location") == true) {
            // Each nested field is checked on its own, so a location holding only latitude yields
            // a null type and a null longitude.
            JsonObject location = input.get("location").getAsJsonObject();
            if (hasNotNull(location, "type") == true) {
                result.setLocationType(location.get("type").getAsString());
            }
            else {
                result.setLocationType(null);
            }
            if (hasNotNull(location, "latitude") == true) {
                result.setLocationLatitude(location.get("latitude").getAsDouble());
            }
            else {
                result.setLocationLatitude(null);
            }
            if (hasNotNull(location, "longitude") == true) {
                result.setLocationLongitude(location.get("longitude").getAsDouble());
            }
            else {
                result.setLocationLongitude(null);
            }
        }

        // rules, pickupDistance
        result.setPickupDistance(null);
        if (hasNotNull(input, "rules") == true) {
            JsonArray rules = input.get("rules").getAsJsonArray();
            // Every element of rules must be a JSON object. Later rules overwrite earlier ones, so
            // for [{"pickupDistance":50},{},{"pickupDistance":20}] the result is 20.
            for (JsonElement rule : rules) {
                if (hasNotNull(rule.getAsJsonObject(), "pickupDistance") == true) {
                    result.setPickupDistance(rule.getAsJsonObject().get("pickupDistance").getAsDouble());
                }
            }
        }

        // Boxed like credits, so a missing value is null rather than 0.
        if (hasNotNull(input, "value") == true) {
            result.setValue(input.get("value").getAsDouble());
        }
        else {
            result.setValue(null);
        }

        if (hasNotNull(input, "voucherId") == true) {
            result.setVoucherId(input.get("voucherId").getAsString());
        }
        else {
            result.setVoucherId(null);
        }

        return result;
    }

    private Boolean hasNotNull(JsonObject catItemObj, String checkThis) {
        return (catItemObj.has(checkThis) == true && catItemObj.get(checkThis).isJsonNull() == false);
    }

    /**
     * Same adapter as in CoinInstanceParser: both patterns are in UTC with Locale.US, the one
     * without milliseconds is tried first, and serialize writes only that shorter form.
     */
    public class GsonUTCDateAdapter implements JsonSerializer<Date>,JsonDeserializer<Date> {

        private final DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        private final DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        public GsonUTCDateAdapter() {
            dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat1.format(date));
        }

        /**
         * synchronized because the shared SimpleDateFormat instances are not thread-safe; if both
         * patterns fail, the JsonParseException wraps the second ParseException.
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
