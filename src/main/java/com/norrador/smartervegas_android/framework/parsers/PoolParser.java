/*
 * Builds a Pool model from one JSON object describing a pool. id and categoryId are required, and
 * images is read as an array of strings. Every other attribute, including counts and yes-or-no
 * style values, is stored as a string, or as null when absent or JSON null.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.Pool;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class PoolParser {

	public Pool parseToSingle( JsonObject responeObject ) {

		Pool pool = new Pool();

		// Both keys must be present and non-null, or this line throws and no Pool is returned.
		pool.setId(responeObject.get("id").getAsInt());
		pool.setCategoryId(responeObject.get("categoryId").getAsInt());

		//Set remaining data
		if ( hasNotNull( responeObject, "blockHash" ) ) {
			// Unlike the text attributes below, an absent blockHash becomes the string "1111", not
			// null.
			pool.setBlockHash(responeObject.get("blockHash").getAsString());
		} else {
			pool.setBlockHash("1111");
		}

		if( hasNotNull( responeObject, "images" ) ) {
			// getAsJsonArray casts the value, so an images value that is not an array throws
			// instead of being skipped.
			JsonArray images = responeObject.getAsJsonArray("images");
			for ( int i = 0; i < images.size(); i++ ){
				// Elements are appended in array order through getAsString, so an element that is
				// a nested object throws. An empty array adds nothing.
				pool.addImage(images.get(i).getAsString());
			}
		} else {
			// An absent or null images key clears the pool's image list through deleteImages
			// rather than leaving it as is.
			pool.deleteImages();
		}

		// Every optional attribute from here to the end follows one rule: a present, non-null
		// value is copied with getAsString, and anything else becomes null.
		if ( hasNotNull( responeObject, "access" ) ) {
			pool.setAccess(responeObject.get("access").getAsString());
		} else {
			pool.setAccess(null);
		}

		if ( hasNotNull( responeObject, "adultOnlyArea" ) ) {
			pool.setAdultOnlyArea(responeObject.get("adultOnlyArea").getAsString());
		} else {
			pool.setAdultOnlyArea(null);
		}

		if ( hasNotNull( responeObject, "amenities" ) ) {
			pool.setAmenities(responeObject.get("amenities").getAsString());
		} else {
			pool.setAmenities(null);
		}

		if ( hasNotNull( responeObject, "cabanas" ) ) {
			pool.setCabanas(responeObject.get("cabanas").getAsString());
		} else {
			pool.setCabanas(null);
		}

		if ( hasNotNull( responeObject, "chairAndChaises" ) ) {
			pool.setChairAndChaises(responeObject.get("chairAndChaises").getAsString());
		} else {
			pool.setChairAndChaises(null);
		}

		if ( hasNotNull( responeObject, "depth" ) ) {
			pool.setDepth(responeObject.get("depth").getAsString());
		} else {
			pool.setDepth(null);
		}

		if ( hasNotNull( responeObject, "familyFriendly" ) ) {
			pool.setFamilyFriendly(responeObject.get("familyFriendly").getAsString());
		} else {
			pool.setFamilyFriendly(null);
		}

		if ( hasNotNull( responeObject, "foodServices" ) ) {
			pool.setFoodServices(responeObject.get("foodServices").getAsString());
		} else {
			pool.setFoodServices(null);
		}

		if ( hasNotNull( responeObject, "handicapAccessible" ) ) {
			pool.setHandicapAccessible(responeObject.get("handicapAccessible").getAsString());
		} else {
			pool.setHandicapAccessible(null);
		}

		// A JSON boolean here, such as true, is stored as the text "true", not as a boolean.
		if ( hasNotNull( responeObject, "heated" ) ) {
			pool.setHeated(responeObject.get("heated").getAsString());
		} else {
			pool.setHeated(null);
		}

		if ( hasNotNull( responeObject, "indoorOutdoor" ) ) {
			pool.setIndoorOutdoor(responeObject.get("indoorOutdoor").getAsString());
		} else {
			pool.setIndoorOutdoor(null);
		}

		if ( hasNotNull( responeObject, "landscape" ) ) {
			pool.setLandscape(responeObject.get("landscape").getAsString());
		} else {
			pool.setLandscape(null);
		}

		if ( hasNotNull( responeObject, "location" ) ) {
			pool.setLocation(responeObject.get("location").getAsString());
		} else {
			pool.setLocation(null);
		}

		if ( hasNotNull( responeObject, "numOfJacuzzis" ) ) {
			// Counts are kept as text: getAsString turns a JSON number such as 3 into "3", so
			// callers must parse it before doing arithmetic.
			pool.setNumOfJacuzzis(responeObject.get("numOfJacuzzis").getAsString());
		} else {
			pool.setNumOfJacuzzis(null);
		}

		if ( hasNotNull( responeObject, "numOfPools" ) ) {
			pool.setNumOfPools(responeObject.get("numOfPools").getAsString());
		} else {
			pool.setNumOfPools(null);
		}

		if ( hasNotNull( responeObject, "phone" ) ) {
			pool.setPhone(responeObject.get("phone").getAsString());
		} else {
			pool.setPhone(null);
		}

		if ( hasNotNull( responeObject, "poolClubAdmission" ) ) {
			pool.setPoolClubAdmission(responeObject.get("poolClubAdmission").getAsString());
		} else {
			pool.setPoolClubAdmission(null);
		}

		if ( hasNotNull( responeObject, "poolClub" ) ) {
			pool.setPoolClub(responeObject.get("poolClub").getAsString());
		} else {
			pool.setPoolClub(null);
		}

		if ( hasNotNull( responeObject, "poolHours" ) ) {
			pool.setPoolHours(responeObject.get("poolHours").getAsString());
		} else {
			pool.setPoolHours(null);
		}

		if ( hasNotNull( responeObject, "poolsideWifi" ) ) {
			pool.setPoolsideWifi(responeObject.get("poolsideWifi").getAsString());
		} else {
			pool.setPoolsideWifi(null);
		}

		if ( hasNotNull( responeObject, "review" ) ) {
			pool.setReview(responeObject.get("review").getAsString());
		} else {
			pool.setReview(null);
		}

		if ( hasNotNull( responeObject, "sizeOfPoolArea" ) ) {
			pool.setSizeOfPoolArea(responeObject.get("sizeOfPoolArea").getAsString());
		} else {
			pool.setSizeOfPoolArea(null);
		}

		if ( hasNotNull( responeObject, "toplessSunbathingArea" ) ) {
			pool.setToplessSunbathingArea(responeObject.get("toplessSunbathingArea").getAsString());
		} else {
			pool.setToplessSunbathingArea(null);
		}

		if ( hasNotNull( responeObject, "towelService" ) ) {
			pool.setTowelService(responeObject.get("towelService").getAsString());
		} else {
			pool.setTowelService(null);
		}

		if ( hasNotNull( responeObject, "toyRental" ) ) {
			pool.setToyRental(responeObject.get("toyRental").getAsString());
		} else {
			pool.setToyRental(null);
		}

		if ( hasNotNull( responeObject, "vibeEnergyCrowd" ) ) {
			pool.setVibeEnergyCrowd(responeObject.get("vibeEnergyCrowd").getAsString());
		} else {
			pool.setVibeEnergyCrowd(null);
		}

		if ( hasNotNull( responeObject, "waterFeatures" ) ) {
			pool.setWaterFeatures(responeObject.get("waterFeatures").getAsString());
		} else {
			pool.setWaterFeatures(null);
		}

		if ( hasNotNull( responeObject, "poolOfficialWebsite" ) ) {
			pool.setPoolOfficialWebsite(responeObject.get("poolOfficialWebsite").getAsString());
		} else {
			pool.setPoolOfficialWebsite(null);
		}

		// The website and the three booking links are stored exactly as received; nothing here
		// checks or rewrites them.
		if ( hasNotNull( responeObject, "cabanasBookingLink" ) ) {
			pool.setCabanasBookingLink(responeObject.get("cabanasBookingLink").getAsString());
		} else {
			pool.setCabanasBookingLink(null);
		}

		if ( hasNotNull( responeObject, "daybedsBookingLink" ) ) {
			pool.setDaybedsBookingLink(responeObject.get("daybedsBookingLink").getAsString());
		} else {
			pool.setDaybedsBookingLink(null);
		}

		if ( hasNotNull( responeObject, "eventsBookingLink" ) ) {
			pool.setEventsBookingLink(responeObject.get("eventsBookingLink").getAsString());
		} else {
			pool.setEventsBookingLink(null);
		}

		// Only a missing required id, a non-array images value, or a value getAsString cannot read
		// can make this method throw. Every absent optional key has a default.
		return pool;

	}



	/**
	 * Returns true only for a key that exists with a non-null value. An empty string or empty
	 * array still counts as present.
	 */
	private Boolean hasNotNull( JsonObject object, String member ) {
		return object.has(member) && object.get(member).isJsonNull() == false;
	}


}
