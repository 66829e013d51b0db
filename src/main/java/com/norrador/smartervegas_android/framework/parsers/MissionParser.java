/*
 * Builds a Mission model from one JSON object, requiring only missionId. Top-level optional keys
 * map straight to setters, while the nested prize and schedule objects are read field by field
 * when present. Absent numbers are stored as null rather than a numeric default. Schedule dates
 * pass through a Gson instance built on each call with GsonUTCDateAdapter, which parses UTC
 * timestamps with or without milliseconds.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.Mission;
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

public class MissionParser {

	public Mission parseToSingle( JsonObject responeObject ) {
		Mission mission = new Mission();
		// Registering the adapter for Date makes gson.fromJson(element, Date.class) for startDate
		// and endDate use its two UTC patterns.
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

		// missionId must be present and non-null, or this line throws and no Mission is returned.
		// It is read as a string, so a numeric id such as 42 is stored as "42".
		mission.setMissionId(responeObject.get("missionId").getAsString());

		//Set Remaining data
		if ( hasNotNull( responeObject, "blockHash" ) ) {
			mission.setBlockHash(responeObject.get("blockHash").getAsString());
		} else {
			mission.setBlockHash("1111");
		}

		if ( hasNotNull( responeObject, "name" ) ) {
			mission.setName(responeObject.get("name").getAsString());
		} else {
			mission.setName(null);
		}

		if ( hasNotNull( responeObject, "desc" ) ) {
			mission.setDesc(responeObject.get("desc").getAsString());
		} else {
			mission.setDesc(null);
		}
		
		if ( hasNotNull( responeObject, "status" ) ) {
			mission.setStatus(responeObject.get("status").getAsString());
		} else {
			mission.setStatus(null);
		}
		
		if ( hasNotNull( responeObject, "type" ) ) {
			mission.setType(responeObject.get("type").getAsString());
		} else {
			mission.setType(null);
		}
		
		// Passing null compiles only because these setters take reference types, which keeps an
		// absent priority or version distinct from zero.
		if ( hasNotNull( responeObject, "priority" ) ) {
			mission.setPriority(responeObject.get("priority").getAsInt());
		} else {
			mission.setPriority(null);
		}
		
		if ( hasNotNull( responeObject, "version" ) ) {
			mission.setVersion(responeObject.get("version").getAsInt());
		} else {
			mission.setVersion(null);
		}
		
		// If prize is absent or null, none of the three prize setters run and those fields keep
		// whatever a new Mission starts with. A prize value that is not a JSON object makes
		// getAsJsonObject throw.
		if ( hasNotNull( responeObject, "prize" ) ) {
			JsonObject prize = responeObject.get("prize").getAsJsonObject();
			if ( hasNotNull( prize, "type" ) ) {
				mission.setPrizeType(prize.get("type").getAsString());
			} else {
				mission.setPrizeType(null);
			}
			if ( hasNotNull( prize, "creditType" ) ) {
				mission.setPrizeCreditType(prize.get("creditType").getAsString());
			} else {
				mission.setPrizeCreditType(null);
			}
			if ( hasNotNull( prize, "amount" ) ) {
				// amount is read as a double, so both 5 and 5.5 parse. A non-numeric string here
				// throws NumberFormatException.
				mission.setPrizeCreditAmount(prize.get("amount").getAsDouble());
			} else {
				mission.setPrizeCreditAmount(null);
			}
		}
		
		// Same rule as prize: an absent schedule leaves every schedule field untouched, and each
		// inner key is optional on its own.
		if ( hasNotNull( responeObject, "schedule" ) ) {
			JsonObject schedule = responeObject.get("schedule").getAsJsonObject();
			
			if ( hasNotNull( schedule, "type" ) ) {
				mission.setScheduleType(schedule.get("type").getAsString());
			} else {
				mission.setScheduleType(null);
			}
			if ( hasNotNull( schedule, "minutes" ) ) {
				mission.setScheduleMinutes(schedule.get("minutes").getAsInt());
			} else {
				mission.setScheduleMinutes(null);
			}
			if ( hasNotNull( schedule, "startTime" ) ) {
				// Start and end times and days are copied as plain integers. No range check and no
				// ordering between start and end is applied here.
				mission.setScheduleStartTime(schedule.get("startTime").getAsInt());
			} else {
				mission.setScheduleStartTime(null);
			}
			
			if ( hasNotNull( schedule, "endTime" ) ) {
				mission.setScheduleEndTime(schedule.get("endTime").getAsInt());
			} else {
				mission.setScheduleEndTime(null);
			}
			if ( hasNotNull( schedule, "startDay" ) ) {
				mission.setScheduleStartDay(schedule.get("startDay").getAsInt());
			} else {
				mission.setScheduleStartDay(null);
			}
			
			if ( hasNotNull( schedule, "endDay" ) ) {
				mission.setScheduleEndDay(schedule.get("endDay").getAsInt());
			} else {
				mission.setScheduleEndDay(null);
			}
			if ( hasNotNull( schedule, "startDate" ) ) {
				// A date string matching neither UTC pattern makes fromJson throw
				// JsonParseException, failing the whole parse rather than just this field.
				mission.setScheduleStartDate(gson.fromJson( schedule.get("startDate"), Date.class ));
			} else {
				mission.setScheduleStartDate(null);
			}
			
			if ( hasNotNull( schedule, "endDate" ) ) {
				mission.setScheduleEndDate(gson.fromJson( schedule.get("endDate"), Date.class ));
			} else {
				mission.setScheduleEndDate(null);
			}
		}
		
		if ( hasNotNull( responeObject, "numOfPrizes" ) ) {
			mission.setNumOfPrizes(responeObject.get("numOfPrizes").getAsInt());
		} else {
			mission.setNumOfPrizes(null);
		}
		
		if ( hasNotNull( responeObject, "requiredCoins" ) ) {
			mission.setRequiredCoins(responeObject.get("requiredCoins").getAsDouble());
		} else {
			mission.setRequiredCoins(null);
		}

		return mission;
	}








	private Boolean hasNotNull( JsonObject object, String member ) {
		return object.has(member) && object.get(member).isJsonNull() == false;
	}








	/**
	 * Inner-class date adapter, so each instance is tied to the enclosing MissionParser. It is
	 * created fresh by every parseToSingle call.
	 */
	public class GsonUTCDateAdapter implements JsonSerializer<Date>,JsonDeserializer<Date> {

		private final DateFormat dateFormat1;
		private final DateFormat dateFormat2;


		public GsonUTCDateAdapter() {
			// Both patterns quote the Z as literal text, so the UTC zone set on each formatter is
			// what makes timestamps read as UTC.
			this.dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			this.dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
			this.dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			this.dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		/**
		 * SimpleDateFormat is not safe to share across threads, hence the synchronized methods.
		 * Writing always uses the whole-second form, so milliseconds are lost.
		 */
		@Override
		public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
			return new JsonPrimitive(dateFormat1.format(date));
		}

		@Override
		public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
			// The whole-second form is tried first. A value with a fractional part such as ".250Z"
			// fails at the dot and is retried with the millisecond pattern; only that second
			// failure becomes a JsonParseException.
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
	
	
}
