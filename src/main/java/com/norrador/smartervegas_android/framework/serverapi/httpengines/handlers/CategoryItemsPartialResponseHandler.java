/*
 * Parses one Retrofit response that bundles fifteen category sections plus coupons and vouchers
 * into a DataLoader.PartialReturnObject, and delivers it to the caller on the main thread. Each
 * section is an object with a "data" array and a "metadata" object whose "hash" is copied as
 * "blockHash" onto every element before parsing. Category elements go through CategoryItemParser
 * into a map keyed by AppConstants.kModelType. Coupons go through CouponParser and vouchers
 * through VoucherParser into their own lists. Parsing runs on Api.executorService; HTTP errors and
 * transport failures are logged under "_retrofit" and, like parse errors, end in failure.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.parsers.CategoryItemParser;
import com.norrador.smartervegas_android.framework.parsers.CouponParser;
import com.norrador.smartervegas_android.framework.parsers.VoucherParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryItemsPartialResponseHandler implements Callback<JsonObject> {
    /**
     * Receives the combined object on the main looper; if null, a successful parse is dropped.
     */
    private TAction<DataLoader.PartialReturnObject> success;
    /**
     * Shared by all three failure routes: non-2xx status, transport failure and a runtime
     * exception while parsing. May be null.
     */
    private Action failure;

    /**
     * Neither callback is checked here; each use checks it for null at the time it would be
     * posted.
     */
    public CategoryItemsPartialResponseHandler(TAction<DataLoader.PartialReturnObject> success, Action failure) {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (response.isSuccessful()) {
            // An empty successful body leaves res null, so the first res.get in the task throws a
            // NullPointerException that the catch turns into failure.
            final JsonObject res = response.body();

            // All sections are parsed in one task, so a single malformed or missing section throws
            // and stops delivery of every section; failure is posted instead in that
            // case.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                    // Each of the fifteen category sections puts its list under a distinct model
                    // type, so a complete parse leaves exactly fifteen entries; HashMap keeps no
                    // parse order.
                    final Map<AppConstants.kModelType, List<CategoryItem>> items = new HashMap<>();

                    // JSON key "attractions" maps to ATTRACTION; every section reads "data" and
                    // "metadata" from the same section object, and a missing one throws.
                    JsonArray byAttraction = res.get("attractions").getAsJsonObject().get("data").getAsJsonArray();
                    // The hash is read once per section and shared by all of that section's
                    // elements, so two sections can carry different hashes.
                    String blockAttractionID = res.get("attractions").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> aItems = new ArrayList<>();
                    for (int i = 0; i < byAttraction.size(); i++) {
                        JsonObject data = byAttraction.get(i).getAsJsonObject();
                        // Stamping before parsing lets the parser read blockHash as an ordinary
                        // member; addProperty changes the element inside the response body and
                        // replaces any existing blockHash.
                        data.addProperty("blockHash", blockAttractionID);
                        aItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    // An empty "data" array still puts an empty list, so the key is present
                    // whenever the section parses.
                    items.put(AppConstants.kModelType.ATTRACTION, aItems);

                    // "hotels" maps to HOTEL, with the same data/metadata shape and per-section
                    // hash.
                    JsonArray byHotel = res.get("hotels").getAsJsonObject().get("data").getAsJsonArray();
                    String blockHotelID = res.get("hotels").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> hItems = new ArrayList<>();
                    for (int i = 0; i < byHotel.size(); i++) {
                        JsonObject data = byHotel.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockHotelID);
                        hItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.HOTEL, hItems);

                    // "museums" maps to MUSEUM.
                    JsonArray byMuseum = res.get("museums").getAsJsonObject().get("data").getAsJsonArray();
                    String blockMuseumID = res.get("museums").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> mItems = new ArrayList<>();
                    for (int i = 0; i < byMuseum.size(); i++) {
                        JsonObject data = byMuseum.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockMuseumID);
                        mItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.MUSEUM, mItems);

                    // The JSON key "nightlife" is stored under CLUB, so lookups for this section
                    // must use CLUB.
                    JsonArray byNightlife = res.get("nightlife").getAsJsonObject().get("data").getAsJsonArray();
                    String blockNightlifeID = res.get("nightlife").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> nlItems = new ArrayList<>();
                    for (int i = 0; i < byNightlife.size(); i++) {
                        JsonObject data = byNightlife.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockNightlifeID);
                        nlItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    // Example: a nightlife section with two objects and hash H gives CLUB mapped
                    // to a list of two items, both parsed with blockHash H.
                    items.put(AppConstants.kModelType.CLUB, nlItems);

                    // "shows" maps to SHOW, which is separate from the "showrooms" section further
                    // down.
                    JsonArray byShows = res.get("shows").getAsJsonObject().get("data").getAsJsonArray();
                    String blockShowsID = res.get("shows").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> sItems = new ArrayList<>();
                    for (int i = 0; i < byShows.size(); i++) {
                        JsonObject data = byShows.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockShowsID);
                        sItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.SHOW, sItems);

                    // The JSON key "restaurants" is stored under DINING.
                    JsonArray byDining = res.get("restaurants").getAsJsonObject().get("data").getAsJsonArray();
                    String blockDiningID = res.get("restaurants").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> dItems = new ArrayList<>();
                    for (int i = 0; i < byDining.size(); i++) {
                        JsonObject data = byDining.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockDiningID);
                        dItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.DINING, dItems);

                    // "quickbites" is its own section under QUICKBITE, apart from restaurants.
                    JsonArray byQuickbites = res.get("quickbites").getAsJsonObject().get("data").getAsJsonArray();
                    String blockQuickbitesID = res.get("quickbites").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> qItems = new ArrayList<>();
                    for (int i = 0; i < byQuickbites.size(); i++) {
                        JsonObject data = byQuickbites.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockQuickbitesID);
                        qItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.QUICKBITE, qItems);

                    // "bowling" maps to BOWLING.
                    JsonArray byBowling = res.get("bowling").getAsJsonObject().get("data").getAsJsonArray();
                    String blockBowlingID = res.get("bowling").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> btItems = new ArrayList<>();
                    for (int i = 0; i < byBowling.size(); i++) {
                        JsonObject data = byBowling.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockBowlingID);
                        btItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.BOWLING, btItems);

                    // "movietheaters" maps to MOVIETHEATER, which is separate from "theaters"
                    // under THEATER.
                    JsonArray byMovieTheaters = res.get("movietheaters").getAsJsonObject().get("data").getAsJsonArray();
                    String blockMovieTheatersID = res.get("movietheaters").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> mtItems = new ArrayList<>();
                    for (int i = 0; i < byMovieTheaters.size(); i++) {
                        JsonObject data = byMovieTheaters.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockMovieTheatersID);
                        mtItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.MOVIETHEATER, mtItems);

                    // "shopping" maps to SHOPPING.
                    JsonArray byShopping = res.get("shopping").getAsJsonObject().get("data").getAsJsonArray();
                    String blockShoppingID = res.get("shopping").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> shItems = new ArrayList<>();
                    for (int i = 0; i < byShopping.size(); i++) {
                        JsonObject data = byShopping.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockShoppingID);
                        shItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.SHOPPING, shItems);

                    // "tours" maps to TOUR.
                    JsonArray byTours = res.get("tours").getAsJsonObject().get("data").getAsJsonArray();
                    String blockToursID = res.get("tours").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> tItems = new ArrayList<>();
                    for (int i = 0; i < byTours.size(); i++) {
                        JsonObject data = byTours.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockToursID);
                        tItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.TOUR, tItems);

                    // "arenas" maps to ARENA; stadiums and showrooms follow as separate sections
                    // with their own keys.
                    JsonArray byArenas = res.get("arenas").getAsJsonObject().get("data").getAsJsonArray();
                    String blockArenasID = res.get("arenas").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> arItems = new ArrayList<>();
                    for (int i = 0; i < byArenas.size(); i++) {
                        JsonObject data = byArenas.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockArenasID);
                        arItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.ARENA, arItems);

                    // "showrooms" maps to SHOWROOM.
                    JsonArray bySRooms = res.get("showrooms").getAsJsonObject().get("data").getAsJsonArray();
                    String blockSRoomsID = res.get("showrooms").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> srItems = new ArrayList<>();
                    for (int i = 0; i < bySRooms.size(); i++) {
                        JsonObject data = bySRooms.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockSRoomsID);
                        srItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.SHOWROOM, srItems);

                    // "stadiums" maps to STADIUM.
                    JsonArray byStadiums = res.get("stadiums").getAsJsonObject().get("data").getAsJsonArray();
                    String blockStadiumsID = res.get("stadiums").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> sdItems = new ArrayList<>();
                    for (int i = 0; i < byStadiums.size(); i++) {
                        JsonObject data = byStadiums.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockStadiumsID);
                        sdItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.STADIUM, sdItems);

                    // "theaters" maps to THEATER; this is the last section stored in the map.
                    JsonArray byTheaters = res.get("theaters").getAsJsonObject().get("data").getAsJsonArray();
                    String blockTheatersID = res.get("theaters").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<CategoryItem> thItems = new ArrayList<>();
                    for (int i = 0; i < byTheaters.size(); i++) {
                        JsonObject data = byTheaters.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockTheatersID);
                        thItems.add(new CategoryItemParser().parseToSingle(data));
                    }
                    items.put(AppConstants.kModelType.THEATER, thItems);

                    // Coupons are not category items: they are stamped with their section hash the
                    // same way but parsed by CouponParser into their own list instead of the map.
                    JsonArray allCoupons = res.get("coupons").getAsJsonObject().get("data").getAsJsonArray();
                    String blockCouponsID = res.get("coupons").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<Coupon> couponResults = new ArrayList<>();
                    for (int i = 0; i < allCoupons.size(); i++) {
                        JsonObject data = allCoupons.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockCouponsID);

                        // A new parser per element, as in every section; each element is parsed on
                        // its own.
                        couponResults.add(new CouponParser().parseToSingle(data));
                    }

                    // Vouchers are parsed by VoucherParser into a third list; this is the last
                    // section read, so a failure in any earlier section means it is never reached.
                    JsonArray allVouchers = res.get("vouchers").getAsJsonObject().get("data").getAsJsonArray();
                    String blockVouchersID = res.get("vouchers").getAsJsonObject().get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<Voucher> voucherResults = new ArrayList<>();
                    for (int i = 0; i < allVouchers.size(); i++) {
                        JsonObject data = allVouchers.get(i).getAsJsonObject();
                        data.addProperty("blockHash", blockVouchersID);

                        voucherResults.add(new VoucherParser().parseToSingle(data));
                    }

                    // Built only after all seventeen sections parse: the map of fifteen category
                    // lists plus the separate coupon and voucher lists.
                    final DataLoader.PartialReturnObject object = new DataLoader.PartialReturnObject(
                            items,
                            couponResults,
                            voucherResults
                    );

                    // Success is posted through a Handler on the main looper, so the caller
                    // receives the object off the executor thread.
                    if (CategoryItemsPartialResponseHandler.this.success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                CategoryItemsPartialResponseHandler.this.success.execute(object);
                            }
                        });
                    }
                    } catch (RuntimeException ex) {
                        // RuntimeException covers Gson's wrong-type errors and the
                        // NullPointerException from a missing section or member; the partly filled
                        // map and lists are discarded.
                        if (CategoryItemsPartialResponseHandler.this.failure != null) {
                            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    CategoryItemsPartialResponseHandler.this.failure.execute();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Non-2xx status: the error object is logged only when RetrofitService returns one,
            // tagged with this handler's name, and failure follows either way.
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if (responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "CategoryItemsPartialResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }

            if (failure != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CategoryItemsPartialResponseHandler.this.failure.execute();
                    }
                });
            }
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable e) {
        // Retrofit calls this when the request produced no response; the exception is logged under
        // "_retrofit" when RetrofitService builds an object for it, then failure is posted on the
        // main looper.
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if (responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "CategoryItemsPartialResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }

        if (failure != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CategoryItemsPartialResponseHandler.this.failure.execute();
                }
            });
        }
    }
}
