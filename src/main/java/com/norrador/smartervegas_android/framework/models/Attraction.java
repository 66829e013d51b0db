package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model for the Attraction item type.
 */
public class Attraction extends CategoryItem {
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
     * Set the venue of the passed attraction.
     *
     * @param context
     * @param attraction
     */
    public static void setVenue(Context context, CategoryItem attraction) {
        // The single item is wrapped in a list so the bulk lookup is reused; an item that is not
        // an Attraction is left unchanged.
        ArrayList<CategoryItem> attractions = new ArrayList<>(Arrays.asList(attraction));
        setVenues(context, attractions);
    }

    /**
     * Set the venues of the passed Attractions.
     *
     * @param context
     * @param attractions
     */
    public static void setVenues(Context context, List<CategoryItem> attractions) {
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        // Hotels are keyed by category id so each attraction's venue id is resolved with one map
        // lookup; a later hotel with the same id replaces an earlier one.
        Map<Long, Hotel> hotelSet = new HashMap<>();
        for (Hotel hotel : hotels) {
            hotelSet.put((long) hotel.getCategoryId(), hotel);
        }

        for (CategoryItem categoryItem : attractions) {
            if (categoryItem instanceof Attraction) {
                Attraction attraction = (Attraction) categoryItem;
                // A venue id that matches no hotel sets the venue to null, which overwrites any
                // venue set before.
                attraction.setVenue(hotelSet.get((long)attraction.getVenueId()));
            }
        }
    }

    /**
     * Set the venues of the passed Attractions.
     *
     * @param context
     * @param attractions
     */
    public static void setVenues2(Context context, List<Attraction> attractions) {
        // A null hotel list from a failed load makes the loop below throw.
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        Map<Long, Hotel> hotelSet = new HashMap<>();
        for (Hotel hotel : hotels) {
            hotelSet.put((long) hotel.getCategoryId(), hotel);
        }

        for (Attraction attraction : attractions) {
            attraction.setVenue(hotelSet.get((long)attraction.getVenueId()));
        }
    }

}
