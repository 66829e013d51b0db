/*
 * Holds the data shared by every listed item and offers static database lookups, each going
 * through the SmarterVegasDbHelper singleton obtained from a Context. Each item's categoryType int
 * decides which isX check passes, and getKModelType and getCategoryItemTypeString turn that type
 * into a model enum or a display label. List fields start empty, grow through add methods and are
 * emptied in place by delete methods, while opening hours are built up one interval at a time. The
 * static get methods catch any exception and return null or 0, and getBestCoupon picks one coupon
 * from a list in memory without touching the database.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base model for all item data.
 */
public class CategoryItem {
    /**
     * Raw int value of a kCategoryType; the isX checks compare it with each constant's getValue(),
     * so it must hold one of those values for any check to pass.
     */
    private int categoryType;

    /**
     * Key for this item's coupon and voucher queries; the venue lookups in the subclasses also key
     * hotels by this id, widened to long.
     */
    private int categoryId;

    private String name;

    private String nameSoundex;

    private int type;

    private String description;

    private String fullPriceUrl;

    private String fullPriceUrlText;

    private String imageUrl;

    private String thumbnailUrl;

    private String thumbnailWideUrl;

    private double latitude;

    private double longitude;

    private String propertyMapUrl;

    private String logoUrl;

    private String officialWebsiteUrl;

    private String openTableUrl;

    private String sevenRoomsUrl;

    private String partnerImageUrl;

    private String phone;

    private String text;

    private String text2;

    private String blockHash;

    private String feeText;

    private double fee;

    private double starRating;

    /**
     * Starts as an empty list and is never replaced, so the getter hands out the live list and the
     * delete method clears that same list; youtubeIds, extraLinks and cuisines follow the same
     * rule.
     */
    private ArrayList<Integer> categoryIdsForSharedFacilities = new ArrayList<>();

    private ArrayList<String> youtubeIds = new ArrayList<>();

    private ArrayList<String> extraLinks = new ArrayList<>();

    private boolean isFree;

    private boolean isVisible;

    private boolean hasRooms;

    private boolean hasSpas;

    private boolean hasPools;

    private boolean showsWithoutCoupons;

    private boolean shouldOpenChildCategoryItems;

    private boolean isPartial;

    /**
     * Category id of the hotel that hosts this item; the subclasses turn it into a Hotel by
     * matching it against hotel categoryIds, and the venue stays null when no hotel matches.
     */
    private int venueId;
    private String itemType;
    private ArrayList<String> cuisines = new ArrayList<>();
    /**
     * Maps a weekday key to a list of [open, close] pairs; it stays null until the first
     * addOpeningHours call, so readers must allow for null.
     */
    private Map<Integer, List<List<Integer>>> openingHours;

    private int locationId;

    // Relations
    private Coupon bestCoupon;

    private String shareUrl;

    public String getBlockHash() {
        return blockHash;
    }

    public void setBlockHash(String blockHash) {
        this.blockHash = blockHash;
    }

    public boolean isPartial() {
        return isPartial;
    }

    public void setPartial(boolean partial) {
        isPartial = partial;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameSoundex() {
        return nameSoundex;
    }

    public void setNameSoundex(String nameSoundex) {
        this.nameSoundex = nameSoundex;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFullPriceUrl() {
        return fullPriceUrl;
    }

    public void setFullPriceUrl(String fullPriceUrl) {
        this.fullPriceUrl = fullPriceUrl;
    }

    public String getFullPriceUrlText() {
        return fullPriceUrlText;
    }

    public void setFullPriceUrlText(String fullPriceUrlText) {
        this.fullPriceUrlText = fullPriceUrlText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getOfficialWebsiteUrl() {
        return officialWebsiteUrl;
    }

    public void setOfficialWebsiteUrl(String officialWebsiteUrl) {
        this.officialWebsiteUrl = officialWebsiteUrl;
    }

    public String getPartnerImageUrl() {
        return partnerImageUrl;
    }

    public void setPartnerImageUrl(String partnerImageUrl) {
        this.partnerImageUrl = partnerImageUrl;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getThumbnailWideUrl() {
        return thumbnailWideUrl;
    }

    public void setThumbnailWideUrl(String thumbnailWideUrl) {
        this.thumbnailWideUrl = thumbnailWideUrl;
    }

    /**
     * Returns the internal list, not a copy, so a caller that adds to it changes this item
     * directly.
     */
    public List<Integer> getCategoryIdsForSharedFacilities() {
        return this.categoryIdsForSharedFacilities;
    }

    /**
     * ArrayList add does no checking, so duplicates and null ids are stored as given.
     */
    public void addCategoryIdForSharedFacilities(Integer categoryIdForSharedFacilities) {
        categoryIdsForSharedFacilities.add(categoryIdForSharedFacilities);
    }

    public void deleteCategoryIdsForSharedFacilities() {
        if (categoryIdsForSharedFacilities != null) {
            categoryIdsForSharedFacilities.clear();
        }
    }

    public List<String> getYoutubeIds() { return this.youtubeIds; }

    public void addYoutubeId(String youtubeId) { youtubeIds.add(youtubeId); }

    public void deleteYoutubeIds() {
        if (youtubeIds != null) {
            youtubeIds.clear();
        }
    }

    public List<String> getExtraLinks() { return this.extraLinks; }

    public void addExtraLinks(String extraLinks) { this.extraLinks.add(extraLinks); }

    public void deleteExtraLinks() {
        if (extraLinks != null) {
            extraLinks.clear();
        }
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public boolean hasRooms() {
        return hasRooms;
    }

    public void setHasRooms(boolean hasRooms) {
        this.hasRooms = hasRooms;
    }

    public boolean hasSpas() {
        return hasSpas;
    }

    public void setHasSpas(boolean hasSpas) {
        this.hasSpas = hasSpas;
    }

    public boolean hasPools() {
        return hasPools;
    }

    public void setHasPools(boolean hasPools) {
        this.hasPools = hasPools;
    }

    public int getVenueId() { return venueId; }

    public void setVenueId(int venueId) { this.venueId = venueId; }

    public String getItemType() { return itemType; }

    public void setItemType(String itemType) { this.itemType = itemType; }

    public ArrayList<String> getCuisines() { return this.cuisines; }

    public void addCuisine(String cuisine) { cuisines.add(cuisine); }

    public void deleteCuisines() {
        if (cuisines != null) {
            cuisines.clear();
        }
    }

    /**
     * Returns null if no hours were ever added, but an empty map once deleteOpeningHours has run
     * after an add.
     */
    public Map<Integer, List<List<Integer>>> getOpeningHours() {
        return openingHours;
    }

    /**
     * Appends one interval to that weekday's list, so a day can hold several intervals in call
     * order and a repeated pair is stored twice. For example, addOpeningHours(1, 900, 1700)
     * followed by addOpeningHours(1, 1900, 2300) leaves key 1 holding [[900, 1700], [1900, 2300]].
     */
    public void addOpeningHours(int weekday, int open, int close) {
        if (openingHours == null) {
            // Created lazily on first use; being a HashMap, it gives no guaranteed order when
            // iterating over weekdays.
            openingHours = new HashMap<>();
        }
        List<List<Integer>> hours;
        if (openingHours.containsKey(weekday)) {
            hours = openingHours.get(weekday);
        } else {
            hours = new ArrayList<>();
        }
        // Arrays.asList yields a fixed-size pair, so an inner interval cannot be grown or shrunk
        // later.
        hours.add(Arrays.asList(open, close));
        // Needed when the list was just created; for a weekday already present it only stores the
        // same list reference again.
        openingHours.put(weekday, hours);
    }

    /**
     * Clears rather than setting null, so after this the map is empty and later adds reuse the
     * same instance.
     */
    public void deleteOpeningHours() {
        if (openingHours != null) {
            openingHours.clear();
        }
    }

    public double getFee() { return fee; }

    public void setFee(double fee) { this.fee = fee; }

    public String getFeeText() { return feeText; }

    public void setFeeText(String feeText) { this.feeText = feeText; }

    public String getPropertyMapUrl() { return propertyMapUrl; }

    public void setPropertyMapUrl(String propertyMapUrl) { this.propertyMapUrl = propertyMapUrl; }

    public double getStarRating() { return starRating; }

    public void setStarRating(double starRating) { this.starRating = starRating; }

    public int getLocationId() { return locationId; }

    public void setLocationId(int locationId) { this.locationId = locationId; }

    public String getOpenTableUrl() { return openTableUrl; }

    public void setOpenTableUrl(String openTableUrl) { this.openTableUrl = openTableUrl; }

    public String getSevenRoomsUrl() { return this.sevenRoomsUrl; }

    public void setSevenRoomsUrl(String sevenRoomsUrl) { this.sevenRoomsUrl = sevenRoomsUrl; }

    // Relations
    public Coupon getBestCoupon() {
        return bestCoupon;
    }

    public void setBestCoupon(Coupon bestCoupon) {
        this.bestCoupon = bestCoupon;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public boolean showsWithoutCoupons() {
        return showsWithoutCoupons;
    }

    public void setShowsWithoutCoupons(boolean showsWithoutCoupons) {
        this.showsWithoutCoupons = showsWithoutCoupons;
    }

    public boolean shouldOpenChildCategoryItems() {
        return shouldOpenChildCategoryItems;
    }

    public void setShouldOpenChildCategoryItems(boolean shouldOpenChildCategoryItems) {
        this.shouldOpenChildCategoryItems = shouldOpenChildCategoryItems;
    }

    /**
     * Each call runs a fresh query through the helper singleton with nothing cached, and unlike
     * the static finders below, exceptions are not caught here; the two methods that follow behave
     * the same way.
     */
    public List<Coupon> getCoupons(Context context){
        return SmarterVegasDbHelper.getInstance(context).getCouponsForCategoryId(this.categoryId);
    }

    public List<Coupon> getCouponsOrderByMinPriceAsc(Context context){
        return SmarterVegasDbHelper.getInstance(context).getCouponsForCategoryIdOrderByMinPriceAsc(this.categoryId);
    }

    public List<Voucher> getVouchers(Context context){
        return SmarterVegasDbHelper.getInstance(context).getValidAndActiveVouchersForCategoryId(this.categoryId);
    }

    /**
     * Get specific category item for id.
     * @param context
     * @param categoryId
     * @return categoryItem for id.
     */
    public static CategoryItem getForId(Context context, int categoryId) {
        CategoryItem categoryItem;
        // Any exception while getting the helper or running the query is printed and turned into a
        // null result, so callers must handle null here.
        try {
            SmarterVegasDbHelper helper = SmarterVegasDbHelper.getInstance(context);
            categoryItem = helper.getCategoryItem(categoryId);
        } catch (Exception e) {
            categoryItem = null;
            e.printStackTrace();
        }
        return categoryItem;
    }

    /**
     * Get category items for ids.
     * @param context
     * @param categoryIds
     * @return list of category items for ids.
     */
    public static List<CategoryItem> getForIds(Context context, List<Integer> categoryIds) {
        List<CategoryItem> categoryItems;
        // Same catch-and-null rule as getForId: on any failure the whole result is null rather
        // than an empty list.
        try {
            SmarterVegasDbHelper helper = SmarterVegasDbHelper.getInstance(context);
            categoryItems = helper.getCategoryItems(categoryIds);
        } catch (Exception e) {
            categoryItems = null;
            e.printStackTrace();
        }
        return categoryItems;
    }

    /**
     * Get specific category item for type subclass and id.
     * @param context
     * @param categoryId
     * @param clazz
     * @param <T>
     * @return categoryItem for type and id.
     */
    public static <T extends CategoryItem> CategoryItem getForIdWithType(Context context, int categoryId, Class<T> clazz) {
        // The return type is CategoryItem rather than T, so callers need their own cast to reach
        // subclass members.
        CategoryItem categoryItem;
        try {
            SmarterVegasDbHelper helper = SmarterVegasDbHelper.getInstance(context);
            categoryItem = helper.getCategoryItemWithType(categoryId, clazz);
        } catch (Exception e) {
            categoryItem = null;
            e.printStackTrace();
        }
        return categoryItem;
    }

    /**
     * Get all category items.
     * @param context
     * @return list of all category items.
     */
    public static List<CategoryItem> getAll(Context context) {
        List<CategoryItem> categoryItems;
        // Null on any failure, so callers iterating the result must check for null first.
        try {
            SmarterVegasDbHelper helper = SmarterVegasDbHelper.getInstance(context);
            categoryItems = helper.getCategoryItems();
        } catch (Exception e) {
            categoryItems = null;
            e.printStackTrace();
        }
        return categoryItems;
    }

    /**
     * Get all category items with specific type.
     * @param context
     * @param categoryType
     * @return list of all category items with specific type.
     */
    public static List<CategoryItem> getAll(Context context, AppConstants.kCategoryType categoryType) {
        List<CategoryItem> categoryItems;
        try {
            SmarterVegasDbHelper helper = SmarterVegasDbHelper.getInstance(context);
            // The enum is passed to the helper as is, not as its int value.
            categoryItems = helper.getCategoryItems(categoryType);
        } catch (Exception e) {
            categoryItems = null;
            e.printStackTrace();
        }
        return categoryItems;
    }

    /**
     * Get all category items with specific subclass type
     * @param context
     * @param clazz
     * @param <T>
     * @return list of all category items with specific type.
     */
    public static <T extends CategoryItem> List<T> getAllWithType(Context context, Class<? extends T> clazz) {
        List<T> categoryItems;
        try {
            SmarterVegasDbHelper helper = SmarterVegasDbHelper.getInstance(context);
            // Unchecked cast: the helper result is treated as List<T> without checking its
            // elements, so a wrong element type shows up as a ClassCastException only where an
            // element is used as T. The Class<? extends T> parameter lets a subclass token be
            // passed while T is inferred from the call site.
            categoryItems = (List<T>) helper.getCategoryItemsWithType(clazz);
        } catch (Exception e) {
            categoryItems = null;
            e.printStackTrace();
        }
        return categoryItems;
    }

    /**
     * Get first category item with specific subclass type.
     * @param context
     * @param clazz
     * @param <T>
     * @return first category item with specific type.
     */
    public static <T extends CategoryItem> T getFirstWithType(Context context, Class<T> clazz) {
        T categoryItem;
        try {
            SmarterVegasDbHelper helper = SmarterVegasDbHelper.getInstance(context);
            // Null on any failure, as with the other finders.
            categoryItem = helper.getFirstCategoryItemWithType(clazz);
        } catch (Exception e) {
            categoryItem = null;
            e.printStackTrace();
        }
        return categoryItem;
    }

    /**
     * Get all category items count for hash.
     * @param context
     * @param hash
     * @return number of all category items for hash.
     */
    public static long getCountForHash(Context context, String hash) {
        // Starts at 0 and is reset to 0 on failure, so a failed query and a hash with no items
        // both return 0.
        long s = 0;
        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            s = dbHelper.getCategoryItemCountForHash(hash);
        } catch (Exception e) {
            s = 0;
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Get all non partial category items count for hash.
     * @param context
     * @param hash
     * @return number of all non partial category items for hash.
     */
    public static long getNonPartialCountForHash(Context context, String hash) {
        long s = 0;
        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            // Same rule as getCountForHash: 0 means either no matching items or a failed query.
            s = dbHelper.getCategoryItemNonPartialCountForHash(hash);
        } catch (Exception e) {
            s = 0;
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Delete all category items with wrong hashes and type
     * @param context
     * @param categoryType
     */
    public static void deleteAllForTypeWithWrongHashes(Context context, AppConstants.kCategoryType categoryType) {
        // Not wrapped in try/catch, so any exception from the helper reaches the caller, unlike
        // the get methods above.
        SmarterVegasDbHelper.getInstance(context).deleteCategoryItemWithWrongHashesWithType(categoryType);
    }

    /**
     * Get best coupon for category item
     * @param coupons
     * @return best coupon
     */
    public static Coupon getBestCoupon(List<Coupon> coupons) {
        // Copies the list so the sort leaves the caller's order unchanged; a null list throws
        // NullPointerException in this constructor, and an empty list makes the method return
        // null.
        List<Coupon> sortedCoupons = new ArrayList<>(coupons);
        // Orders coupons by priority, highest first, since o2 is compared before o1.
        Collections.sort(sortedCoupons, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon o1, Coupon o2) {
                return Integer.compare(o2.getPriority(), o1.getPriority());
            }
        });

        // Stays null when no coupon has a min price above 0.
        Coupon bestCoupon = null;
        for (Coupon coupon : sortedCoupons) {
            // A coupon must have a min price above 0 to be chosen. Among those, a lower min price
            // wins, then a higher percent saved, then a higher amount saved. For example, prices
            // 20 and then 15 give 15, and a coupon with price 0 is never chosen.
            if (coupon.getMinPrice() > 0 && (bestCoupon == null || coupon.getMinPrice() < bestCoupon.getMinPrice() ||
                    (coupon.getMinPrice() == bestCoupon.getMinPrice() && (coupon.getPercentSaved() > bestCoupon.getPercentSaved() ||
                            (coupon.getPercentSaved() == bestCoupon.getPercentSaved() && coupon.getAmountSaved() > bestCoupon.getAmountSaved()))))
                    ) {
                // Replacing only on a strict improvement means that among coupons equal on min
                // price, percent saved and amount saved, the earlier one in priority order is
                // kept. For example, two coupons at price 15 with equal savings and priorities 5
                // and 2 yield the priority 5 coupon.
                bestCoupon = coupon;
            }
        }
        return bestCoupon;
    }

    // Model Type
    public boolean isHotel() { return this.categoryType == AppConstants.kCategoryType.HOTEL.getValue(); }
    public boolean isShow() { return this.categoryType == AppConstants.kCategoryType.SHOW.getValue(); }
    public boolean isAttraction() { return this.categoryType == AppConstants.kCategoryType.ATTRACTION.getValue(); }
    public boolean isMuseum() { return this.categoryType == AppConstants.kCategoryType.MUSEUM.getValue(); }
    public boolean isClub() { return this.categoryType == AppConstants.kCategoryType.CLUB.getValue(); }
    public boolean isRestaurant() { return this.categoryType == AppConstants.kCategoryType.DINING.getValue(); }
    public boolean isQuickBite() { return this.categoryType == AppConstants.kCategoryType.QUICKBITE.getValue(); }
    public boolean isBowling() { return this.categoryType == AppConstants.kCategoryType.BOWLING.getValue(); }
    public boolean isMovieTheater() { return this.categoryType == AppConstants.kCategoryType.MOVIETHEATER.getValue(); }
    public boolean isShopping() { return this.categoryType == AppConstants.kCategoryType.SHOPPING.getValue(); }
    public boolean isTour() { return this.categoryType == AppConstants.kCategoryType.TOUR.getValue(); }
    public boolean isArena() { return this.categoryType == AppConstants.kCategoryType.ARENA.getValue(); }
    public boolean isShowroom() { return this.categoryType == AppConstants.kCategoryType.SHOWROOM.getValue(); }
    public boolean isStadium() { return this.categoryType == AppConstants.kCategoryType.STADIUM.getValue(); }
    public boolean isTheater() {return this.categoryType == AppConstants.kCategoryType.THEATER.getValue(); }

    /**
     * Checks run in a fixed order and the first match wins; isArena, isShowroom, isStadium and
     * isTheater are not consulted, so an item that none of these checks matches gets NONE.
     */
    public AppConstants.kModelType getKModelType(){
        if(isHotel()){
            return AppConstants.kModelType.HOTEL;
        } else if(isShow()){
            return AppConstants.kModelType.SHOW;
        } else if(isAttraction()){
            return AppConstants.kModelType.ATTRACTION;
        } else if(isMuseum()){
            return AppConstants.kModelType.MUSEUM;
        } else if(isClub()){
            return AppConstants.kModelType.CLUB;
        } else if(isRestaurant()){
            return AppConstants.kModelType.DINING;
        } else if(isQuickBite()){
            return AppConstants.kModelType.QUICKBITE;
        } else if(isBowling()){
            return AppConstants.kModelType.BOWLING;
        } else if(isMovieTheater()){
            return AppConstants.kModelType.MOVIETHEATER;
        } else if(isShopping()){
            return AppConstants.kModelType.SHOPPING;
        } else if(isTour()) {
            return AppConstants.kModelType.TOUR;
        }
        return AppConstants.kModelType.NONE;
    }

    /**
     * Labels differ from the check names for two types: a club gives "Nightlife" and a restaurant
     * gives "Dining". Museum is checked later here than in getKModelType, and any type none of
     * these checks matches returns an empty string.
     */
    public String getCategoryItemTypeString(){
        if(isHotel()){
            return "Hotel";
        } else if(isShow()){
            return "Show";
        } else if(isAttraction()){
            return "Attraction";
        } else if(isClub()){
            return "Nightlife";
        } else if(isQuickBite()){
            return "QuickBite";
        } else if(isBowling()){
            return "Bowling";
        } else if(isMovieTheater()){
            return "MovieTheater";
        } else if(isShopping()){
            return "Shopping";
        } else if(isMuseum()){
            return "Museum";
        } else if(isRestaurant()){
            return "Dining";
        } else if(isTour()) {
            return "Tour";
        }
        return "";
    }
}
