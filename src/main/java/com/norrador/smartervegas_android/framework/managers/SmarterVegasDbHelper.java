/*
 * Keeps the app's downloaded content in a local SQLite database of eight tables (category items,
 * coupons, vouchers, voucher instances, pools, rooms, spas and guides) and converts model objects
 * to and from their rows. Each table has a private pair of mappers: a contentValueFor method
 * flattens a model into ContentValues, and a cursorTo method rebuilds the model from the current
 * cursor row. The public insert, update and query methods all go through that pair, so the two
 * halves must agree on formats: lists become ';'-joined text, booleans 1/0 and dates epoch
 * milliseconds. Most content rows carry a block_hash, and the deleteWithWrongHashes methods remove
 * rows whose hash differs from the current ModelBlock that UserManager2 returns. One shared
 * instance comes from getInstance, and any schema version change wipes and recreates every table.
 */
package com.norrador.smartervegas_android.framework.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.models.Arena;
import com.norrador.smartervegas_android.framework.models.Attraction;
import com.norrador.smartervegas_android.framework.models.Bowling;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Club;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.Guide;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.models.ModelBlock;
import com.norrador.smartervegas_android.framework.models.MovieTheater;
import com.norrador.smartervegas_android.framework.models.Museum;
import com.norrador.smartervegas_android.framework.models.Pool;
import com.norrador.smartervegas_android.framework.models.QuickBite;
import com.norrador.smartervegas_android.framework.models.Restaurant;
import com.norrador.smartervegas_android.framework.models.Room;
import com.norrador.smartervegas_android.framework.models.Shopping;
import com.norrador.smartervegas_android.framework.models.Show;
import com.norrador.smartervegas_android.framework.models.Showroom;
import com.norrador.smartervegas_android.framework.models.Spa;
import com.norrador.smartervegas_android.framework.models.Stadium;
import com.norrador.smartervegas_android.framework.models.Theater;
import com.norrador.smartervegas_android.framework.models.Tour;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Extends SQLiteOpenHelper, so the framework decides when onCreate, onUpgrade and onDowngrade run.
 * That happens on the first getReadableDatabase or getWritableDatabase call, when the framework
 * compares the version stored in the file with DATABASE_VERSION. Every public method opens the
 * database through those getters and none of them closes it, so the open SQLiteDatabase stays
 * cached in the helper and is reused by the next call.
 */
public class SmarterVegasDbHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 42;
    /**
     * File name handed to SQLiteOpenHelper. Android resolves it inside the app's private databases
     * directory, so every helper built with this name opens the same file.
     */
    public static final String DATABASE_NAME = "SmarterVegas.db";

    /**
     * One table holds every kind of venue: the type column stores the kCategoryType value the item
     * was saved under, and the getters filter on it. _ID is the item's category id and, being
     * INTEGER PRIMARY KEY, is also SQLite's rowid. youtube_ids, extra_links, cuisines and
     * column_name_category_ids_for_shared_facilities hold ';'-joined lists. opening_hours holds
     * the '#'/';'/':' format built in contentValueForCategoryItem. venue_id points a child item at
     * its hotel's _ID, which is how the ForHotel queries find it.
     */
    private static final String SQL_CREATE_CATEGORY_ITEMS =
            "CREATE TABLE IF NOT EXISTS category_items (" +
            "_ID INTEGER PRIMARY KEY UNIQUE," +
            "block_hash TEXT," +
            "type INTEGER," +
            "is_partial INTEGER," +
            "description TEXT," +
            "full_price_url TEXT," +
            "full_price_url_text TEXT," +
            "image_url TEXT," +
            "latitude REAL," +
            "logo_url TEXT," +
            "longitude REAL," +
            "name TEXT," +
            "name_soundex TEXT," +
            "official_website_url TEXT," +
            "partner_image_url TEXT," +
            "phone TEXT," +
            "text TEXT," +
            "text2 TEXT," +
            "thumbnail_url TEXT," +
            "thumbnail_wide_url TEXT," +
            "youtube_ids TEXT," +
            "extra_links TEXT," +
            "is_free INTEGER," +
            "is_visible INTEGER," +
            "has_rooms INTEGER," +
            "has_pools INTEGER," +
            "has_spas INTEGER," +
            "venue_id INTEGER," +
            "item_type TEXT," +
            "cuisines TEXT," +
            "opening_hours TEXT," +
            "share_url TEXT," +
            "shows_without_coupons INTEGER," +
            "should_open_child_category_items INTEGER," +
            "fee REAL," +
            "fee_text TEXT," +
            "property_map_url TEXT," +
            "star_rating REAL," +
            "location_id INTEGER," +
            "column_name_category_ids_for_shared_facilities TEXT," +
            "open_table_url TEXT," +
            "seven_rooms_url TEXT" +
            ")";

    /**
     * Coupons are keyed by coupon id, and category_id ties each one to a category item. buy_before
     * and expiration hold epoch milliseconds or NULL, and every coupon query that filters by date
     * treats NULL as no limit.
     */
    private static final String SQL_CREATE_COUPONS =
            "CREATE TABLE IF NOT EXISTS coupons (" +
            "_ID INTEGER PRIMARY KEY UNIQUE," +
            "block_hash TEXT," +
            "category_id INTEGER," +
            "is_partial INTEGER," +
            "amount_saved INTEGER," +
            "buy_before INTEGER," +
            "code TEXT," +
            "description_html TEXT," +
            "expiration INTEGER," +
            "is_per_person INTEGER," +
            "is_public INTEGER," +
            "is_signup INTEGER," +
            "is_refundable INTEGER," +
            "min_price INTEGER," +
            "percent_saved INTEGER," +
            "priority INTEGER," +
            "promotion_level INTEGER," +
            "purchase_button_text TEXT," +
            "purchase_url TEXT," +
            "saving_type TEXT," +
            "title TEXT" +
            ")";

    /**
     * Guides are keyed by guide id. block_hash is kept so that deleteGuidesWithWrongHashes can
     * remove rows that belong to a different data block.
     */
    private static final String SQL_CREATE_GUIDES =
            "CREATE TABLE IF NOT EXISTS guides (" +
            "_ID INTEGER PRIMARY KEY UNIQUE," +
            "block_hash TEXT," +
            "body_html TEXT," +
            "description_text TEXT," +
            "name TEXT," +
            "section TEXT," +
            "thumbnail_url TEXT" +
            ")";

    /**
     * Unlike the other content tables, vouchers have a TEXT _ID, so voucher ids are always bound
     * as strings and ORDER BY _ID compares them as text. images, regions and
     * schedule_weekdays_days hold ';'-joined lists, and schedule_absolute_dates holds an
     * even-length ';' list of millisecond timestamps. buy_before, expiration and start_date are
     * epoch milliseconds.
     */
    private static final String SQL_CREATE_VOUCHERS =
            "CREATE TABLE IF NOT EXISTS vouchers (" +
            "_ID TEXT PRIMARY KEY UNIQUE," +
            "block_hash TEXT," +
            "category_id INTEGER," +
            "is_partial INTEGER," +
            "action_url TEXT," +
            "address TEXT," +
            "banner TEXT," +
            "banner_condensed TEXT," +
            "banner_action TEXT," +
            "banner_label TEXT," +
            "banner_condensed_label TEXT," +
            "banner_priority INTEGER," +
            "buy_before INTEGER," +
            "description TEXT," +
            "description_html TEXT," +
            "expiration INTEGER," +
            "fine_print TEXT," +
            "fine_print_html TEXT," +
            "free_text TEXT," +
            "images TEXT," +
            "is_region_hidden INTEGER," +
            "is_region_locked INTEGER," +
            "is_purchase_button_disabled INTEGER," +
            "latitude REAL," +
            "longitude REAL," +
            "merchant_name TEXT," +
            "mission_id TEXT," +
            "orig_price REAL," +
            "phone TEXT," +
            "price REAL," +
            "price_credit REAL," +
            "price_credit_type TEXT," +
            "price_label_html TEXT," +
            "priority INTEGER," +
            "purchase_button_text_override TEXT," +
            "regions TEXT," +
            "savings_text TEXT," +
            "savings_text_short TEXT," +
            "section_id INTEGER," +
            "shows_banner INTEGER," +
            "shows_banner_price INTEGER," +
            "start_date INTEGER," +
            "status TEXT," +
            "title TEXT," +
            "url TEXT," +
            "has_schedule INTEGER," +
            "schedule_type TEXT," +
            "schedule_weekdays_days TEXT," +
            "schedule_weekdays_from INTEGER," +
            "schedule_weekdays_to INTEGER," +
            "schedule_absolute_dates TEXT," +
            "allows_anonymous INTEGER" +
            ")";

    /**
     * Voucher instances are keyed by hash_id and point at their voucher through voucher_id. The
     * table has no block_hash, so it is pruned by an id list (deleteVoucherInstancesWithIdsNotIn)
     * or cleared outright, never by hash.
     */
    private static final String SQL_CREATE_VOUCHER_INSTANCES =
            "CREATE TABLE IF NOT EXISTS voucher_instances (" +
            "hash_id TEXT PRIMARY KEY UNIQUE," +
            "voucher_id TEXT," +
            "manual_code TEXT," +
            "purchased_at INTEGER," +
            "redeemed_at INTEGER," +
            "status TEXT" +
            ")";

    /**
     * Pools are keyed by their own id, and category_id links each pool to its owning category
     * item. Almost every attribute, counts included, is stored as free text exactly as the Pool
     * model returns it.
     */
    private static final String SQL_CREATE_POOLS =
            "CREATE TABLE IF NOT EXISTS pools (" +
            "_ID INTEGER PRIMARY KEY UNIQUE," +
            "block_hash TEXT," +
            "category_id INTEGER," +
            "images TEXT," +
            "access TEXT," +
            "adultOnlyArea TEXT," +
            "amenities TEXT," +
            "cabanas TEXT," +
            "chairAndChaises TEXT," +
            "depth TEXT," +
            "familyFriendly TEXT," +
            "foodServices TEXT," +
            "handicapAccessible TEXT," +
            "heated TEXT," +
            "indoorOutdoor TEXT," +
            "landscape TEXT," +
            "location TEXT," +
            "numOfJacuzzis TEXT," +
            "numOfPools TEXT," +
            "phone TEXT," +
            "poolClubAdmission TEXT," +
            "poolClub TEXT," +
            "poolHours TEXT," +
            "poolsideWifi TEXT," +
            "review TEXT," +
            "sizeOfPoolArea TEXT," +
            "toplessSunbathingArea TEXT," +
            "towelService TEXT," +
            "toyRental TEXT," +
            "vibeEnergyCrowd TEXT," +
            "waterFeatures TEXT," +
            "poolOfficialWebsite TEXT," +
            "cabanasBookingLink TEXT," +
            "daybedsBookingLink TEXT," +
            "eventsBookingLink TEXT" +
            ")";

    /**
     * Room types are keyed by room id. Several rows may share one category_id, and
     * getRoomsForCategoryId returns them together. The has and isSuite columns are 1/0 flags, and
     * the sizes and counts are integers.
     */
    private static final String SQL_CREATE_ROOMS =
            "CREATE TABLE IF NOT EXISTS rooms (" +
            "_ID INTEGER PRIMARY KEY UNIQUE," +
            "block_hash TEXT," +
            "category_id INTEGER," +
            "images TEXT," +
            "youtube_ids TEXT," +
            "bedType TEXT," +
            "infoUrl TEXT," +
            "name TEXT," +
            "smoking TEXT," +
            "specialFeatures TEXT," +
            "fromSqft INTEGER," +
            "numOfBathrooms INTEGER," +
            "numOfBedroomsMax INTEGER," +
            "numOfBedroomsMin INTEGER," +
            "numOfTVs INTEGER," +
            "sortId INTEGER," +
            "sqft INTEGER," +
            "toSqft INTEGER," +
            "hasBalcony INTEGER," +
            "hasDeskSpace INTEGER," +
            "hasDiningArea INTEGER," +
            "hasFloorToCeilingWindow INTEGER," +
            "hasKitchen INTEGER," +
            "hasLivingRoom INTEGER," +
            "hasMeetingRoom INTEGER," +
            "hasSeatingArea INTEGER," +
            "hasSofaBed INTEGER," +
            "hasWasherDryer INTEGER," +
            "hasWetBar INTEGER," +
            "isSuite INTEGER" +
            ")";

    /**
     * Spa, salon and gym details are keyed by spa id and linked to a category item through
     * category_id. numOfTreatmentRooms and the has columns are integers (the has columns as 1/0
     * flags); every other column is text.
     */
    private static final String SQL_CREATE_SPAS =
            "CREATE TABLE IF NOT EXISTS spas (" +
            "_ID INTEGER PRIMARY KEY UNIQUE," +
            "block_hash TEXT," +
            "category_id INTEGER," +
            "name TEXT," +
            "additionalAmenities TEXT," +
            "atmosphere TEXT," +
            "cancellationPolicy TEXT," +
            "gymMinAge TEXT," +
            "hotelGuestsOnly TEXT," +
            "location TEXT," +
            "officialWebsiteUrl TEXT," +
            "passPrice TEXT," +
            "salonHours TEXT," +
            "salonMinAge TEXT," +
            "salonPhone TEXT," +
            "salonUrl TEXT," +
            "serviceCharge TEXT," +
            "spaHours TEXT," +
            "spaMinAge TEXT," +
            "spaPhone TEXT," +
            "spaUrl TEXT," +
            "specialFacilities TEXT," +
            "specialityTreatments TEXT," +
            "sqft TEXT," +
            "review TEXT," +
            "gymPhoneNumber TEXT," +
            "gymHours TEXT," +
            "salonOfficialWebsiteLink TEXT," +
            "gymOfficialWebsiteLink TEXT," +
            "gymMenuLink TEXT," +
            "spaContactEmail TEXT," +
            "salonContactEmail TEXT," +
            "gymContactEmail TEXT," +
            "gymFacilities TEXT," +
            "gymClasses TEXT," +
            "numOfTreatmentRooms INTEGER," +
            "hasBodyCareTreatments INTEGER," +
            "hasBridalServices INTEGER," +
            "hasCoEdArea INTEGER," +
            "hasCouplesTreatments INTEGER," +
            "hasDiningOptions INTEGER," +
            "hasDrySauna INTEGER," +
            "hasFacialTreatments INTEGER," +
            "hasGym INTEGER," +
            "hasMakeupServices INTEGER," +
            "hasManicuresPedicures INTEGER," +
            "hasMensServices INTEGER," +
            "hasPrivatePool INTEGER," +
            "hasRelaxationArea INTEGER," +
            "hasSalon INTEGER," +
            "hasSaltRoom INTEGER," +
            "hasSpa INTEGER," +
            "hasSteamRoom INTEGER," +
            "hasTanning INTEGER," +
            "hasWaxing INTEGER," +
            "hasWetSauna INTEGER," +
            "hasWhirlpools INTEGER" +
            ")";

    /**
     * The DROP statements are used by onUpgrade. IF EXISTS lets each drop succeed even when its
     * table is absent from the file being upgraded.
     */
    private static final String SQL_DELETE_CATEGORY_ENTRIES = "DROP TABLE IF EXISTS category_items";

    private static final String SQL_DELETE_COUPON_ENTRIES = "DROP TABLE IF EXISTS coupons";

    private static final String SQL_DELETE_GUIDE_ENTRIES = "DROP TABLE IF EXISTS guides";

    private static final String SQL_DELETE_VOUCHER_ENTRIES = "DROP TABLE IF EXISTS vouchers";

    private static final String SQL_DELETE_VOUCHER_INSTANCE_ENTRIES = "DROP TABLE IF EXISTS voucher_instances";

    private static final String SQL_DELETE_POOL_ENTRIES = "DROP TABLE IF EXISTS pools";

    private static final String SQL_DELETE_ROOM_ENTRIES = "DROP TABLE IF EXISTS rooms";

    private static final String SQL_DELETE_SPA_ENTRIES = "DROP TABLE IF EXISTS spas";

    // single instance
    private static SmarterVegasDbHelper helper;
    private Context context;

    // The passed context is ignored; the shared instance is built on the application context.
    public static synchronized SmarterVegasDbHelper getInstance(Context context) {
        // The method is synchronized on the class, so the null check and the construction happen
        // as one step. Concurrent first calls therefore still create only one helper, and every
        // later call gets that same object.
        if (helper == null) {
            helper = new SmarterVegasDbHelper(SmarterVGApplication.getContext());
        }
        return helper;
    }

    /**
     * The constructor is public, so code may build instances without getInstance; each such
     * instance opens the same file through its own helper. The null CursorFactory gives Android's
     * default cursor, which reads a NULL numeric column as 0, and the voucher mappers depend on
     * that.
     */
    public SmarterVegasDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs when the file has no schema yet, and again from onUpgrade after the drops. CREATE TABLE
     * IF NOT EXISTS means calling it while a table is still present leaves that table untouched
     * instead of failing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_CATEGORY_ITEMS);
        db.execSQL(SQL_CREATE_COUPONS);
        db.execSQL(SQL_CREATE_VOUCHERS);
        db.execSQL(SQL_CREATE_VOUCHER_INSTANCES);
        db.execSQL(SQL_CREATE_POOLS);
        db.execSQL(SQL_CREATE_ROOMS);
        db.execSQL(SQL_CREATE_SPAS);
        db.execSQL(SQL_CREATE_GUIDES);
    }

    /**
     * Version changes are handled by discarding all data, not by migrating columns. A new column
     * therefore only needs to be added to the CREATE string and the two mappers, plus a version
     * bump.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Drop and recreate all tables
        UserManager2.removeHasLoadedBefore();
        // The load markers in UserManager2 and DataLoader are reset before the tables are dropped,
        // so they stop reporting a finished load for data that is about to vanish.
        DataLoader.clearCompletedFetches();
        db.execSQL(SQL_DELETE_CATEGORY_ENTRIES);
        db.execSQL(SQL_DELETE_COUPON_ENTRIES);
        db.execSQL(SQL_DELETE_VOUCHER_ENTRIES);
        db.execSQL(SQL_DELETE_VOUCHER_INSTANCE_ENTRIES);
        db.execSQL(SQL_DELETE_POOL_ENTRIES);
        db.execSQL(SQL_DELETE_ROOM_ENTRIES);
        db.execSQL(SQL_DELETE_SPA_ENTRIES);
        db.execSQL(SQL_DELETE_GUIDE_ENTRIES);
        // Recreating through onCreate keeps the list of CREATE statements in one place. A new
        // table added there must also get a DROP line above, or an upgrade would keep its old
        // rows.
        onCreate(db);
    }

    /**
     * The default SQLiteOpenHelper.onDowngrade throws an exception. Delegating to onUpgrade means
     * installing a build with a lower version also wipes and rebuilds the tables instead of
     * failing to open.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Reports whether any category_items row has this _ID, whatever its type or partial flag.
     * Projecting the constant 1 avoids reading any column data, and moveToFirst is true exactly
     * when at least one row matched.
     */
    public boolean existsCategoryWithId(int id) {
        SQLiteDatabase db = getReadableDatabase();
        String columnName = "_ID";
        String[] projection = new String[]{
                "1"
        };
        String selection = columnName + "=?";
        String[] selectionArgs = new String[]{
                String.valueOf(id)
        };
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = null;
        Cursor cursor = db.query(
                "category_items",
                projection,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit
        );
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Like existsCategoryWithId, but only rows stored as complete (is_partial 0) count. A row
     * saved as partial with the same id yields false, so a true result means a full record is
     * already present.
     */
    public boolean existsFullCategoryWithId(int id) {
        SQLiteDatabase db = getReadableDatabase();
        String columnName = "_ID";
        String partialColumn = "is_partial";
        String[] projection = new String[]{
                "1"
        };
        String selection = columnName + "=? AND " + partialColumn + "=?";
        // is_partial is stored as 1/0
        String[] selectionArgs = new String[]{
                String.valueOf(id),
                String.valueOf(0)
        };
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = null;
        Cursor cursor = db.query(
                "category_items",
                projection,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit
        );
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Overwrites every other column of the row whose _ID is the item's category id, using the same
     * flattening as insert. Returns the number of rows changed: 0 when no row has that id (the
     * method does not insert), and at most 1 because _ID is unique.
     */
    public long updateCategoryItemRow(CategoryItem categoryItem, AppConstants.kCategoryType categoryType) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = contentValueForCategoryItem(categoryItem, categoryType);
        // _ID is removed because it is the WHERE key. The row keeps its id and only its data
        // columns are rewritten.
        values.remove("_ID");
        String selection = "_ID=?";
        String[] selectionArgs = new String[]{String.valueOf(categoryItem.getCategoryId())};
        return db.update(
                "category_items",
                values,
                selection,
                selectionArgs
        );
    }

    /**
     * Returns the new rowid, which equals the category id because _ID is the rowid alias. When the
     * insert fails, for example because the id is already stored, the return value is -1 instead
     * of an exception.
     */
    public long insertCategoryItemRow(CategoryItem categoryItem, AppConstants.kCategoryType categoryType) {
        SQLiteDatabase db = getWritableDatabase();
        // The nullColumnHack is consulted only when values is empty. contentValueForCategoryItem
        // always puts _ID and the other columns, so the hack never takes effect here.
        String nullColumn = "null";
        ContentValues values = contentValueForCategoryItem(categoryItem, categoryType);
        return db.insert("category_items", nullColumn, values);
    }

    /**
     * Loads the whole table as base CategoryItem objects in ascending _ID order. A row that cannot
     * be mapped (for example a bad number in a ';' list) throws out of the method instead of being
     * skipped.
     */
    public List<CategoryItem> getCategoryItems() throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String sortOrder = "_ID ASC";
        Cursor cursor = db.query(
                "category_items",
                null,
                null,
                null,
                null,
                null,
                sortOrder
        );

        List<CategoryItem> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                CategoryItem categoryItem = cursorToCategoryItem(cursor);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // An empty table yields null, not an empty list, so callers must check for null before
        // iterating. The ForHotel methods below behave differently and return an empty list.
        if (categoryItems.size() == 0) {
            return null;
        }
        return categoryItems;
    }

    /**
     * Same as the no-argument version, but only rows whose type column equals
     * categoryType.getValue() are returned. Items are still built as plain CategoryItem objects,
     * not subclasses.
     */
    public List<CategoryItem> getCategoryItems(AppConstants.kCategoryType categoryType) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String selection = typeColumn + "=?";
        String sortOrder = "_ID ASC";
        String[] selectionArgs = new String[]{
                String.valueOf(categoryType.getValue())
        };
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<CategoryItem> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                CategoryItem categoryItem = cursorToCategoryItem(cursor);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (categoryItems.size() == 0) {
            return null;
        }
        return categoryItems;
    }

    /**
     * Loads the row with this _ID and builds it as an instance of T. The stored type column is not
     * compared with T, so any row with the id is returned as whatever class is passed. Returns
     * null when no row has the id.
     */
    public <T extends CategoryItem> T getCategoryItemWithType(int id, Class<T> categoryItemClass) throws Exception {
        categoryTypeForClass(categoryItemClass);
        SQLiteDatabase db = this.getReadableDatabase();

        String columnName = "_ID";
        String selection = columnName + "=?";
        String[] selectionArgs = new String[]{
                String.valueOf(id)
        };
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        List<T> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                T categoryItem = cursorToCategoryItemWithType(cursor, categoryItemClass);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (categoryItems.size() == 0) {
            return null;
        }
        // _ID is unique, so the list holds at most one element and index 0 is that row.
        return categoryItems.get(0);
    }

    /**
     * Maps the class to a kCategoryType through categoryTypeForClass, then returns every row of
     * that type built as T, ordered by _ID, or null when none match. A class with no mapping gives
     * NONE, which matches only rows stored with NONE's value.
     */
    public <T extends CategoryItem> List<T> getCategoryItemsWithType(Class<T> categoryItemClass) throws Exception {
        AppConstants.kCategoryType categoryType = categoryTypeForClass(categoryItemClass);
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String selection = typeColumn + "=?";
        String[] selectionArgs = new String[]{
                String.valueOf(categoryType.getValue())
        };
        String sortOrder = "_ID ASC";
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<T> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                T categoryItem = cursorToCategoryItemWithType(cursor, categoryItemClass);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (categoryItems.size() == 0) {
            return null;
        }
        return categoryItems;
    }

    /**
     * Returns the lowest-_ID row of T's category type, or null when the type has no rows. LIMIT 1
     * keeps the query to a single row, so the loop runs at most once.
     */
    public <T extends CategoryItem> T getFirstCategoryItemWithType(Class<T> categoryItemClass) throws Exception {
        AppConstants.kCategoryType categoryType = categoryTypeForClass(categoryItemClass);
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String selection = typeColumn + "=?";
        String[] selectionArgs = new String[]{String.valueOf(categoryType.getValue())};
        String sortOrder = "_ID ASC";
        String limit = "1";
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder,
                limit
        );

        List<T> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                T categoryItem = cursorToCategoryItemWithType(cursor, categoryItemClass);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (categoryItems.size() == 0) {
            return null;
        }
        return categoryItems.get(0);
    }

    /**
     * Returns the row with this _ID as a base CategoryItem, so fields that only subclasses hold
     * are not populated. Returns null when the id is absent.
     */
    public CategoryItem getCategoryItem(int id) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String columnName = "_ID";
        String selection = columnName + "=?";
        String[] selectionArgs = new String[]{
                String.valueOf(id)
        };
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        List<CategoryItem> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                CategoryItem categoryItem = cursorToCategoryItem(cursor);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (categoryItems.size() == 0) {
            return null;
        }
        return categoryItems.get(0);
    }

    /**
     * Fetches the rows whose _ID is in ids and returns each as its concrete subclass. An empty
     * list makes makePlaceholders throw and a null list throws at toArray. The result is null when
     * no rows survive the loop below.
     */
    public List<CategoryItem> getCategoryItems(List<Integer> ids) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Arrays.toString turns ids [4, 7] into "[4, 7]". The brackets are cut off and the rest is
        // split on commas, which gives one bind argument per id, matching the count of ? that
        // makePlaceholders produces.
        String args = Arrays.toString(ids.toArray());
        String sqlQuery = "SELECT * FROM category_items WHERE _ID IN (" + makePlaceholders(ids.size()) + ")";
        Cursor cursor = db.rawQuery(sqlQuery, args.substring(1, args.length() - 1).split(","));

        List<CategoryItem> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Each row is read once as a base CategoryItem only to ask which kind it is, then
                // read again as the matching subclass. Rows for which none of the six checks holds
                // are left out. A row that throws while mapping is skipped silently, so one bad
                // row does not lose the rest of the list.
                try {
                    CategoryItem categoryItem = cursorToCategoryItem(cursor);
                    if (categoryItem.isHotel()) {
                        categoryItems.add(cursorToCategoryItemWithType(cursor, Hotel.class));
                    } else if (categoryItem.isShow()) {
                        categoryItems.add(cursorToCategoryItemWithType(cursor, Show.class));
                    } else if (categoryItem.isAttraction()) {
                        categoryItems.add(cursorToCategoryItemWithType(cursor, Attraction.class));
                    } else if (categoryItem.isClub()) {
                        categoryItems.add(cursorToCategoryItemWithType(cursor, Club.class));
                    } else if (categoryItem.isMuseum()) {
                        categoryItems.add(cursorToCategoryItemWithType(cursor, Museum.class));
                    } else if (categoryItem.isRestaurant()) {
                        categoryItems.add(cursorToCategoryItemWithType(cursor, Restaurant.class));
                    }
                } catch (Exception ignored) {
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (categoryItems.size() == 0) {
            return null;
        }
        return categoryItems;
    }

    /**
     * COUNT(*) always returns exactly one row, so column 0 can be read right after moveToFirst
     * without checking it, and an empty table gives 0.
     */
    public long getCategoryItemsCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT COUNT(*) FROM category_items";
        Cursor cursor = db.rawQuery(sqlQuery, null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * Counts the rows stored under this block hash, both partial and complete.
     */
    public long getCategoryItemCountForHash(String blockHash) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT COUNT(*) FROM category_items WHERE block_hash=?";
        // String.valueOf turns a null hash into the text "null", so this bind never receives a
        // Java null. Android's binding rejects a null argument, as happens in the method below.
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(blockHash)});
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * Counts only complete rows (is_partial 0) for the hash. Subtracting this from
     * getCategoryItemCountForHash gives the number of that block's rows still stored as partial,
     * for example 10 total minus 8 complete leaves 2 partial.
     */
    public long getCategoryItemNonPartialCountForHash(String blockHash) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT COUNT(*) FROM category_items WHERE is_partial =0 AND block_hash=?";
        // The hash is bound as given here, so passing null makes the bind throw
        // IllegalArgumentException instead of counting anything.
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{blockHash});
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * Returns the dining items attached to the hotel, ordered by _ID. Unlike the general getters,
     * this returns an empty list, never null, when nothing matches. Each matching row is built as
     * a Restaurant regardless of its other columns.
     */
    public List<Restaurant> getRestaurantsForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String sortOrder = "_ID ASC";
        // The hotel's category id is compared with venue_id. For a hotel whose category id is 120,
        // the query selects rows with type equal to DINING's value and venue_id 120.
        String[] selectionArgs = new String[]{
                String.valueOf(AppConstants.kCategoryType.DINING.getValue()),
                String.valueOf(hotel.getCategoryId())
        };
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<Restaurant> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Restaurant categoryItem = cursorToCategoryItemWithType(cursor, Restaurant.class);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }

    /**
     * Same venue_id lookup for the QUICKBITE type; every matching row is built as a QuickBite, and
     * no match gives an empty list.
     */
    public List<QuickBite> getQuickBitesForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String sortOrder = "_ID ASC";
        String[] selectionArgs = new String[]{
                String.valueOf(AppConstants.kCategoryType.QUICKBITE.getValue()),
                String.valueOf(hotel.getCategoryId())
        };
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<QuickBite> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                QuickBite categoryItem = cursorToCategoryItemWithType(cursor, QuickBite.class);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }

    /**
     * Same venue_id lookup for the BOWLING type, building Bowling objects; no match gives an empty
     * list.
     */
    public List<Bowling> getBowlingForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String sortOrder = "_ID ASC";
        String[] selectionArgs = new String[]{
                String.valueOf(AppConstants.kCategoryType.BOWLING.getValue()),
                String.valueOf(hotel.getCategoryId())
        };
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<Bowling> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Bowling categoryItem = cursorToCategoryItemWithType(cursor, Bowling.class);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }

    /**
     * Same venue_id lookup for the MOVIETHEATER type, building MovieTheater objects and returning
     * an empty list when none match.
     */
    public List<MovieTheater> getMovieTheatersForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String[] selectionArgs = new String[]{String.valueOf(AppConstants.kCategoryType.MOVIETHEATER.getValue()), String.valueOf(hotel.getCategoryId())};
        String sortOrder = "_ID ASC";
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<MovieTheater> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MovieTheater categoryItem = cursorToCategoryItemWithType(cursor, MovieTheater.class);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }

    /**
     * Same venue_id lookup for the SHOW type, but each resulting Show is also linked back to the
     * hotel passed in.
     */
    public List<Show> getShowsForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String sortOrder = "_ID ASC";
        String[] selectionArgs = new String[]{String.valueOf(AppConstants.kCategoryType.SHOW.getValue()), String.valueOf(hotel.getCategoryId())};
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<Show> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Show categoryItem = cursorToCategoryItemWithType(cursor, Show.class);
                // The row stores only the numeric venue_id, so the Hotel object the caller already
                // holds is attached here. Every show in the list refers to that same instance.
                categoryItem.setPlaysAt(hotel);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }

    /**
     * Returns CLUB-type items at the hotel as Club objects; the naming differs, but the query
     * pattern is the same venue_id filter with an empty list for no match.
     */
    public List<Club> getNightlifeForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String sortOrder = "_ID ASC";
        String[] selectionArgs = new String[]{String.valueOf(AppConstants.kCategoryType.CLUB.getValue()), String.valueOf(hotel.getCategoryId())};
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<Club> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Club categoryItem = cursorToCategoryItemWithType(cursor, Club.class);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }

    /**
     * Same venue_id lookup for the ATTRACTION type, building Attraction objects; no match gives an
     * empty list.
     */
    public List<Attraction> getAttractionsForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String sortOrder = "_ID ASC";
        String[] selectionArgs = new String[]{String.valueOf(AppConstants.kCategoryType.ATTRACTION.getValue()), String.valueOf(hotel.getCategoryId())};
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<Attraction> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Attraction categoryItem = cursorToCategoryItemWithType(cursor, Attraction.class);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }

    /**
     * Same venue_id lookup for the ARENA type, building Arena objects; no match gives an empty
     * list.
     */
    public List<Arena> getArenasForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String sortOrder = "_ID ASC";
        String[] selectionArgs = new String[]{
            String.valueOf(AppConstants.kCategoryType.ARENA.getValue()),
            String.valueOf(hotel.getCategoryId())
        };
        Cursor cursor = db.query(
            "category_items",
            null,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder
        );

        List<Arena> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Arena categoryItem = cursorToCategoryItemWithType(cursor, Arena.class);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }

    /**
     * Same venue_id lookup for the SHOWROOM type, building Showroom objects; no match gives an
     * empty list.
     */
    public List<Showroom> getShowroomsForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String sortOrder = "_ID ASC";
        String[] selectionArgs = new String[]{
                String.valueOf(AppConstants.kCategoryType.SHOWROOM.getValue()),
                String.valueOf(hotel.getCategoryId())
        };
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<Showroom> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Showroom categoryItem = cursorToCategoryItemWithType(cursor, Showroom.class);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }

    /**
     * Same venue_id lookup for the STADIUM type, building Stadium objects; no match gives an empty
     * list.
     */
    public List<Stadium> getStadiumsForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String sortOrder = "_ID ASC";
        String[] selectionArgs = new String[]{
                String.valueOf(AppConstants.kCategoryType.STADIUM.getValue()),
                String.valueOf(hotel.getCategoryId())
        };
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<Stadium> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Stadium categoryItem = cursorToCategoryItemWithType(cursor, Stadium.class);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }

    /**
     * Same venue_id lookup for the THEATER type, building Theater objects; no match gives an empty
     * list.
     */
    public List<Theater> getTheatersForHotel(Hotel hotel) throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String typeColumn = "type";
        String venueColumnId = "venue_id";
        String selection = typeColumn + "=? AND " + venueColumnId + "=?";
        String sortOrder = "_ID ASC";
        String[] selectionArgs = new String[]{
                String.valueOf(AppConstants.kCategoryType.THEATER.getValue()),
                String.valueOf(hotel.getCategoryId())
        };
        Cursor cursor = db.query(
                "category_items",
                null,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        List<Theater> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Theater categoryItem = cursorToCategoryItemWithType(cursor, Theater.class);
                categoryItems.add(categoryItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryItems;
    }


    /**
     * Translates a model class into the kCategoryType used in the type column. Each test asks
     * whether the given class is the listed class or one of its supertypes, and the first true
     * branch wins.
     */
    public <T extends CategoryItem> AppConstants.kCategoryType categoryTypeForClass(Class<T> categoryItemClass) {
        // Because isAssignableFrom is called on the given class, a shared superclass matches the
        // first listed subclass. CategoryItem.class matches this first test and yields HOTEL, so
        // branch order decides the result for any supertype.
        if (categoryItemClass.isAssignableFrom(Hotel.class)) {
            return AppConstants.kCategoryType.HOTEL;
        } else if (categoryItemClass.isAssignableFrom(Show.class)) {
            return AppConstants.kCategoryType.SHOW;
        } else if (categoryItemClass.isAssignableFrom(Restaurant.class)) {
            return AppConstants.kCategoryType.DINING;
        } else if (categoryItemClass.isAssignableFrom(QuickBite.class)) {
            return AppConstants.kCategoryType.QUICKBITE;
        } else if (categoryItemClass.isAssignableFrom(Bowling.class)) {
            return AppConstants.kCategoryType.BOWLING;
        } else if (categoryItemClass.isAssignableFrom(MovieTheater.class)) {
            return AppConstants.kCategoryType.MOVIETHEATER;
        } else if (categoryItemClass.isAssignableFrom(Shopping.class)) {
            return AppConstants.kCategoryType.SHOPPING;
        } else if (categoryItemClass.isAssignableFrom(Tour.class)) {
            return AppConstants.kCategoryType.TOUR;
        } else if (categoryItemClass.isAssignableFrom(Club.class)) {
            return AppConstants.kCategoryType.CLUB;
        } else if (categoryItemClass.isAssignableFrom(Attraction.class)) {
            return AppConstants.kCategoryType.ATTRACTION;
        } else if (categoryItemClass.isAssignableFrom(Museum.class)) {
            return AppConstants.kCategoryType.MUSEUM;
        } else if ( categoryItemClass.isAssignableFrom(Arena.class)) {
            return AppConstants.kCategoryType.ARENA;
        } else if ( categoryItemClass.isAssignableFrom(Showroom.class)) {
            return AppConstants.kCategoryType.SHOWROOM;
        } else if ( categoryItemClass.isAssignableFrom(Stadium.class)) {
            return AppConstants.kCategoryType.STADIUM;
        } else if ( categoryItemClass.isAssignableFrom(Theater.class)) {
            return AppConstants.kCategoryType.THEATER;
        }
        // A class that is neither one of the fifteen listed classes nor a supertype of one falls
        // through to NONE.
        return AppConstants.kCategoryType.NONE;
    }

    /**
     * Removes the rows of one category type whose block_hash differs from the hash of the current
     * ModelBlock for the matching model type; rows of other types are untouched. Example: if the
     * current hotel block's hash is h2, hotel rows stored with h1 are deleted and those stored
     * with h2 stay.
     */
    public void deleteCategoryItemWithWrongHashesWithType(AppConstants.kCategoryType categoryType) {
        DataLoader dataloader = DataLoader.getInstance();
        AppConstants.kModelType modelType = dataloader.categoryTypeToModelType(categoryType);
        ModelBlock modelBlock = UserManager2.getModelBlockForType(modelType);
        SQLiteDatabase db = this.getWritableDatabase();

        String typeColumn = "type";
        String blockHashColumn = "block_hash";
        // In SQL, '<>' against NULL is never true, so rows whose block_hash is NULL survive this
        // delete.
        String selection = blockHashColumn + " <> ? AND " + typeColumn + "=?";
        String selectionArgs[] = new String[]{
                String.valueOf(modelBlock.getHash()),
                String.valueOf(categoryType.getValue())
        };
        String query = "DELETE FROM category_items WHERE " + selection;
        // rawQuery only prepares the DELETE. Moving the cursor is what steps the statement and
        // carries out the deletion, and close releases it. Every delete method in this class
        // follows the same three steps.
        Cursor cursor = db.rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Uses the same constant-projection existence check as existsCategoryWithId, but against
     * coupons._ID.
     */
    public boolean existsCouponWithId(int id) {
        SQLiteDatabase db = getReadableDatabase();
        String columnName = "_ID";
        String[] projection = new String[]{
                "1"
        };
        String selection = columnName + "=?";
        String[] selectionArgs = new String[]{
                String.valueOf(id)
        };
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = null;
        Cursor cursor = db.query(
                "coupons",
                projection,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit
        );
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Overwrites the stored coupon whose _ID equals the coupon id and keeps the key. Returns the
     * number of rows changed, which is 0 when the coupon is not stored yet.
     */
    public long updateCouponRow(Coupon coupon) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = contentValueForCoupon(coupon);
        values.remove("_ID");
        String selection = "_ID=?";
        String[] selectionArgs = new String[]{String.valueOf(coupon.getCouponId())};
        return db.update(
                "coupons",
                values,
                selection,
                selectionArgs
        );
    }

    /**
     * Returns the new rowid, equal to the coupon id, or -1 when the insert fails, for example
     * because a coupon with that id is already stored.
     */
    public long insertCouponRow(Coupon coupon) {
        SQLiteDatabase db = getWritableDatabase();
        String nullColumn = "null";
        ContentValues values = contentValueForCoupon(coupon);
        return db.insert("coupons", nullColumn, values);
    }

    /**
     * Returns the coupons still treated as current. Each of expiration and buy_before must be NULL
     * or later than a cut-off taken from Utils.DateUtils.addDays(now, -1), rather than now itself
     * as the voucher queries use. There is no ORDER BY, and an empty result gives an empty list,
     * not null.
     */
    public List<Coupon> getCoupons() {
        SQLiteDatabase db = this.getReadableDatabase();

        Date yesterday = Utils.DateUtils.addDays(new Date(), -1);
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        // The cut-off is concatenated into the SQL as a number. That comparison works because both
        // columns hold epoch milliseconds as integers, for example expiration > 1700000000000.
        String sqlQuery = "SELECT * FROM coupons WHERE (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + yesterday.getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + yesterday.getTime() + ")";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Coupon> coupons = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Coupon coupon = cursorToCoupon(cursor);
                coupons.add(coupon);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return coupons;
    }

    /**
     * Applies the same date filter as getCoupons and sorts cheapest first. Ties are broken by
     * higher percent_saved, then higher amount_saved, then higher priority. Two coupons at
     * min_price 20 saving 10% and 25% come out with the 25% one first.
     */
    public List<Coupon> getCouponsOrderByMinPriceAsc() {
        SQLiteDatabase db = this.getReadableDatabase();

        Date yesterday = Utils.DateUtils.addDays(new Date(), -1);
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        String sqlQuery = "SELECT * FROM coupons WHERE (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + yesterday.getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + yesterday.getTime() + ") ORDER BY min_price ASC, percent_saved DESC, amount_saved DESC, priority DESC";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Coupon> coupons = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Coupon coupon = cursorToCoupon(cursor);
                coupons.add(coupon);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return coupons;
    }

    /**
     * Applies the getCoupons date filter and adds a single category_id, which is bound as an
     * argument.
     */
    public List<Coupon> getCouponsForCategoryId(int categoryId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Date yesterday = Utils.DateUtils.addDays(new Date(), -1);
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        String categoryIdColumn = "category_id";
        String sqlQuery = "SELECT * FROM coupons WHERE (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + yesterday.getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + yesterday.getTime() + ") AND " + categoryIdColumn + "=?";
        String[] selectionArgs = new String[]{String.valueOf(categoryId)};
        Cursor cursor = db.rawQuery(sqlQuery, selectionArgs);

        List<Coupon> coupons = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Coupon coupon = cursorToCoupon(cursor);
                coupons.add(coupon);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return coupons;
    }

    /**
     * Sorts only by min_price. Unlike getCouponsOrderByMinPriceAsc there are no tie-breakers, so
     * coupons with equal prices come back in whatever order SQLite yields.
     */
    public List<Coupon> getCouponsForCategoryIdOrderByMinPriceAsc(int categoryId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Date yesterday = Utils.DateUtils.addDays(new Date(), -1);
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        String categoryIdColumn = "category_id";
        String sqlQuery = "SELECT * FROM coupons WHERE (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + yesterday.getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + yesterday.getTime() + ") AND " + categoryIdColumn + "=? ORDER BY min_price ASC";
        String[] selectionArgs = new String[]{String.valueOf(categoryId)};
        Cursor cursor = db.rawQuery(sqlQuery, selectionArgs);

        List<Coupon> coupons = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Coupon coupon = cursorToCoupon(cursor);
                coupons.add(coupon);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return coupons;
    }

    /**
     * Applies the date filter and keeps coupons whose category_id is in the list. Bind arguments
     * are built from Arrays.toString as in getCategoryItems(List), and an empty list throws in
     * makePlaceholders.
     */
    public List<Coupon> getCouponsForCategoryIds(List<Integer> categoryIds) {
        SQLiteDatabase db = this.getReadableDatabase();

        Date yesterday = Utils.DateUtils.addDays(new Date(), -1);
        String args = Arrays.toString(categoryIds.toArray());
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        String categoryIdColumn = "category_id";
        String sqlQuery = "SELECT * FROM coupons WHERE (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + yesterday.getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + yesterday.getTime() + ") AND " + categoryIdColumn + " IN (" + makePlaceholders(categoryIds.size()) + ")";
        Cursor cursor = db.rawQuery(sqlQuery, args.substring(1, args.length() - 1).split(","));

        List<Coupon> coupons = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Coupon coupon = cursorToCoupon(cursor);
                coupons.add(coupon);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return coupons;
    }

    /**
     * Counts what getCouponsForCategoryIds would return, using the same WHERE clause and bind
     * arguments, so the two agree for the same input.
     */
    public long getCouponCountForCategoryIds(List<Integer> categoryIds) {
        SQLiteDatabase db = this.getReadableDatabase();

        Date yesterday = Utils.DateUtils.addDays(new Date(), -1);
        String args = Arrays.toString(categoryIds.toArray());
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        String categoryIdColumn = "category_id";
        String sqlQuery = "SELECT COUNT(*) FROM coupons WHERE (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + yesterday.getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + yesterday.getTime() + ") AND " + categoryIdColumn + " IN (" + makePlaceholders(categoryIds.size()) + ")";
        Cursor cursor = db.rawQuery(sqlQuery, args.substring(1, args.length() - 1).split(","));

        List<Coupon> coupons = new ArrayList<>();
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * Ignores expiry: returns the lowest-_ID coupon in the whole table, or null when the table is
     * empty.
     */
    public Coupon getFirstCoupon() throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String sortOrder = "_ID ASC";
        String limit = "1";
        Cursor cursor = db.query(
                "coupons",
                null,
                null,
                null,
                null,
                null,
                sortOrder,
                limit
        );

        List<Coupon> categoryItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Coupon couponItem = cursorToCoupon(cursor);
                categoryItems.add(couponItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (categoryItems.size() == 0) {
            return null;
        }
        return categoryItems.get(0);
    }

    /**
     * Uses the same date filter as getCoupons without a category restriction, so the result equals
     * getCoupons().size().
     */
    public long getCouponCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Date yesterday = Utils.DateUtils.addDays(new Date(), -1);
        String sqlQuery = "SELECT COUNT(*) FROM coupons WHERE (expiration IS NULL OR expiration > "+yesterday.getTime()+") AND (buy_before IS NULL OR buy_before > "+yesterday.getTime()+")";
        Cursor cursor = db.rawQuery(sqlQuery, null);
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * Applies no date filter: every row stored under the hash counts, expired coupons included.
     */
    public long getCouponCountForHash(String blockHash) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT COUNT(*) FROM coupons WHERE block_hash=?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{blockHash});
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * Keeps only the coupons whose ids are listed and deletes the rest. A null or empty list
     * returns before touching the database, so this method can never empty the table.
     */
    public void deleteCouponsWithIdsNotIn(List<Integer> ids) {
        if ((ids == null) || (ids.size() == 0)) return;

        SQLiteDatabase db = getWritableDatabase();
        // Arrays.toString output minus its brackets, split on commas, supplies one argument per
        // placeholder, as in getCategoryItems(List).
        String args = Arrays.toString(ids.toArray());
        String columnName = "_ID";
        String sqlQuery = "DELETE FROM coupons WHERE " + columnName + " NOT IN (" + makePlaceholders(ids.size()) + ")";
        Cursor cursor = db.rawQuery(sqlQuery, args.substring(1, args.length() - 1).split(","));
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Deletes coupons whose block_hash differs from the current COUPON model block's hash. As with
     * category items, rows with a NULL hash are kept.
     */
    public void deleteCouponsWithWrongHashes() {
        ModelBlock modelBlock = UserManager2.getModelBlockForType(AppConstants.kModelType.COUPON);
        SQLiteDatabase db = this.getWritableDatabase();

        String hashColumn = "block_hash";
        String sqlQuery = "DELETE FROM coupons WHERE " + hashColumn + " <> ?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(modelBlock.getHash())});
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * The voucher id is TEXT and is bound exactly as passed. A null id makes the bind throw
     * instead of returning false.
     */
    public boolean existsVoucherWithId(String id) {
        SQLiteDatabase db = getReadableDatabase();
        String columnName = "_ID";
        String[] projection = new String[]{
                "1"
        };
        String selection = columnName+"=?";
        String[] selectionArgs = new String[]{
                id
        };
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = null;
        Cursor cursor = db.query(
                "vouchers",
                projection,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit
        );
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Overwrites the voucher row whose text _ID equals the voucher id and returns the changed row
     * count, 0 when the voucher is not stored.
     */
    public long updateVoucherRow(Voucher voucher) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = contentValueForVoucher(voucher);
        values.remove("_ID");
        String selection = "_ID=?";
        String[] selectionArgs = new String[]{String.valueOf(voucher.getVoucherId())};
        return db.update(
                "vouchers",
                values,
                selection,
                selectionArgs
        );
    }

    /**
     * Returns the rowid SQLite assigns, not the voucher id, because a TEXT primary key is not a
     * rowid alias. The result is -1 on failure, such as a duplicate id.
     */
    public long insertVoucherRow(Voucher voucher) {
        SQLiteDatabase db = getWritableDatabase();
        String nullColumn = "null";
        ContentValues values = contentValueForVoucher(voucher);
        return db.insert("vouchers", nullColumn, values);
    }

    /**
     * Current time is the cut-off here, with none of the coupon queries' one-day margin.
     * expiration and buy_before must each be NULL or later than now. Status, region and schedule
     * are not checked.
     */
    public List<Voucher> getValidVouchers() {
        SQLiteDatabase db = this.getReadableDatabase();

        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        String sqlQuery = "SELECT * FROM vouchers WHERE (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + new Date().getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + new Date().getTime() + ")";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Voucher> vouchers = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Voucher voucher = cursorToVoucher(cursor);
                vouchers.add(voucher);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return vouchers;
    }

    /**
     * Adds a category filter to getValidVouchers. The int id is concatenated into the SQL rather
     * than bound, which works only because it is a plain number.
     */
    public List<Voucher> getValidVouchersForCategoryId(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String categoryIdColumn = "category_id";
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        String sqlQuery = "SELECT * FROM vouchers WHERE (" + categoryIdColumn + " = " + id + ") AND (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + new Date().getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + new Date().getTime() + ")";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Voucher> vouchers = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Voucher voucher = cursorToVoucher(cursor);
                vouchers.add(voucher);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return vouchers;
    }

    /**
     * Starts from SQL that requires the category, status 'active' and unexpired dates, then
     * filters in memory. A region-hidden voucher passes only once it has been region-unlocked, and
     * every kept voucher must also report isScheduledNow.
     */
    public List<Voucher> getValidAndActiveVouchersForCategoryId(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String categoryIdColumn = "category_id";
        String statusColumn = "status";
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";

        String sqlQuery = "SELECT * FROM vouchers WHERE (" + categoryIdColumn + " = " + id + ") AND (" + statusColumn + " = '" + "active" + "' ) AND (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + new Date().getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + new Date().getTime() + ")";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Voucher> vouchers = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Voucher voucher = cursorToVoucher(cursor);
                // The region test comes first, and the schedule test runs only on vouchers that
                // pass it. A hidden but unlocked voucher outside its schedule is still dropped.
                if (!voucher.isRegionHidden() || voucher.hasBeenRegionUnlocked()) {
                    if (voucher.isScheduledNow()) {
                        vouchers.add(voucher);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return vouchers;
    }

    /**
     * Counts active, unexpired vouchers across several categories in SQL alone. The region and
     * schedule checks of getValidAndActiveVouchersForCategoryId are not applied, so the count can
     * exceed the sum of that method's list sizes.
     */
    public long getValidAndActiveVoucherCountForCategoryIds(List<Integer> categoryIds) {
        SQLiteDatabase db = this.getReadableDatabase();

        String args = Arrays.toString(categoryIds.toArray());
        String categoryIdColumn = "category_id";
        String statusColumn = "status";
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        String sqlQuery = "SELECT COUNT(*) FROM vouchers WHERE (" + statusColumn + " = '" + "active" + "' ) AND (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + new Date().getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + new Date().getTime() + ") AND " + categoryIdColumn + " IN (" + makePlaceholders(categoryIds.size()) + ")";
        Cursor cursor = db.rawQuery(sqlQuery, args.substring(1, args.length() - 1).split(","));

        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * Counts every voucher stored under the hash, with no status or date filter.
     */
    public long getVoucherCountForHash(String blockHash) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT COUNT(*) FROM vouchers WHERE block_hash=?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{blockHash});
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * Applies the SQL filters of getValidAndActiveVouchersForCategoryId across all categories,
     * without its in-memory region and schedule checks.
     */
    public List<Voucher> getValidAndActiveVouchers() {
        SQLiteDatabase db = this.getReadableDatabase();

        String statusColumn = "status";
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        String sqlQuery = "SELECT * FROM vouchers WHERE (" + statusColumn + " = '" + "active" + "' ) AND (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + new Date().getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + new Date().getTime() + ")";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Voucher> vouchers = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Voucher voucher = cursorToVoucher(cursor);
                vouchers.add(voucher);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return vouchers;
    }

    /**
     * Returns every stored voucher with no filtering, or an empty list (not null) when the table
     * is empty.
     */
    public List<Voucher> getVouchers() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM vouchers";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Voucher> vouchers = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Voucher voucher = cursorToVoucher(cursor);
                vouchers.add(voucher);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return vouchers;
    }

    /**
     * Returns the voucher with this text id, or null when it is absent. String.valueOf turns a
     * null id into the text "null".
     */
    public Voucher getVoucherForId(String voucherId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM vouchers WHERE _ID = ?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(voucherId)});

        Voucher voucher = null;
        if (cursor != null && cursor.moveToFirst()) {
            voucher = cursorToVoucher(cursor);
        }
        cursor.close();
        return voucher;
    }

    /**
     * Binds the id strings directly, one per placeholder, and returns the matching vouchers in
     * SQLite's order. An empty list throws in makePlaceholders.
     */
    public List<Voucher> getVouchersForIds(List<String> voucherIds) {
        SQLiteDatabase db = this.getReadableDatabase();
        String args = Arrays.toString(voucherIds.toArray());
        String columnName = "_ID";
        String sqlQuery = "SELECT * FROM vouchers WHERE " + columnName + " IN (" + makePlaceholders(voucherIds.size()) + ")";
        Cursor cursor = db.rawQuery(sqlQuery, voucherIds.toArray(new String[0]));

        List<Voucher> vouchers = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Voucher voucher = cursorToVoucher(cursor);
                vouchers.add(voucher);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return vouchers;
    }

    /**
     * Returns the first active, unexpired voucher of the section, or null when none matches. There
     * is no ORDER BY, so when several match, which one comes first is up to SQLite.
     */
    public Voucher getValidAndActiveVoucherForSectionId(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String sectionIdColumn = "section_id";
        String statusColumn = "status";
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";

        String sqlQuery = "SELECT * FROM vouchers WHERE (" + sectionIdColumn + " = " + id + ") AND (" + statusColumn + " = '" + "active" + "' ) AND (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + new Date().getTime() + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + new Date().getTime() + ")";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        Voucher voucher = null;
        if (cursor != null && cursor.moveToFirst()) {
            voucher = cursorToVoucher(cursor);
        }
        cursor.close();
        return voucher;
    }

    /**
     * Like getValidAndActiveVoucherForSectionId, but returns every match that also has
     * shows_banner set to 1.
     */
    public List<Voucher> getValidAndActiveBannerVouchersForSectionId(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        String sectionIdColumn = "section_id";
        String statusColumn = "status";
        String expirationColumn = "expiration";
        String buyBeforeColumn = "buy_before";
        String showsBannerColumn = "shows_banner";

        // A single timestamp is taken so that the expiration and buy_before comparisons use the
        // same instant.
        long timestamp = new Date().getTime();
        String sqlQuery = "SELECT * FROM vouchers WHERE (" + sectionIdColumn + " = " + id + ") AND (" + statusColumn + " = '" + "active" + "' ) AND (" + showsBannerColumn + " = 1 ) AND (" + expirationColumn + " IS NULL OR " + expirationColumn + " > " + timestamp + ") AND (" + buyBeforeColumn + " IS NULL OR " + buyBeforeColumn + " > " + timestamp + ")";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Voucher> vouchers = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Voucher voucher = cursorToVoucher(cursor);
                vouchers.add(voucher);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return vouchers;
    }

    /**
     * Ignores status and dates. Because _ID is TEXT, the lowest id is chosen in text order: "10"
     * sorts before "9". Returns null when the table is empty.
     */
    public Voucher getFirstVoucher() throws Exception {
        SQLiteDatabase db = this.getReadableDatabase();

        String sortOrder = "_ID ASC";
        String limit = "1";
        Cursor cursor = db.query(
                "vouchers",
                null,
                null,
                null,
                null,
                null,
                sortOrder,
                limit
        );

        List<Voucher> voucherItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Voucher voucherItem = cursorToVoucher(cursor);
                voucherItems.add(voucherItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (voucherItems.size() == 0) {
            return null;
        }
        return voucherItems.get(0);
    }

    /**
     * Voucher instances are keyed by hash_id, not _ID. The id is bound exactly as passed, so null
     * makes the bind throw.
     */
    public boolean existsVoucherInstanceWithId(String id) {
        SQLiteDatabase db = getReadableDatabase();
        String columnName = "hash_id";
        String[] projection = new String[]{
                "1"
        };
        String selection = columnName+"=?";
        String[] selectionArgs = new String[]{
                id
        };
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = null;
        Cursor cursor = db.query(
                "voucher_instances",
                projection,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit
        );
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * hash_id is the key, so it is removed from the values and used in the WHERE clause. Returns
     * the changed row count.
     */
    public long updateVoucherInstanceRow(VoucherInstance voucherInstance) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = contentValueForVoucherInstance(voucherInstance);
        values.remove("hash_id");
        String selection = "hash_id=?";
        String[] selectionArgs = new String[]{String.valueOf(voucherInstance.getId())};
        return db.update(
                "voucher_instances",
                values,
                selection,
                selectionArgs
        );
    }

    /**
     * Returns the assigned rowid, or -1 when the insert fails, for example on a duplicate hash_id.
     */
    public long insertVoucherInstanceRow(VoucherInstance voucherInstance) {
        SQLiteDatabase db = getWritableDatabase();
        String nullColumn = "null";
        ContentValues values = contentValueForVoucherInstance(voucherInstance);
        return db.insert("voucher_instances", nullColumn, values);
    }

    /**
     * Deletes vouchers whose ids are not listed. A null or empty list returns early, so this
     * method never empties the table. The ids are bound directly as strings.
     */
    public void deleteVouchersWithIdsNotIn(List<String> ids) {
        if ((ids == null) || (ids.size() == 0)) return;

        SQLiteDatabase db = getWritableDatabase();
        String columnName = "_ID";
        String sqlQuery = "DELETE FROM vouchers WHERE " + columnName + " NOT IN (" + makePlaceholders(ids.size()) + ")";
        Cursor cursor = db.rawQuery(sqlQuery, ids.toArray(new String[0]));
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Deletes vouchers whose block_hash differs from the current VOUCHER model block's hash. Rows
     * with a NULL hash remain.
     */
    public void deleteVouchersWithWrongHashes() {
        ModelBlock modelBlock = UserManager2.getModelBlockForType(AppConstants.kModelType.VOUCHER);
        SQLiteDatabase db = this.getWritableDatabase();

        String hashColumn = "block_hash";
        String sqlQuery = "DELETE FROM vouchers WHERE " + hashColumn + " <> ?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(modelBlock.getHash())});
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns every stored voucher instance, whatever its status, or an empty list.
     */
    public List<VoucherInstance> getVoucherInstances() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM voucher_instances";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<VoucherInstance> voucherInstances = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                VoucherInstance voucherInstance = cursorToVoucherInstance(cursor);
                voucherInstances.add(voucherInstance);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return voucherInstances;
    }

    /**
     * Returns the instance with this hash_id, or null when it is absent.
     */
    public VoucherInstance getVoucherInstanceForId(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM voucher_instances WHERE hash_id = ?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(id)});

        VoucherInstance voucherInstance = null;
        if (cursor != null && cursor.moveToFirst()) {
            voucherInstance = cursorToVoucherInstance(cursor);
        }
        cursor.close();
        return voucherInstance;
    }

    /**
     * Keeps only the instances of the voucher whose status is exactly 'claimed'. Any other status
     * text, including a different letter case, is excluded.
     */
    public List<VoucherInstance> getValidVoucherInstancesForVoucherId(String voucherId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String voucherIdColumn = "voucher_id";
        String statusColumn = "status";
        String sqlQuery = "SELECT * FROM voucher_instances WHERE " + voucherIdColumn + " = ? AND " + statusColumn + " = '" + "claimed" + "'";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(voucherId)});

        List<VoucherInstance> voucherInstances = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                VoucherInstance voucherInstance = cursorToVoucherInstance(cursor);
                voucherInstances.add(voucherInstance);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return voucherInstances;
    }

    /**
     * Prunes instances to the listed hash_ids. A null list does nothing, but an empty list deletes
     * every instance. The coupon and voucher versions do nothing for an empty list.
     */
    public void deleteVoucherInstancesWithIdsNotIn(List<String> ids) {
        if (ids == null) { return; }

        SQLiteDatabase db = this.getWritableDatabase();
        String sqlQuery;
        if (ids.size() == 0) {
            sqlQuery = "DELETE FROM voucher_instances";
        } else {
            sqlQuery = "DELETE FROM voucher_instances WHERE hash_id NOT IN (" + makePlaceholders(ids.size()) + ")";
        }
        // With an empty list the statement has no placeholders, and the empty argument array
        // matches it.
        Cursor cursor = db.rawQuery(sqlQuery, ids.toArray(new String[0]));
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Clears the whole voucher_instances table unconditionally.
     */
    public void deleteVoucherInstances() {
        SQLiteDatabase db = this.getWritableDatabase();
        String sqlQuery = "DELETE FROM voucher_instances";
        Cursor cursor = db.rawQuery(sqlQuery, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Pools are updated by their own id (pool.getId()), not by category_id. Returns the changed
     * row count.
     */
    public long updatePoolRow(Pool pool) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = contentValueForPool(pool);
        values.remove("_ID");
        String selection = "_ID =?";
        String selectionArgs[] = new String[]{
                String.valueOf(pool.getId())
        };
        return db.update(
                "pools",
                values,
                selection,
                selectionArgs
        );
    }

    /**
     * Returns the new rowid, which equals the pool id, or -1 on failure such as a duplicate id.
     */
    public long insertPoolRow(Pool pool) {
        SQLiteDatabase db = this.getWritableDatabase();
        String nullColumn = "null";
        ContentValues values = contentValueForPool(pool);
        return db.insert(
                "pools",
                nullColumn,
                values
        );
    }

    /**
     * Checks by pool id. It cannot tell whether a category already has a pool, because that lookup
     * goes through category_id.
     */
    public boolean existsPoolWithId(int id) {
        SQLiteDatabase db = getReadableDatabase();

        String columnName = "_ID";
        String[] projection = new String[]{"1"};
        String selection = columnName + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = null;
        Cursor cursor = db.query(
                "pools",
                projection,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit
        );
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Looks up the pool by its owning category. If several rows share the category id, only the
     * first row SQLite returns is mapped. Returns null when there is none.
     */
    public Pool getPoolForCategoryId(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String columnName = "category_id";
        String sqlQuery = "SELECT * FROM pools WHERE " + columnName + "=?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[] { String.valueOf(id) });

        Pool pool = null;
        if (cursor != null && cursor.moveToFirst()) {
            pool = cursorToPool(cursor);
        }
        cursor.close();
        return pool;
    }

    /**
     * Returns all pools, or null rather than an empty list when the table is empty.
     */
    public List<Pool> getPools() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM pools";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Pool> pools = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Pool pool = cursorToPool(cursor);
                pools.add(pool);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (pools.size() == 0) {
            return null;
        }
        return pools;
    }

    /**
     * Deletes pools whose block_hash differs from the current POOL model block's hash. Rows with a
     * NULL hash remain.
     */
    public void deletePoolsWithWrongHashes() {
        ModelBlock modelBlock = UserManager2.getModelBlockForType(AppConstants.kModelType.POOL);
        SQLiteDatabase db = this.getWritableDatabase();

        String hashColumn = "block_hash";
        String sqlQuery = "DELETE FROM pools WHERE " + hashColumn + " <> ?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(modelBlock.getHash())});
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Updates the room row keyed by the room's own id and returns the number of rows changed.
     */
    public long updateRoomRow(Room room) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = contentValueForRoom(room);
        values.remove("_ID");
        String selection = "_ID =?";
        String selectionArgs[] = new String[]{
                String.valueOf(room.getId())
        };
        return db.update(
                "rooms",
                values,
                selection,
                selectionArgs
        );
    }

    /**
     * Returns the new rowid, equal to the room id, or -1 when the insert fails.
     */
    public long insertRoomRow(Room room) {
        SQLiteDatabase db = this.getWritableDatabase();
        String nullColumn = "null";
        ContentValues values = contentValueForRoom(room);
        return db.insert(
                "rooms",
                nullColumn,
                values
        );
    }

    /**
     * Performs the existence check by room id, using the constant projection.
     */
    public boolean existsRoomWithId(int id) {
        SQLiteDatabase db = getReadableDatabase();

        String columnName = "_ID";
        String[] projection = new String[]{"1"};
        String selection = columnName + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = null;
        Cursor cursor = db.query(
                "rooms",
                projection,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit
        );
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Returns every room type of the category in SQLite's order, or null when there are none.
     * Callers that need sorting can use the stored sortId.
     */
    public List<Room> getRoomsForCategoryId(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String columnName = "category_id";
        String sqlQuery = "SELECT * FROM rooms WHERE " + columnName + "=?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[] { String.valueOf(id) });

        List<Room> rooms = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Room room = cursorToRoom(cursor);
                rooms.add(room);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (rooms.size() == 0) {
            return null;
        }
        return rooms;
    }

    /**
     * Returns all rooms, or null when the table is empty.
     */
    public List<Room> getRooms() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM rooms";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Room> rooms = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Room room = cursorToRoom(cursor);
                rooms.add(room);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (rooms.size() == 0) {
            return null;
        }
        return rooms;
    }

    /**
     * Deletes rooms whose block_hash differs from the current ROOM model block's hash. Rows with a
     * NULL hash remain.
     */
    public void deleteRoomsWithWrongHashes() {
        ModelBlock modelBlock = UserManager2.getModelBlockForType(AppConstants.kModelType.ROOM);
        SQLiteDatabase db = this.getWritableDatabase();

        String hashColumn = "block_hash";
        String sqlQuery = "DELETE FROM rooms WHERE " + hashColumn + " <> ?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(modelBlock.getHash())});
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Updates the spa row keyed by the spa's own id and returns the changed row count.
     */
    public long updateSpaRow(Spa spa) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = contentValueForSpa(spa);
        values.remove("_ID");
        String selection = "_ID =?";
        String selectionArgs[] = new String[]{
                String.valueOf(spa.getId())
        };
        return db.update(
                "spas",
                values,
                selection,
                selectionArgs
        );
    }

    /**
     * Returns the new rowid, equal to the spa id, or -1 when the insert fails.
     */
    public long insertSpaRow(Spa spa) {
        SQLiteDatabase db = this.getWritableDatabase();
        String nullColumn = "null";
        ContentValues values = contentValueForSpa(spa);
        return db.insert(
                "spas",
                nullColumn,
                values
        );
    }

    /**
     * Performs the existence check by spa id, not by category.
     */
    public boolean existsSpaWithId(int id) {
        SQLiteDatabase db = getReadableDatabase();

        String columnName = "_ID";
        String[] projection = new String[]{"1"};
        String selection = columnName + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = null;
        Cursor cursor = db.query(
                "spas",
                projection,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit
        );
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Returns the spa for a category, mapping only the first row if several share the category id.
     * Returns null when there is none.
     */
    public Spa getSpaForCategoryId(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String columnName = "category_id";
        String sqlQuery = "SELECT * FROM spas WHERE " + columnName + "=?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[] { String.valueOf(id) });

        Spa spa = null;
        if (cursor != null && cursor.moveToFirst()) {
            spa = cursorToSpa(cursor);
        }
        cursor.close();
        return spa;
    }

    /**
     * Returns all spas, or null when the table is empty.
     */
    public List<Spa> getSpas() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM spas";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Spa> spas = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Spa spa = cursorToSpa(cursor);
                spas.add(spa);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (spas.size() == 0) {
            return null;
        }
        return spas;
    }

    /**
     * Deletes spas whose block_hash differs from the current SPA model block's hash. Rows with a
     * NULL hash remain.
     */
    public void deleteSpasWithWrongHashes() {
        ModelBlock modelBlock = UserManager2.getModelBlockForType(AppConstants.kModelType.SPA);
        SQLiteDatabase db = this.getWritableDatabase();

        String hashColumn = "block_hash";
        String sqlQuery = "DELETE FROM spas WHERE " + hashColumn + " <> ?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(modelBlock.getHash())});
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Updates the guide row keyed by guide id and returns the changed row count.
     */
    public long updateGuideRow(Guide guide) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = contentValueForGuide(guide);
        values.remove("_ID");
        String selection = "_ID =?";
        String selectionArgs[] = new String[]{
                String.valueOf(guide.getId())
        };
        return db.update(
                "guides",
                values,
                selection,
                selectionArgs
        );
    }

    /**
     * Returns the new rowid, equal to the guide id, or -1 when the insert fails.
     */
    public long insertGuideRow(Guide guide) {
        SQLiteDatabase db = this.getWritableDatabase();
        String nullColumn = "null";
        ContentValues values = contentValueForGuide(guide);
        return db.insert(
                "guides",
                nullColumn,
                values
        );
    }

    /**
     * Performs the existence check by guide id.
     */
    public boolean existsGuideWithId(int id) {
        SQLiteDatabase db = getReadableDatabase();

        String columnName = "_ID";
        String[] projection = new String[]{"1"};
        String selection = columnName + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        String groupBy = null;
        String having = null;
        String sortOrder = null;
        String limit = null;
        Cursor cursor = db.query(
                "guides",
                projection,
                selection,
                selectionArgs,
                groupBy,
                having,
                sortOrder,
                limit
        );
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Returns all guides in SQLite's order, or null when the table is empty.
     */
    public List<Guide> getGuides() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT * FROM guides";
        Cursor cursor = db.rawQuery(sqlQuery, null);

        List<Guide> guides = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Guide guide = cursorToGuide(cursor);
                guides.add(guide);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (guides.size() == 0) {
            return null;
        }
        return guides;
    }

    /**
     * Returns the guide with this id, or null when it is absent.
     */
    public Guide getGuideWithId(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String columnName = "_ID";
        String sqlQuery = "SELECT * FROM guides WHERE " + columnName + "=?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[] { String.valueOf(id) });

        Guide guide = null;
        if (cursor != null && cursor.moveToFirst()) {
            guide = cursorToGuide(cursor);
        }
        cursor.close();
        return guide;
    }

    /**
     * Deletes guides whose block_hash differs from the current GUIDE model block's hash. Rows with
     * a NULL hash remain.
     */
    public void deleteGuidesWithWrongHashes() {
        ModelBlock modelBlock = UserManager2.getModelBlockForType(AppConstants.kModelType.GUIDE);
        SQLiteDatabase db = this.getWritableDatabase();

        String hashColumn = "block_hash";
        String sqlQuery = "DELETE FROM guides WHERE " + hashColumn + " <> ?";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(modelBlock.getHash())});
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Flattens a category item into one value per category_items column.
     * cursorToCategoryItemWithType reads the same columns back, so a new column must be added in
     * both places.
     */
    private ContentValues contentValueForCategoryItem(CategoryItem categoryItem, AppConstants.kCategoryType categoryType) {
        ContentValues values = new ContentValues();
        values.put("_ID", categoryItem.getCategoryId());
        values.put("block_hash", categoryItem.getBlockHash());
        // Booleans are written as 1 or 0 because the reader treats only 1 as true.
        values.put("is_partial", categoryItem.isPartial() ? 1 : 0);
        // The type comes from the argument, not from the item. Saving the same item under another
        // kCategoryType files it under that type, and the type queries then find it there.
        values.put("type", categoryType.getValue());
        values.put("name", categoryItem.getName());
        values.put("name_soundex", categoryItem.getNameSoundex());
        values.put("description", categoryItem.getDescription());
        values.put("full_price_url", categoryItem.getFullPriceUrl());
        values.put("full_price_url_text", categoryItem.getFullPriceUrlText());
        values.put("image_url", categoryItem.getImageUrl());
        values.put("latitude", categoryItem.getLatitude());
        values.put("logo_url", categoryItem.getLogoUrl());
        values.put("longitude", categoryItem.getLongitude());
        values.put("official_website_url", categoryItem.getOfficialWebsiteUrl());
        values.put("partner_image_url", categoryItem.getPartnerImageUrl());
        values.put("phone", categoryItem.getPhone());
        values.put("text", categoryItem.getText());
        values.put("text2", categoryItem.getText2());
        values.put("thumbnail_url", categoryItem.getThumbnailUrl());
        values.put("thumbnail_wide_url", categoryItem.getThumbnailWideUrl());
        // Lists are joined with ';' and null elements are skipped. Facility ids [12, 40] become
        // "12;40", and an empty list becomes the empty string, which the reader's length check
        // turns back into no entries.
        values.put("column_name_category_ids_for_shared_facilities", Joiner.on(";").skipNulls().join(categoryItem.getCategoryIdsForSharedFacilities()));
        values.put("youtube_ids", Joiner.on(";").skipNulls().join(categoryItem.getYoutubeIds()));
        values.put("extra_links", Joiner.on(";").skipNulls().join(categoryItem.getExtraLinks()));
        values.put("is_free", categoryItem.isFree() ? 1 : 0);
        values.put("is_visible", categoryItem.isVisible() ? 1 : 0);
        values.put("venue_id", categoryItem.getVenueId());
        values.put("item_type", categoryItem.getItemType());
        values.put("cuisines", Joiner.on(";").skipNulls().join(categoryItem.getCuisines()));
        values.put("has_rooms", categoryItem.hasRooms() ? 1 : 0);
        // has_pools / has_spas are stored crosswise; cursorToCategoryItemWithType reads them the same way
        values.put("has_pools", categoryItem.hasSpas() ? 1 : 0);
        values.put("has_spas", categoryItem.hasPools() ? 1 : 0);
        // Each day's list of [open, close] pairs fans out to one '#'-separated segment per pair.
        // The map {5: [[1100, 2300], [0, 200]]} becomes
        // "dayOfWeek:5;openTime:1100;closeTime:2300#dayOfWeek:5;openTime:0;closeTime:200".
        Map<Integer, List<List<Integer>>> openingHoursMap = categoryItem.getOpeningHours();
        String openingHoursString = null;
        if (openingHoursMap != null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Integer key : openingHoursMap.keySet()) {
                List<List<Integer>> openingHoursEntries = openingHoursMap.get(key);
                // Each pair must have at least two elements, because get(0) and get(1) are read
                // without a size check. A shorter list throws IndexOutOfBoundsException.
                for (List<Integer> openingHourEntry : openingHoursEntries) {
                    stringBuilder.append("dayOfWeek:" + key);
                    stringBuilder.append(";");
                    stringBuilder.append("openTime:" + openingHourEntry.get(0));
                    stringBuilder.append(";");
                    stringBuilder.append("closeTime:" + openingHourEntry.get(1));
                    stringBuilder.append("#");
                }
            }
            // drop the trailing "#"
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length()-1);
            }
            // When the map has no pairs, the builder stays empty and the column is stored as NULL
            // instead of an empty string. The reader skips a NULL column entirely.
            if (stringBuilder.length() > 0) {
                openingHoursString = stringBuilder.toString();
            }
        }
        values.put("opening_hours", openingHoursString);
        values.put("share_url", categoryItem.getShareUrl());
        values.put("shows_without_coupons", categoryItem.showsWithoutCoupons() ? 1 : 0);
        values.put("should_open_child_category_items", categoryItem.shouldOpenChildCategoryItems() ? 1 : 0);
        values.put("fee", categoryItem.getFee());
        values.put("fee_text", categoryItem.getFeeText());
        values.put("property_map_url", categoryItem.getPropertyMapUrl());
        values.put("star_rating", categoryItem.getStarRating());
        values.put("location_id", categoryItem.getLocationId());
        values.put("open_table_url", categoryItem.getOpenTableUrl());
        values.put("seven_rooms_url", categoryItem.getSevenRoomsUrl());
        return values;
    }

    /**
     * Builds a base CategoryItem. Callers that need subclass fields use
     * cursorToCategoryItemWithType with the concrete class.
     */
    private CategoryItem cursorToCategoryItem(Cursor cursor) throws Exception {
        return cursorToCategoryItemWithType(cursor, CategoryItem.class);
    }

    /**
     * Reads the current row into a new T. getColumnIndex returns -1 for a missing column, so the
     * cursor must contain every category_items column, as SELECT * and the null-projection queries
     * provide. A NULL numeric column reads as 0, and a NULL text column reads as null.
     */
    private <T extends CategoryItem> T cursorToCategoryItemWithType(Cursor cursor, Class<T> categoryItemClass) throws Exception {
        String blockHash = cursor.getString(cursor.getColumnIndex("block_hash"));
        int categoryTypeValue = cursor.getInt(cursor.getColumnIndex("type"));
        int categoryItemId = cursor.getInt(cursor.getColumnIndex("_ID"));
        // Only the stored value 1 means true. 0, NULL and any other number all read as false.
        boolean isPartial = cursor.getInt(cursor.getColumnIndex("is_partial")) == 1;
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String nameSoundex = cursor.getString(cursor.getColumnIndex("name_soundex"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String fullPriceUrl = cursor.getString(cursor.getColumnIndex("full_price_url"));
        String fullPriceUrlText = cursor.getString(cursor.getColumnIndex("full_price_url_text"));
        String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        String logoUrl = cursor.getString(cursor.getColumnIndex("logo_url"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        String officialWebsiteUrl = cursor.getString(cursor.getColumnIndex("official_website_url"));
        String partnerImageUrl = cursor.getString(cursor.getColumnIndex("partner_image_url"));
        String phone = cursor.getString(cursor.getColumnIndex("phone"));
        String text = cursor.getString(cursor.getColumnIndex("text"));
        String text2 = cursor.getString(cursor.getColumnIndex("text2"));
        String thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
        String thumbnailWideUrl = cursor.getString(cursor.getColumnIndex("thumbnail_wide_url"));
        String includedFacilities = cursor.getString(cursor.getColumnIndex("column_name_category_ids_for_shared_facilities"));
        String youtubeIds = cursor.getString(cursor.getColumnIndex("youtube_ids"));
        String extraLinks = cursor.getString(cursor.getColumnIndex("extra_links"));
        boolean isFree = cursor.getInt(cursor.getColumnIndex("is_free")) == 1;
        boolean isVisible = cursor.getInt(cursor.getColumnIndex("is_visible")) == 1;
        int venueId = cursor.getInt(cursor.getColumnIndex("venue_id"));
        String itemType = cursor.getString(cursor.getColumnIndex("item_type"));
        String cuisines = cursor.getString(cursor.getColumnIndex("cuisines"));
        String openingHours = cursor.getString(cursor.getColumnIndex("opening_hours"));
        String shareUrl = cursor.getString(cursor.getColumnIndex("share_url"));
        boolean hasRooms = cursor.getInt(cursor.getColumnIndex("has_rooms")) == 1;
        // columns are crosswise, matching contentValueForCategoryItem
        boolean hasSpas = cursor.getInt(cursor.getColumnIndex("has_pools")) == 1;
        boolean hasPools = cursor.getInt(cursor.getColumnIndex("has_spas")) == 1;
        boolean showsWithoutCoupons = cursor.getInt(cursor.getColumnIndex("shows_without_coupons")) == 1;
        boolean shouldOpenChildCategoryItems = cursor.getInt(cursor.getColumnIndex("should_open_child_category_items")) == 1;
        double fee = cursor.getDouble(cursor.getColumnIndex("fee"));
        String feeText = cursor.getString(cursor.getColumnIndex("fee_text"));
        String propertyMapUrl = cursor.getString(cursor.getColumnIndex("property_map_url"));
        double starRating = cursor.getDouble(cursor.getColumnIndex("star_rating"));
        int locationId = cursor.getInt(cursor.getColumnIndex("location_id"));
        String openTableUrl = cursor.getString(cursor.getColumnIndex("open_table_url"));
        String sevenRoomsUrl = cursor.getString(cursor.getColumnIndex("seven_rooms_url"));

        // Requires T to have an accessible no-argument constructor. A failure here escapes through
        // the method's throws Exception, and getCategoryItems(List) is the only caller that
        // swallows it.
        T categoryItem = categoryItemClass.newInstance();
        categoryItem.setBlockHash(blockHash);
        categoryItem.setCategoryType(categoryTypeValue);
        categoryItem.setCategoryId(categoryItemId);
        categoryItem.setPartial(isPartial);
        categoryItem.setName(name);
        categoryItem.setNameSoundex(nameSoundex);
        categoryItem.setDescription(description);
        categoryItem.setFullPriceUrl(fullPriceUrl);
        categoryItem.setFullPriceUrlText(fullPriceUrlText);
        categoryItem.setImageUrl(imageUrl);
        categoryItem.setLatitude(latitude);
        categoryItem.setLogoUrl(logoUrl);
        categoryItem.setLongitude(longitude);
        categoryItem.setOfficialWebsiteUrl(officialWebsiteUrl);
        categoryItem.setPartnerImageUrl(partnerImageUrl);
        categoryItem.setPhone(phone);
        categoryItem.setText(text);
        categoryItem.setText2(text2);
        categoryItem.setThumbnailUrl(thumbnailUrl);
        categoryItem.setThumbnailWideUrl(thumbnailWideUrl);
        // The length check keeps an empty stored list from producing one empty element. Each piece
        // must parse as an int, otherwise NumberFormatException aborts mapping of the whole row.
        if (includedFacilities != null && includedFacilities.length() > 0) {
            for (String facilityCategoryId : includedFacilities.split(";")) {
                categoryItem.addCategoryIdForSharedFacilities(Integer.parseInt(facilityCategoryId));
            }
        }
        // "abc;def" yields two YouTube ids; an empty string yields none because of the length
        // check.
        if (youtubeIds != null && youtubeIds.length() > 0) {
            for (String youtubeId : youtubeIds.split(";")) {
                categoryItem.addYoutubeId(youtubeId);
            }
        }
        // Extra links are restored in stored order with the same ';' split and empty-string guard.
        if (extraLinks != null && extraLinks.length() > 0) {
            for (String extraLink : extraLinks.split(";")) {
                categoryItem.addExtraLinks(extraLink);
            }
        }
        categoryItem.setFree(isFree);
        categoryItem.setVisible(isVisible);
        categoryItem.setHasRooms(hasRooms);
        categoryItem.setHasSpas(hasSpas);
        categoryItem.setHasPools(hasPools);
        categoryItem.setVenueId(venueId);
        categoryItem.setItemType(itemType);
        if (cuisines != null) {
            for (String cuisine : cuisines.split(";")) {
                categoryItem.addCuisine(cuisine);
            }
        }
        // Entries are split on '#', each entry on ';' and each part on ':'. The three sentinels
        // reset to -1 for every entry, and the pair is added once all three keys have been seen;
        // in the written order that happens on closeTime.
        // "dayOfWeek:5;openTime:1100;closeTime:2300" adds (5, 1100, 2300).
        if (openingHours != null) {
            List<String> openingHoursEntries = Arrays.asList(openingHours.split("#"));
            for (String openingHourEntry : openingHoursEntries) {
                int dayOfWeek = -1;
                int openTime = -1;
                int closeTime = -1;
                List<String> openingHourEntrySplit = Arrays.asList(openingHourEntry.split(";"));
                for (String openingHourEntryValues : openingHourEntrySplit) {
                    // Unrecognised keys leave the sentinels unchanged, so an entry missing any of
                    // the three keys adds nothing. A value that is not an integer throws
                    // NumberFormatException.
                    List<String> openingHourEntryKeyValue = Arrays.asList(openingHourEntryValues.split(":"));
                    if (openingHourEntryKeyValue.get(0).equals("dayOfWeek")) {
                        dayOfWeek = Integer.parseInt(openingHourEntryKeyValue.get(1));
                    } else if (openingHourEntryKeyValue.get(0).equals("openTime")) {
                        openTime = Integer.parseInt(openingHourEntryKeyValue.get(1));
                    } else if (openingHourEntryKeyValue.get(0).equals("closeTime")) {
                        closeTime = Integer.parseInt(openingHourEntryKeyValue.get(1));
                    }
                    if (dayOfWeek != -1 && openTime != -1 && closeTime != -1) {
                        categoryItem.addOpeningHours(dayOfWeek, openTime, closeTime);
                    }
                }
            }
        }
        categoryItem.setShareUrl(shareUrl);
        categoryItem.setShowsWithoutCoupons(showsWithoutCoupons);
        categoryItem.setShouldOpenChildCategoryItems(shouldOpenChildCategoryItems);
        categoryItem.setFee(fee);
        categoryItem.setFeeText(feeText);
        categoryItem.setPropertyMapUrl(propertyMapUrl);
        categoryItem.setStarRating(starRating);
        categoryItem.setLocationId(locationId);
        categoryItem.setOpenTableUrl(openTableUrl);
        categoryItem.setSevenRoomsUrl(sevenRoomsUrl);
        return categoryItem;
    }

    /**
     * Mirrors the coupons schema. is_partial is put as a Boolean, which Android binds as 1 or 0,
     * so it matches the == 1 test in cursorToCoupon.
     */
    private ContentValues contentValueForCoupon(Coupon coupon) {
        ContentValues values = new ContentValues();
        values.put("block_hash", coupon.getBlockHash());
        values.put("_ID", coupon.getCouponId());
        values.put("category_id", coupon.getCategoryId());
        values.put("is_partial", coupon.isPartial());
        values.put("amount_saved", coupon.getAmountSaved());
        // A null date is stored as NULL, so the coupon queries' IS NULL branch treats it as
        // unlimited. Other dates are stored as epoch milliseconds for the numeric comparisons.
        values.put("buy_before", coupon.getBuyBefore() != null ? coupon.getBuyBefore().getTime() : null);
        values.put("code", coupon.getCode());
        values.put("description_html", coupon.getDescription());
        values.put("expiration", coupon.getExpiration() != null ? coupon.getExpiration().getTime() : null);
        values.put("is_per_person", coupon.isPerPerson() ? 1 : 0);
        values.put("is_public", coupon.isPublic() ? 1 : 0);
        values.put("is_signup", coupon.isSignup() ? 1 : 0);
        values.put("is_refundable", coupon.isRefundable() ? 1 : 0);
        values.put("min_price", coupon.getMinPrice());
        values.put("percent_saved", coupon.getPercentSaved());
        values.put("priority", coupon.getPriority());
        values.put("promotion_level", coupon.getPromotionLevel());
        values.put("purchase_button_text", coupon.getPurchaseButtonText());
        values.put("purchase_url", coupon.getPurchaseUrl());
        values.put("saving_type", coupon.getSavingType());
        values.put("title", coupon.getTitle());
        return values;
    }

    /**
     * Rebuilds a Coupon from a full coupons row, reversing contentValueForCoupon field by field.
     * The two date columns are wrapped into Date objects from their millisecond values.
     */
    private Coupon cursorToCoupon(Cursor cursor) {
        String blockHash = cursor.getString(cursor.getColumnIndex("block_hash"));
        int couponId = cursor.getInt(cursor.getColumnIndex("_ID"));
        int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
        boolean isPartial = cursor.getInt(cursor.getColumnIndex("is_partial")) == 1;
        int amountSaved = cursor.getInt(cursor.getColumnIndex("amount_saved"));
        Date buyBefore = new Date(cursor.getLong(cursor.getColumnIndex("buy_before")));
        String code = cursor.getString(cursor.getColumnIndex("code"));
        String description = cursor.getString(cursor.getColumnIndex("description_html"));
        Date expiration = new Date(cursor.getLong(cursor.getColumnIndex("expiration")));
        boolean isPerPerson = cursor.getInt(cursor.getColumnIndex("is_per_person")) == 1;
        boolean isPublic = cursor.getInt(cursor.getColumnIndex("is_public")) == 1;
        boolean isSignup = cursor.getInt(cursor.getColumnIndex("is_signup")) == 1;
        boolean isRefundable = cursor.getInt(cursor.getColumnIndex("is_refundable")) == 1;
        int minPrice = cursor.getInt(cursor.getColumnIndex("min_price"));
        int percentSaved = cursor.getInt(cursor.getColumnIndex("percent_saved"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        int promotionLevel = cursor.getInt(cursor.getColumnIndex("promotion_level"));
        String purchaseButtonText = cursor.getString(cursor.getColumnIndex("purchase_button_text"));
        String purchaseUrl = cursor.getString(cursor.getColumnIndex("purchase_url"));
        String savingType = cursor.getString(cursor.getColumnIndex("saving_type"));
        String title = cursor.getString(cursor.getColumnIndex("title"));

        Coupon coupon = new Coupon();
        coupon.setBlockHash(blockHash);
        coupon.setCouponId(couponId);
        coupon.setCategoryId(categoryId);
        coupon.setPartial(isPartial);
        coupon.setAmountSaved(amountSaved);
        coupon.setBuyBefore(buyBefore);
        coupon.setCode(code);
        coupon.setDescription(description);
        coupon.setExpiration(expiration);
        coupon.setPerPerson(isPerPerson);
        coupon.setPublic(isPublic);
        coupon.setSignup(isSignup);
        coupon.setRefundable(isRefundable);
        coupon.setMinPrice(minPrice);
        coupon.setPercentSaved(percentSaved);
        coupon.setPriority(priority);
        coupon.setPromotionLevel(promotionLevel);
        coupon.setPurchaseButtonText(purchaseButtonText);
        coupon.setPurchaseUrl(purchaseUrl);
        coupon.setSavingType(savingType);
        coupon.setTitle(title);
        return coupon;
    }

    /**
     * Mirrors the vouchers schema. The Boolean puts (is_partial, is_region_hidden,
     * is_region_locked, is_purchase_button_disabled, has_schedule) are bound as 1/0, and
     * shows_banner and allows_anonymous are converted explicitly. Dates become epoch milliseconds
     * or NULL.
     */
    private ContentValues contentValueForVoucher(Voucher voucher) {
        ContentValues values = new ContentValues();
        values.put("block_hash", voucher.getBlockHash());
        values.put("_ID", voucher.getVoucherId());
        values.put("category_id", voucher.getCategoryId());
        values.put("is_partial", voucher.isPartial());
        values.put("action_url", voucher.getActionUrl());
        values.put("address", voucher.getAddress());
        values.put("banner", voucher.getBanner());
        values.put("banner_condensed", voucher.getBannerCondensed());
        values.put("banner_priority", voucher.getBannerPriority());
        values.put("banner_label", voucher.getBannerLabel());
        values.put("banner_condensed_label", voucher.getBannerCondensedLabel());
        values.put("banner_action", voucher.getBannerAction());
        values.put("buy_before", voucher.getBuyBefore() != null ? voucher.getBuyBefore().getTime() : null);
        values.put("description", voucher.getDescription());
        values.put("description_html", voucher.getDescriptionHtml());
        values.put("expiration", voucher.getExpiration() != null ? voucher.getExpiration().getTime() : null);
        values.put("fine_print", voucher.getFinePrint());
        values.put("fine_print_html", voucher.getFinePrintHtml());
        values.put("free_text", voucher.getFreeText());
        // Images, regions and weekdays use the same ';' join with nulls skipped. ["a.jpg", null,
        // "b.jpg"] becomes "a.jpg;b.jpg".
        values.put("images", Joiner.on(";").skipNulls().join(voucher.getImages()));
        values.put("is_region_hidden", voucher.isRegionHidden());
        values.put("is_region_locked", voucher.isRegionLocked());
        values.put("is_purchase_button_disabled", voucher.isPurchaseButtonDisabled());
        values.put("latitude", voucher.getLatitude());
        values.put("longitude", voucher.getLongitude());
        values.put("merchant_name", voucher.getMerchantName());
        values.put("mission_id", voucher.getMissionId());
        values.put("orig_price", voucher.getOrigPrice());
        values.put("phone", voucher.getPhone());
        values.put("price", voucher.getPrice());
        values.put("price_credit", voucher.getPriceCredit());
        values.put("price_credit_type", voucher.getPriceCreditType());
        values.put("price_label_html", voucher.getPriceLabelHtml());
        values.put("priority", voucher.getPriority());
        values.put("purchase_button_text_override", voucher.getPurchaseButtonTextOverride());
        values.put("regions", Joiner.on(";").skipNulls().join(voucher.getRegions()));
        values.put("savings_text", voucher.getSavingsText());
        values.put("savings_text_short", voucher.getSavingsTextShort());
        values.put("section_id", voucher.getSectionId());
        values.put("shows_banner", voucher.getShowsBanner() ? 1 : 0 );
        values.put("shows_banner_price", voucher.getShowsBannerPrice() ? 1 : 0 );
        values.put("start_date", voucher.getStartDate() != null ? voucher.getStartDate().getTime() : null);
        values.put("status", voucher.getStatus());
        values.put("title", voucher.getTitle());
        values.put("url", voucher.getUrl());
        values.put("has_schedule", voucher.isHasSchedule());
        values.put("schedule_type", voucher.getScheduleType());
        values.put("schedule_weekdays_days", Joiner.on(";").skipNulls().join(voucher.getScheduleWeekdays()));
        values.put("schedule_weekdays_from", voucher.getScheduleWeekdaysFrom());
        values.put("schedule_weekdays_to", voucher.getScheduleWeekdaysTo());

        // Each absolute date range is stored as two consecutive millisecond values
        List<String> scheduleDates = new ArrayList<String>();
        // Each entry is cast to an android.util.Pair of Dates, and a range adds its start and then
        // its end. Two ranges (a, b) and (c, d) are stored as "a;b;c;d" in milliseconds.
        for (int i=0; i<voucher.getScheduleAbsoluteDates().size(); ++i) {
            Date from = (Date)((Pair)voucher.getScheduleAbsoluteDates().get(i)).first;
            Date to = (Date)((Pair)voucher.getScheduleAbsoluteDates().get(i)).second;
            scheduleDates.add(Long.toString(from.getTime()));
            scheduleDates.add(Long.toString(to.getTime()));
        }
        // With no ranges the column is left out of the values entirely, so an insert stores NULL
        // for it.
        if (scheduleDates.size() > 0) {
            values.put("schedule_absolute_dates", Joiner.on(";").skipNulls().join(scheduleDates));
        }

        values.put("allows_anonymous", voucher.getAllowsAnonymous() ? 1 : 0 );
        return values;
    }

    /**
     * Rebuilds a Voucher from a full vouchers row. A NULL date column reads as 0 milliseconds
     * here, and the epoch checks below turn that back into an unset date for buy_before and
     * expiration.
     */
    private Voucher cursorToVoucher(Cursor cursor) {
        String blockHash = cursor.getString(cursor.getColumnIndex("block_hash"));
        String voucherId = cursor.getString(cursor.getColumnIndex("_ID"));
        int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
        boolean isPartial = cursor.getInt(cursor.getColumnIndex("is_partial")) == 1;
        String actionUrl = cursor.getString(cursor.getColumnIndex("action_url"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        String banner = cursor.getString(cursor.getColumnIndex("banner"));
        String bannerCondensed = cursor.getString(cursor.getColumnIndex("banner_condensed"));
        int bannerPriority = cursor.getInt(cursor.getColumnIndex("banner_priority"));
        String bannerLabel = cursor.getString(cursor.getColumnIndex("banner_label"));
        String bannerCondensedLabel = cursor.getString(cursor.getColumnIndex("banner_condensed_label"));
        String bannerAction = cursor.getString(cursor.getColumnIndex("banner_action"));
        Date buyBefore = new Date(cursor.getLong(cursor.getColumnIndex("buy_before")));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String descriptionHtml = cursor.getString(cursor.getColumnIndex("description_html"));
        Date expiration = new Date(cursor.getLong(cursor.getColumnIndex("expiration")));
        String finePrint = cursor.getString(cursor.getColumnIndex("fine_print"));
        String finePrintHtml = cursor.getString(cursor.getColumnIndex("fine_print_html"));
        String freeText = cursor.getString(cursor.getColumnIndex("free_text"));
        String imagesText = cursor.getString(cursor.getColumnIndex("images"));
        boolean isRegionHidden = cursor.getInt(cursor.getColumnIndex("is_region_hidden")) == 1;
        boolean isRegionLocked = cursor.getInt(cursor.getColumnIndex("is_region_locked")) == 1;
        boolean isPurchaseButtonDisabled = cursor.getInt(cursor.getColumnIndex("is_purchase_button_disabled")) == 1;
        double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        String merchantName = cursor.getString(cursor.getColumnIndex("merchant_name"));
        String missionId = cursor.getString(cursor.getColumnIndex("mission_id"));
        double origPrice = cursor.getDouble(cursor.getColumnIndex("orig_price"));
        String phone = cursor.getString(cursor.getColumnIndex("phone"));
        double price = cursor.getDouble(cursor.getColumnIndex("price"));
        double priceCredit = cursor.getDouble(cursor.getColumnIndex("price_credit"));
        String priceCreditType = cursor.getString(cursor.getColumnIndex("price_credit_type"));
        String priceLabelHtml = cursor.getString(cursor.getColumnIndex("price_label_html"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        String purchaseButtonTextOverride = cursor.getString(cursor.getColumnIndex("purchase_button_text_override"));
        String regionsText = cursor.getString(cursor.getColumnIndex("regions"));
        String savingsText = cursor.getString(cursor.getColumnIndex("savings_text"));
        String savingsTextShort = cursor.getString(cursor.getColumnIndex("savings_text_short"));
        int sectionId = cursor.getInt(cursor.getColumnIndex("section_id"));
        boolean showsBanner = cursor.getInt(cursor.getColumnIndex("shows_banner")) == 1;
        boolean showsBannerPrice = cursor.getInt(cursor.getColumnIndex("shows_banner_price")) == 1;
        Date startDate = new Date(cursor.getLong(cursor.getColumnIndex("start_date")));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String url = cursor.getString(cursor.getColumnIndex("url"));
        boolean hasSchedule = cursor.getInt(cursor.getColumnIndex("has_schedule")) == 1;
        String scheduleType = cursor.getString(cursor.getColumnIndex("schedule_type"));
        String scheduleWeekdaysDaysText = cursor.getString(cursor.getColumnIndex("schedule_weekdays_days"));
        // getInt boxes into an Integer, so a NULL column becomes 0, never null.
        Integer scheduleWeekdaysFrom = cursor.getInt(cursor.getColumnIndex("schedule_weekdays_from"));
        Integer scheduleWeekdaysTo = cursor.getInt(cursor.getColumnIndex("schedule_weekdays_to"));
        String scheduleAbsoluteDatesText = cursor.getString(cursor.getColumnIndex("schedule_absolute_dates"));
        boolean allowsAnonymous = cursor.getInt(cursor.getColumnIndex("allows_anonymous")) == 1;

        Voucher voucher = new Voucher();
        voucher.setBlockHash(blockHash);
        voucher.setVoucherId(voucherId);
        voucher.setPartial(isPartial);
        voucher.setCategoryId(categoryId);
        voucher.setActionUrl(actionUrl);
        voucher.setAddress(address);
        voucher.setBanner(banner);
        voucher.setBannerCondensed(bannerCondensed);
        voucher.setBannerAction(bannerAction);
        voucher.setBannerPriority(bannerPriority);
        voucher.setBannerLabel(bannerLabel);
        voucher.setBannerCondensedLabel(bannerCondensedLabel);
        // Zero milliseconds stands for NULL, so a NULL column leaves buyBefore unset. A voucher
        // whose real date was exactly the epoch would be read back as having none.
        if (buyBefore.getTime() != new Date(0).getTime()) {
            voucher.setBuyBefore(buyBefore);
        }
        voucher.setDescription(description);
        voucher.setDescriptionHtml(descriptionHtml);
        if (expiration.getTime() != new Date(0).getTime()) { voucher.setExpiration(expiration); }
        voucher.setFinePrint(finePrint);
        voucher.setFinePrintHtml(finePrintHtml);
        voucher.setFreeText(freeText);
        if (imagesText != null) {
            // Each image string is restored in stored order. Only a NULL column skips the loop.
            for (String image : imagesText.split(";")) {
                voucher.addImage(image);
            }
        }
        voucher.setRegionHidden(isRegionHidden);
        voucher.setRegionLocked(isRegionLocked);
        voucher.setPurchaseButtonDisabled(isPurchaseButtonDisabled);
        voucher.setLatitude(latitude);
        voucher.setLongitude(longitude);
        voucher.setMerchantName(merchantName);
        voucher.setMissionId(missionId);
        voucher.setOrigPrice(origPrice);
        voucher.setPhone(phone);
        voucher.setPrice(price);
        voucher.setPriceCredit(priceCredit);
        voucher.setPriceCreditType(priceCreditType);
        voucher.setPriceLabelHtml(priceLabelHtml);
        voucher.setPriority(priority);
        voucher.setPurchaseButtonTextOverride(purchaseButtonTextOverride);
        // Both null and the empty string, which is what an empty region list is stored as, produce
        // no regions.
        if(regionsText!=null && !regionsText.equals("")) {
            for (String region : regionsText.split(";")) {
                voucher.addRegion(region);
            }
        }
        voucher.setSavingsText(savingsText);
        voucher.setSavingsTextShort(savingsTextShort);
        voucher.setSectionId(sectionId);
        voucher.setShowsBanner(showsBanner);
        voucher.setShowsBannerPrice(showsBannerPrice);
        voucher.setStartDate(startDate);
        voucher.setStatus(status);
        voucher.setTitle(title);
        voucher.setUrl(url);
        voucher.setAllowsAnonymous(allowsAnonymous);

        voucher.setHasSchedule(hasSchedule);
        voucher.setScheduleType(scheduleType);
        if(scheduleWeekdaysDaysText!=null && !scheduleWeekdaysDaysText.equals("")) {
            for (String scheduleWeekdaysDay : scheduleWeekdaysDaysText.split(";")) {
                // Weekday entries must be integers, otherwise parseInt throws and the voucher is
                // not built.
                voucher.addScheduleWeekday(Integer.parseInt(scheduleWeekdaysDay));
            }
        }
        voucher.setScheduleWeekdaysFrom(scheduleWeekdaysFrom);
        voucher.setScheduleWeekdaysTo(scheduleWeekdaysTo);
        // Timestamps are paired back up in stored order. An odd count means the text is not a list
        // of pairs, and then no ranges are added at all. "100;200;300;400" gives (100, 200) and
        // (300, 400).
        if(scheduleAbsoluteDatesText!=null && !scheduleAbsoluteDatesText.equals("")) {
            List<Long> scheduleDatesMidstep = new ArrayList<Long>();
            for (String scheduleAbsoluteDate : scheduleAbsoluteDatesText.split(";")) {
                scheduleDatesMidstep.add(Long.parseLong(scheduleAbsoluteDate));
            }
            if (scheduleDatesMidstep.size() > 0 && scheduleDatesMidstep.size()%2 == 0) {
                for (int i=0; i<scheduleDatesMidstep.size(); i+=2) {
                    Date from = new Date(scheduleDatesMidstep.get(i));
                    Date to = new Date(scheduleDatesMidstep.get(i+1));
                    voucher.addScheduleAbsoluteDates(from, to);
                }
            }
        }

        return voucher;
    }


    /**
     * hash_id is the key. Null dates are stored as NULL and other dates as epoch milliseconds.
     */
    private ContentValues contentValueForVoucherInstance(VoucherInstance voucherInstance) {
        ContentValues values = new ContentValues();
        values.put("hash_id", voucherInstance.getId());
        values.put("voucher_id", voucherInstance.getVoucherId());
        values.put("manual_code", voucherInstance.getManualCode());
        values.put("purchased_at", voucherInstance.getPurchasedAt() != null ? voucherInstance.getPurchasedAt().getTime() : null);
        values.put("redeemed_at", voucherInstance.getRedeemedAt() != null ? voucherInstance.getRedeemedAt().getTime() : null);
        values.put("status", voucherInstance.getStatus());
        return values;
    }

    /**
     * Rebuilds an instance. A NULL redeemed_at reads as 0, and the check below leaves redeemedAt
     * unset in that case.
     */
    private VoucherInstance cursorToVoucherInstance(Cursor cursor) {
        String id = cursor.getString(cursor.getColumnIndex("hash_id"));
        String voucherId = cursor.getString(cursor.getColumnIndex("voucher_id"));
        String manualCode = cursor.getString(cursor.getColumnIndex("manual_code"));
        Date purchasedAt = new Date(cursor.getLong(cursor.getColumnIndex("purchased_at")));
        Date redeemedAt = new Date(cursor.getLong(cursor.getColumnIndex("redeemed_at")));
        String status = cursor.getString(cursor.getColumnIndex("status"));

        VoucherInstance voucherInstance = new VoucherInstance();
        voucherInstance.setId(id);
        voucherInstance.setVoucherId(voucherId);
        voucherInstance.setManualCode(manualCode);
        voucherInstance.setPurchasedAt(purchasedAt);
        if (redeemedAt.getTime() != new Date(0).getTime()) {
            voucherInstance.setRedeemedAt(redeemedAt);
        }
        voucherInstance.setStatus(status);
        return voucherInstance;
    }

    /**
     * Mirrors the pools schema. Images are ';'-joined with nulls skipped, and every other
     * attribute is put as the model returns it.
     */
    private ContentValues contentValueForPool(Pool pool) {
        ContentValues values = new ContentValues();
        values.put("block_hash", pool.getBlockHash());
        values.put("_ID", pool.getId());
        values.put("category_id", pool.getCategoryId());
        values.put("images", Joiner.on(";").skipNulls().join(pool.getImages()));
        values.put("access", pool.getAccess());
        values.put("adultOnlyArea", pool.getAdultOnlyArea());
        values.put("amenities", pool.getAmenities());
        values.put("cabanas", pool.getCabanas());
        values.put("chairAndChaises", pool.getChairAndChaises());
        values.put("depth", pool.getDepth());
        values.put("familyFriendly", pool.getFamilyFriendly());
        values.put("foodServices", pool.getFoodServices());
        values.put("handicapAccessible", pool.getHandicapAccessible());
        values.put("heated", pool.getHeated());
        values.put("indoorOutdoor", pool.getIndoorOutdoor());
        values.put("landscape", pool.getLandscape());
        values.put("location", pool.getLocation());
        values.put("numOfJacuzzis", pool.getNumOfJacuzzis());
        values.put("numOfPools", pool.getNumOfPools());
        values.put("phone", pool.getPhone());
        values.put("poolClubAdmission", pool.getPoolClubAdmission());
        values.put("poolClub", pool.getPoolClub());
        values.put("poolHours", pool.getPoolHours());
        values.put("poolsideWifi", pool.getPoolsideWifi());
        values.put("review", pool.getReview());
        values.put("sizeOfPoolArea", pool.getSizeOfPoolArea());
        values.put("toplessSunbathingArea", pool.getToplessSunbathingArea());
        values.put("towelService", pool.getTowelService());
        values.put("toyRental", pool.getToyRental());
        values.put("vibeEnergyCrowd", pool.getVibeEnergyCrowd());
        values.put("waterFeatures", pool.getWaterFeatures());
        values.put("poolOfficialWebsite", pool.getPoolOfficialWebsite());
        values.put("cabanasBookingLink", pool.getCabanasBookingLink());
        values.put("daybedsBookingLink", pool.getDaybedsBookingLink());
        values.put("eventsBookingLink", pool.getEventsBookingLink());
        return values;
    }

    /**
     * Rebuilds a Pool from a full pools row. Every attribute column is read as text, matching the
     * TEXT schema.
     */
    private Pool cursorToPool(Cursor cursor) {
        String blockHash = cursor.getString(cursor.getColumnIndex("block_hash"));
        int id = cursor.getInt(cursor.getColumnIndex("_ID"));
        int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
        String imagesText = cursor.getString(cursor.getColumnIndex("images"));
        String access = cursor.getString(cursor.getColumnIndex("access"));
        String adultOnlyArea = cursor.getString(cursor.getColumnIndex("adultOnlyArea"));
        String amenities = cursor.getString(cursor.getColumnIndex("amenities"));
        String cabanas = cursor.getString(cursor.getColumnIndex("cabanas"));
        String chairAndChaises = cursor.getString(cursor.getColumnIndex("chairAndChaises"));
        String depth = cursor.getString(cursor.getColumnIndex("depth"));
        String familyFriendly = cursor.getString(cursor.getColumnIndex("familyFriendly"));
        String foodServices = cursor.getString(cursor.getColumnIndex("foodServices"));
        String handicapAccessible = cursor.getString(cursor.getColumnIndex("handicapAccessible"));
        String heated = cursor.getString(cursor.getColumnIndex("heated"));
        String indoorOutdoor = cursor.getString(cursor.getColumnIndex("indoorOutdoor"));
        String landscape = cursor.getString(cursor.getColumnIndex("landscape"));
        String location = cursor.getString(cursor.getColumnIndex("location"));
        String numOfJacuzzis = cursor.getString(cursor.getColumnIndex("numOfJacuzzis"));
        String numOfPools = cursor.getString(cursor.getColumnIndex("numOfPools"));
        String phone = cursor.getString(cursor.getColumnIndex("phone"));
        String poolClubAdmission = cursor.getString(cursor.getColumnIndex("poolClubAdmission"));
        String poolClub = cursor.getString(cursor.getColumnIndex("poolClub"));
        String poolHours = cursor.getString(cursor.getColumnIndex("poolHours"));
        String poolsideWifi = cursor.getString(cursor.getColumnIndex("poolsideWifi"));
        String review = cursor.getString(cursor.getColumnIndex("review"));
        String sizeOfPoolArea = cursor.getString(cursor.getColumnIndex("sizeOfPoolArea"));
        String toplessSunbathingArea = cursor.getString(cursor.getColumnIndex("toplessSunbathingArea"));
        String towelService = cursor.getString(cursor.getColumnIndex("towelService"));
        String toyRental = cursor.getString(cursor.getColumnIndex("toyRental"));
        String vibeEnergyCrowd = cursor.getString(cursor.getColumnIndex("vibeEnergyCrowd"));
        String waterFeatures = cursor.getString(cursor.getColumnIndex("waterFeatures"));
        String poolOfficialWebsite = cursor.getString(cursor.getColumnIndex("poolOfficialWebsite"));
        String cabanasBookingLink = cursor.getString(cursor.getColumnIndex("cabanasBookingLink"));
        String daybedsBookingLink = cursor.getString(cursor.getColumnIndex("daybedsBookingLink"));
        String eventsBookingLink = cursor.getString(cursor.getColumnIndex("eventsBookingLink"));

        Pool pool = new Pool();
        pool.setBlockHash(blockHash);
        pool.setId(id);
        pool.setCategoryId(categoryId);
        // Only a NULL column skips the image loop.
        if (imagesText != null) {
            for (String image : imagesText.split(";")) {
                pool.addImage(image);
            }
        }
        pool.setAccess(access);
        pool.setAdultOnlyArea(adultOnlyArea);
        pool.setAmenities(amenities);
        pool.setCabanas(cabanas);
        pool.setChairAndChaises(chairAndChaises);
        pool.setDepth(depth);
        pool.setFamilyFriendly(familyFriendly);
        pool.setFoodServices(foodServices);
        pool.setHandicapAccessible(handicapAccessible);
        pool.setHeated(heated);
        pool.setIndoorOutdoor(indoorOutdoor);
        pool.setLandscape(landscape);
        pool.setLocation(location);
        pool.setNumOfJacuzzis(numOfJacuzzis);
        pool.setNumOfPools(numOfPools);
        pool.setPhone(phone);
        pool.setPoolClubAdmission(poolClubAdmission);
        pool.setPoolClub(poolClub);
        pool.setPoolHours(poolHours);
        pool.setPoolsideWifi(poolsideWifi);
        pool.setReview(review);
        pool.setSizeOfPoolArea(sizeOfPoolArea);
        pool.setToplessSunbathingArea(toplessSunbathingArea);
        pool.setTowelService(towelService);
        pool.setToyRental(toyRental);
        pool.setVibeEnergyCrowd(vibeEnergyCrowd);
        pool.setWaterFeatures(waterFeatures);
        pool.setPoolOfficialWebsite(poolOfficialWebsite);
        pool.setCabanasBookingLink(cabanasBookingLink);
        pool.setDaybedsBookingLink(daybedsBookingLink);
        pool.setEventsBookingLink(eventsBookingLink);
        return pool;
    }

    /**
     * Mirrors the rooms schema. Images and YouTube ids are ';'-joined, and the amenity flags are
     * written as 1/0.
     */
    private ContentValues contentValueForRoom(Room room) {
        ContentValues values = new ContentValues();
        values.put("block_hash", room.getBlockHash());
        values.put("_ID", room.getId());
        values.put("category_id", room.getCategoryId());
        values.put("images", Joiner.on(";").skipNulls().join(room.getImages()));
        values.put("youtube_ids", Joiner.on(";").skipNulls().join(room.getYoutubeIds()));
        values.put("bedType", room.getBedType());
        values.put("infoUrl", room.getInfoUrl());
        values.put("name", room.getName());
        values.put("smoking", room.getSmoking());
        values.put("specialFeatures", room.getSpecialFeatures());
        values.put("fromSqft", room.getFromSqft());
        values.put("numOfBathrooms", room.getNumOfBathrooms());
        values.put("numOfBedroomsMax", room.getNumOfBedroomsMax());
        values.put("numOfBedroomsMin", room.getNumOfBedroomsMin());
        values.put("numOfTVs", room.getNumOfTVs());
        values.put("sortId", room.getSortId());
        values.put("sqft", room.getSqft());
        values.put("toSqft", room.getToSqft());
        values.put("hasBalcony", room.hasBalcony() ? 1 : 0);
        values.put("hasDeskSpace", room.hasDeskSpace() ? 1 : 0);
        values.put("hasDiningArea", room.hasDiningArea() ? 1 : 0);
        values.put("hasFloorToCeilingWindow", room.hasFloorToCeilingWindow() ? 1 : 0);
        values.put("hasKitchen", room.hasKitchen() ? 1 : 0);
        values.put("hasLivingRoom", room.hasLivingRoom() ? 1 : 0);
        values.put("hasMeetingRoom", room.hasMeetingRoom() ? 1 : 0);
        values.put("hasSeatingArea", room.hasSeatingArea() ? 1 : 0);
        values.put("hasSofaBed", room.hasSofaBed() ? 1 : 0);
        values.put("hasWasherDryer", room.hasWasherDryer() ? 1 : 0);
        values.put("hasWetBar", room.hasWetBar() ? 1 : 0);
        values.put("isSuite", room.isSuite() ? 1 : 0);
        return values;
    }

    /**
     * Rebuilds a Room from a full rooms row. Size and count columns read as 0 when NULL, and flags
     * read as true only for 1.
     */
    private Room cursorToRoom(Cursor cursor) {
        String blockHash = cursor.getString(cursor.getColumnIndex("block_hash"));
        int id = cursor.getInt(cursor.getColumnIndex("_ID"));
        int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
        String imagesText = cursor.getString(cursor.getColumnIndex("images"));
        String youtubeIds = cursor.getString(cursor.getColumnIndex("youtube_ids"));
        String bedType = cursor.getString(cursor.getColumnIndex("bedType"));
        String infoUrl = cursor.getString(cursor.getColumnIndex("infoUrl"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String smoking = cursor.getString(cursor.getColumnIndex("smoking"));
        String specialFeatures = cursor.getString(cursor.getColumnIndex("specialFeatures"));
        int fromSqft = cursor.getInt(cursor.getColumnIndex("fromSqft"));
        int numOfBathrooms = cursor.getInt(cursor.getColumnIndex("numOfBathrooms"));
        int numOfBedroomsMax = cursor.getInt(cursor.getColumnIndex("numOfBedroomsMax"));
        int numOfBedroomsMin = cursor.getInt(cursor.getColumnIndex("numOfBedroomsMin"));
        int numOfTVs = cursor.getInt(cursor.getColumnIndex("numOfTVs"));
        int sortId = cursor.getInt(cursor.getColumnIndex("sortId"));
        int sqft = cursor.getInt(cursor.getColumnIndex("sqft"));
        int toSqft = cursor.getInt(cursor.getColumnIndex("toSqft"));
        boolean hasBalcony = cursor.getInt(cursor.getColumnIndex("hasBalcony")) == 1;
        boolean hasDeskSpace = cursor.getInt(cursor.getColumnIndex("hasDeskSpace")) == 1;
        boolean hasDiningArea = cursor.getInt(cursor.getColumnIndex("hasDiningArea")) == 1;
        boolean hasFloorToCeilingWindow = cursor.getInt(cursor.getColumnIndex("hasFloorToCeilingWindow")) == 1;
        boolean hasKitchen = cursor.getInt(cursor.getColumnIndex("hasKitchen")) == 1;
        boolean hasLivingRoom = cursor.getInt(cursor.getColumnIndex("hasLivingRoom")) == 1;
        boolean hasMeetingRoom = cursor.getInt(cursor.getColumnIndex("hasMeetingRoom")) == 1;
        boolean hasSeatingArea = cursor.getInt(cursor.getColumnIndex("hasSeatingArea")) == 1;
        boolean hasSofaBed = cursor.getInt(cursor.getColumnIndex("hasSofaBed")) == 1;
        boolean hasWasherDryer = cursor.getInt(cursor.getColumnIndex("hasWasherDryer")) == 1;
        boolean hasWetBar = cursor.getInt(cursor.getColumnIndex("hasWetBar")) == 1;
        boolean isSuite = cursor.getInt(cursor.getColumnIndex("isSuite")) == 1;

        Room room = new Room();
        room.setBlockHash(blockHash);
        room.setId(id);
        room.setCategoryId(categoryId);
        // Only a NULL column skips these loops.
        if (imagesText != null) {
            for (String image : imagesText.split(";")) {
                room.addImage(image);
            }
        }
        if (youtubeIds != null) {
            for (String youtubeId : youtubeIds.split(";")) {
                room.addYoutubeId(youtubeId);
            }
        }
        room.setBedType(bedType);
        room.setInfoUrl(infoUrl);
        room.setName(name);
        room.setSmoking(smoking);
        room.setSpecialFeatures(specialFeatures);
        room.setFromSqft(fromSqft);
        room.setNumOfBathrooms(numOfBathrooms);
        room.setNumOfBedroomsMax(numOfBedroomsMax);
        room.setNumOfBedroomsMin(numOfBedroomsMin);
        room.setNumOfTVs(numOfTVs);
        room.setSortId(sortId);
        room.setSqft(sqft);
        room.setToSqft(toSqft);
        room.setHasBalcony(hasBalcony);
        room.setHasDeskSpace(hasDeskSpace);
        room.setHasDiningArea(hasDiningArea);
        room.setHasFloorToCeilingWindow(hasFloorToCeilingWindow);
        room.setHasKitchen(hasKitchen);
        room.setHasLivingRoom(hasLivingRoom);
        room.setHasMeetingRoom(hasMeetingRoom);
        room.setHasSeatingArea(hasSeatingArea);
        room.setHasSofaBed(hasSofaBed);
        room.setHasWasherDryer(hasWasherDryer);
        room.setHasWetBar(hasWetBar);
        room.setSuite(isSuite);
        return room;
    }

    /**
     * Mirrors the spas schema: text attributes as given, numOfTreatmentRooms as an integer, and
     * each has flag as 1/0.
     */
    private ContentValues contentValueForSpa(Spa spa) {
        ContentValues values = new ContentValues();
        values.put("block_hash", spa.getBlockHash());
        values.put("_ID", spa.getId());
        values.put("category_id", spa.getCategoryId());
        values.put("name", spa.getName());
        values.put("additionalAmenities", spa.getAdditionalAmenities());
        values.put("atmosphere", spa.getAtmosphere());
        values.put("cancellationPolicy", spa.getCancellationPolicy());
        values.put("gymMinAge", spa.getGymMinAge());
        values.put("hotelGuestsOnly", spa.getHotelGuestsOnly());
        values.put("location", spa.getLocation());
        values.put("officialWebsiteUrl", spa.getOfficialWebsiteUrl());
        values.put("passPrice", spa.getPassPrice());
        values.put("salonHours", spa.getSalonHours());
        values.put("salonMinAge", spa.getSalonMinAge());
        values.put("salonPhone", spa.getSalonPhone());
        values.put("salonUrl", spa.getSalonUrl());
        values.put("serviceCharge", spa.getServiceCharge());
        values.put("spaHours", spa.getSpaHours());
        values.put("spaMinAge", spa.getSpaMinAge());
        values.put("spaPhone", spa.getSpaPhone());
        values.put("spaUrl", spa.getSpaUrl());
        values.put("specialFacilities", spa.getSpecialFacilities());
        values.put("specialityTreatments", spa.getSpecialityTreatments());
        values.put("sqft", spa.getSqft());
        values.put("review", spa.getReview());
        values.put("gymPhoneNumber", spa.getGymPhoneNumber());
        values.put("gymHours", spa.getGymHours());
        values.put("salonOfficialWebsiteLink", spa.getSalonOfficialWebsiteLink());
        values.put("gymOfficialWebsiteLink", spa.getGymOfficialWebsiteLink());
        values.put("gymMenuLink", spa.getGymMenuLink());
        values.put("spaContactEmail", spa.getSpaContactEmail());
        values.put("salonContactEmail", spa.getSalonContactEmail());
        values.put("gymContactEmail", spa.getGymContactEmail());
        values.put("gymFacilities", spa.getGymFacilities());
        values.put("gymClasses", spa.getGymClasses());
        values.put("numOfTreatmentRooms", spa.getNumOfTreatmentRooms());
        values.put("hasBodyCareTreatments", spa.hasBodyCareTreatments() ? 1 : 0);
        values.put("hasBridalServices", spa.hasBridalServices() ? 1 : 0);
        values.put("hasCoEdArea", spa.hasCoEdArea() ? 1 : 0);
        values.put("hasCouplesTreatments", spa.hasCouplesTreatments() ? 1 : 0);
        values.put("hasDiningOptions", spa.hasDiningOptions() ? 1 : 0);
        values.put("hasDrySauna", spa.hasDrySauna() ? 1 : 0);
        values.put("hasFacialTreatments", spa.hasFacialTreatments() ? 1 : 0);
        values.put("hasGym", spa.hasGym() ? 1 : 0);
        values.put("hasMakeupServices", spa.hasMakeupServices() ? 1 : 0);
        values.put("hasManicuresPedicures", spa.hasManicuresPedicures() ? 1 : 0);
        values.put("hasMensServices", spa.hasMensServices() ? 1 : 0);
        values.put("hasPrivatePool", spa.hasPrivatePool() ? 1 : 0);
        values.put("hasRelaxationArea", spa.hasRelaxationArea() ? 1 : 0);
        values.put("hasSalon", spa.hasSalon() ? 1 : 0);
        values.put("hasSaltRoom", spa.hasSaltRoom() ? 1 : 0);
        values.put("hasSpa", spa.hasSpa() ? 1 : 0);
        values.put("hasSteamRoom", spa.hasSteamRoom() ? 1 : 0);
        values.put("hasTanning", spa.hasTanning() ? 1 : 0);
        values.put("hasWaxing", spa.hasWaxing() ? 1 : 0);
        values.put("hasWetSauna", spa.hasWetSauna() ? 1 : 0);
        values.put("hasWhirlpools", spa.hasWhirlpools() ? 1 : 0);
        return values;
    }

    /**
     * Rebuilds a Spa from a full spas row, reading each has column as true only when it holds 1.
     */
    private Spa cursorToSpa(Cursor cursor) {
        String blockHash = cursor.getString(cursor.getColumnIndex("block_hash"));
        int id = cursor.getInt(cursor.getColumnIndex("_ID"));
        int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String additionalAmenities = cursor.getString(cursor.getColumnIndex("additionalAmenities"));
        String atmosphere = cursor.getString(cursor.getColumnIndex("atmosphere"));
        String cancellationPolicy = cursor.getString(cursor.getColumnIndex("cancellationPolicy"));
        String gymMinAge = cursor.getString(cursor.getColumnIndex("gymMinAge"));
        String hotelGuestOnly = cursor.getString(cursor.getColumnIndex("hotelGuestsOnly"));
        String location = cursor.getString(cursor.getColumnIndex("location"));
        String officialWebsiteUrl = cursor.getString(cursor.getColumnIndex("officialWebsiteUrl"));
        String passPrice = cursor.getString(cursor.getColumnIndex("passPrice"));
        String salonHours = cursor.getString(cursor.getColumnIndex("salonHours"));
        String salonMinAge = cursor.getString(cursor.getColumnIndex("salonMinAge"));
        String salonPhone = cursor.getString(cursor.getColumnIndex("salonPhone"));
        String salonUrl = cursor.getString(cursor.getColumnIndex("salonUrl"));
        String serviceCharge = cursor.getString(cursor.getColumnIndex("serviceCharge"));
        String spaHours = cursor.getString(cursor.getColumnIndex("spaHours"));
        String spaMinAge = cursor.getString(cursor.getColumnIndex("spaMinAge"));
        String spaPhone = cursor.getString(cursor.getColumnIndex("spaPhone"));
        String spaUrl = cursor.getString(cursor.getColumnIndex("spaUrl"));
        String specialFacilities = cursor.getString(cursor.getColumnIndex("specialFacilities"));
        String specialityTreatments = cursor.getString(cursor.getColumnIndex("specialityTreatments"));
        String sqft = cursor.getString(cursor.getColumnIndex("sqft"));
        String review = cursor.getString(cursor.getColumnIndex("review"));
        String gymPhoneNumber = cursor.getString(cursor.getColumnIndex("gymPhoneNumber"));
        String gymHours = cursor.getString(cursor.getColumnIndex("gymHours"));
        String salonOfficialWebsiteLink = cursor.getString(cursor.getColumnIndex("salonOfficialWebsiteLink"));
        String gymOfficialWebsiteLink = cursor.getString(cursor.getColumnIndex("gymOfficialWebsiteLink"));
        String gymMenuLink = cursor.getString(cursor.getColumnIndex("gymMenuLink"));
        String spaContactEmail = cursor.getString(cursor.getColumnIndex("spaContactEmail"));
        String salonContactEmail = cursor.getString(cursor.getColumnIndex("salonContactEmail"));
        String gymContactEmail = cursor.getString(cursor.getColumnIndex("gymContactEmail"));
        String gymFacilities = cursor.getString(cursor.getColumnIndex("gymFacilities"));
        String gymClasses = cursor.getString(cursor.getColumnIndex("gymClasses"));
        int numOfTreatmentRooms = cursor.getInt(cursor.getColumnIndex("numOfTreatmentRooms"));
        boolean hasBodyCareTreatments = cursor.getInt(cursor.getColumnIndex("hasBodyCareTreatments")) == 1;
        boolean hasBridalServices = cursor.getInt(cursor.getColumnIndex("hasBridalServices")) == 1;
        boolean hasCoEdArea = cursor.getInt(cursor.getColumnIndex("hasCoEdArea")) == 1;
        boolean hasCouplesTreatments = cursor.getInt(cursor.getColumnIndex("hasCouplesTreatments")) == 1;
        boolean hasDiningOptions = cursor.getInt(cursor.getColumnIndex("hasDiningOptions")) == 1;
        boolean hasDrySauna = cursor.getInt(cursor.getColumnIndex("hasDrySauna")) == 1;
        boolean hasFacialTreatments = cursor.getInt(cursor.getColumnIndex("hasFacialTreatments")) == 1;
        boolean hasGym = cursor.getInt(cursor.getColumnIndex("hasGym")) == 1;
        boolean hasMakeupServices = cursor.getInt(cursor.getColumnIndex("hasMakeupServices")) == 1;
        boolean hasManicuresPedicures = cursor.getInt(cursor.getColumnIndex("hasManicuresPedicures")) == 1;
        boolean hasMensServices = cursor.getInt(cursor.getColumnIndex("hasMensServices")) == 1;
        boolean hasPrivatePool = cursor.getInt(cursor.getColumnIndex("hasPrivatePool")) == 1;
        boolean hasRelaxationArea = cursor.getInt(cursor.getColumnIndex("hasRelaxationArea")) == 1;
        boolean hasSalon = cursor.getInt(cursor.getColumnIndex("hasSalon")) == 1;
        boolean hasSaltRoom = cursor.getInt(cursor.getColumnIndex("hasSaltRoom")) == 1;
        boolean hasSpa = cursor.getInt(cursor.getColumnIndex("hasSpa")) == 1;
        boolean hasSteamRoom = cursor.getInt(cursor.getColumnIndex("hasSteamRoom")) == 1;
        boolean hasTanning = cursor.getInt(cursor.getColumnIndex("hasTanning")) == 1;
        boolean hasWaxing = cursor.getInt(cursor.getColumnIndex("hasWaxing")) == 1;
        boolean hasWetSauna = cursor.getInt(cursor.getColumnIndex("hasWetSauna")) == 1;
        boolean hasWhirlpools = cursor.getInt(cursor.getColumnIndex("hasWhirlpools")) == 1;

        Spa spa = new Spa();
        spa.setBlockHash(blockHash);
        spa.setId(id);
        spa.setCategoryId(categoryId);
        spa.setName(name);
        spa.setAdditionalAmenities(additionalAmenities);
        spa.setAtmosphere(atmosphere);
        spa.setCancellationPolicy(cancellationPolicy);
        spa.setGymMinAge(gymMinAge);
        spa.setHotelGuestsOnly(hotelGuestOnly);
        spa.setLocation(location);
        spa.setOfficialWebsiteUrl(officialWebsiteUrl);
        spa.setPassPrice(passPrice);
        spa.setSalonHours(salonHours);
        spa.setSalonMinAge(salonMinAge);
        spa.setSalonPhone(salonPhone);
        spa.setSalonUrl(salonUrl);
        spa.setServiceCharge(serviceCharge);
        spa.setSpaHours(spaHours);
        spa.setSpaMinAge(spaMinAge);
        spa.setSpaPhone(spaPhone);
        spa.setSpaUrl(spaUrl);
        spa.setSpecialFacilities(specialFacilities);
        spa.setSpecialityTreatments(specialityTreatments);
        spa.setSqft(sqft);
        spa.setReview(review);
        spa.setGymPhoneNumber(gymPhoneNumber);
        spa.setGymHours(gymHours);
        spa.setSalonOfficialWebsiteLink(salonOfficialWebsiteLink);
        spa.setGymOfficialWebsiteLink(gymOfficialWebsiteLink);
        spa.setGymMenuLink(gymMenuLink);
        spa.setSpaContactEmail(spaContactEmail);
        spa.setSalonContactEmail(salonContactEmail);
        spa.setGymContactEmail(gymContactEmail);
        spa.setGymFacilities(gymFacilities);
        spa.setGymClasses(gymClasses);
        spa.setNumOfTreatmentRooms(numOfTreatmentRooms);
        spa.setHasBodyCareTreatments(hasBodyCareTreatments);
        spa.setHasBridalServices(hasBridalServices);
        spa.setHasCoEdArea(hasCoEdArea);
        spa.setHasCouplesTreatments(hasCouplesTreatments);
        spa.setHasDiningOptions(hasDiningOptions);
        spa.setHasDrySauna(hasDrySauna);
        spa.setHasFacialTreatments(hasFacialTreatments);
        spa.setHasGym(hasGym);
        spa.setHasMakeupServices(hasMakeupServices);
        spa.setHasManicuresPedicures(hasManicuresPedicures);
        spa.setHasMensServices(hasMensServices);
        spa.setHasPrivatePool(hasPrivatePool);
        spa.setHasRelaxationArea(hasRelaxationArea);
        spa.setHasSalon(hasSalon);
        spa.setHasSaltRoom(hasSaltRoom);
        spa.setHasSpa(hasSpa);
        spa.setHasSteamRoom(hasSteamRoom);
        spa.setHasTanning(hasTanning);
        spa.setHasWaxing(hasWaxing);
        spa.setHasWetSauna(hasWetSauna);
        spa.setHasWhirlpools(hasWhirlpools);
        return spa;
    }

    /**
     * Mirrors the guides schema, which has only the key, block hash and five text columns.
     */
    private ContentValues contentValueForGuide(Guide guide) {
        ContentValues values = new ContentValues();
        values.put("block_hash", guide.getBlockHash());
        values.put("_ID", guide.getId());
        values.put("body_html", guide.getBodyHtml());
        values.put("description_text", guide.getDescriptionText());
        values.put("name", guide.getName());
        values.put("section", guide.getSection());
        values.put("thumbnail_url", guide.getThumbnailUrl());
        return values;
    }

    /**
     * Rebuilds a Guide from a full guides row, setting the same seven fields that
     * contentValueForGuide wrote.
     */
    private Guide cursorToGuide(Cursor cursor) {
        String blockHash = cursor.getString(cursor.getColumnIndex("block_hash"));
        int id = cursor.getInt(cursor.getColumnIndex("_ID"));
        String bodyHtml = cursor.getString(cursor.getColumnIndex("body_html"));
        String descriptionText = cursor.getString(cursor.getColumnIndex("description_text"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String section = cursor.getString(cursor.getColumnIndex("section"));
        String thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnail_url"));

        Guide guide = new Guide();
        guide.setBlockHash(blockHash);
        guide.setId(id);
        guide.setBodyHtml(bodyHtml);
        guide.setDescriptionText(descriptionText);
        guide.setName(name);
        guide.setSection(section);
        guide.setThumbnailUrl(thumbnailUrl);
        return guide;
    }

    /**
     * Builds the placeholder list for an IN clause: a length of 3 gives "?,?,?". The initial
     * capacity len*2-1 is exactly the final length. A length below 1 throws RuntimeException, so
     * callers with possibly empty lists must return early, as the two NotIn deletes for coupons
     * and vouchers do.
     */
    private static String makePlaceholders(int len) {
        if (len < 1) {
            throw new RuntimeException("No placeholders");
        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
