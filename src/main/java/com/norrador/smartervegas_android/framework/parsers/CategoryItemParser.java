/*
 * Turns one JSON object describing a category item into a populated CategoryItem, reading each
 * known key in a fixed order and writing a default whenever the key is absent or holds JSON null.
 * Text and URL fields fall back to null, booleans to false, ids to 0, fee and star rating to -1,
 * and coordinates to 0. Array-valued keys are walked element by element into the item's add
 * methods, and the private hasNotNull check is the single gate for every optional key. Any value
 * of an unexpected JSON shape makes a Gson getAs call throw, and that exception leaves
 * parseToSingle with no item returned.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so one instance can parse any number of objects in sequence.
 */
public class CategoryItemParser
{
    /////
    // public member functions
    /////
    public CategoryItem parseToSingle(JsonObject jsonObject)
    {
        CategoryItem result = new CategoryItem();
        
        // category basics
        result.setCategoryId(jsonObject.get("id").getAsInt());
        // The id and name are read without the hasNotNull guard, so both must be present and
        // non-null; a missing key makes get return null and the chained getAs call throws.
        result.setName(jsonObject.get("name").getAsString());
        // The soundex is computed from the name already stored on the item, which is why this must
        // come after setName.
        result.setNameSoundex(Utils.StringUtils.getSoundex(result.getName()));
        
        // An absent or JSON-null isPartial is treated the same as false.
        if (hasNotNull(jsonObject,"isPartial").booleanValue() == true)
        {
            result.setPartial(jsonObject.get("isPartial").getAsBoolean());
        }
        else
        {
            result.setPartial(false);
        }
        
        if (this.hasNotNull(jsonObject, "blockHash" ).booleanValue() == true)
        {
            result.setBlockHash(jsonObject.get("blockHash").getAsString());
        }
        else
        {
            // When blockHash is absent or null, the literal "1111" is stored instead of null;
            // CoinParser uses the same fallback.
            result.setBlockHash("1111");
        }
        
        // have to check all of them for null
        if (hasNotNull(jsonObject,"cDescription").booleanValue() == true)
        {
            result.setDescription(jsonObject.get("cDescription").getAsString());
        }
        else
        {
            result.setDescription(null);
        }
        
        if (hasNotNull(jsonObject,"fullPriceUrl").booleanValue() == true)
        {
            result.setFullPriceUrl(jsonObject.get("fullPriceUrl").getAsString());
        }
        else
        {
            result.setFullPriceUrl(null);
        }
        
        // The && short-circuits, so the second get only runs once the key is known to be present
        // and non-null; an empty string is then treated like a missing value, so the item never
        // holds an empty link text, unlike the other text fields, where "" is stored as given.
        if ((hasNotNull(jsonObject,"fullPriceUrlText").booleanValue() == true) &&
            (jsonObject.get("fullPriceUrlText").getAsString().length() > 0))
        {
            result.setFullPriceUrlText(jsonObject.get("fullPriceUrlText").getAsString());
        }
        else
        {
            result.setFullPriceUrlText(null);
        }
        
        if (hasNotNull(jsonObject,"imageUrl").booleanValue() == true)
        {
            result.setImageUrl(jsonObject.get("imageUrl").getAsString());
        }
        else
        {
            result.setImageUrl(null);
        }
        
        if (hasNotNull(jsonObject,"logoUrl").booleanValue() == true)
        {
            result.setLogoUrl(jsonObject.get("logoUrl").getAsString());
        }
        else
        {
            result.setLogoUrl(null);
        }
        
        if (hasNotNull(jsonObject,"officialWebsiteUrl").booleanValue() == true)
        {
            result.setOfficialWebsiteUrl(jsonObject.get("officialWebsiteUrl").getAsString());
        }
        else
        {
            result.setOfficialWebsiteUrl(null);
        }
        
        if (hasNotNull(jsonObject,"partnerImageUrl").booleanValue() == true)
        {
            result.setPartnerImageUrl(jsonObject.get("partnerImageUrl").getAsString());
        }
        else
        {
            result.setPartnerImageUrl(null);
        }
        
        // handle the phone number, if available
        if (hasNotNull(jsonObject,"phone").booleanValue() == true)
        {
            result.setPhone(jsonObject.get("phone").getAsString());
        }
        else
        {
            result.setPhone(null);
        }
        
        // more values
        if (hasNotNull(jsonObject,"cText").booleanValue() == true)
        {
            result.setText(jsonObject.get("cText").getAsString());
        }
        else
        {
            result.setText(null);
        }
        
        if (hasNotNull(jsonObject,"cText2").booleanValue() == true)
        {
            result.setText2(jsonObject.get("cText2").getAsString());
        }
        else
        {
            result.setText2(null);
        }
        
        if (hasNotNull(jsonObject,"thumbnailUrl").booleanValue() == true)
        {
            result.setThumbnailUrl(jsonObject.get("thumbnailUrl").getAsString());
        }
        else
        {
            result.setThumbnailUrl(null);
        }
        
        if (hasNotNull(jsonObject,"thumbnailWideUrl").booleanValue() == true)
        {
            result.setThumbnailWideUrl(jsonObject.get("thumbnailWideUrl").getAsString());
        }
        else
        {
            result.setThumbnailWideUrl(null);
        }
        
        if (hasNotNull(jsonObject,"feeText").booleanValue() == true)
        {
            result.setFeeText(jsonObject.get("feeText").getAsString());
        }
        else
        {
            result.setFeeText(null);
        }
        
        if (hasNotNull(jsonObject,"propertyMapUrl").booleanValue() == true)
        {
            result.setPropertyMapUrl(jsonObject.get("propertyMapUrl").getAsString());
        }
        else
        {
            result.setPropertyMapUrl(null);
        }
        
        if (hasNotNull(jsonObject,"openTableUrl").booleanValue() == true)
        {
            result.setOpenTableUrl(jsonObject.get("openTableUrl").getAsString());
        }
        else
        {
            result.setOpenTableUrl(null);
        }
        
        // grab the sevenRoomsUrl, if available
        if (hasNotNull(jsonObject,"sevenRoomsUrl").booleanValue() == true)
        {
            result.setSevenRoomsUrl(jsonObject.get("sevenRoomsUrl").getAsString());
        }
        else
        {
            result.setSevenRoomsUrl(null);
        }
        
        // check the type as well
        if (hasNotNull(jsonObject,"type").booleanValue() == true)
        {
            result.setItemType(jsonObject.get("type").getAsString());
        }
        else
        {
            result.setItemType(null);
        }
        
        // grab the shareUrl, if available
        if (hasNotNull(jsonObject,"shareUrl").booleanValue() == true)
        {
            result.setShareUrl(jsonObject.get("shareUrl").getAsString());
        }
        else
        {
            result.setShareUrl(null);
        }
        
        // showsWithoutCoupons flag
        if (hasNotNull(jsonObject,"showsWithoutCoupons").booleanValue() == true)
        {
            result.setShowsWithoutCoupons(jsonObject.get("showsWithoutCoupons").getAsBoolean());
        }
        else
        {
            result.setShowsWithoutCoupons(false);
        }
        
        // shouldOpenChildCategoryItems flag
        if (hasNotNull(jsonObject,"shouldOpenChildCategoryItems").booleanValue() == true)
        {
            result.setShouldOpenChildCategoryItems(jsonObject.get("shouldOpenChildCategoryItems").getAsBoolean());
        }
        else
        {
            result.setShouldOpenChildCategoryItems(false);
        }
        
        // see if coordinates were available
        if (hasNotNull(jsonObject,"coords").booleanValue() == true)
        {
            // Only the outer coords key is checked; the nested object must itself contain both
            // latitude and longitude, or the call throws. Without coords, both end up 0.
            result.setLatitude(jsonObject.getAsJsonObject("coords").get("latitude").getAsDouble());
            result.setLongitude(jsonObject.getAsJsonObject("coords").get("longitude").getAsDouble());
        }
        else
        {
            result.setLatitude(0);
            result.setLongitude(0);
        }
        
        // see if is free
        if (hasNotNull(jsonObject,"isFree").booleanValue() == true)
        {
            result.setFree(jsonObject.get("isFree").getAsBoolean());
        }
        else
        {
            result.setFree(false);
        }
        
        // set isVisible, set to false by default
        if (hasNotNull(jsonObject,"isVisible").booleanValue() == true)
        {
            result.setVisible(jsonObject.get("isVisible").getAsBoolean());
        }
        else
        {
            result.setVisible(false);
        }
        
        // set hasRooms, set to false by default
        if (hasNotNull(jsonObject,"hasRooms").booleanValue() == true)
        {
            result.setHasRooms(jsonObject.get("hasRooms").getAsBoolean());
        }
        else
        {
            result.setHasRooms(false);
        }
        
        // set hasSpas, set to false by default
        if (hasNotNull(jsonObject,"hasSpas").booleanValue() == true)
        {
            result.setHasSpas(jsonObject.get("hasSpas").getAsBoolean());
        }
        else
        {
            result.setHasSpas(false);
        }
        
        // set hasPools, set to false by default
        if (hasNotNull(jsonObject,"hasPools").booleanValue() == true)
        {
            result.setHasPools(jsonObject.get("hasPools").getAsBoolean());
        }
        else
        {
            result.setHasPools(false);
        }
        
        // set venueId, set to 0 by default
        if (hasNotNull(jsonObject,"venueId").booleanValue() == true)
        {
            // Both ids default to 0 when absent, whereas fee and starRating below use -1.
            result.setVenueId(jsonObject.get("venueId").getAsInt());
        }
        else
        {
            result.setVenueId(0);
        }
        
        // set locationId, set to 0 by default
        if (hasNotNull(jsonObject,"locationId").booleanValue() == true)
        {
            result.setLocationId(jsonObject.get("locationId").getAsInt());
        }
        else
        {
            result.setLocationId(0);
        }
        
        // set fee, set to -1 by default
        if (hasNotNull(jsonObject, "fee").booleanValue() == true)
        {
            // With -1 as the fallback, a fee of 0 sent in the JSON stays distinguishable from a
            // missing fee; the same holds for starRating.
            result.setFee(jsonObject.get("fee").getAsDouble());
        }
        else
        {
            result.setFee(-1);
        }
        
        // set starRating, set to -1 by default
        if (hasNotNull(jsonObject, "starRating").booleanValue() == true)
        {
            result.setStarRating(jsonObject.get("starRating").getAsDouble());
        }
        else
        {
            result.setStarRating(-1);
        }
        
        // make sure category id for shared facilities is available
        if (hasNotNull(jsonObject, "categoryIdsForSharedFacilities").booleanValue() == true)
        {
            // time to parse out the values
            List<Integer> catIdsSharedFacilities = new ArrayList<>();
            // Each element must be a number; ids are appended in array order, and an empty array
            // adds none.
            JsonArray catIdsForSharedFacilitiesJson = jsonObject.get("categoryIdsForSharedFacilities").getAsJsonArray();
            for (int i=0; i< catIdsForSharedFacilitiesJson.size(); i++)
            {
                result.addCategoryIdForSharedFacilities(catIdsForSharedFacilitiesJson.get(i).getAsInt());
            }
        }
        else
        {
            // When the key is absent or null, the shared-facility ids are cleared through
            // deleteCategoryIdsForSharedFacilities rather than added to.
            result.deleteCategoryIdsForSharedFacilities();
        }
        
        // make sure the youtube ids/vido ids are available
        if (hasNotNull(jsonObject, "youtubeIds").booleanValue() == true)
        {
            // getAsJsonArray throws if the value is not an array; each element is read as a string
            // and appended in order.
            JsonArray videoIds = jsonObject.getAsJsonArray("youtubeIds");
            for (int i=0; i < videoIds.size(); i++)
            {
                String videoId = videoIds.get(i).getAsString();
                result.addYoutubeId(videoId);
            }
        }
        else
        {
            result.deleteYoutubeIds();
        }
        
        // make sure we load the extra links (multiple)
        if (hasNotNull(jsonObject, "extraLinks").booleanValue() == true)
        {
            // Same pattern as youtubeIds: each array element becomes one extra link, in order.
            JsonArray extraLinks = jsonObject.getAsJsonArray("extraLinks");
            for (int i=0; i < extraLinks.size(); i++)
            {
                String linkString = extraLinks.get(i).getAsString();
                result.addExtraLinks(linkString);
            }
        }
        else
        {
            result.deleteExtraLinks();
        }
        
        // make sure we load the cuisines (multiple)
        if (hasNotNull(jsonObject, "cuisines").booleanValue() == true)
        {
            // Each cuisine element is read as a string and appended in array order.
            JsonArray cuisines = jsonObject.getAsJsonArray("cuisines");
            for (int i=0; i < cuisines.size(); i++)
            {
                String cuisineString = cuisines.get(i).getAsString();
                result.addCuisine(cuisineString);
            }
        }
        else
        {
            result.deleteCuisines();
        }
        
        // make sure we load the opening hours (multiple)
        if (hasNotNull(jsonObject, "hours").booleanValue() == true)
        {
            JsonArray hours = jsonObject.getAsJsonArray("hours");
            for (int i=0; i < hours.size(); i++)
            {
                // Every entry must be an object with integer dayOfWeek, openTime and closeTime,
                // passed in that order; one malformed entry throws and aborts the whole item.
                JsonObject hour = hours.get(i).getAsJsonObject();
                result.addOpeningHours(hour.get("dayOfWeek").getAsInt(), hour.get("openTime").getAsInt() , hour.get("closeTime").getAsInt());
            }
        }
        else
        {
            result.deleteOpeningHours();
        }
        
        
        // Every field has been set or defaulted by this point, since each optional key has an else
        // branch.
        return result;
    }
    
    /////
    // helper functions
    /////
    
    private Boolean hasNotNull(JsonObject catItemObj, String checkThis)
    {
        // True only when the key exists and is not JSON null: {"phone": null} gives false and a
        // missing phone gives false, but {"phone": ""} gives true, so the empty string is stored.
        // The result is boxed, and callers unbox it with booleanValue or == true.
        return ((catItemObj.has(checkThis) == true) && (catItemObj.get(checkThis).isJsonNull() == false));
    }
}
