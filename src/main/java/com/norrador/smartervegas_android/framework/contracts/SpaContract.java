/*
 * Names the spas table and its columns as constants in the nested SpaEntry so all code touching
 * spa rows uses one spelling of each name. The outer class has a private constructor and only
 * scopes the entry; there is no state or logic. After the snake_case id, category_id and
 * block_hash columns, every name is camelCase. The columns cover three facilities side by side,
 * spa, salon and gym, each with its own hours, phone, contact-email and minimum-age columns.
 */
package com.norrador.smartervegas_android.framework.contracts;

import android.provider.BaseColumns;

/**
 * Constant values for Spa table, columns within and any queries to apply to the table.
 */
public class SpaContract {
    private SpaContract() {}

    public static abstract class SpaEntry implements BaseColumns {
        public static final String TABLE_NAME = "spas";
        public static final String COLUMN_NAME_ID = "_ID";
        public static final String COLUMN_NAME_CATEGORY_ID = "category_id";
        public static final String COLUMN_NAME_BLOCK_HASH = "block_hash";
        public static final String COLUMN_NAME_HOTEL_GUESTS_ONLY = "hotelGuestsOnly";
        public static final String COLUMN_NAME_HAS_SPA = "hasSpa";
        public static final String COLUMN_NAME_HAS_DINING_OPTIONS = "hasDiningOptions";
        public static final String COLUMN_NAME_HAS_STEAM_ROOM = "hasSteamRoom";
        public static final String COLUMN_NAME_HAS_DRY_SAUNA = "hasDrySauna";
        public static final String COLUMN_NAME_HAS_WET_SAUNA = "hasWetSauna";
        public static final String COLUMN_NAME_HAS_RELAXATION_AREA = "hasRelaxationArea";
        public static final String COLUMN_NAME_HAS_WHIRLPOOLS = "hasWhirlpools";
        public static final String COLUMN_NAME_HAS_SALT_ROOM = "hasSaltRoom";
        /**
         * numOfTreatmentRooms is the only num-prefixed column in this entry, sitting among the
         * has-prefixed flags.
         */
        public static final String COLUMN_NAME_NUM_OF_TREATMENT_ROOMS = "numOfTreatmentRooms";
        public static final String COLUMN_NAME_HAS_FACIAL_TREATMENTS = "hasFacialTreatments";
        public static final String COLUMN_NAME_HAS_BODY_CARE_TREATMENTS = "hasBodyCareTreatments";
        public static final String COLUMN_NAME_HAS_WAXING = "hasWaxing";
        public static final String COLUMN_NAME_HAS_MANICURES_PEDICURES = "hasManicuresPedicures";
        public static final String COLUMN_NAME_HAS_COUPLES_TREATMENTS = "hasCouplesTreatments";
        public static final String COLUMN_NAME_HAS_TANNING = "hasTanning";
        public static final String COLUMN_NAME_HAS_PRIVATE_POOL = "hasPrivatePool";
        public static final String COLUMN_NAME_HAS_BRIDAL_SERVICES = "hasBridalServices";
        public static final String COLUMN_NAME_SPECIALITY_TREATMENTS = "specialityTreatments";
        public static final String COLUMN_NAME_PASS_PRICE = "passPrice";
        public static final String COLUMN_NAME_CANCELLATION_POLICY = "cancellationPolicy";
        /**
         * salonHours and spaHours sit together here, while gymHours is the last column of the
         * entry.
         */
        public static final String COLUMN_NAME_SALON_HOURS = "salonHours";
        public static final String COLUMN_NAME_SPA_HOURS = "spaHours";
        public static final String COLUMN_NAME_HAS_SALON = "hasSalon";
        public static final String COLUMN_NAME_HAS_GYM = "hasGym";
        public static final String COLUMN_NAME_HAS_MENS_SERVICES = "hasMensServices";
        public static final String COLUMN_NAME_HAS_CO_ED_AREA = "hasCoEdArea";
        public static final String COLUMN_NAME_HAS_MAKEUP_SERVICES = "hasMakeupServices";
        public static final String COLUMN_NAME_ATMOSPHERE = "atmosphere";
        public static final String COLUMN_NAME_SERVICE_CHARGE = "serviceCharge";
        public static final String COLUMN_NAME_GYM_FACILITIES = "gymFacilities";
        public static final String COLUMN_NAME_ADDITIONAL_AMENITIES = "additionalAmenities";
        public static final String COLUMN_NAME_GYM_CLASSES = "gymClasses";
        public static final String COLUMN_NAME_SPECIAL_FACILITIES = "specialFacilities";
        public static final String COLUMN_NAME_REVIEW = "review";
        /**
         * location is also a pools column; officialWebsiteUrl is camelCase here, whereas
         * category_items has an official_website_url column.
         */
        public static final String COLUMN_NAME_OFFICIAL_WEBSITE_URL = "officialWebsiteUrl";
        public static final String COLUMN_NAME_LOCATION = "location";
        /**
         * Spa contact columns use a spa prefix with Phone, Url and ContactEmail; the salon and gym
         * groups below repeat the pattern, but the gym phone column is gymPhoneNumber, not
         * gymPhone.
         */
        public static final String COLUMN_NAME_SPA_PHONE = "spaPhone";
        public static final String COLUMN_NAME_SPA_URL = "spaUrl";
        public static final String COLUMN_NAME_SPA_CONTACT_EMAIL = "spaContactEmail";
        public static final String COLUMN_NAME_SPA_MIN_AGE = "spaMinAge";
        public static final String COLUMN_NAME_SALON_PHONE = "salonPhone";
        public static final String COLUMN_NAME_SALON_CONTACT_EMAIL = "salonContactEmail";
        public static final String COLUMN_NAME_SALON_MIN_AGE = "salonMinAge";
        /**
         * gymMenuLink has no salon or spa equivalent among these columns.
         */
        public static final String COLUMN_NAME_GYM_MENU_LINK = "gymMenuLink";
        public static final String COLUMN_NAME_GYM_OFFICIAL_WEBSITE_LINK = "gymOfficialWebsiteLink";
        public static final String COLUMN_NAME_GYM_PHONE_NUMBER = "gymPhoneNumber";
        public static final String COLUMN_NAME_GYM_CONTACT_EMAIL = "gymContactEmail";
        public static final String COLUMN_NAME_GYM_MIN_AGE = "gymMinAge";
        /**
         * salonOfficialWebsiteLink sits apart from the other salon columns, next to the gym group.
         */
        public static final String COLUMN_NAME_SALON_OFFICIAL_WEBSITE_LINK = "salonOfficialWebsiteLink";
        /**
         * sqft uses the same name as the rooms floor-area column.
         */
        public static final String COLUMN_NAME_SQFT = "sqft";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_SALON_URL = "salonUrl";
        public static final String COLUMN_NAME_GYM_HOURS = "gymHours";
    }
}
