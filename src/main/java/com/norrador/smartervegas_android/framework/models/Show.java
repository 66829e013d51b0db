/*
 * Builds and caches the list of shows offered to the user, linking each show to its venue hotel
 * and best coupon. populateCachedItemsForList loads every Show and keeps those with a coupon, a
 * voucher or the showsWithoutCoupons flag. It then resolves their venues through setVenues and
 * stores two sorted copies in the static caches. The three static lists are shared by all callers
 * and are filled only by that method, so the two sorted getters return null until
 * getCachedItemsForList or populateCachedItemsForList has run.
 * populateItemsWithVenuesAndBestOffers applies the same coupon and venue steps to a caller's list
 * without touching the caches.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Show extends CategoryItem {
    /**
     * Hotel resolved from getVenueId by setVenues or setVenues2; it stays null until one of them
     * runs, and is set to null when no hotel matches.
     */
    private Hotel playsAt;
    
    /**
     * Filtered show list shared by all callers; null means not yet built, and
     * getCachedItemsForList uses that as its signal to populate.
     */
    private static List<CategoryItem> cachedItemsForList;
    /**
     * Default-ordered and name-ordered copies of the filtered list, rebuilt together with it;
     * neither getter builds them on demand.
     */
    private static List<CategoryItem> cachedItemsForListSortedDefault;
    private static List<CategoryItem> cachedItemsForListSortedName;
    
    public Hotel getPlaysAt() {
        return playsAt;
    }
    
    public void setPlaysAt(Hotel playsAt) {
        this.playsAt = playsAt;
    }
    
    /**
     * Wraps a single item in a one-element list so it goes through the same lookup as setVenues;
     * the item is only updated if it is a Show.
     */
    public static void setVenue(Context context, CategoryItem venue) {
        setVenues(context, new ArrayList<CategoryItem>(Arrays.asList(venue)));
    }
    
    /**
     * Loads all hotels once per call and indexes them by category id, so matching n shows costs
     * one load plus n map lookups rather than a load per show.
     */
    public static void setVenues(Context context, List<CategoryItem> shows) {
        List children = CategoryItem.getAllWithType(context, Hotel.class);
    
        Map<Long, Hotel> mappedVenues = new HashMap<>();
    
        for(Hotel venue : (List<Hotel>) children) {
            // The key here and the lookup below are both cast to long so both box to Long; an int
            // key would box to Integer and never equal a Long lookup key.
            mappedVenues.put((long) venue.getCategoryId(), venue);
        }
    
        // Items that are not Shows are passed over untouched; a Show whose venue id matches no
        // hotel gets playsAt set to null, overwriting any earlier value.
        for(CategoryItem item : shows) {
            if(item instanceof Show) {
                ((Show) item).setPlaysAt(
                    mappedVenues.get((long) item.getVenueId())
                );
            }
        }
    }
    
    /**
     * Same lookup as setVenues for a list already typed as Show, so no instanceof check is needed.
     */
    public static void setVenues2(Context context, List<Show> shows) {
        List children = CategoryItem.getAllWithType(context, Hotel.class);
    
        Map<Long, Hotel> mappedVenues = new HashMap<>();
    
        for(Hotel venue : (List<Hotel>) children) {
            mappedVenues.put((long) venue.getCategoryId(), venue);
        }
    
        for(Show show : shows) {
            show.setPlaysAt(
                mappedVenues.get((long) show.getVenueId())
            );
        }
    }
    
    /**
     * Builds the cache on first use only; later calls return the same list object until
     * populateCachedItemsForList replaces it.
     */
    public static List<CategoryItem> getCachedItemsForList(Context context) {
        if(cachedItemsForList == null) {
            populateCachedItemsForList(context);
        }
        
        return cachedItemsForList;
    }
    
    /**
     * Returns whatever the last population stored, or null before the first one; the context
     * argument is not used.
     */
    public static List<CategoryItem> getCachedItemsForListSortedDefault(Context context) {
        return cachedItemsForListSortedDefault;
    }
    
    public static List<CategoryItem> getCachedItemsForListSortedName(Context context) {
        return cachedItemsForListSortedName;
    }
    
    /**
     * Rebuilds all three caches from scratch, and calling it again replaces the previous lists
     * rather than appending to them.
     */
    public static void populateCachedItemsForList(Context context) {
        cachedItemsForList = new ArrayList<>();
    
        List categoryItems = CategoryItem.getAllWithType(
                context, Show.class);
    
        List<Coupon> coupons =
            Coupon.getAllOrderByMinPriceAsc(context);
        // Keeps only the first coupon seen for each category id, so the order returned by
        // getAllOrderByMinPriceAsc decides which coupon becomes an item's best coupon; for
        // example, coupons for category 7 listed as A then B leave A in the map.
        Map<Integer, Coupon> coupons2 = new HashMap<>();
    
        for(Coupon coupon : coupons) {
            if(!coupons2.containsKey(coupon.getCategoryId())) {
                coupons2.put(coupon.getCategoryId(), coupon);
            }
        }
    
        List<Voucher> vouchers = Voucher.getAll(context);
        // Set of category ids that have at least one voucher; a null voucher list leaves it empty,
        // and ids of zero or below are ignored.
        Map<Object, Boolean> vouchersMap = new HashMap<>();
    
        if(vouchers != null) {
            for(Voucher voucher : vouchers) {
                if(voucher.getCategoryId() > 0) {
                    vouchersMap.put(voucher.getCategoryId(), true);
                }
            }
        }
    
    
        for(CategoryItem categoryItem : (List<CategoryItem>) categoryItems) {
            //Listed without coupons or has a coupon
            if(categoryItem.showsWithoutCoupons() ||
                coupons2.containsKey(categoryItem.getCategoryId())) {
            
                // An item listed without coupons that has no entry in the map gets its best coupon
                // set to null here.
                categoryItem.setBestCoupon(
                    coupons2.get(categoryItem.getCategoryId()));
            
                cachedItemsForList.add(categoryItem);
            }
            else {
                //Otherwise only listed when it has a voucher
                Boolean voucher = vouchersMap.get(categoryItem.getCategoryId());
            
                // Items reaching this branch have no coupon, so a voucher is their only way in and
                // no best coupon is set; items with neither are left out of the cache.
                if(voucher != null && voucher) {
                    cachedItemsForList.add(categoryItem);
                }
            }
        }
    
        // Venues are resolved only for the kept items and before sorting, so both sorted copies
        // share the same item objects with playsAt already set.
        setVenues(context, cachedItemsForList);
    
        // Each sort works on its own copy, so cachedItemsForList keeps its load order.
        populateSortListDefault(context, cachedItemsForList);
        populateSortListAlphabetically(cachedItemsForList);
    }
    
    private static void populateSortListDefault(Context context,
                                                List<CategoryItem> categoryItems) {
        cachedItemsForListSortedDefault =
            sortListByDefault(context, categoryItems);
    }
    
    private static void populateSortListAlphabetically(
        List<CategoryItem> categoryItems) {
        cachedItemsForListSortedName =
            sortListAlphabetically(categoryItems);
    }
    
    /**
     * Returns a new list ordered by coupon: for each pair, the coupons of both items are pooled
     * and the item owning the top-ranked coupon comes first. Ranking puts the higher getPriority
     * first and, on equal priority, the higher getCouponId. For example, if show A holds a
     * priority-2 coupon and show B a priority-5 one, compare(A, B) returns 1 and B sorts ahead.
     * Two shows with no coupons compare as equal and keep their relative order, because
     * Collections.sort is stable.
     */
    public static List<CategoryItem> sortListByDefault(Context context,
                                                List<CategoryItem> categoryItems) {
        List<CategoryItem> cachedItemsForListSortedDefault = new ArrayList<>(categoryItems);
    
        int size = cachedItemsForListSortedDefault.size();
    
        if(size > 0) {
            Collections.sort(cachedItemsForListSortedDefault, new Comparator<CategoryItem>() {
                @Override
                public int compare(CategoryItem show1, CategoryItem show2) {
                    // Coupons are loaded again for every comparison, so sorting n items performs a
                    // pair of coupon loads for each of the roughly n log n comparisons.
                    List<Coupon> coupon1 = show1.getCoupons(context);
                    List<Coupon> coupon2 = show2.getCoupons(context);
    
                    List<Coupon> allCoupons = new ArrayList<>();
                    allCoupons.addAll(coupon1);
                    allCoupons.addAll(coupon2);
    
                    int size = allCoupons.size();
    
                    if(size == 0) {
                        return 0;
                    }
    
                    Collections.sort(allCoupons, new Comparator<Coupon>() {
                        @Override
                        public int compare(Coupon coupon1, Coupon coupon2) {
                            int firstItemScore;
    
                            //Higher priority number comes first
                            if(coupon1.getPriority() > coupon2.getPriority()) {
                                firstItemScore = -1;
                            }
                            else if(coupon1.getPriority() < coupon2.getPriority()) {
                                firstItemScore = 1;
                            }
                            //Tie breaker per coupon id
                            else if(coupon1.getPriority() == coupon2.getPriority()) {
                                if (coupon1.getCouponId() > coupon2.getCouponId()) {
                                    firstItemScore = -1;
                                } else if (coupon1.getCouponId() < coupon2.getCouponId()) {
                                    firstItemScore = 1;
                                } else {
                                    firstItemScore = 0;
                                }
                            }
                            else {
                                firstItemScore = 0;
                            }
    
                            return firstItemScore;
                        }
                    });
    
                    //The show owning the best coupon comes first
                    Coupon coupon = allCoupons.get(0);
    
                    // Ownership is tested against show1 first, so when both items share a category
                    // id the result is -1 whichever order they come in.
                    if(coupon.getCategoryId() == show1.getCategoryId()) {
                        return -1;
                    }
                    else if(coupon.getCategoryId() == show2.getCategoryId()) {
                        return 1;
                    }
    
                    return 0;
                }
            });
        }
    
        return cachedItemsForListSortedDefault;
    }
    
    /**
     * Returns a new list ordered by getName ignoring case, so "bravo" comes before "Charlie"; the
     * input list is left as it was. Every name must be non-null, since compareToIgnoreCase is
     * called on each one and with each one.
     */
    public static List<CategoryItem> sortListAlphabetically(
        List<CategoryItem> categoryItems) {
    
        List<CategoryItem> cachedItemsForListSortedName = new ArrayList<>(categoryItems);
    
        int size = cachedItemsForListSortedName.size();
    
        if(size > 0) {
            Collections.sort(cachedItemsForListSortedName, new Comparator<CategoryItem>() {
                @Override
                public int compare(CategoryItem hotel1, CategoryItem hotel2) {
                    return hotel1.getName().compareToIgnoreCase(hotel2.getName());
                }
            });
        }
    
        return cachedItemsForListSortedName;
    }
    
    /**
     * Applies the coupon and voucher checks of populateCachedItemsForList to a caller's list, but
     * every input item ends up in the result exactly once, in input order. The checks only decide
     * whether setBestCoupon is called. The static caches are neither read nor changed.
     */
    public static List<CategoryItem> populateItemsWithVenuesAndBestOffers(
        Context context, List<CategoryItem> unfilteredItems) {
    
        List<CategoryItem> filteredItems = new ArrayList<>();
    
        List<Coupon> coupons =
            Coupon.getAllOrderByMinPriceAsc(context);
        Map<Integer, Coupon> coupons2 = new HashMap<>();
    
        for(Coupon coupon : coupons) {
            if(!coupons2.containsKey(coupon.getCategoryId())) {
                coupons2.put(coupon.getCategoryId(), coupon);
            }
        }
    
        List<Voucher> vouchers = Voucher.getAll(context);
        Map<Object, Boolean> vouchersMap = new HashMap<>();
    
        if(vouchers != null) {
            for(Voucher voucher : vouchers) {
                if(voucher.getCategoryId() > 0) {
                    vouchersMap.put(voucher.getCategoryId(), true);
                }
            }
        }
    
        for(CategoryItem item : unfilteredItems) {
            boolean isAdded = false;
            
            //Listed without coupons or has a coupon
            if(item.showsWithoutCoupons() ||
                    coupons2.containsKey(item.getCategoryId())) {
                item.setBestCoupon(coupons2.get(item.getCategoryId()));
    
                filteredItems.add(item);
    
                isAdded = true;
            }
            else {
                Boolean voucher = vouchersMap.get(item.getCategoryId());
    
                if(voucher != null && voucher) {
                    filteredItems.add(item);
                    
                    isAdded = true;
                }
            }
            
            // Items with no coupon, no showsWithoutCoupons flag and no voucher are appended here,
            // so unlike the cache, this result drops nothing.
            if(!isAdded) {
                    //Items without an offer are kept as well
                    filteredItems.add(item);
            }
        }
    
        // Venues are set on the returned items in place, so the caller's objects are updated too.
        setVenues(context, filteredItems);
    
        return filteredItems;
    }
}
