/*
 * Builds a Guide model from one JSON object, with id required and every other key optional. Absent
 * text fields become null and an absent blockHash becomes "1111".
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.Guide;
import com.google.gson.JsonObject;

public class GuideParser {

	public Guide parseToSingle( JsonObject responeObject ) {
		Guide guide = new Guide();

		// A missing id makes get return null and this line throw NullPointerException, so the
		// input must always carry id.
		guide.setId(responeObject.get("id").getAsInt());

		//Set remaining data
		if ( hasNotNull( responeObject, "blockHash" ) ) {
			guide.setBlockHash(responeObject.get("blockHash").getAsString());
		} else {
			guide.setBlockHash("1111");
		}

		if ( hasNotNull( responeObject, "bodyHtml" ) ) {
			guide.setBodyHtml(responeObject.get("bodyHtml").getAsString());
		} else {
			guide.setBodyHtml(null);
		}

		if ( hasNotNull( responeObject, "cDescription" ) ) {
			guide.setDescriptionText(responeObject.get("cDescription").getAsString());
		} else {
			guide.setDescriptionText(null);
		}

		if ( hasNotNull( responeObject, "name" ) ) {
			guide.setName(responeObject.get("name").getAsString());
		} else {
			guide.setName(null);
		}

		if ( hasNotNull( responeObject, "section" ) ) {
			guide.setSection(responeObject.get("section").getAsString());
		} else {
			guide.setSection(null);
		}

		if ( hasNotNull( responeObject, "thumbnailUrl" ) ) {
			guide.setThumbnailUrl(responeObject.get("thumbnailUrl").getAsString());
		} else {
			guide.setThumbnailUrl(null);
		}

		return guide;

	}



	/**
	 * Treats a key holding JSON null the same as a missing key, so both take the default branch
	 * above.
	 */
	private Boolean hasNotNull( JsonObject object, String member ) {
		return object.has(member) && object.get(member).isJsonNull() == false;
	}
}
