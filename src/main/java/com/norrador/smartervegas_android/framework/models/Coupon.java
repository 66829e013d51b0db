/*
 * Holds one coupon's fields and offers static queries that each obtain the SmarterVegasDbHelper
 * singleton via getInstance(context) and hand back its result unchanged. getCategoryItem(Context)
 * and getFirst catch any exception, print its stack trace and return null. The other queries let
 * exceptions reach the caller. Hotel.populateCachedItemsForList reads the min-price-ordered list
 * and each coupon's category id to pick one coupon per category item.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;

import java.util.Date;
import java.util.List;

public class Coupon {

    // Database properties

    private boolean isPublic;
    private boolean isSignup;
    private boolean isRefundable;
    private boolean isPerPerson;
    private String code;
    private Date buyBefore;
    private String description;
    private int minPrice;
    private int couponId;
    private int amountSaved;
    private String purchaseUrl;
    private String purchaseButtonText;
    private boolean isPartial;
    private int percentSaved;
    private Date expiration;
    /**
     * Links the coupon to a CategoryItem; used both for the database lookup in
     * getCategoryItem(Context) and as the grouping key when Hotel picks one coupon per category.
     */
    private int categoryId;
    private int priority;
    private String title;
    private int promotionLevel;
    private String savingType;
    private String blockHash;

    /**
     * Set only through setCategoryItem; getCategoryItem(Context) does not fill it, so the
     * no-argument getter returns null until a caller stores an item.
     */
    private CategoryItem categoryItem;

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


    public int getCouponId() {
        return couponId;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getAmountSaved() {
        return amountSaved;
    }

    public void setAmountSaved(int amountSaved) {
        this.amountSaved = amountSaved;
    }

    public Date getBuyBefore() {
        return buyBefore;
    }

    public void setBuyBefore(Date buyBefore) {
        this.buyBefore = buyBefore;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public boolean isPerPerson() {
        return isPerPerson;
    }

    public void setPerPerson(boolean perPerson) {
        isPerPerson = perPerson;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean isSignup() {
        return isSignup;
    }

    public void setSignup(boolean signup) {
        isSignup = signup;
    }

    public boolean isRefundable() {
        return isRefundable;
    }

    public void setRefundable(boolean refundable) {
        isRefundable = refundable;
    }

    public int getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(int minPrice) {
        this.minPrice = minPrice;
    }

    public int getPercentSaved() {
        return percentSaved;
    }

    public void setPercentSaved(int percentSaved) {
        this.percentSaved = percentSaved;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPromotionLevel() {
        return promotionLevel;
    }

    public void setPromotionLevel(int promotionLevel) {
        this.promotionLevel = promotionLevel;
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }

    public String getPurchaseButtonText() {
        return purchaseButtonText;
    }

    public void setPurchaseButtonText(String purchaseButtonText) {
        this.purchaseButtonText = purchaseButtonText;
    }

    public String getSavingType() {
        return savingType;
    }

    public void setSavingType(String savingType) {
        this.savingType = savingType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CategoryItem getCategoryItem() {
        return categoryItem;
    }

    public void setCategoryItem(CategoryItem categoryItem) {
        this.categoryItem = categoryItem;
    }

    /**
     * Looks the item up by categoryId on every call instead of reading or caching the categoryItem
     * field; returns null when the helper throws, after printing the stack trace.
     */
    public CategoryItem getCategoryItem(Context context) {
        CategoryItem tmpItem = null;
        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            tmpItem = dbHelper.getCategoryItem(this.getCategoryId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmpItem;
    }

    /**
     * Returns the helper's list as-is with no catch, so a database failure propagates to the
     * caller.
     */
    public static List<Coupon> getAll(Context context) {
        SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
        List<Coupon> coupons= dbHelper.getCoupons();
        return coupons;
    }

    /**
     * The order of this list decides which coupon Hotel.populateCachedItemsForList keeps per
     * category, since it keeps the first one it sees for each category id.
     */
    public static List<Coupon> getAllOrderByMinPriceAsc(Context context) {
        SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
        List<Coupon> coupons = dbHelper.getCouponsOrderByMinPriceAsc();
        return coupons;
    }


    /**
     * The ids list goes to the helper unchanged; this method adds no check for a null or empty
     * list.
     */
    public static List<Coupon> getAllForCategoryIds(Context context, List<Integer> ids) {
        SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
        List<Coupon> coupons= dbHelper.getCouponsForCategoryIds(ids);
        return coupons;
    }

    /**
     * Counterpart of getAllForCategoryIds that returns only the count, as a long.
     */
    public static long getCountForCategoryIds(Context context, List<Integer> ids) {
        SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
        long count = dbHelper.getCouponCountForCategoryIds(ids);
        return count;
    }

    /**
     * Returns null when the helper throws (after printing the stack trace), so callers must handle
     * null as well as whatever the helper returns when there are no coupons.
     */
    public static Coupon getFirst(Context context) {
        Coupon coupon = null;

        try {
            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
            coupon = dbHelper.getFirstCoupon();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return coupon;
    }

    /**
     * Passes the hash string to the helper and returns its count; there is no catch, so failures
     * propagate.
     */
    public static long getCountForHash(Context context, String hash) {
        SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
        long count = dbHelper.getCouponCountForHash(hash);
        return count;
    }

    /**
     * Removal runs entirely inside the helper; nothing here rebuilds cached lists such as Hotel's
     * cachedItemsForList, so a caller that needs fresh lists must rebuild them.
     */
    public static void deleteAllWithWrongHashes(Context context) {
        SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(context);
        dbHelper.deleteCouponsWithWrongHashes();
    }
}
