/*
 * Builds a Coupon model from one JSON object of coupon data. parseToSingle reads id and
 * couponCategoryId without checks. It fills every other field from its key when hasNotNull reports
 * the key present and non-null, and uses a fixed default otherwise. Date keys go through a Gson
 * instance built on each call with GsonUTCDateAdapter, which reads UTC timestamps with or without
 * milliseconds.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.Coupon;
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

public class CouponParser {

	public Coupon parseToSingle( JsonObject responeObject ) {
		Coupon coupon = new Coupon();
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

		// These two keys are required. If either is absent, get returns null and the chained call
		// throws NullPointerException; a JSON null throws from getAsInt instead, so no Coupon is
		// returned.
		coupon.setCouponId(responeObject.get("id").getAsInt());
		coupon.setCategoryId(responeObject.get("couponCategoryId").getAsInt());

		//Set remaining data
		if ( hasNotNull( responeObject, "isPartial" ) ) {
			coupon.setSignup(responeObject.get("isPartial").getAsBoolean());
		} else {
			coupon.setSignup(false);
		}

		if ( hasNotNull( responeObject, "blockHash" ) ) {
			coupon.setBlockHash(responeObject.get("blockHash").getAsString());
		} else {
			coupon.setBlockHash("1111");
		}

		if ( hasNotNull( responeObject, "buyBefore" ) ) {
			// The raw element is handed to Gson so the registered adapter parses it. A string
			// matching neither adapter pattern makes fromJson throw JsonParseException, which
			// aborts the whole coupon rather than just this field.
			coupon.setBuyBefore(gson.fromJson( responeObject.get("buyBefore"), Date.class ));
		} else {
			coupon.setBuyBefore(null);
		}

		if ( hasNotNull( responeObject, "expiration" ) ) {
			coupon.setExpiration(gson.fromJson(responeObject.get("expiration"), Date.class));
		} else {
			coupon.setExpiration(null);
		}

		if ( hasNotNull( responeObject, "title" ) ) {
			coupon.setTitle(responeObject.get("title").getAsString());
		} else {
			coupon.setTitle(null);
		}

		// An empty string counts the same as a missing code: both "" and null leave code null,
		// while any non-empty text is kept as given.
		if ( hasNotNull( responeObject, "code" ) && !responeObject.get("code").getAsString().isEmpty()) {
			coupon.setCode(responeObject.get("code").getAsString());
		} else {
			coupon.setCode(null);
		}

		if ( hasNotNull( responeObject, "descriptionHtml" ) ) {
			coupon.setDescription(responeObject.get("descriptionHtml").getAsString());
		} else {
			coupon.setDescription(null);
		}

		if ( hasNotNull( responeObject, "isPerPerson" ) ) {
			coupon.setPerPerson(responeObject.get("isPerPerson").getAsBoolean());
		} else {
			coupon.setPerPerson(false);
		}

		if ( hasNotNull( responeObject, "isPublic" ) ) {
			coupon.setPublic(responeObject.get("isPublic").getAsBoolean());
		} else {
			coupon.setPublic(false);
		}

		if ( hasNotNull( responeObject, "isSignupOffer" ) ) {
			coupon.setSignup(responeObject.get("isSignupOffer").getAsBoolean());
		} else {
			coupon.setSignup(false);
		}

		if ( hasNotNull( responeObject, "isRefundable" ) ) {
			coupon.setRefundable(responeObject.get("isRefundable").getAsBoolean());
		} else {
			coupon.setRefundable(false);
		}

		// Missing numbers get different defaults: minPrice -1, priority and promotionLevel -999,
		// and amountSaved and percentSaved 0.
		if ( hasNotNull( responeObject, "minPrice" ) ) {
			coupon.setMinPrice(responeObject.get("minPrice").getAsInt());
		} else {
			coupon.setMinPrice(-1);
		}

		if ( hasNotNull( responeObject, "priority" ) ) {
			coupon.setPriority(responeObject.get("priority").getAsInt());
		} else {
			coupon.setPriority(-999);
		}

		if ( hasNotNull( responeObject, "promotionLevel" ) ) {
			coupon.setPromotionLevel(responeObject.get("promotionLevel").getAsInt());
		} else {
			coupon.setPromotionLevel(-999);
		}

		if ( hasNotNull( responeObject, "purchaseButtonText" ) ) {
			coupon.setPurchaseButtonText(responeObject.get("purchaseButtonText").getAsString());
		} else {
			coupon.setPurchaseButtonText(null);
		}

		if ( hasNotNull( responeObject, "purchaseUrl" ) ) {
			coupon.setPurchaseUrl(responeObject.get("purchaseUrl").getAsString());
			// Only URLs containing exit.aspx are changed, by appending "&android=true" as-is. For
			// example, "exit.aspx?id=5" becomes "exit.aspx?id=5&android=true"; any other URL is
			// stored unchanged.
			if ( coupon.getPurchaseUrl().contains( "exit.aspx") ) {
				coupon.setPurchaseUrl( coupon.getPurchaseUrl() + "&android=true" );
			}
		} else {
			coupon.setPurchaseUrl(null);
		}

		if ( hasNotNull( responeObject, "savingType" ) ) {
			coupon.setSavingType(responeObject.get("savingType").getAsString());
		} else {
			coupon.setSavingType(null);
		}

		if ( hasNotNull( responeObject, "amountSaved" ) ) {
			coupon.setAmountSaved(responeObject.get("amountSaved").getAsInt());
		} else {
			coupon.setAmountSaved(0);
		}

		if ( hasNotNull( responeObject, "percentSaved" ) ) {
			coupon.setPercentSaved(responeObject.get("percentSaved").getAsInt());
		} else {
			coupon.setPercentSaved(0);
		}

		return coupon;

	}



	/**
	 * Non-static inner class, so each instance needs an enclosing CouponParser, which
	 * parseToSingle supplies implicitly through this.
	 */
	public class GsonUTCDateAdapter implements JsonSerializer<Date>,JsonDeserializer<Date> {

		private final DateFormat dateFormat1;
		private final DateFormat dateFormat2;


		public GsonUTCDateAdapter() {
			this.dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			// The Z in each pattern is a quoted literal, not a zone designator, so setting UTC
			// here is what makes the text be read and written as UTC.
			this.dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			this.dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		/**
		 * SimpleDateFormat holds mutable state, so both methods lock the adapter and one instance
		 * can serve concurrent calls. Output always uses the whole-second pattern, so milliseconds
		 * are dropped on write.
		 */
		@Override
		public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
			return new JsonPrimitive(dateFormat1.format(date));
		}

		@Override
		public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
			// The whole-second pattern is tried first. A value with a fractional part such as
			// ".250Z" fails it at the dot and falls through to the millisecond pattern; only a
			// second failure becomes a JsonParseException.
			try {
				return dateFormat1.parse(jsonElement.getAsString());
			} catch (ParseException e) {}
			try {
				return dateFormat2.parse(jsonElement.getAsString());
			} catch (ParseException e) {
				throw new JsonParseException(e);
			}
		}
	}



	private Date iso8601ToDate( String isoDate ) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss'Z'");
		return df.parse( isoDate );
	}


	private Boolean hasNotNull( JsonObject object, String member ) {
		return object.has(member) && object.get(member).isJsonNull() == false;
	}


}
