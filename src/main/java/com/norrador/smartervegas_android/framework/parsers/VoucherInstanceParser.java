/*
 * Turns one voucher-instance JsonObject into a VoucherInstance. The hash key becomes the id,
 * voucherId and status are required strings, and manualCode is an optional string. purchasedAt and
 * redeemedAt are optional timestamps read through a Gson built with GsonUTCDateAdapter, which
 * accepts UTC text with or without milliseconds. A missing or JSON-null optional key leaves that
 * field null.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.VoucherInstance;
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

public class VoucherInstanceParser {

    public VoucherInstanceParser() {

    }

    public VoucherInstance parseToSingle(JsonObject instance) {
        VoucherInstance voucher = new VoucherInstance();

        // A new Gson and adapter are built on every call. The adapter is an inner class, so it is
        // created against this parser instance.
        Gson gson;
        gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .create();

        // The JSON key hash, not id, supplies the id. These three keys have no guard, so an absent
        // one makes get return null and the call throws.
        voucher.setId(instance.get("hash").getAsString());
        voucher.setVoucherId(instance.get("voucherId").getAsString());

        voucher.setStatus(instance.get("status").getAsString());

        if (hasNotNull(instance, "manualCode")) {
            voucher.setManualCode(instance.get("manualCode").getAsString());
        }
        else {
            voucher.setManualCode(null);
        }
        if (hasNotNull(instance, "purchasedAt")) {

            // fromJson on the element goes through the registered adapter's deserialize, so a bad
            // timestamp surfaces as JsonParseException.
            Date date = gson.fromJson(instance.get("purchasedAt"), Date.class);
            voucher.setPurchasedAt(date);
        }
        else {
            voucher.setPurchasedAt(null);
        }
        if (hasNotNull(instance, "redeemedAt")) {

            Date date = gson.fromJson(instance.get("redeemedAt"), Date.class);

            voucher.setRedeemedAt(date);
        }
        else {
            voucher.setRedeemedAt(null);
        }

        return voucher;
    }

    private Date iso8601ToDate(String iso8601string) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        return simpleDateFormat.parse(iso8601string);

    }

    /**
     * The 'Z' in both patterns is matched as literal text, not read as a zone, so the UTC zone set
     * on each formatter decides the instant.
     */
    public class GsonUTCDateAdapter implements JsonSerializer<Date>,JsonDeserializer<Date> {

        private final DateFormat dateFormat1;
        private final DateFormat dateFormat2;

        public GsonUTCDateAdapter() {
            dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Always writes the pattern without milliseconds, so fractional seconds are dropped on
         * output.
         */
        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat1.format(date));
        }

        /**
         * Tries the plain pattern first. Text with a fractional part fails it at the '.' where 'Z'
         * is expected, so the millisecond pattern is tried next. Both methods are synchronized
         * because the shared SimpleDateFormat objects hold mutable parse state.
         */
        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                return dateFormat1.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                // fall back to the format with milliseconds
            }
            try {
                return dateFormat2.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }

    private Boolean hasNotNull(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }
}
