/*
 * Represents a movie theater that can carry the Hotel it sits in. Its static helpers load every
 * hotel and index them by category id. They then set each theater's venue to the hotel whose
 * category id equals the theater's venue id.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MovieTheater extends CategoryItem {

    private Hotel venue;

    public Hotel getVenue() {
        return venue;
    }

    public void setVenue(Hotel venue) {
        this.venue = venue;
    }

    /**
     * Wraps the item in a one-element list and reuses setVenues, so even a single item reloads
     * every hotel.
     */
    public static void setVenue(Context context, CategoryItem categoryItem) {
        List<CategoryItem> categoryItems = new ArrayList<>(Arrays.asList(categoryItem));
        setVenues(context, categoryItems);
    }
    public static void setVenues(Context context, List<CategoryItem> categoryItems) {

        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        // Keys are hotel category ids widened to long. If two hotels share an id, the one put last
        // wins.
        HashMap<Long, Hotel> dict = new HashMap<>();
        for (Hotel hotel: hotels) {
            dict.put((long) hotel.getCategoryId(), hotel);
        }

        for (CategoryItem categoryItem: categoryItems) {

            // Items of any other type in the list are left untouched.
            if (categoryItem instanceof MovieTheater) {
                MovieTheater movieTheater = (MovieTheater)categoryItem;
                // The cast to long matters because get takes an Object. A plain int would box to
                // Integer, which never equals a Long key. An unmatched id sets the venue to null,
                // overwriting any earlier value.
                Hotel hotel = dict.get((long) categoryItem.getVenueId());
                movieTheater.setVenue(hotel);
            }
        }
    }

    /**
     * Does the same matching as setVenues for a list already typed as theaters, so no type check
     * is needed.
     */
    public static void setVenues2(Context context, List<MovieTheater> movieTheaters) {

        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        HashMap<Long, Hotel> dict = new HashMap<>();
        for (Hotel hotel: hotels) {
            dict.put((long) hotel.getCategoryId(), hotel);
        }

        for (MovieTheater movieTheater: movieTheaters) {

            Hotel hotel = dict.get((long) movieTheater.getVenueId());
            movieTheater.setVenue(hotel);
        }
    }
}
