/*
 * Adds to CategoryItem the queries for venues inside a hotel and a shared, lazily built list of
 * hotel items for display. Each venue getter obtains the SmarterVegasDbHelper singleton, passes
 * this hotel to the matching helper query and returns its list. If anything throws, it prints the
 * stack trace and returns null. populateCachedItemsForList builds the static cache by pairing each
 * hotel item with the first coupon for its category from the min-price-ordered list. It drops
 * items with no coupon unless they show without coupons, and getCachedItemsForList builds the
 * cache only on first use.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Hotel extends CategoryItem {

    /**
     * Per-instance flag with plain accessors; nothing in this class reads it.
     */
    private boolean isFeeItemOpen;
    /**
     * Shared by all Hotel instances; null means not built yet. It stays unchanged until
     * populateCachedItemsForList runs again, so later database changes are not reflected until
     * then.
     */
    private static List<CategoryItem> cachedItemsForList = null;

    /**
     * Returns null rather than an empty list when the lookup throws, so callers must check for
     * null; the same holds for each of the venue getters below.
     */
    public List<Restaurant> getRestaurants(Context context) {
        List<Restaurant> restaurants = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            restaurants = dbHelper.getRestaurantsForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return restaurants;
    }

    public List<QuickBite> getQuickBites(Context context) {
        List<QuickBite> quickBites = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            quickBites = dbHelper.getQuickBitesForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return quickBites;
    }

    public List<Bowling> getBowling(Context context) {
        List<Bowling> bowling = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            bowling = dbHelper.getBowlingForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bowling;
    }

    public List<MovieTheater> getMovieTheaters(Context context) {
        List<MovieTheater> items = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            items = dbHelper.getMovieTheatersForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public List<Show> getShows(Context context) {
        List<Show> items = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            items = dbHelper.getShowsForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public List<Club> getNightlife(Context context) {
        List<Club> items = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            items = dbHelper.getNightlifeForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public List<Attraction> getAttractions(Context context) {
        List<Attraction> items = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            items = dbHelper.getAttractionsForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public List<Arena> getArenas(Context context) {
        List<Arena> items = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            items = dbHelper.getArenasForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public List<Showroom> getShowrooms(Context context) {
        List<Showroom> items = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            items = dbHelper.getShowroomsForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public List<Stadium> getStadiums(Context context) {
        List<Stadium> items = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            items = dbHelper.getStadiumsForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public List<Theater> getTheaters(Context context) {
        List<Theater> items = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            items = dbHelper.getTheatersForHotel(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    public boolean isFeeItemOpen() {
        return isFeeItemOpen;
    }

    public void setIsFeeItemOpen(boolean isFeeItemOpen) {
        this.isFeeItemOpen = isFeeItemOpen;
    }

    /**
     * Builds the cache only when the field is null; later calls return the same list object, even
     * if a different Context is passed.
     */
    public static List<CategoryItem> getCachedItemsForList(Context context) {
        if(cachedItemsForList == null) {
            populateCachedItemsForList(context);
        }
        return cachedItemsForList;
    }

    /**
     * Rebuilds the cache unconditionally, replacing the list object that earlier callers of
     * getCachedItemsForList may still hold.
     */
    public static void populateCachedItemsForList(Context context) {
        cachedItemsForList = new ArrayList<>();
        List<? extends CategoryItem> categoryItems = CategoryItem.getAllWithType(context, Hotel.class);
        List<Coupon> coupons = Coupon.getAllOrderByMinPriceAsc(context);

        // Coupons are sorted by min price, so the first one per category is the cheapest
        Map<Integer, Coupon> bestCoupmCategoryItemIds = new HashMap<>();

        // Example: coupons for category 7 arriving with min prices 20 then 50 leave only the 20
        // coupon in the map, because a key that is already present is skipped.
        for (Coupon coupon : coupons) {
            if (bestCoupmCategoryItemIds.containsKey(coupon.getCategoryId())) {
                continue;
            } else {
                bestCoupmCategoryItemIds.put(coupon.getCategoryId(), coupon);
            }
        }

        // An item in category 9 with no coupon is kept only if showsWithoutCoupons is true, and
        // its best coupon is then set to null because Map.get returns null for a missing key; kept
        // items stay in the order getAllWithType returned them.
        for (CategoryItem item : categoryItems) {
            if (item.showsWithoutCoupons() || bestCoupmCategoryItemIds.containsKey(item.getCategoryId())) {
                item.setBestCoupon(bestCoupmCategoryItemIds.get(item.getCategoryId()));
                cachedItemsForList.add(item);
            }
        }
    }
}
