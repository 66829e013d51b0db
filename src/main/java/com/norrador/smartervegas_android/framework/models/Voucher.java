/*
 * Voucher holds one offer's fields plus checks that combine those fields with the clock and with
 * per-user state read from UserManager2 (sold-out voucher ids and geo-region event dates).
 * Instances come back from SmarterVegasDbHelper through the static lookups at the end, each of
 * which fetches the helper singleton for the given Context and forwards to it. isExpired,
 * isSoldOut, hasBeenRegionUnlocked and isScheduledNow each answer one availability question and
 * read the current time or user state on every call, so their answers can change between calls.
 * The two sort helpers return reordered copies and leave the caller's list untouched.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;
import android.util.Pair;

import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.managers.UserManager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Voucher {
    private String blockHash;
    private boolean isPartial;
    private String voucherId;
    private String missionId;
    private double origPrice;
    private double price;
    private double priceCredit;
    private String priceCreditType;
    private String savingsText;
    private String savingsTextShort;
    private Date startDate;
    private Date buyBefore;
    private String status;
    private Date expiration;
    private String title;
    private String url;
    private String merchantName;
    private String actionUrl;
    private String description;
    private String descriptionHtml;
    private String finePrint;
    private String finePrintHtml;
    private String freeText;
    private boolean showsBanner;
    private boolean showsBannerPrice;
    private String bannerAction;
    private String bannerLabel;
    private String bannerCondensed;
    private String bannerCondensedLabel;
    private String address;
    private double latitude;
    private double longitude;
    private String phone;
    private String banner;
    private String priceLabelHtml;
    private String purchaseButtonTextOverride;
    /**
     * Starts as an empty list and has no setter, so addImage can append without a null check and
     * the list is only ever replaced by clearing it in place.
     */
    private List<String> images = new ArrayList<>();
    private int sectionId;
    private int categoryId;
    private int bannerPriority;
    private int priority;
    /**
     * Each entry is compared with Utils.DateUtils.getDayOfWeekPST in isScheduledNow, so the values
     * must use that method's day numbering.
     */
    private List<Integer> scheduleWeekdays = new ArrayList<>();
    private String scheduleType;
    private boolean allowsAnonymous;
    private boolean hasSchedule;
    private boolean isRegionHidden;
    private boolean isPurchaseButtonDisabled;
    private boolean isRegionLocked;
    private List<String> regions = new ArrayList<>();
    /**
     * These are read only by the "weekday" branch of isScheduledNow, which compares them as ints,
     * so both must be non-null whenever scheduleType is "weekday"; 0 for both marks an all-day
     * schedule.
     */
    private Integer scheduleWeekdaysFrom;
    private Integer scheduleWeekdaysTo;
    /**
     * Each pair is a from/to window checked by isScheduledNow with from inclusive and to
     * exclusive; both dates must be non-null because the check calls getTime on each.
     */
    private List<Pair<Date, Date>> scheduleAbsoluteDates = new ArrayList<>();

    // Local
    private CategoryItem categoryItem;

    // Getters and setters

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

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getBannerCondensed() {
        return bannerCondensed;
    }

    public void setBannerCondensed(String bannerCondensed) {
        this.bannerCondensed = bannerCondensed;
    }

    public int getBannerPriority() {
        return bannerPriority;
    }

    public void setBannerPriority(int bannerPriority) {
        this.bannerPriority = bannerPriority;
    }

    public String getBannerAction() {
        return bannerAction;
    }

    public void setBannerAction(String bannerAction) {
        this.bannerAction = bannerAction;
    }

    public String getBannerLabel() {
        return bannerLabel;
    }

    public void setBannerLabel(String bannerLabel) {
        this.bannerLabel = bannerLabel;
    }

    public String getBannerCondensedLabel() {
        return bannerCondensedLabel;
    }

    public void setBannerCondensedLabel(String bannerCondensedLabel) {
        this.bannerCondensedLabel = bannerCondensedLabel;
    }

    public Date getBuyBefore() {
        return buyBefore;
    }

    public void setBuyBefore(Date buyBefore) {
        this.buyBefore = buyBefore;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public String getFinePrint() {
        return finePrint;
    }

    public void setFinePrint(String finePrint) {
        this.finePrint = finePrint;
    }

    public String getFinePrintHtml() {
        return finePrintHtml;
    }

    public void setFinePrintHtml(String finePrintHtml) {
        this.finePrintHtml = finePrintHtml;
    }

    public String getFreeText() {
        return freeText;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    /**
     * Returns the field itself rather than a copy, so changes a caller makes to the returned list
     * change this voucher's images.
     */
    public List<String> getImages() {
        return images;
    }

    public void addImage(String image) {
        this.images.add(image);
    }

    /**
     * Empties the existing list object, so any list reference obtained earlier from getImages also
     * becomes empty.
     */
    public void deleteImages() {
        if(this.images != null)
            this.images.clear();
    }

    public boolean isRegionHidden() {
        return isRegionHidden;
    }

    public void setRegionHidden(boolean regionHidden) {
        isRegionHidden = regionHidden;
    }

    public boolean isRegionLocked() {
        return isRegionLocked;
    }

    public void setRegionLocked(boolean regionLocked) {
        isRegionLocked = regionLocked;
    }

    public boolean isPurchaseButtonDisabled() {
        return isPurchaseButtonDisabled;
    }

    public void setPurchaseButtonDisabled(boolean purchaseButtonDisabled) {
        isPurchaseButtonDisabled = purchaseButtonDisabled;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMissionId() {
        return missionId;
    }

    public void setMissionId(String missionId) {
        this.missionId = missionId;
    }

    public double getOrigPrice() {
        return origPrice;
    }

    public void setOrigPrice(double origPrice) {
        this.origPrice = origPrice;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPriceCredit() {
        return priceCredit;
    }

    public void setPriceCredit(double priceCredit) {
        this.priceCredit = priceCredit;
    }

    public String getPriceCreditType() {
        return priceCreditType;
    }

    public void setPriceCreditType(String priceCreditType) {
        this.priceCreditType = priceCreditType;
    }

    public String getPriceLabelHtml() {
        return priceLabelHtml;
    }

    public void setPriceLabelHtml(String priceLabelHtml) {
        this.priceLabelHtml = priceLabelHtml;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPurchaseButtonTextOverride() {
        return purchaseButtonTextOverride;
    }

    public void setPurchaseButtonTextOverride(String purchaseButtonTextOverride) {
        this.purchaseButtonTextOverride = purchaseButtonTextOverride;
    }

    /**
     * Returns the live list that hasBeenRegionUnlocked reads; an empty list makes that check pass
     * for every user.
     */
    public List<String> getRegions() {
        return regions;
    }

    public void addRegion(String region) {
        this.regions.add(region);
    }

    /**
     * Clears in place like deleteImages, which turns hasBeenRegionUnlocked into an unconditional
     * true.
     */
    public void deleteRegions() {
        if(this.regions != null)
            this.regions.clear();
    }

    public String getSavingsText() {
        return savingsText;
    }

    public void setSavingsText(String savingsText) {
        this.savingsText = savingsText;
    }

    public String getSavingsTextShort() {
        return savingsTextShort;
    }

    public void setSavingsTextShort(String savingsTextShort) {
        this.savingsTextShort = savingsTextShort;
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public boolean getShowsBanner() {
        return showsBanner;
    }

    public void setShowsBanner(boolean showsBanner) {
        this.showsBanner = showsBanner;
    }

    public boolean getShowsBannerPrice() {
        return showsBannerPrice;
    }

    public void setShowsBannerPrice(boolean showsBannerPrice) {
        this.showsBannerPrice = showsBannerPrice;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public boolean getAllowsAnonymous() {
        return allowsAnonymous;
    }

    public void setAllowsAnonymous(boolean allowsAnonymous) {
        this.allowsAnonymous = allowsAnonymous;
    }

    public boolean isHasSchedule() {
        return hasSchedule;
    }

    public void setHasSchedule(boolean hasSchedule) {
        this.hasSchedule = hasSchedule;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public List<Integer> getScheduleWeekdays() {
        return scheduleWeekdays;
    }

    public void addScheduleWeekday(Integer scheduleWeekday) {
        this.scheduleWeekdays.add(scheduleWeekday);
    }

    /**
     * Clears in place; with no weekdays left, a "weekday" schedule never matches and
     * isScheduledNow returns false.
     */
    public void deleteScheduleWeekday() {
        if(this.scheduleWeekdays != null)
            this.scheduleWeekdays.clear();
    }

    public Integer getScheduleWeekdaysFrom() {
        return scheduleWeekdaysFrom;
    }

    public void setScheduleWeekdaysFrom(Integer scheduleWeekdaysFrom) {
        this.scheduleWeekdaysFrom = scheduleWeekdaysFrom;
    }

    public Integer getScheduleWeekdaysTo() {
        return scheduleWeekdaysTo;
    }

    public void setScheduleWeekdaysTo(Integer scheduleWeekdaysTo) {
        this.scheduleWeekdaysTo = scheduleWeekdaysTo;
    }

    /**
     * The live pair list is returned, so additions through it also count in isScheduledNow.
     */
    public List<Pair<Date, Date>> getScheduleAbsoluteDates() {
        return this.scheduleAbsoluteDates;
    }

    public void addScheduleAbsoluteDates(Date from, Date to) {
        this.scheduleAbsoluteDates.add(new Pair<>(from, to));
    }

    public void deleteScheduleAbsoluteDates() {
        if(this.scheduleAbsoluteDates != null)
            this.scheduleAbsoluteDates.clear();
    }

    // Derived

    public CategoryItem getCategoryItem() {
        return categoryItem;
    }

    public void setCategoryItem(CategoryItem categoryItem) {
        this.categoryItem = categoryItem;
    }

    /**
     * Either deadline alone is enough: a voucher whose expiration is still ahead but whose
     * buyBefore has passed counts as expired. A null date is skipped rather than treated as
     * passed, so with both null the result is false. The comparison is strict, so a deadline equal
     * to the current millisecond is not yet expired.
     */
    public boolean isExpired() {
        long now = new Date().getTime();
        if (this.expiration != null && this.expiration.getTime() < now)
            return true;
        else if (this.buyBefore != null && this.buyBefore.getTime() < now)
            return true;
        return false;
    }

    /**
     * Scans the sold-out ids from UserManager2 on every call, so the cost grows with that list.
     * The comparison calls equals on each stored id, so a voucher with a null voucherId never
     * matches and reads as not sold out.
     */
    public boolean isSoldOut() {
        for(String x : UserManager2.getSoldOutVouchersIds())
            if(x.equals(this.voucherId))
                return true;
        return false;
    }

    /**
     * A voucher with no regions counts as unlocked. If it has regions but the user-event map is
     * missing, it counts as locked. Otherwise one qualifying region is enough: its event date must
     * be strictly after this voucher's startDate. For example, with regions A and B, startDate at
     * noon and an event for B at 1 pm, the loop skips A if it has no entry and returns true at B.
     * An event exactly at startDate does not count.
     */
    public boolean hasBeenRegionUnlocked() {
        List<String> regions = getRegions();
        if (regions == null || regions.size() == 0)
            return true;

        HashMap<String, Date> regionEvents = UserManager2.getGeoRegionEventsHashMap();
        if(regionEvents == null) return false;

        for (String region : regions) {
            if (regionEvents.containsKey(region)) {
                Date geoRegionEventDate = regionEvents.get(region);
                // startDate must be set for vouchers that carry regions, since it is the argument
                // to after.
                if (geoRegionEventDate.after(this.startDate))
                    return true;
            }
        }

        return false;
    }


    /**
     * Vouchers without a schedule are always available. When hasSchedule is true, scheduleType
     * must be non-null because equals is called on it. A type other than "weekday" or "absolute"
     * also counts as available.
     */
    public boolean isScheduledNow() {
        if(!isHasSchedule()) return true;

        if(getScheduleType().equals("weekday")) {
            // A from/to of 0/0 means the whole day
            boolean hasTimeSchedule = !(getScheduleWeekdaysFrom() == 0 && getScheduleWeekdaysTo() == 0);

            Date currentDate = new Date();
            // Both the weekday and the time of day are taken in PST from one Date instance, so
            // they describe the same instant.
            int currentWeekdayPST = Utils.DateUtils.getDayOfWeekPST(currentDate);
            for(Integer weekday : this.scheduleWeekdays) {
                // Comparing an Integer with an int unboxes the list entry, so this is a value
                // comparison and not a reference comparison.
                if(weekday != currentWeekdayPST) continue;

                if(!hasTimeSchedule) return true;

                // The window is half-open: a time equal to from passes and a time equal to to
                // fails. With from 0 and to 0 this line is never reached, because the all-day
                // return above fires first.
                int currentTimeOfDayPST = Utils.DateUtils.getTimeOfDayPST(currentDate);
                if(currentTimeOfDayPST >= getScheduleWeekdaysFrom() && currentTimeOfDayPST < getScheduleWeekdaysTo())
                    return true;

                // Only the first entry matching today's weekday is checked. If today is in the
                // list but outside the time window, the result is false without looking at later
                // duplicates of the same day.
                break;
            }

            return false;
        } else if(getScheduleType().equals("absolute")) {
            Date currentDate = new Date();
            // Any single window covering the current instant is enough; the order of the pairs
            // does not matter, and an empty list yields false.
            for(Pair<Date, Date> x : this.scheduleAbsoluteDates) {
                Date from = x.first;
                Date to = x.second;
                if(currentDate.getTime() >= from.getTime() && currentDate.getTime() < to.getTime())
                    return true;
            }

            return false;
        } else {
            return true;
        }
    }

    // Section sorting

    public static List<Voucher> sortVoucherByPriority(List<Voucher> list) {
        List<Voucher> vouchersNew = new ArrayList<>(list);
        Collections.sort(vouchersNew, new Comparator<Voucher>() {
            @Override
            public int compare(Voucher lhs, Voucher rhs) {
                if(lhs.getPriority() != rhs.getPriority())
                    return lhs.getPriority() > rhs.getPriority() ? -1 : 1;
                else
                    return lhs.getExpiration().compareTo(rhs.getExpiration());
            }
        });

        return vouchersNew;
    }

    /**
     * Same ordering as sortVoucherByPriority, but keyed on bannerPriority: higher values first,
     * ties broken by earlier expiration, which then must not be null.
     */
    public static List<Voucher> sortVoucherByBannerPriority(List<Voucher> list) {
        List<Voucher> vouchersNew = new ArrayList<>(list);
        Collections.sort(vouchersNew, new Comparator<Voucher>() {
            @Override
            public int compare(Voucher lhs, Voucher rhs) {
                if(lhs.getBannerPriority() != rhs.getBannerPriority())
                    return lhs.getBannerPriority() > rhs.getBannerPriority() ? -1 : 1;
                else
                    return lhs.getExpiration().compareTo(rhs.getExpiration());
            }
        });

        return vouchersNew;
    }

    /**
     * Each one-line lookup below fetches the SmarterVegasDbHelper singleton for the Context and
     * returns its result unchanged, with no extra filtering or sorting here.
     */
    public static List<Voucher> getAll(Context context) { return SmarterVegasDbHelper.getInstance(context).getValidVouchers(); }
    public static Voucher getForId(Context context, String id) { return SmarterVegasDbHelper.getInstance(context).getVoucherForId(id); }
    public static Voucher getValidAndActiveVoucherForSectionId(Context context, int sectionId) { return SmarterVegasDbHelper.getInstance(context).getValidAndActiveVoucherForSectionId(sectionId); }
    public static List<Voucher> getValidAndActiveBannerVouchersForSectionId(Context context, int sectionId) { return SmarterVegasDbHelper.getInstance(context).getValidAndActiveBannerVouchersForSectionId(sectionId); }
    public static List<Voucher> getAllValidForCategoryId(Context context, int categoryId) { return SmarterVegasDbHelper.getInstance(context).getValidVouchersForCategoryId(categoryId); }
    public static List<Voucher> getAllValidAndActiveForCategoryId(Context context, int categoryId) { return SmarterVegasDbHelper.getInstance(context).getValidAndActiveVouchersForCategoryId(categoryId); }
    public static long getValidAndActiveVoucherCountForCategoryIds(Context context, List<Integer> categoryIds) { return SmarterVegasDbHelper.getInstance(context).getValidAndActiveVoucherCountForCategoryIds(categoryIds); }
    public static List<Voucher> getAllValidAndActive(Context context) { return SmarterVegasDbHelper.getInstance(context).getValidAndActiveVouchers(); }
    public static List<Voucher> getAllForIds(Context context, List<String> voucherIds) { return SmarterVegasDbHelper.getInstance(context).getVouchersForIds(voucherIds); }

    /**
     * Looks up claimed instances by this voucher's id, so a voucher whose voucherId is unset has
     * nothing to match against.
     */
    public List<VoucherInstance> getAllInstancesClaimed(Context context) {
        return SmarterVegasDbHelper.getInstance(context).getValidVoucherInstancesForVoucherId(this.voucherId);
    }

    /**
     * Builds an index by voucherId from getAll. If two vouchers share an id, the later one in the
     * list replaces the earlier one.
     */
    public static HashMap<String, Voucher> getAllHashMap(Context context) {
        List<Voucher> vouchersAll = getAll(context);
        HashMap<String, Voucher> hashMap = new HashMap<>();
        for(Voucher x : vouchersAll)
            hashMap.put(x.voucherId, x);
        return hashMap;
    }

    /**
     * Any exception from the helper is printed and turned into null, so callers must handle null
     * both when no voucher exists and when the query fails.
     */
    public static Voucher getFirst(Context context) {
        try {
            return SmarterVegasDbHelper.getInstance(context).getFirstVoucher();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A failure is reported as 0, the same value as no matches, so callers cannot tell an error
     * from an empty result.
     */
    public static long getCountForHash(Context context, String hash) {
        try {
            return SmarterVegasDbHelper.getInstance(context).getVoucherCountForHash(hash);
        } catch(Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Forwards straight to the database helper; which rows count as having a wrong hash is decided
     * there and not in this class.
     */
    public static void deleteAllWithWrongHashes(Context context) {
        SmarterVegasDbHelper.getInstance(context).deleteVouchersWithWrongHashes();
    }

}
