/*
 * Names the pools table and its columns as constants in the nested PoolEntry, so code reading or
 * writing pool rows shares one spelling of each name. The outer class cannot be instantiated and
 * only scopes the entry. The id, category_id and block_hash columns follow the snake_case used
 * across the other contracts, while the remaining pool detail columns use camelCase, so a stored
 * name must be copied from its constant rather than derived from the constant's identifier.
 */
package com.norrador.smartervegas_android.framework.contracts;

import android.provider.BaseColumns;

/**
 * Constant values for Pool table, columns within and any queries to apply to the table.
 */
public class PoolContract {
    private PoolContract() {}

    public static abstract class PoolEntry implements BaseColumns {
        public static final String TABLE_NAME = "pools";
        public static final String COLUMN_NAME_ID = "_ID";
        /**
         * category_id uses the same name as in the coupons, rooms, spas and vouchers tables.
         */
        public static final String COLUMN_NAME_CATEGORY_ID = "category_id";
        public static final String COLUMN_NAME_BLOCK_HASH = "block_hash";
        /**
         * From here on the stored names are camelCase: COLUMN_NAME_NUM_OF_POOLS maps to
         * numOfPools, not num_of_pools.
         */
        public static final String COLUMN_NAME_NUM_OF_POOLS = "numOfPools";
        public static final String COLUMN_NAME_NUM_OF_JACUZZIS = "numOfJacuzzis";
        public static final String COLUMN_NAME_POOL_HOURS = "poolHours";
        public static final String COLUMN_NAME_ACCESS = "access";
        public static final String COLUMN_NAME_POOL_CLUB = "poolClub";
        public static final String COLUMN_NAME_POOL_CLUB_ADMISSION = "poolClubAdmission";
        public static final String COLUMN_NAME_DAYBEDS_BOOKING_LINK = "daybedsBookingLink";
        public static final String COLUMN_NAME_EVENTS_BOOKING_LINK = "eventsBookingLink";
        public static final String COLUMN_NAME_CABANAS_BOOKING_LINK = "cabanasBookingLink";
        public static final String COLUMN_NAME_ADULT_ONLY_AREA = "adultOnlyArea";
        public static final String COLUMN_NAME_CHAIR_AND_CHAISES = "chairAndChaises";
        public static final String COLUMN_NAME_CABANAS = "cabanas";
        public static final String COLUMN_NAME_SIZE_OF_POOL_AREA = "sizeOfPoolArea";
        public static final String COLUMN_NAME_AMENITIES = "amenities";
        public static final String COLUMN_NAME_FOOD_SERVICES = "foodServices";
        public static final String COLUMN_NAME_TOWEL_SERVICE = "towelService";
        public static final String COLUMN_NAME_POOLSIDE_WIFI = "poolsideWifi";
        public static final String COLUMN_NAME_TOY_RENTAL = "toyRental";
        public static final String COLUMN_NAME_VIBE_ENERGY_CROWD = "vibeEnergyCrowd";
        public static final String COLUMN_NAME_REVIEW = "review";
        public static final String COLUMN_NAME_FAMILY_FRIENDLY = "familyFriendly";
        public static final String COLUMN_NAME_INDOOR_OUTDOOR = "indoorOutdoor";
        public static final String COLUMN_NAME_TOPLESS_SUNBATHING_AREA = "toplessSunbathingArea";
        public static final String COLUMN_NAME_POOL_OFFICIAL_WEBSITE = "poolOfficialWebsite";
        public static final String COLUMN_NAME_PHONE = "phone";
        public static final String COLUMN_NAME_LANDSCAPE = "landscape";
        public static final String COLUMN_NAME_HEATED = "heated";
        public static final String COLUMN_NAME_DEPTH = "depth";
        public static final String COLUMN_NAME_WATER_FEATURES = "waterFeatures";
        /**
         * images also names a column in the rooms and vouchers tables.
         */
        public static final String COLUMN_NAME_IMAGES = "images";
        public static final String COLUMN_NAME_HANDICAP_ACCESSIBLE = "handicapAccessible";
        /**
         * location also appears as a column name in the spas table.
         */
        public static final String COLUMN_NAME_LOCATION = "location";
    }
}
