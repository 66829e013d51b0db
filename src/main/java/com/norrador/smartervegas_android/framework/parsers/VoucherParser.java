/*
 * Builds a Voucher model from one voucher JSON object, reading each key into the matching setter
 * or a fixed default when the key is missing or JSON null. parseToSingle does the whole walk;
 * every optional key first passes hasNotNull, and date-valued keys are handed to a per-call Gson
 * instance that routes Date through the inner GsonUTCDateAdapter. The nested "schedule" object is
 * read last and branches on its "type" into weekday or absolute-date data. The parser holds no
 * state between calls, so each call produces an independent Voucher.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.Voucher;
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

/**
 * Has no fields, so one instance can be reused for any number of objects; every parseToSingle call
 * creates its own Voucher and Gson.
 */
public class VoucherParser {

    public VoucherParser() {
    }

    /**
     * Parse a single voucher JSON object into a model
     * @param json - JsonObject
     * @return model
     */
    public Voucher parseToSingle(JsonObject json) {

        Voucher voucher = new Voucher();
        // Registering the adapter for Date means every gson.fromJson(element, Date.class) below
        // goes through GsonUTCDateAdapter.deserialize; this covers buyBefore, expires, startDate
        // and the absolute schedule dates.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
        // "_id" is the one top-level key read without hasNotNull, so it is required: when the key
        // is missing, json.get returns null and this line throws, aborting the parse.
        voucher.setVoucherId(json.get("_id").getAsString());

        // Each optional key below follows the same shape: read it when present and non-null,
        // otherwise write an explicit default so the model never depends on its own initial
        // values.
        if (this.hasNotNull(json, "blockHash")) {
            voucher.setBlockHash(json.get("blockHash").getAsString());
        } else {
            // Unlike the other text fields, a missing block hash becomes the fixed string "1111"
            // rather than null.
            voucher.setBlockHash("1111");
        }

        if (this.hasNotNull(json, "categoryId")) {
            voucher.setCategoryId(json.get("categoryId").getAsInt());
        } else {
            voucher.setCategoryId(0);
        }

        if (this.hasNotNull(json, "actionUrl")) {
            voucher.setActionUrl(json.get("actionUrl").getAsString());
        } else {
            voucher.setActionUrl(null);
        }

        if (this.hasNotNull(json, "address")) {
            voucher.setAddress(json.get("address").getAsString());
        } else {
            voucher.setAddress(null);
        }

        if (this.hasNotNull(json, "banner")) {
            voucher.setBanner(json.get("banner").getAsString());
        } else {
            voucher.setBanner(null);
        }

        if (this.hasNotNull(json, "bannerCondensed")) {
            voucher.setBannerCondensed(json.get("bannerCondensed").getAsString());
        } else {
            voucher.setBannerCondensed(null);
        }

        if (this.hasNotNull(json, "bannerAction")) {
            voucher.setBannerAction(json.get("bannerAction").getAsString());
        } else {
            voucher.setBannerAction(null);
        }

        if (this.hasNotNull(json, "bannerPriority")) {
            voucher.setBannerPriority(json.get("bannerPriority").getAsInt());
        } else {
            voucher.setBannerPriority(0);
        }

        if (this.hasNotNull(json, "bannerLabel")) {
            voucher.setBannerLabel(json.get("bannerLabel").getAsString());
        } else {
            voucher.setBannerLabel(null);
        }

        if (this.hasNotNull(json, "bannerCondensedLabel")) {
            voucher.setBannerCondensedLabel(json.get("bannerCondensedLabel").getAsString());
        } else {
            voucher.setBannerCondensedLabel(null);
        }

        if (this.hasNotNull(json, "buyBefore")) {
            // A string that matches neither adapter pattern makes the adapter throw
            // JsonParseException, which leaves parseToSingle without returning a voucher.
            voucher.setBuyBefore(gson.fromJson(json.get("buyBefore"), Date.class));
        } else {
            voucher.setBuyBefore(null);
        }

        if (this.hasNotNull(json, "description")) {
            voucher.setDescription(json.get("description").getAsString());
        } else {
            voucher.setDescription(null);
        }

        if (this.hasNotNull(json, "descriptionHtml")) {
            voucher.setDescriptionHtml(json.get("descriptionHtml").getAsString());
        } else {
            voucher.setDescriptionHtml(null);
        }

        if (this.hasNotNull(json, "expires")) {
            voucher.setExpiration(gson.fromJson(json.get("expires"), Date.class));
        } else {
            voucher.setExpiration(null);
        }

        if (this.hasNotNull(json, "finePrint")) {
            voucher.setFinePrint(json.get("finePrint").getAsString());
        } else {
            voucher.setFinePrint(null);
        }

        if (this.hasNotNull(json, "finePrintHtml")) {
            voucher.setFinePrintHtml(json.get("finePrintHtml").getAsString());
        } else {
            voucher.setFinePrintHtml(null);
        }

        if (this.hasNotNull(json, "freeText")) {
            voucher.setFreeText(json.get("freeText").getAsString());
        } else {
            voucher.setFreeText(null);
        }

        if (this.hasNotNull(json, "images")) {
            // getAsJsonArray expects a JSON array here; each element is read as a string and
            // appended in array order, so ["a","b"] yields two images, "a" then "b".
            JsonArray images = json.getAsJsonArray("images");
            for (int i = 0; i < images.size(); i++) {
                voucher.addImage(images.get(i).getAsString());
            }
        } else {
            // With no images key the list is cleared, so callers see an empty list instead of
            // leftover entries.
            voucher.deleteImages();
        }

        if (this.hasNotNull(json, "isRegionHidden")) {
            voucher.setRegionHidden(json.get("isRegionHidden").getAsBoolean());
        } else {
            voucher.setRegionHidden(false);
        }

        if (this.hasNotNull(json, "isRegionLocked")) {
            voucher.setRegionLocked(json.get("isRegionLocked").getAsBoolean());
        } else {
            voucher.setRegionLocked(false);
        }

        if (this.hasNotNull(json, "isPurchaseButtonDisabled")) {
            voucher.setPurchaseButtonDisabled(json.get("isPurchaseButtonDisabled").getAsBoolean());
        } else {
            voucher.setPurchaseButtonDisabled(false);
        }

        if (this.hasNotNull(json, "merchantName")) {
            voucher.setMerchantName(json.get("merchantName").getAsString());
        } else {
            voucher.setMerchantName(null);
        }

        if (this.hasNotNull(json, "missionId")) {
            voucher.setMissionId(json.get("missionId").getAsString());
        } else {
            voucher.setMissionId(null);
        }

        if (this.hasNotNull(json, "origPrice")) {
            voucher.setOrigPrice(json.get("origPrice").getAsDouble());
        } else {
            // A missing original price becomes -1.0, while a missing priceCredit becomes 0.0. A
            // real price of 0 therefore stays distinct from an absent one, because that reads as
            // 0.0, not -1.0.
            voucher.setOrigPrice(-1.0d);
        }

        if (this.hasNotNull(json, "phone")) {
            voucher.setPhone(json.get("phone").getAsString());
        } else {
            voucher.setPhone(null);
        }

        if (this.hasNotNull(json, "price")) {
            voucher.setPrice(json.get("price").getAsDouble());
        } else {
            voucher.setPrice(-1.0d);
        }

        if (this.hasNotNull(json, "priceCredit")) {
            voucher.setPriceCredit(json.get("priceCredit").getAsDouble());
        } else {
            voucher.setPriceCredit(0.0d);
        }

        if (this.hasNotNull(json, "priceCreditType")) {
            voucher.setPriceCreditType(json.get("priceCreditType").getAsString());
        } else {
            voucher.setPriceCreditType(null);
        }

        if (this.hasNotNull(json, "priceLabelHtml")) {
            voucher.setPriceLabelHtml(json.get("priceLabelHtml").getAsString());
        } else {
            voucher.setPriceLabelHtml(null);
        }

        if (this.hasNotNull(json, "priority")) {
            voucher.setPriority(json.get("priority").getAsInt());
        } else {
            voucher.setPriority(0);
        }

        if (this.hasNotNull(json, "purchaseButtonTextOverride")) {
            voucher.setPurchaseButtonTextOverride(json.get("purchaseButtonTextOverride").getAsString());
        } else {
            voucher.setPurchaseButtonTextOverride(null);
        }

        if (this.hasNotNull(json, "regions")) {
            JsonArray regions = json.getAsJsonArray("regions");
            for (int i = 0; i < regions.size(); i++) {
                // Regions are collected the same way as images: one string per array element, in
                // order, and cleared when the key is absent.
                voucher.addRegion(regions.get(i).getAsString());
            }
        } else {
            voucher.deleteRegions();
        }

        if (this.hasNotNull(json, "savingsText")) {
            voucher.setSavingsText(json.get("savingsText").getAsString());
        } else {
            voucher.setSavingsText(null);
        }

        if (this.hasNotNull(json, "savingsTextShort")) {
            voucher.setSavingsTextShort(json.get("savingsTextShort").getAsString());
        } else {
            voucher.setSavingsTextShort(null);
        }

        if (this.hasNotNull(json, "sectionId")) {
            voucher.setSectionId(json.get("sectionId").getAsInt());
        } else {
            voucher.setSectionId(0);
        }

        if (this.hasNotNull(json, "showsBanner")) {
            voucher.setShowsBanner(json.get("showsBanner").getAsBoolean());
        } else {
            voucher.setShowsBanner(false);
        }

        if (this.hasNotNull(json, "showsBannerPrice")) {
            voucher.setShowsBannerPrice(json.get("showsBannerPrice").getAsBoolean());
        } else {
            voucher.setShowsBannerPrice(false);
        }

        if (this.hasNotNull(json, "startDate")) {
            voucher.setStartDate(gson.fromJson(json.get("startDate"), Date.class));
        } else {
            voucher.setStartDate(null);
        }

        if (this.hasNotNull(json, "status")) {
            voucher.setStatus(json.get("status").getAsString());
        } else {
            voucher.setStatus(null);
        }

        if (this.hasNotNull(json, "title")) {
            voucher.setTitle(json.get("title").getAsString());
        } else {
            voucher.setTitle(null);
        }

        if (this.hasNotNull(json, "url")) {
            voucher.setUrl(json.get("url").getAsString());
        } else {
            voucher.setUrl(null);
        }

        if (this.hasNotNull(json, "allowsAnonymous")) {
            voucher.setAllowsAnonymous(json.get("allowsAnonymous").getAsBoolean());
        } else {
            voucher.setAllowsAnonymous(false);
        }

        // Inside "schedule", the "type" key is required; if it is missing, schedule.get returns
        // null and the getAsString call throws.
        if (this.hasNotNull(json, "schedule")) {

            JsonObject schedule = json.get("schedule").getAsJsonObject();
            String scheduleType = schedule.get("type").getAsString();
            // hasSchedule and the type are set before branching, so a type other than "weekday" or
            // "absolute" still yields hasSchedule true with no days or dates added.
            voucher.setHasSchedule(true);
            voucher.setScheduleType(scheduleType);

            if (scheduleType.equals("weekday")) {
                // For weekday schedules, "days" is required and each entry is added as an int in
                // array order.
                JsonArray days = schedule.get("days").getAsJsonArray();
                for (int i=0; i < days.size(); i++) {
                    voucher.addScheduleWeekday(days.get(i).getAsInt());
                }
                // "time" is optional, but when present both "from" and "to" must be present. If
                // "time" is absent the from/to setters are not called at all, unlike the
                // no-schedule branch, which writes 0 to both.
                if (this.hasNotNull(schedule, "time")) {
                    JsonObject time = schedule.get("time").getAsJsonObject();
                    Integer fromScheduleTime = time.get("from").getAsInt();
                    Integer toScheduleTime = time.get("to").getAsInt();
                    voucher.setScheduleWeekdaysFrom(fromScheduleTime);
                    voucher.setScheduleWeekdaysTo(toScheduleTime);
                }
            } else if (scheduleType.equals("absolute")) {

                JsonArray dates = schedule.get("dates").getAsJsonArray();
                for (int i=0; i < dates.size(); i++) {
                    // Each entry of "dates" must be an object; its "from" and "to" strings are
                    // each parsed through the adapter and added together as one pair.
                    JsonObject date = dates.get(i).getAsJsonObject();
                    voucher.addScheduleAbsoluteDates(
                            gson.fromJson(date.get("from"), Date.class),
                            gson.fromJson(date.get("to"), Date.class)
                    );
                }
            }


        } else {
            // Without a schedule every schedule field is reset: the flag is false, the type is
            // null, the times are 0 and both lists are emptied.
            voucher.setHasSchedule(false);
            voucher.setScheduleType(null);
            voucher.setScheduleWeekdaysFrom(0);
            voucher.setScheduleWeekdaysTo(0);
            voucher.deleteScheduleWeekday();
            voucher.deleteScheduleAbsoluteDates();
        }

        return voucher;
    }

    /**
     * Parse ISO 8601 date string into date object
     * @param dateString - string
     * @return date object
     * @throws ParseException
     */
    private Date iso8601ToDate(String dateString) throws ParseException {
        // Uses the default locale and time zone and accepts whole seconds only, whereas the
        // adapter fixes Locale.US and UTC and also accepts milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        return dateFormat.parse(dateString);
    }

    /**
     * Check if field not null
     * @param json - JsonObject
     * @param key - string
     * @return boolean
     */
    private Boolean hasNotNull(JsonObject json, String key) {
        // Returns true only when the key exists and its value is not JSON null; values such as an
        // empty string, 0 or false still count as present.
        if (json.has(key) && !json.get(key).isJsonNull()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Custom adapter for GSON
     */
    public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        /**
         * The 'Z' is a quoted literal, so it is matched as text rather than read as a zone. The
         * UTC zone set in the constructor is what makes the digits count as UTC.
         */
        private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

        private final DateFormat dateFormatWithMillis;

        public GsonUTCDateAdapter() {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // This second pattern differs only by the ".SSS" fraction and is used solely as the
            // fallback in deserialize.
            dateFormatWithMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormatWithMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        /**
         * Always writes the whole-second pattern, so any milliseconds in the Date are dropped. The
         * method is synchronized because SimpleDateFormat keeps mutable parse state and is not
         * thread-safe.
         */
        @Override public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat.format(date));
        }

        @Override public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                // DateFormat.parse throws only when nothing can be parsed from the start. A value
                // with a fraction such as ".123" before the Z fails at the dot where the literal
                // 'Z' is expected, which falls through to the millis pattern.
                return dateFormat.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                // Try again with optional millis
                try {
                    // A second failure is wrapped in JsonParseException, which Gson passes out of
                    // fromJson to the parseToSingle caller.
                    return dateFormatWithMillis.parse(jsonElement.getAsString());
                } catch (ParseException e2) {
                    // Give up
                    throw new JsonParseException(e2);
                }
            }
        }
    }

}
