/*
 * Attaches Hotel objects to theater items as their venue. Each setter loads every Hotel through
 * CategoryItem.getAllWithType, indexes them by category id, then looks up each theater's venue id
 * in that index; the single-item form wraps its item in a list and delegates.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Theater extends CategoryItem {
    private Hotel venue;
    public Hotel getVenue() { return venue; }
    public void setVenue(Hotel venue) { this.venue = venue; }

    public static void setVenue(Context context, CategoryItem chunk) {
        ArrayList<CategoryItem> chunks = new ArrayList<>(Arrays.asList(chunk));
        setVenues(context, chunks);
    }
    /**
     * Non-Theater items are skipped; a venue id with no matching Hotel sets the venue to null, and
     * hotels sharing a category id leave the later one in the map.
     */
    public static void setVenues(Context context, List<CategoryItem> chunks) {
        // must load venues in order to populate venue option
        List venues_objects = CategoryItem.getAllWithType(context, Hotel.class);
        // populate map
        HashMap<Long, Hotel> venues = new HashMap<>();
        for (Hotel venue : (List<Hotel>) venues_objects) {
            // Keys are boxed as Long and lookups use Long.valueOf, because an Integer key never
            // equals a Long key in a HashMap.
            venues.put((long)venue.getCategoryId(), venue);
        }
        for (CategoryItem category: chunks) {
            if(category instanceof Theater) {
                ((Theater) category).setVenue(venues.get(Long.valueOf(category.getVenueId())));
            }
        }
    }
    /**
     * Same lookup as setVenues for a list already typed as Theater, so no type check is needed.
     */
    public static void setVenues2(Context context, List<Theater> theaters) {
        // must load venues in order to populate venue option
        List venues_objects = CategoryItem.getAllWithType(context, Hotel.class);
        // populate map
        HashMap<Long, Hotel> venues = new HashMap<>();
        for (Hotel venue : (List<Hotel>) venues_objects) {
            venues.put((long)venue.getCategoryId(), venue);
        }
        for (Theater theater: theaters) {
            theater.setVenue(venues.get(Long.valueOf(theater.getVenueId())));
        }
    }
}
