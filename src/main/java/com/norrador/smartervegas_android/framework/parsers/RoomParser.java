/*
 * Builds one Room from a Gson JsonObject, field by field. id and categoryId are read without a
 * check. Every other key goes through hasNotNull, so an absent key and an explicit JSON null take
 * the same path. A missing value falls back to a default by type: null for strings, 0 for integers
 * and false for booleans, while blockHash gets a fixed literal. The images and youtubeIds arrays
 * are appended element by element, or the matching delete method is called on the new Room; the
 * parser keeps no state, so one instance can be reused.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.Room;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class RoomParser {

    public RoomParser() {

    }

    /**
     * Returns a new Room on each call and only reads the input. Keys are handled in a fixed order,
     * and the first value of the wrong JSON kind throws out of the method, so no partly filled
     * Room is returned.
     */
    public Room parseToSingle(JsonObject roomJson) {
        Room room = new Room();

        // These two keys have no guard: if either is absent, get returns null and the chained
        // getAsInt throws, so callers must supply both. A numeric string such as "7" still
        // converts to 7.
        room.setId(roomJson.get("id").getAsInt());
        room.setCategoryId(roomJson.get("categoryId").getAsInt());

        if (hasNotNull(roomJson, "blockHash")) {
            room.setBlockHash(roomJson.get("blockHash").getAsString());
        }
        else {
            // A fixed literal rather than null, so a missing or null blockHash yields that literal
            // on the result.
            room.setBlockHash("1111");
        }

        if (hasNotNull(roomJson, "images")) {
            JsonArray imagesJson = roomJson.getAsJsonArray("images");
            // Elements are appended in array order. An empty array adds nothing and does not reach
            // deleteImages, which runs only on the else branch.
            for (int i = 0; i < imagesJson.size(); i++) {
                JsonElement image = imagesJson.get(i);
                room.addImage(image.getAsString());
            }
        }
        else {
            // Called on the freshly built Room when the key is absent or null; youtubeIds below
            // follows the same pattern.
            room.deleteImages();
        }

        if (hasNotNull(roomJson, "youtubeIds")) {
            JsonArray youtubeIdsJson = roomJson.getAsJsonArray("youtubeIds");
            for (int i = 0; i < youtubeIdsJson.size(); i++) {
                JsonElement youtubeId = youtubeIdsJson.get(i);
                room.addYoutubeId(youtubeId.getAsString());
            }
        }
        else {
            room.deleteYoutubeIds();
        }

        // From here each key follows one rule: copy the guarded value, or else set the field
        // explicitly to the type's default.
        if (hasNotNull(roomJson, "bedType")) {
            room.setBedType(roomJson.get("bedType").getAsString());
        } else {
            room.setBedType(null);
        }

        if (hasNotNull(roomJson, "infoUrl")) {
            room.setInfoUrl(roomJson.get("infoUrl").getAsString());
        } else {
            room.setInfoUrl(null);
        }

        if (hasNotNull(roomJson, "name")) {
            room.setName(roomJson.get("name").getAsString());
        } else {
            room.setName(null);
        }

        if (hasNotNull(roomJson, "smoking")) {
            room.setSmoking(roomJson.get("smoking").getAsString());
        } else {
            room.setSmoking(null);
        }

        if (hasNotNull(roomJson, "specialFeatures")) {
            room.setSpecialFeatures(roomJson.get("specialFeatures").getAsString());
        } else {
            room.setSpecialFeatures(null);
        }

        // Integer fields default to 0, so "fromSqft": null, a missing key and an explicit 0 all
        // give the same result.
        if (hasNotNull(roomJson, "fromSqft")) {
            room.setFromSqft(roomJson.get("fromSqft").getAsInt());
        } else {
            room.setFromSqft(0);
        }

        if (hasNotNull(roomJson, "numOfBathrooms")) {
            room.setNumOfBathrooms(roomJson.get("numOfBathrooms").getAsInt());
        } else {
            room.setNumOfBathrooms(0);
        }

        if (hasNotNull(roomJson, "numOfBedroomsMax")) {
            room.setNumOfBedroomsMax(roomJson.get("numOfBedroomsMax").getAsInt());
        } else {
            room.setNumOfBedroomsMax(0);
        }

        // Min and max are read independently, and each falls back to 0 on its own.
        if (hasNotNull(roomJson, "numOfBedroomsMin")) {
            room.setNumOfBedroomsMin(roomJson.get("numOfBedroomsMin").getAsInt());
        } else {
            room.setNumOfBedroomsMin(0);
        }

        if (hasNotNull(roomJson, "numOfTVs")) {
            room.setNumOfTVs(roomJson.get("numOfTVs").getAsInt());
        } else {
            room.setNumOfTVs(0);
        }

        if (hasNotNull(roomJson, "sortId")) {
            room.setSortId(roomJson.get("sortId").getAsInt());
        } else {
            room.setSortId(0);
        }

        if (hasNotNull(roomJson, "sqft")) {
            room.setSqft(roomJson.get("sqft").getAsInt());
        } else {
            room.setSqft(0);
        }

        if (hasNotNull(roomJson, "toSqft")) {
            room.setToSqft(roomJson.get("toSqft").getAsInt());
        } else {
            room.setToSqft(0);
        }

        // Boolean fields default to false. A JSON string is accepted too: getAsBoolean on "true"
        // gives true, and any other string, such as "yes", gives false.
        if (hasNotNull(roomJson, "hasBalcony")) {
            room.setHasBalcony(roomJson.get("hasBalcony").getAsBoolean());
        } else {
            room.setHasBalcony(false);
        }

        if (hasNotNull(roomJson, "hasDeskSpace")) {
            room.setHasDeskSpace(roomJson.get("hasDeskSpace").getAsBoolean());
        } else {
            room.setHasDeskSpace(false);
        }

        if (hasNotNull(roomJson, "hasDiningArea")) {
            room.setHasDiningArea(roomJson.get("hasDiningArea").getAsBoolean());
        } else {
            room.setHasDiningArea(false);
        }

        if (hasNotNull(roomJson, "hasFloorToCeilingWindow")) {
            room.setHasFloorToCeilingWindow(roomJson.get("hasFloorToCeilingWindow").getAsBoolean());
        } else {
            room.setHasFloorToCeilingWindow(false);
        }

        if (hasNotNull(roomJson, "hasKitchen")) {
            room.setHasKitchen(roomJson.get("hasKitchen").getAsBoolean());
        } else {
            room.setHasKitchen(false);
        }

        if (hasNotNull(roomJson, "hasLivingRoom")) {
            room.setHasLivingRoom(roomJson.get("hasLivingRoom").getAsBoolean());
        } else {
            room.setHasLivingRoom(false);
        }

        if (hasNotNull(roomJson, "hasMeetingRoom")) {
            room.setHasMeetingRoom(roomJson.get("hasMeetingRoom").getAsBoolean());
        } else {
            room.setHasMeetingRoom(false);
        }

        if (hasNotNull(roomJson, "hasSeatingArea")) {
            room.setHasSeatingArea(roomJson.get("hasSeatingArea").getAsBoolean());
        } else {
            room.setHasSeatingArea(false);
        }

        if (hasNotNull(roomJson, "hasSofaBed")) {
            room.setHasSofaBed(roomJson.get("hasSofaBed").getAsBoolean());
        } else {
            room.setHasSofaBed(false);
        }

        if (hasNotNull(roomJson, "hasWasherDryer")) {
            room.setHasWasherDryer(roomJson.get("hasWasherDryer").getAsBoolean());
        } else {
            room.setHasWasherDryer(false);
        }

        if (hasNotNull(roomJson, "hasWetBar")) {
            room.setHasWetBar(roomJson.get("hasWetBar").getAsBoolean());
        } else {
            room.setHasWetBar(false);
        }

        // The JSON key isSuite maps to setSuite, so the key name and the setter name differ here.
        if (hasNotNull(roomJson, "isSuite")) {
            room.setSuite(roomJson.get("isSuite").getAsBoolean());
        } else {
            room.setSuite(false);
        }

        return room;
    }


    /**
     * True only when the key exists and its value is not JSON null, so {} and {"name": null} both
     * give false for name. The Boolean result is unboxed by each if statement.
     */
    private Boolean hasNotNull(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }
}
