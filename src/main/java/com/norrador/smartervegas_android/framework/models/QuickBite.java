/*
 * Represents a quick-bite place that can carry the Hotel it sits in. Its helpers load every hotel,
 * index them by category id, and set each item's venue to the hotel whose category id equals the
 * item's venue id. Restaurant.setVenues also fills these venues.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class QuickBite extends CategoryItem {

    private Hotel venue;

    public Hotel getVenue() {
        return venue;
    }

    public void setVenue(Hotel venue) {
        this.venue = venue;
    }

    /**
     * Wraps one item in a list and delegates, reloading all hotels on each call.
     */
    public static void setVenue(Context context, CategoryItem categoryItem) {
        List<CategoryItem> categoryItems = new ArrayList<>(Arrays.asList(categoryItem));
        setVenues(context, categoryItems);
    }

    public static void setVenues(Context context, List<CategoryItem> categoryItems) {

        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        // Category ids are widened to long keys. For duplicate ids, the later hotel wins.
        HashMap<Long, Hotel> dict = new HashMap<>();
        for (Hotel hotel: hotels) {
            dict.put((long) hotel.getCategoryId(), hotel);
        }

        for (CategoryItem categoryItem: categoryItems) {

            // Other item types pass through unchanged.
            if (categoryItem instanceof QuickBite) {
                QuickBite quickBite = (QuickBite)categoryItem;
                // The long cast makes the key a Long so it can match. With no match, the venue
                // becomes null.
                Hotel hotel = dict.get((long) categoryItem.getVenueId());
                quickBite.setVenue(hotel);
            }
        }
    }

    /**
     * Same matching for a list typed as quick bites, without a type check.
     */
    public static void setVenues2(Context context, List<QuickBite> quickBites) {

        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        HashMap<Long, Hotel> dict = new HashMap<>();
        for (Hotel hotel: hotels) {
            dict.put((long) hotel.getCategoryId(), hotel);
        }

        for (QuickBite quickBite: quickBites) {

            Hotel hotel = dict.get((long) quickBite.getVenueId());
            quickBite.setVenue(hotel);
        }
    }
}
