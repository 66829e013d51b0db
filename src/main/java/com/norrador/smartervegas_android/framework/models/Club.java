package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model for the Club item type.
 */
public class Club extends CategoryItem {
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
     * Set the venue of the passed club.
     *
     * @param context
     * @param club
     */
    public static void setVenue(Context context, CategoryItem club) {
        // The single item is wrapped in a list so the bulk lookup is reused; an item that is not a
        // Club is left unchanged.
        ArrayList<CategoryItem> clubs = new ArrayList<>(Arrays.asList(club));
        setVenues(context, clubs);
    }

    /**
     * Set the venues of the passed clubs.
     *
     * @param context
     * @param clubs
     */
    public static void setVenues2(Context context, List<Club> clubs) {
        // A null hotel list from a failed load makes the loop below throw.
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        Map<Long, Hotel> hotelSet = new HashMap<>();
        for (Hotel hotel : hotels) {
            hotelSet.put((long) hotel.getCategoryId(), hotel);
        }

        for (Club club : clubs) {
            // A venue id that matches no hotel sets the venue to null, which overwrites any venue
            // set before.
            club.setVenue(hotelSet.get((long)club.getVenueId()));
        }
    }

    /**
     * Set the venues of the passed clubs.
     *
     * @param context
     * @param clubs
     */
    public static void setVenues(Context context, List<CategoryItem> clubs) {
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        // Hotels are keyed by category id so each club's venue id is resolved with one map lookup;
        // a later hotel with the same id replaces an earlier one.
        Map<Long, Hotel> hotelSet = new HashMap<>();
        for (Hotel hotel : hotels) {
            hotelSet.put((long) hotel.getCategoryId(), hotel);
        }

        for (CategoryItem categoryItem : clubs) {
            if (categoryItem instanceof Club) {
                Club club = (Club) categoryItem;
                club.setVenue(hotelSet.get((long)club.getVenueId()));
            }
        }
    }

}
