package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model for the Arena item type.
 */
public class Arena extends CategoryItem {
    // Fields
    private Hotel venue;

    // Getters & setters
    public Hotel getVenue() {
        return venue;
    }
    public void setVenue(Hotel venue) {
        this.venue = venue;
    }

    /**
     * Set the venue of the passed arena.
     *
     * @param context
     * @param arena
     */
    public static void setVenue(Context context, CategoryItem arena) {
        // The single item is wrapped in a list so the same lookup as the bulk method is used; an
        // item that is not an Arena is left unchanged.
        ArrayList<CategoryItem> arenas = new ArrayList<>(Arrays.asList(arena));
        setVenues(context, arenas);
    }

    /**
     * Set the venues of the passed Arenas.
     *
     * @param context
     * @param arenas
     */
    public static void setVenues(Context context, List<CategoryItem> arenas) {
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        // Hotels are keyed by category id so each arena's venue id is resolved with one map lookup
        // instead of a scan of all hotels.
        Map<Long, Hotel> hotelSet = new HashMap<>();
        for (Hotel hotel : hotels) {
            hotelSet.put((long) hotel.getCategoryId(), hotel);
        }

        for (CategoryItem categoryItem : arenas) {
            if (categoryItem instanceof Arena) {
                Arena arena = (Arena) categoryItem;
                // An arena whose venue id matches no hotel gets a null venue, which clears any
                // venue it had before.
                arena.setVenue(hotelSet.get((long)arena.getVenueId()));
            }
        }
    }

    /**
     * Set the venues of the passed Arenas.
     *
     * @param context
     * @param arenas
     */
    public static void setVenues2(Context context, List<Arena> arenas) {
        // A null hotel list from a failed load makes the loop below throw.
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        Map<Long, Hotel> hotelSet = new HashMap<>();
        for (Hotel hotel : hotels) {
            hotelSet.put((long) hotel.getCategoryId(), hotel);
        }

        for (Arena arena : arenas) {
            arena.setVenue(hotelSet.get((long)arena.getVenueId()));
        }
    }
}
