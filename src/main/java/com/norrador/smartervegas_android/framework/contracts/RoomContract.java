/*
 * Names the rooms table and its columns as constants in the nested RoomEntry, giving every caller
 * one spelling per column. The private constructor keeps the outer class from being instantiated;
 * it only scopes the entry. As in the pool contract, the shared id, category_id and block_hash
 * names are snake_case and the room detail names are camelCase.
 */
package com.norrador.smartervegas_android.framework.contracts;

import android.provider.BaseColumns;

/**
 * Constant values for Room table, columns within and any queries to apply to the table.
 */
public class RoomContract {
    private RoomContract() {}

    public static abstract class RoomEntry implements BaseColumns {
        public static final String TABLE_NAME = "rooms";
        public static final String COLUMN_NAME_ID = "_ID";
        public static final String COLUMN_NAME_CATEGORY_ID = "category_id";
        public static final String COLUMN_NAME_BLOCK_HASH = "block_hash";
        /**
         * youtube_ids keeps snake_case and matches the column of the same name in category_items.
         */
        public static final String COLUMN_NAME_YOUTUBE_IDS = "youtube_ids";
        /**
         * Bedroom counts are split into a min and a max column, while bathrooms have a single
         * column.
         */
        public static final String COLUMN_NAME_NUM_OF_BEDROOMS_MIN = "numOfBedroomsMin";
        public static final String COLUMN_NAME_NUM_OF_BEDROOMS_MAX = "numOfBedroomsMax";
        public static final String COLUMN_NAME_NUM_OF_BATHROOMS = "numOfBathrooms";
        /**
         * Floor area has sqft plus separate fromSqft and toSqft columns; the spas table also uses
         * the name sqft.
         */
        public static final String COLUMN_NAME_SQFT = "sqft";
        public static final String COLUMN_NAME_FROM_SQFT = "fromSqft";
        public static final String COLUMN_NAME_TO_SQFT = "toSqft";
        public static final String COLUMN_NAME_IS_SUITE = "isSuite";
        public static final String COLUMN_NAME_NUM_OF_TVS = "numOfTVs";
        public static final String COLUMN_NAME_BED_TYPE = "bedType";
        public static final String COLUMN_NAME_SPECIAL_FEATURES = "specialFeatures";
        public static final String COLUMN_NAME_SMOKING = "smoking";
        public static final String COLUMN_NAME_INFO_URL = "infoUrl";
        public static final String COLUMN_NAME_IMAGES = "images";
        public static final String COLUMN_NAME_HAS_SOFA_BED = "hasSofaBed";
        public static final String COLUMN_NAME_HAS_BALCONY = "hasBalcony";
        public static final String COLUMN_NAME_HAS_KITCHEN = "hasKitchen";
        public static final String COLUMN_NAME_HAS_WET_BAR = "hasWetBar";
        public static final String COLUMN_NAME_HAS_FLOOR_TO_CEILING_WINDOW = "hasFloorToCeilingWindow";
        public static final String COLUMN_NAME_HAS_DESK_SPACE = "hasDeskSpace";
        public static final String COLUMN_NAME_HAS_WASHER_DRYER = "hasWasherDryer";
        public static final String COLUMN_NAME_HAS_MEETING_ROOM = "hasMeetingRoom";
        public static final String COLUMN_NAME_HAS_DINING_AREA = "hasDiningArea";
        public static final String COLUMN_NAME_HAS_LIVING_ROOM = "hasLivingRoom";
        public static final String COLUMN_NAME_HAS_SEATING_AREA = "hasSeatingArea";
        /**
         * name is also a column in category_items, guides and spas; sortId closes the list.
         */
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_SORT_ID = "sortId";
    }
}
