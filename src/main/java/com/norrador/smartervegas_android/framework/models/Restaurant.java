/*
 * Represents a restaurant that can carry the Hotel it sits in. Its helpers load all hotels, key
 * them by category id widened to long, and look up each item's venue id. The list version handles
 * both restaurants and quick bites, so a mixed list needs only one hotel load.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Restaurant extends CategoryItem {

    private Hotel venue;

    public Hotel getVenue() {
        return venue;
    }

    public void setVenue(Hotel venue) {
        this.venue = venue;
    }

    /**
     * Delegates to Restaurant.setVenues, so a quick-bite item passed here also gets its venue set.
     */
    public static void setVenue(Context context, CategoryItem categoryItem) {
        List<CategoryItem> categoryItems = new ArrayList<>(Arrays.asList(categoryItem));
        setVenues(context, categoryItems);
    }

    public static void setVenues2(Context context, List<Restaurant> restaurants) {

        // Hotels are reloaded on each call, so repeated single-item calls each pay for a full
        // load.
        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        HashMap<Long, Hotel> dict = new HashMap<>();
        for (Hotel hotel: hotels) {
            dict.put((long) hotel.getCategoryId(), hotel);
        }

        for (Restaurant restaurant: restaurants) {

            // A venue id with no matching hotel sets the venue to null.
            Hotel hotel = dict.get((long) restaurant.getVenueId());
            restaurant.setVenue(hotel);
        }
    }

    public static void setVenues(Context context, List<CategoryItem> categoryItems) {

        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        HashMap<Long, Hotel> dict = new HashMap<>();
        for (Hotel hotel: hotels) {
            dict.put((long) hotel.getCategoryId(), hotel);
        }

        for (CategoryItem categoryItem: categoryItems) {

            // The cast assumes isRestaurant returns true only for Restaurant instances. Otherwise
            // it throws ClassCastException.
            if (categoryItem.isRestaurant()) {
                Restaurant restaurant = (Restaurant)categoryItem;
                Hotel hotel = dict.get((long) categoryItem.getVenueId());
                restaurant.setVenue(hotel);
            }
            // This is a separate if rather than an else. The same rule applies: isQuickBite must
            // hold only for QuickBite instances, or the cast throws.
            if (categoryItem.isQuickBite()) {
                QuickBite quickBite = (QuickBite)categoryItem;
                Hotel hotel = dict.get((long) categoryItem.getVenueId());
                quickBite.setVenue(hotel);
            }
        }
    }
}
