package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model for the Bowling item type.
 */
public class Bowling extends CategoryItem {
    // Fields
    private Hotel venue;

    // Getters & setters
    public Hotel getVenue() {
        return venue;
    }
    public void setVenue(Hotel venue) { this.venue = venue; }

    /**
     * Set the venue of the passed bowling.
     *
     * @param context
     * @param bowling
     */
    public static void setVenue(Context context, CategoryItem bowling) {
        // The single item is wrapped in a list so the bulk lookup is reused; an item that is not a
        // Bowling is left unchanged.
        ArrayList<CategoryItem> bowlings = new ArrayList<>(Arrays.asList(bowling));
        setVenues(context, bowlings);
    }

    /**
     * Set the venues of the passed Bowlings.
     *
     * @param context
     * @param bowlings
     */
    public static void setVenues(Context context, List<CategoryItem> bowlings) {
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);
        // Hotels are keyed by category id so each venue id is resolved with one map lookup; a
        // later hotel with the same id replaces an earlier one.
        Map<Long, Hotel> hotelSet = new HashMap<>();
        for (Hotel hotel : hotels) {
            hotelSet.put((long) hotel.getCategoryId(), hotel);
        }

        for (CategoryItem categoryItem : bowlings) {
            if (categoryItem instanceof Bowling) {
                Bowling bowling = (Bowling) categoryItem;
                // A venue id that matches no hotel sets the venue to null, which overwrites any
                // venue set before.
                bowling.setVenue(hotelSet.get((long) bowling.getVenueId()));
            }
        }
    }


    /**
     * Set the venues of the passed Bowlings.
     *
     * @param context
     * @param bowlings
     */
    public static void setVenues2(Context context, List<Bowling> bowlings) {
        // A null hotel list from a failed load makes the loop below throw.
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);
        Map<Long, Hotel> hotelSet = new HashMap<>();
        for (Hotel hotel : hotels) {
            hotelSet.put((long) hotel.getCategoryId(), hotel);
        }

        for (Bowling bowling : bowlings) {
            bowling.setVenue(hotelSet.get((long) bowling.getVenueId()));
        }
    }
}
