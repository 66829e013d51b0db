/*
 * Builds one Spa from a Gson JsonObject, reading a fixed list of keys in order and passing each
 * one to the matching setter. id and categoryId must be present and blockHash falls back to a
 * fixed literal. Every other key goes through hasNotNull, so a missing key and a JSON null both
 * produce the type's default. Apart from id and categoryId, numOfTreatmentRooms is the only
 * integer; ages, prices, phone numbers and sqft are all stored as strings, and the has* flags are
 * booleans defaulting to false. Unlike RoomParser there are no arrays, and the parser keeps no
 * state between calls.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.Spa;
import com.google.gson.JsonObject;

public class SpaParser {

    public SpaParser() {

    }

    /**
     * Returns a new Spa per call. A value of the wrong kind, such as an object where a string is
     * expected, makes the getter throw, which aborts the whole parse.
     */
    public Spa parseToSingle(JsonObject spaJson) {
        Spa spa = new Spa();

        // No guard here: an absent id or categoryId makes get return null and the chained getAsInt
        // throws. A JSON string like "12" converts to 12, while a non-numeric string throws
        // NumberFormatException.
        spa.setId(spaJson.get("id").getAsInt());
        spa.setCategoryId(spaJson.get("categoryId").getAsInt());

        if (hasNotNull(spaJson, "blockHash")) {
            spa.setBlockHash(spaJson.get("blockHash").getAsString());
        }
        else {
            // The same fixed fallback literal RoomParser uses, so a Spa with no blockHash carries
            // that literal instead of null.
            spa.setBlockHash("1111");
        }

        // The string fields from here to gymClasses copy the value with getAsString or else set
        // null explicitly, so callers must handle null for each of them.
        if (hasNotNull(spaJson, "name")) {
            spa.setName(spaJson.get("name").getAsString());
        } else {
            spa.setName(null);
        }

        if (hasNotNull(spaJson, "additionalAmenities")) {
            spa.setAdditionalAmenities(spaJson.get("additionalAmenities").getAsString());
        } else {
            spa.setAdditionalAmenities(null);
        }

        if (hasNotNull(spaJson, "atmosphere")) {
            spa.setAtmosphere(spaJson.get("atmosphere").getAsString());
        } else {
            spa.setAtmosphere(null);
        }

        if (hasNotNull(spaJson, "cancellationPolicy")) {
            spa.setCancellationPolicy(spaJson.get("cancellationPolicy").getAsString());
        } else {
            spa.setCancellationPolicy(null);
        }

        // gymMinAge is kept as text: a JSON number 18 is stored as the string "18", because
        // getAsString on a number primitive returns its text form.
        if (hasNotNull(spaJson, "gymMinAge")) {
            spa.setGymMinAge(spaJson.get("gymMinAge").getAsString());
        } else {
            spa.setGymMinAge(null);
        }

        // hotelGuestsOnly is a string here, not a boolean, so a JSON true is stored as "true" and
        // is not read further.
        if (hasNotNull(spaJson, "hotelGuestsOnly")) {
            spa.setHotelGuestsOnly(spaJson.get("hotelGuestsOnly").getAsString());
        } else {
            spa.setHotelGuestsOnly(null);
        }

        if (hasNotNull(spaJson, "location")) {
            spa.setLocation(spaJson.get("location").getAsString());
        } else {
            spa.setLocation(null);
        }

        if (hasNotNull(spaJson, "officialWebsiteUrl")) {
            spa.setOfficialWebsiteUrl(spaJson.get("officialWebsiteUrl").getAsString());
        } else {
            spa.setOfficialWebsiteUrl(null);
        }

        // passPrice is stored as whatever text the JSON carries, with no numeric parsing;
        // serviceCharge below is handled the same way.
        if (hasNotNull(spaJson, "passPrice")) {
            spa.setPassPrice(spaJson.get("passPrice").getAsString());
        } else {
            spa.setPassPrice(null);
        }

        if (hasNotNull(spaJson, "salonHours")) {
            spa.setSalonHours(spaJson.get("salonHours").getAsString());
        } else {
            spa.setSalonHours(null);
        }

        if (hasNotNull(spaJson, "salonMinAge")) {
            spa.setSalonMinAge(spaJson.get("salonMinAge").getAsString());
        } else {
            spa.setSalonMinAge(null);
        }

        if (hasNotNull(spaJson, "salonPhone")) {
            spa.setSalonPhone(spaJson.get("salonPhone").getAsString());
        } else {
            spa.setSalonPhone(null);
        }

        if (hasNotNull(spaJson, "salonUrl")) {
            spa.setSalonUrl(spaJson.get("salonUrl").getAsString());
        } else {
            spa.setSalonUrl(null);
        }

        if (hasNotNull(spaJson, "serviceCharge")) {
            spa.setServiceCharge(spaJson.get("serviceCharge").getAsString());
        } else {
            spa.setServiceCharge(null);
        }

        if (hasNotNull(spaJson, "spaHours")) {
            spa.setSpaHours(spaJson.get("spaHours").getAsString());
        } else {
            spa.setSpaHours(null);
        }

        if (hasNotNull(spaJson, "spaMinAge")) {
            spa.setSpaMinAge(spaJson.get("spaMinAge").getAsString());
        } else {
            spa.setSpaMinAge(null);
        }

        if (hasNotNull(spaJson, "spaPhone")) {
            spa.setSpaPhone(spaJson.get("spaPhone").getAsString());
        } else {
            spa.setSpaPhone(null);
        }

        if (hasNotNull(spaJson, "spaUrl")) {
            spa.setSpaUrl(spaJson.get("spaUrl").getAsString());
        } else {
            spa.setSpaUrl(null);
        }

        if (hasNotNull(spaJson, "specialFacilities")) {
            spa.setSpecialFacilities(spaJson.get("specialFacilities").getAsString());
        } else {
            spa.setSpecialFacilities(null);
        }

        if (hasNotNull(spaJson, "specialityTreatments")) {
            spa.setSpecialityTreatments(spaJson.get("specialityTreatments").getAsString());
        } else {
            spa.setSpecialityTreatments(null);
        }

        // RoomParser reads sqft with getAsInt, but here it is a string: a JSON 4500 becomes
        // "4500", and a missing value becomes null rather than 0.
        if (hasNotNull(spaJson, "sqft")) {
            spa.setSqft(spaJson.get("sqft").getAsString());
        } else {
            spa.setSqft(null);
        }

        if (hasNotNull(spaJson, "review")) {
            spa.setReview(spaJson.get("review").getAsString());
        } else {
            spa.setReview(null);
        }

        // The gym, salon and contact keys below use the same copy-or-null rule. Each is read
        // whether or not hasGym or hasSalon is true, so no field depends on those flags.
        if (hasNotNull(spaJson, "gymPhoneNumber")) {
            spa.setGymPhoneNumber(spaJson.get("gymPhoneNumber").getAsString());
        }
        else {
            spa.setGymPhoneNumber(null);
        }

        if (hasNotNull(spaJson, "gymHours")) {
            spa.setGymHours(spaJson.get("gymHours").getAsString());
        }
        else {
            spa.setGymHours(null);

        }

        if (hasNotNull(spaJson, "salonOfficialWebsiteLink")) {
            spa.setSalonOfficialWebsiteLink(spaJson.get("salonOfficialWebsiteLink").getAsString());
        }
        else {
            spa.setSalonOfficialWebsiteLink(null);
        }

        if (hasNotNull(spaJson, "gymOfficialWebsiteLink")) {
            spa.setGymOfficialWebsiteLink(spaJson.get("gymOfficialWebsiteLink").getAsString());
        }
        else {
            spa.setGymOfficialWebsiteLink(null);
        }

        if (hasNotNull(spaJson, "gymMenuLink")) {
            spa.setGymMenuLink(spaJson.get("gymMenuLink").getAsString());
        }
        else {
            spa.setGymMenuLink(null);
        }

        // Contact emails are copied as plain text with no format check.
        if (hasNotNull(spaJson, "spaContactEmail")) {
            spa.setSpaContactEmail(spaJson.get("spaContactEmail").getAsString());
        }
        else {
            spa.setSpaContactEmail(null);
        }

        if (hasNotNull(spaJson, "salonContactEmail")) {
            spa.setSalonContactEmail(spaJson.get("salonContactEmail").getAsString());
        }
        else {
            spa.setSalonContactEmail(null);
        }

        if (hasNotNull(spaJson, "gymContactEmail")) {
            spa.setGymContactEmail(spaJson.get("gymContactEmail").getAsString());
        }
        else {
            spa.setGymContactEmail(null);
        }

        if (hasNotNull(spaJson, "gymFacilities")) {
            spa.setGymFacilities(spaJson.get("gymFacilities").getAsString());
        }
        else {
            spa.setGymFacilities(null);
        }

        if (hasNotNull(spaJson, "gymClasses")) {
            spa.setGymClasses(spaJson.get("gymClasses").getAsString());
        }
        else {
            spa.setGymClasses(null);
        }


        // The only integer besides id and categoryId. A missing or null value gives 0, so zero
        // rooms and an unknown count look the same.
        if (hasNotNull(spaJson, "numOfTreatmentRooms")) {
            spa.setNumOfTreatmentRooms(spaJson.get("numOfTreatmentRooms").getAsInt());
        } else {
            spa.setNumOfTreatmentRooms(0);
        }

        // Boolean flags from here to the end default to false. getAsBoolean on a JSON string
        // parses it, so "TRUE" in any letter case gives true and every other string gives false.
        if (hasNotNull(spaJson, "hasBodyCareTreatments")) {
            spa.setHasBodyCareTreatments(spaJson.get("hasBodyCareTreatments").getAsBoolean());
        } else {
            spa.setHasBodyCareTreatments(false);
        }

        if (hasNotNull(spaJson, "hasBridalServices")) {
            spa.setHasBridalServices(spaJson.get("hasBridalServices").getAsBoolean());
        } else {
            spa.setHasBridalServices(false);
        }

        if (hasNotNull(spaJson, "hasCoEdArea")) {
            spa.setHasCoEdArea(spaJson.get("hasCoEdArea").getAsBoolean());
        } else {
            spa.setHasCoEdArea(false);
        }

        if (hasNotNull(spaJson, "hasCouplesTreatments")) {
            spa.setHasCouplesTreatments(spaJson.get("hasCouplesTreatments").getAsBoolean());
        } else {
            spa.setHasCouplesTreatments(false);
        }

        if (hasNotNull(spaJson, "hasDiningOptions")) {
            spa.setHasDiningOptions(spaJson.get("hasDiningOptions").getAsBoolean());
        } else {
            spa.setHasDiningOptions(false);
        }

        if (hasNotNull(spaJson, "hasDrySauna")) {
            spa.setHasDrySauna(spaJson.get("hasDrySauna").getAsBoolean());
        } else {
            spa.setHasDrySauna(false);
        }

        if (hasNotNull(spaJson, "hasFacialTreatments")) {
            spa.setHasFacialTreatments(spaJson.get("hasFacialTreatments").getAsBoolean());
        } else {
            spa.setHasFacialTreatments(false);
        }

        // hasGym is read after all the gym string fields, but order does not change the result
        // because every key is looked up by name.
        if (hasNotNull(spaJson, "hasGym")) {
            spa.setHasGym(spaJson.get("hasGym").getAsBoolean());
        }
        else {
            spa.setHasGym(false);
        }

        if (hasNotNull(spaJson, "hasMakeupServices")) {
            spa.setHasMakeupServices(spaJson.get("hasMakeupServices").getAsBoolean());
        } else {
            spa.setHasMakeupServices(false);
        }

        if (hasNotNull(spaJson, "hasManicuresPedicures")) {
            spa.setHasManicuresPedicures(spaJson.get("hasManicuresPedicures").getAsBoolean());
        } else {
            spa.setHasManicuresPedicures(false);
        }

        if (hasNotNull(spaJson, "hasMensServices")) {
            spa.setHasMensServices(spaJson.get("hasMensServices").getAsBoolean());
        } else {
            spa.setHasMensServices(false);
        }

        if (hasNotNull(spaJson, "hasPrivatePool")) {
            spa.setHasPrivatePool(spaJson.get("hasPrivatePool").getAsBoolean());
        } else {
            spa.setHasPrivatePool(false);
        }

        if (hasNotNull(spaJson, "hasRelaxationArea")) {
            spa.setHasRelaxationArea(spaJson.get("hasRelaxationArea").getAsBoolean());
        } else {
            spa.setHasRelaxationArea(false);
        }

        if (hasNotNull(spaJson, "hasSalon")) {
            spa.setHasSalon(spaJson.get("hasSalon").getAsBoolean());
        } else {
            spa.setHasSalon(false);
        }

        if (hasNotNull(spaJson, "hasSaltRoom")) {
            spa.setHasSaltRoom(spaJson.get("hasSaltRoom").getAsBoolean());
        } else {
            spa.setHasSaltRoom(false);
        }

        // hasSpa is a flag on the Spa object itself and defaults to false like the rest, so a
        // parsed Spa can have hasSpa false.
        if (hasNotNull(spaJson, "hasSpa")) {
            spa.setHasSpa(spaJson.get("hasSpa").getAsBoolean());
        } else {
            spa.setHasSpa(false);
        }

        if (hasNotNull(spaJson, "hasSteamRoom")) {
            spa.setHasSteamRoom(spaJson.get("hasSteamRoom").getAsBoolean());
        } else {
            spa.setHasSteamRoom(false);
        }

        if (hasNotNull(spaJson, "hasTanning")) {
            spa.setHasTanning(spaJson.get("hasTanning").getAsBoolean());
        } else {
            spa.setHasTanning(false);
        }

        if (hasNotNull(spaJson, "hasWaxing")) {
            spa.setHasWaxing(spaJson.get("hasWaxing").getAsBoolean());
        } else {
            spa.setHasWaxing(false);
        }

        if (hasNotNull(spaJson, "hasWetSauna")) {
            spa.setHasWetSauna(spaJson.get("hasWetSauna").getAsBoolean());
        } else {
            spa.setHasWetSauna(false);
        }

        if (hasNotNull(spaJson, "hasWhirlpools")) {
            spa.setHasWhirlpools(spaJson.get("hasWhirlpools").getAsBoolean());
        } else {
            spa.setHasWhirlpools(false);
        }

        // Every field except id and categoryId has been set on one branch or the other by this
        // point, so every setter has been called once.
        return spa;
    }


    /**
     * The same check as in RoomParser: true only for a present, non-null key. An empty string
     * still counts as present and is copied as "".
     */
    private Boolean hasNotNull(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }
}
