/*
 * Builds a GeoRegion from one JSON object. Five required keys set the id, name, position and
 * radius, and an optional triggers array turns on entry or exit notification.
 */
package com.norrador.smartervegas_android.framework.parsers;

import com.norrador.smartervegas_android.framework.models.GeoRegion;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class GeoRegionParser {
    
    public GeoRegion parseToSingle( JsonObject responeObject ) {
        GeoRegion geoRegion = new GeoRegion();
        
        geoRegion.setRegionId(responeObject.get("regionId").getAsString());
        geoRegion.setRegionName(responeObject.get("name").getAsString());
        geoRegion.setLatitude(responeObject.get("latitude").getAsDouble());
        geoRegion.setLongitude(responeObject.get("longitude").getAsDouble());
        geoRegion.setDistanceRadius(responeObject.get("radius").getAsFloat());
        
        if ( hasNotNull(responeObject, "triggers") ) {
        	// Each element must be a JSON string. "enter" and "dwell" both set entry notification,
        	// "exit" sets exit notification, and other values are ignored. Nothing here sets
        	// either flag back to false.
        	for (JsonElement e : responeObject.get("triggers").getAsJsonArray()) {
        		if (e.getAsString().equals("enter") || e.getAsString().equals("dwell")) {
					geoRegion.setNotifyOnEntry(true);
				} else if (e.getAsString().equals("exit")) {
					geoRegion.setNotifyOnExit(true);
				}
        	}
        } 
        
        return geoRegion;
    }
    
    
    
    private Boolean hasNotNull( JsonObject object, String member ) {
		return object.has(member) && object.get(member).isJsonNull() == false;
	}
    


}
