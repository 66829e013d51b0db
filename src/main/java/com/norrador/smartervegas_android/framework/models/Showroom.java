/*
 * Links Showroom items to the Hotel whose category id equals their venue id and stores it in the
 * venue field. setVenue and setVenues accept CategoryItem lists and skip anything that is not a
 * Showroom, while setVenues2 takes a Showroom list directly. Each call reloads all hotels and
 * builds a fresh id map.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Showroom extends CategoryItem {
    private Hotel venue;
    
    public Hotel getVenue() {
        return venue;
    }
    
    public void setVenue(Hotel venue) {
        this.venue = venue;
    }
    
    public static void setVenue(Context context, CategoryItem venue) {
        setVenues(context, new ArrayList<CategoryItem>(Arrays.asList(venue)));
    }
    
    public static void setVenues(Context context, List<CategoryItem> showrooms) {
        List children = CategoryItem.getAllWithType(context, Hotel.class);
        
        Map<Long, Hotel> mappedVenues = new HashMap<>();
        
        for(Hotel venue : (List<Hotel>) children) {
            // Keys and lookups are both cast to long so they box to Long and can match.
            mappedVenues.put((long) venue.getCategoryId(), venue);
        }
        
        // A showroom whose venue id matches no hotel has its venue reset to null.
        for(CategoryItem item : showrooms) {
            if(item instanceof Showroom) {
                ((Showroom) item).setVenue(
                    mappedVenues.get((long) item.getVenueId())
                );
            }
        }
    }
    
    public static void setVenues2(Context context, List<Showroom> showrooms) {
        List children = CategoryItem.getAllWithType(context, Hotel.class);
        
        Map<Long, Hotel> mappedVenues = new HashMap<>();
        
        for(Hotel venue : (List<Hotel>) children) {
            mappedVenues.put((long) venue.getCategoryId(), venue);
        }
    
        for(Showroom showroom : showrooms) {
            showroom.setVenue(
                mappedVenues.get((long) showroom.getVenueId())
            );
        }
    }
}
