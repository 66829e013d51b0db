/*
 * Represents a shopping item that can carry the Hotel it sits in. setVenues2 loads all hotels,
 * keys them by category id, and sets each item's venue from its venue id.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public class Shopping extends CategoryItem {

    private Hotel venue;

    public Hotel getVenue() {
        return venue;
    }

    public void setVenue(Hotel venue) {
        this.venue = venue;
    }

    public static void setVenues2(Context context, List<Shopping> items) {

        List<Hotel> hotels = CategoryItem.getAllWithType(context, Hotel.class);

        HashMap<Long, Hotel> dict = new HashMap<>();
        for (Hotel hotel: hotels) {
            dict.put((long) hotel.getCategoryId(), hotel);
        }

        for (Shopping item: items) {
            // Long.valueOf gives a Long key that can equal the map's keys. An unmatched id sets
            // the venue to null.
            item.setVenue(dict.get(Long.valueOf(item.getVenueId())));
        }
    }
}
