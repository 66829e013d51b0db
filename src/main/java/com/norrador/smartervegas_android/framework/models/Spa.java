/*
 * Holds one spa's descriptive record (contact details, hours, age limits, prices and amenity
 * flags) as plain fields with getters and setters, and reaches storage through the
 * SmarterVegasDbHelper singleton. Unlike Show or Stadium it does not extend CategoryItem; it is
 * tied to a category only through its categoryId field, which getForCategoryId uses as the lookup
 * key. The two static loaders catch every exception, print it and return null, while
 * deleteAllWithWrongHashes lets exceptions reach the caller.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;

import java.util.List;

public class Spa {
    /**
     * Record id, separate from categoryId; no lookup in this class goes through it.
     */
    private int id;
    /**
     * String this class only stores and returns; no method here reads or compares it.
     */
    private String blockHash;
    /**
     * Key that getForCategoryId passes to the database helper to find this record.
     */
    private int categoryId;
    private String name;
    private String additionalAmenities;
    private String atmosphere;
    private String cancellationPolicy;
    /**
     * Ages, prices, hours, square footage and similar values are kept as text, so this class does
     * no parsing, range checks or formatting; whatever string was stored comes back unchanged, or
     * null if it was never set.
     */
    private String gymMinAge;
    /**
     * Stored as a string rather than a boolean, so this class does not restrict it to two states.
     */
    private String hotelGuestsOnly;
    private String location;
    private String officialWebsiteUrl;
    private String passPrice;
    private String salonHours;
    private String salonMinAge;
    private String salonPhone;
    private String salonUrl;
    private String serviceCharge;
    private String spaHours;
    private String spaMinAge;
    private String spaPhone;
    private String spaUrl;
    private String specialFacilities;
    private String specialityTreatments;
    private String sqft;
    
    /**
     * Amenity flags default to false, so any flag that was never set reads as absent.
     */
    private boolean hasBodyCareTreatments;
    private boolean hasBridalServices;
    private boolean hasCoEdArea;
    private boolean hasCouplesTreatments;
    private boolean hasDiningOptions;
    private boolean hasDrySauna;
    private boolean hasFacialTreatments;
    private boolean hasGym;
    private boolean hasMakeupServices;
    private boolean hasManicuresPedicures;
    private boolean hasMensServices;
    private boolean hasPrivatePool;
    private boolean hasRelaxationArea;
    private boolean hasSalon;
    private boolean hasSaltRoom;
    private boolean hasSpa;
    private boolean hasSteamRoom;
    private boolean hasTanning;
    private boolean hasWaxing;
    private boolean hasWetSauna;
    private boolean hasWhirlpools;
    
    private String review;
    private String gymPhoneNumber;
    private String gymHours;
    
    /**
     * Link fields for the salon and gym are plain strings kept apart from officialWebsiteUrl,
     * salonUrl and spaUrl; nothing here checks that they are well-formed.
     */
    private String salonOfficialWebsiteLink;
    private String gymOfficialWebsiteLink;
    private String gymMenuLink;
    
    /**
     * One contact email per facility (spa, salon, gym), each null until its setter is called.
     */
    private String spaContactEmail;
    private String salonContactEmail;
    private String gymContactEmail;
    
    /**
     * Free-text gym descriptions, stored and returned as given.
     */
    private String gymFacilities;
    private String gymClasses;
    
    /**
     * Plain int, so an unset count reads as 0 rather than null.
     */
    private int numOfTreatmentRooms;
    
    public String getBlockHash() {
        return blockHash;
    }
    
    /**
     * Setters store values exactly as passed, with no trimming, validation or null check; the same
     * holds for every setter in this class.
     */
    public void setBlockHash(String blockHash) {
        this.blockHash = blockHash;
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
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
    
    public String getAdditionalAmenities() {
        return additionalAmenities;
    }
    
    public void setAdditionalAmenities(String additionalAmenities) {
        this.additionalAmenities = additionalAmenities;
    }
    
    public String getAtmosphere() {
        return atmosphere;
    }
    
    public void setAtmosphere(String atmosphere) {
        this.atmosphere = atmosphere;
    }
    
    public String getCancellationPolicy() {
        return cancellationPolicy;
    }
    
    public void setCancellationPolicy(String cancellationPolicy) {
        this.cancellationPolicy = cancellationPolicy;
    }
    
    public String getGymMinAge() {
        return gymMinAge;
    }
    
    public void setGymMinAge(String gymMinAge) {
        this.gymMinAge = gymMinAge;
    }
    
    public String getHotelGuestsOnly() {
        return hotelGuestsOnly;
    }
    
    public void setHotelGuestsOnly(String hotelGuestsOnly) {
        this.hotelGuestsOnly = hotelGuestsOnly;
    }
    
    public String getLocation() {
        return location;
    }
    
    public void setLocation(String location) {
        this.location = location;
    }
    
    public String getOfficialWebsiteUrl() {
        return officialWebsiteUrl;
    }
    
    public void setOfficialWebsiteUrl(String officialWebsiteUrl) {
        this.officialWebsiteUrl = officialWebsiteUrl;
    }
    
    public String getPassPrice() {
        return passPrice;
    }
    
    public void setPassPrice(String passPrice) {
        this.passPrice = passPrice;
    }
    
    public String getSalonHours() {
        return salonHours;
    }
    
    public void setSalonHours(String salonHours) {
        this.salonHours = salonHours;
    }
    
    public String getSalonMinAge() {
        return salonMinAge;
    }
    
    public void setSalonMinAge(String salonMinAge) {
        this.salonMinAge = salonMinAge;
    }
    
    public String getSalonPhone() {
        return salonPhone;
    }
    
    public void setSalonPhone(String salonPhone) {
        this.salonPhone = salonPhone;
    }
    
    public String getSalonUrl() {
        return salonUrl;
    }
    
    public void setSalonUrl(String salonUrl) {
        this.salonUrl = salonUrl;
    }
    
    public String getServiceCharge() {
        return serviceCharge;
    }
    
    public void setServiceCharge(String serviceCharge) {
        this.serviceCharge = serviceCharge;
    }
    
    public String getSpaHours() {
        return spaHours;
    }
    
    public void setSpaHours(String spaHours) {
        this.spaHours = spaHours;
    }
    
    public String getSpaMinAge() {
        return spaMinAge;
    }
    
    public void setSpaMinAge(String spaMinAge) {
        this.spaMinAge = spaMinAge;
    }
    
    public String getSpaPhone() {
        return spaPhone;
    }
    
    public void setSpaPhone(String spaPhone) {
        this.spaPhone = spaPhone;
    }
    
    public String getSpaUrl() {
        return spaUrl;
    }
    
    public void setSpaUrl(String spaUrl) {
        this.spaUrl = spaUrl;
    }
    
    public String getSpecialFacilities() {
        return specialFacilities;
    }
    
    public void setSpecialFacilities(String specialFacilities) {
        this.specialFacilities = specialFacilities;
    }
    
    public String getSpecialityTreatments() {
        return specialityTreatments;
    }
    
    public void setSpecialityTreatments(String specialityTreatments) {
        this.specialityTreatments = specialityTreatments;
    }
    
    public String getSqft() {
        return sqft;
    }
    
    public void setSqft(String sqft) {
        this.sqft = sqft;
    }
    
    public String getReview() {
        return review;
    }
    
    public void setReview(String review) {
        this.review = review;
    }
    
    public String getGymPhoneNumber() {
        return gymPhoneNumber;
    }
    
    public void setGymPhoneNumber(String gymPhoneNumber) {
        this.gymPhoneNumber = gymPhoneNumber;
    }
    
    public String getGymHours() {
        return gymHours;
    }
    
    public void setGymHours(String gymHours) {
        this.gymHours = gymHours;
    }
    
    public String getSalonOfficialWebsiteLink() {
        return salonOfficialWebsiteLink;
    }
    
    public void setSalonOfficialWebsiteLink(String salonOfficialWebsiteLink) {
        this.salonOfficialWebsiteLink = salonOfficialWebsiteLink;
    }
    
    public String getGymOfficialWebsiteLink() {
        return gymOfficialWebsiteLink;
    }
    
    public void setGymOfficialWebsiteLink(String gymOfficialWebsiteLink) {
        this.gymOfficialWebsiteLink = gymOfficialWebsiteLink;
    }
    
    public String getGymMenuLink() {
        return gymMenuLink;
    }
    
    public void setGymMenuLink(String gymMenuLink) {
        this.gymMenuLink = gymMenuLink;
    }
    
    public String getSpaContactEmail() {
        return spaContactEmail;
    }
    
    public void setSpaContactEmail(String spaContactEmail) {
        this.spaContactEmail = spaContactEmail;
    }
    
    public String getSalonContactEmail() {
        return salonContactEmail;
    }
    
    public void setSalonContactEmail(String salonContactEmail) {
        this.salonContactEmail = salonContactEmail;
    }
    
    public String getGymContactEmail() {
        return gymContactEmail;
    }
    
    public void setGymContactEmail(String gymContactEmail) {
        this.gymContactEmail = gymContactEmail;
    }
    
    public String getGymFacilities() {
        return gymFacilities;
    }
    
    public void setGymFacilities(String gymFacilities) {
        this.gymFacilities = gymFacilities;
    }
    
    public String getGymClasses() {
        return gymClasses;
    }
    
    public void setGymClasses(String gymClasses) {
        this.gymClasses = gymClasses;
    }
    
    public int getNumOfTreatmentRooms() {
        return numOfTreatmentRooms;
    }
    
    /**
     * Accepts any int, including negative values.
     */
    public void setNumOfTreatmentRooms(int numOfTreatmentRooms) {
        this.numOfTreatmentRooms = numOfTreatmentRooms;
    }
    
    /**
     * Flag getters use the hasX form rather than isX, and each has a matching setHasX setter.
     */
    public boolean hasBodyCareTreatments() {
        return hasBodyCareTreatments;
    }
    
    public void setHasBodyCareTreatments(boolean hasBodyCareTreatments) {
        this.hasBodyCareTreatments = hasBodyCareTreatments;
    }
    
    public boolean hasBridalServices() {
        return hasBridalServices;
    }
    
    public void setHasBridalServices(boolean hasBridalServices) {
        this.hasBridalServices = hasBridalServices;
    }
    
    public boolean hasCoEdArea() {
        return hasCoEdArea;
    }
    
    public void setHasCoEdArea(boolean hasCoEdArea) {
        this.hasCoEdArea = hasCoEdArea;
    }
    
    public boolean hasCouplesTreatments() {
        return hasCouplesTreatments;
    }
    
    public void setHasCouplesTreatments(boolean hasCouplesTreatments) {
        this.hasCouplesTreatments = hasCouplesTreatments;
    }
    
    public boolean hasDiningOptions() {
        return hasDiningOptions;
    }
    
    public void setHasDiningOptions(boolean hasDiningOptions) {
        this.hasDiningOptions = hasDiningOptions;
    }
    
    public boolean hasDrySauna() {
        return hasDrySauna;
    }
    
    public void setHasDrySauna(boolean hasDrySauna) {
        this.hasDrySauna = hasDrySauna;
    }
    
    public boolean hasFacialTreatments() {
        return hasFacialTreatments;
    }
    
    public void setHasFacialTreatments(boolean hasFacialTreatments) {
        this.hasFacialTreatments = hasFacialTreatments;
    }
    
    public boolean hasGym() {
        return hasGym;
    }
    
    public void setHasGym(boolean hasGym) {
        this.hasGym = hasGym;
    }
    
    public boolean hasMakeupServices() {
        return hasMakeupServices;
    }
    
    public void setHasMakeupServices(boolean hasMakeupServices) {
        this.hasMakeupServices = hasMakeupServices;
    }
    
    public boolean hasManicuresPedicures() {
        return hasManicuresPedicures;
    }
    
    public void setHasManicuresPedicures(boolean hasManicuresPedicures) {
        this.hasManicuresPedicures = hasManicuresPedicures;
    }
    
    public boolean hasMensServices() {
        return hasMensServices;
    }
    
    public void setHasMensServices(boolean hasMensServices) {
        this.hasMensServices = hasMensServices;
    }
    
    public boolean hasPrivatePool() {
        return hasPrivatePool;
    }
    
    public void setHasPrivatePool(boolean hasPrivatePool) {
        this.hasPrivatePool = hasPrivatePool;
    }
    
    public boolean hasRelaxationArea() {
        return hasRelaxationArea;
    }
    
    public void setHasRelaxationArea(boolean hasRelaxationArea) {
        this.hasRelaxationArea = hasRelaxationArea;
    }
    
    public boolean hasSalon() {
        return hasSalon;
    }
    
    public void setHasSalon(boolean hasSalon) {
        this.hasSalon = hasSalon;
    }
    
    public boolean hasSaltRoom() {
        return hasSaltRoom;
    }
    
    public void setHasSaltRoom(boolean hasSaltRoom) {
        this.hasSaltRoom = hasSaltRoom;
    }
    
    public boolean hasSpa() {
        return hasSpa;
    }
    
    public void setHasSpa(boolean hasSpa) {
        this.hasSpa = hasSpa;
    }
    
    public boolean hasSteamRoom() {
        return hasSteamRoom;
    }
    
    public void setHasSteamRoom(boolean hasSteamRoom) {
        this.hasSteamRoom = hasSteamRoom;
    }
    
    public boolean hasTanning() {
        return hasTanning;
    }
    
    public void setHasTanning(boolean hasTanning) {
        this.hasTanning = hasTanning;
    }
    
    public boolean hasWaxing() {
        return hasWaxing;
    }
    
    public void setHasWaxing(boolean hasWaxing) {
        this.hasWaxing = hasWaxing;
    }
    
    public boolean hasWetSauna() {
        return hasWetSauna;
    }
    
    public void setHasWetSauna(boolean hasWetSauna) {
        this.hasWetSauna = hasWetSauna;
    }
    
    public boolean hasWhirlpools() {
        return hasWhirlpools;
    }
    
    public void setHasWhirlpools(boolean hasWhirlpools) {
        this.hasWhirlpools = hasWhirlpools;
    }
    
    /**
     * Returns the helper's record for the category id; any exception is printed and swallowed,
     * leaving null. Callers therefore get null on failure and cannot tell it apart from a null
     * returned by the helper itself.
     */
    public static Spa getForCategoryId(Context context, int categoryId) {
        Spa spa = null;
        
        try {
            spa = SmarterVegasDbHelper.getInstance(context).getSpaForCategoryId(
                categoryId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return spa;
    }
    
    /**
     * Same pattern as getForCategoryId: returns the helper's list, or null if it throws, so a
     * caller iterating the result needs a null check.
     */
    public static List<Spa> getAll(Context context) {
        List<Spa> spas = null;
        
        try {
            spas = SmarterVegasDbHelper.getInstance(context).getSpas();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return spas;
    }
    
    /**
     * There is no try block here, so any exception from the helper reaches the caller, unlike the
     * two loaders above.
     */
    public static void deleteAllWithWrongHashes(Context context) {
        SmarterVegasDbHelper.getInstance(context).deleteSpasWithWrongHashes();
    }
}
