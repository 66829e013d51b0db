/*
 * Holds app-wide constants: SharedPreferences keys, contact type tags, timing periods, and two
 * enums that map each category or model type to a numeric id and an endpoint string. kModelType
 * repeats every kCategoryType entry with the same id and endpoint, then adds guides, coupons and
 * vouchers. Periods are in milliseconds except the block hash validity period, which is in
 * seconds.
 */
package com.norrador.smartervegas_android.common.utils;

public class AppConstants {

    /* ----------------------- SharedPreferences constants ------------------------*/

    public static final String PREFS_FACEBOOK_IDS_LIST = "prefs_facebook_ids_list";
    public static final String PREFS_PHONE_CONTACTS_LIST = "prefs_phone_contacts_list";
    public static final String PREFS_PHONE_CONTACTS_JSON = "prefs_contacts_json";
    public static final String PREFS_FRIENDS_LOCATIONS = "prefs_friends_location";

    /**
     * Lowercase type tags that distinguish Facebook entries from phone contact entries.
     */
    public static final String TYPE_FACEBOOK = "facebook";
    public static final String TYPE_PHONE = "phone";

    public static final String PREFS_MY_FACEBOOK_PIC = "prefs_my_fb_pic";
    public static final String PREFS_MY_FACEBOOK_LAST_NAME = "prefs_my_fb_last_name";
    public static final String PREFS_MY_FACEBOOK_FIRST_NAME = "prefs_my_fb_first_name";

    public static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";

    /**
     * In milliseconds: 50 * 1000 = 50000.
     */
    public static final long MY_LOCATION_UPDATE_TIME = 50 * 1000; // 50 seconds

    /* ----------------------- Category types ------------------------*/

    public enum kCategoryType {
        /**
         * NONE has id -1 and a null endpoint, so callers of getEndpoint must handle null for it.
         */
        NONE(-1, null),
        HOTEL(1, "hotels"),
        SHOW(2, "shows"),
        ATTRACTION(3, "attractions"),
        DINING(4, "restaurants"),
        MUSEUM(5, "museums"),
        CLUB(6, "nightlife"),
        TOUR(7, "tours"),
        QUICKBITE(8, "quickbites"),
        BOWLING(9, "bowling"),
        MOVIETHEATER(10, "movietheaters"),
        SHOPPING(11, "shopping"),
        // Do not change the order, just add at bottom of list.
        ARENA(12, "arenas"),
        SHOWROOM(13, "showrooms"),
        STADIUM(14, "stadiums"),
        THEATER(15, "theaters"),
        // pseudo category types
        POOL(30, "pools"),
        /**
         * The pseudo types start at 30, leaving ids 16 to 29 unused.
         */
        ROOM(31, "rooms"),
        SPA(32, "spas");

        /**
         * The id is stored explicitly, so getValue stays fixed if entries move, although ordinal()
         * and values() order would still change.
         */
        private final int id;
        private final String endpoint;

        kCategoryType(int categoryId, final String endpoint) {
            this.id = categoryId;
            this.endpoint = endpoint;
        }

        public int getValue() {
            return id;
        }

        public String getEndpoint() {
            return endpoint;
        }
    }

    /* ----------------------- Model types ------------------------*/

    public enum kModelType {
        // coupon-related types over 39
        NONE(-1, null),
        HOTEL(1, "hotels"),
        SHOW(2, "shows"),
        ATTRACTION(3, "attractions"),
        DINING(4, "restaurants"),
        MUSEUM(5, "museums"),
        CLUB(6, "nightlife"),
        TOUR(7, "tours"),
        QUICKBITE(8, "quickbites"),
        BOWLING(9, "bowling"),
        MOVIETHEATER(10, "movietheaters"),
        SHOPPING(11, "shopping"),
        // Do not change the order, just add at bottom of list.
        ARENA(12, "arenas"),
        SHOWROOM(13, "showrooms"),
        STADIUM(14, "stadiums"),
        THEATER(15, "theaters"),
        // pseudo category types
        POOL(30, "pools"),
        ROOM(31, "rooms"),
        SPA(32, "spas"),

        /**
         * GUIDE (33) continues the pseudo range, while COUPON (40) and VOUCHER (50) are the
         * coupon-related types above 39.
         */
        GUIDE(33, "guides"),
        COUPON(40, "coupons"),
        VOUCHER(50, "vouchers");

        private final int id;
        private final String endpoint;

        kModelType(int categoryId, final String endpoint) {
            this.id = categoryId;
            this.endpoint = endpoint;
        }

        public int getValue() {
            return id;
        }

        public String getEndpoint() {
            return endpoint;
        }
    }

    public static final String LIST_REFRESH_ACTION = "list_refresh_action";

    /**
     * 12 * 60 * 60 * 1000 = 43200000 ms, which still fits in the int arithmetic before widening to
     * long.
     */
    public static final long REFRESH_PERIOD_FOR_CATEGORY_ITEMS_MS = 12 * 60 * 60 * 1000; // 12 hrs

    /**
     * Unlike its neighbours, this value is in seconds: 30 * 60 = 1800.
     */
    public static final long BLOCKHASH_VALID_PERIOD_SECONDS = 30 * 60; // 30 mins

    /**
     * 14 * 60 * 1000 = 840000 ms, shorter than the 1800-second block hash validity period.
     */
    public static final long BLOCKHASH_UPDATE_TIMER_INTERVAL_MS = 14 * 60 * 1000; // 14 mins
}
