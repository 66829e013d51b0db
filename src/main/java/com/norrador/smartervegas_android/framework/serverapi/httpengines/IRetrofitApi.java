/*
 * Declares the server endpoints as a Retrofit service interface; retrofit.create turns each method
 * into a Call that sends the annotated GET or POST to a path relative to the base URL. The return
 * type picks the converter: Call<String> methods get the raw body through the scalars converter
 * when one is registered, as TokenRecreator does, while JsonObject, JsonArray and List<JsonObject>
 * are parsed by Gson. Authenticated methods take the full Authorization header value from the
 * caller, and methods without that parameter send no such header. Each @Body JsonObject is
 * serialized as the JSON request body.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Interface defining Retrofit API endpoints for the Smarter Vegas app.
 */
public interface IRetrofitApi {

    // ========================================
    // USER AUTHENTICATION & MANAGEMENT
    // ========================================

    @GET("v2/users/me")
    Call<JsonObject> me(
            @Header("Authorization") String authHeader);

    /**
     * A POST with no body; only the Authorization header identifies the account.
     */
    @POST("v2/users/delete-user")
    Call<JsonObject> deleteUser(
            @Header("Authorization") String authHeader);

    /**
     * Sends an X-SV-Client header instead of Authorization; TokenRecreator fills it with
     * SmarterVGApplication.getClientString() and the body from Token2.dataForAccessToken().
     */
    @POST("v2/users/token")
    Call<JsonObject> createAccessToken(
            @Header("X-SV-Client") String xSVClientHeader,
            @Body JsonObject data);

    /**
     * Has no Authorization parameter, so it can be called before any token exists.
     */
    @POST("v2/users/register/anonymous")
    Call<JsonObject> registerAnonymousToken(
            @Body JsonObject data);

    @POST("v2/users/register/email2")
    Call<JsonObject> registerEmail(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    /**
     * The response body comes back as raw text rather than parsed JSON, as it does for every
     * Call<String> method here.
     */
    @POST("v2/users/register/phone")
    Call<String> registerPhone(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/register/phone/voice")
    Call<String> registerPhoneVoice(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/verify/phone")
    Call<JsonObject> verifyPhone(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/emailtoken2")
    Call<JsonObject> getEmailToken(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @GET("v2/users/requestconfirm/email2")
    Call<String> requestConfirmEmail(
            @Header("Authorization") String authHeader);

    @POST("v2/users/requestreset/email2")
    Call<String> requestResetEmail(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/changepassword/email2")
    Call<String> changeEmailPassword(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/checkpassword/email2")
    Call<String> checkEmailPassword(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/me/secondary/register")
    Call<JsonObject> registerSecondaryIdentity(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/me/secondary/unregister")
    Call<JsonObject> unregisterSecondaryIdentity(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);


    /**
     * The one token call under v1; like registerAnonymousToken, it carries no Authorization
     * header.
     */
    @POST("v1/users/token2")
    Call<JsonObject> createToken(
            @Body JsonObject data);

    // ========================================
    // VOUCHERS
    // ========================================

    @GET("v2/users/vouchers/5")
    Call<List<JsonObject>> vouchers(
            @Header("Authorization") String authHeader);

    @GET("v2/users/vouchers/instances/{hashId}")
    Call<JsonObject> voucherInstance(
            @Header("Authorization") String authHeader,
            @Path("hashId") String hashId);

    @GET("v2/users/vouchers/instances")
    Call<List<JsonObject>> voucherInstances(
            @Header("Authorization") String authHeader);

    /**
     * Uses POST rather than GET so that a JSON body can travel with the listing request; the reply
     * is a top-level array.
     */
    @POST("v2/users/vouchers/instanceswithtransfer")
    Call<List<JsonObject>> voucherInstancesWithTransfer(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    /**
     * Combines a path hashId with a JSON body, and the reply is read as raw text.
     */
    @POST("v2/users/vouchers/{hashId}/manualredeem")
    Call<String> manualRedeemVoucherInstance(
            @Header("Authorization") String authHeader,
            @Path("hashId") String hashId,
            @Body JsonObject data);

    @POST("v2/users/vouchers/create")
    Call<JsonObject> createClaimedVoucherInstance(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    /**
     * A public lookup with no Authorization header; the voucherIdOrSlug string fills {id} as
     * given.
     */
    @GET("v2/vouchers/{id}")
    Call<JsonObject> voucher(
            @Path("id") String voucherIdOrSlug);

    @GET("v2/users/vouchers/soldout")
    Call<JsonObject> soldOutVouchers(
            @Header("Authorization") String authHeader);

    // ========================================
    // CATEGORIES
    // ========================================

    @GET("v2/categories/{categoryId}/vouchers/5")
    Call<JsonObject> categoryItemVouchers(
            @Path("categoryId") Integer categoryId);

    /**
     * Takes one string for {categoryIds}; a caller joining ids as 3,7,12 sends them all in that
     * single path segment.
     */
    @GET("v2/coupons/categories/{categoryIds}")
    Call<JsonObject> categoryItemsCoupons(
            @Path("categoryIds") String categoryIdsCommaDelimited);

    /**
     * categoryId is a boxed Integer, so a null value fails only when the request is created, not
     * at the call site.
     */
    @GET("v2/categories/{categoryId}/coupons")
    Call<JsonObject> categoryItemCoupons(
            @Path("categoryId") Integer categoryId);

    /**
     * The whole second segment comes from the argument, so this one method covers many v2
     * listings; with the name x, the request goes to v2/x.
     */
    @GET("v2/{categoryTypeEndpointName}")
    Call<JsonObject> fullCategoryItems(
            @Path("categoryTypeEndpointName") String categoryTypeEndpointName);

    /**
     * The same variable segment as fullCategoryItems is followed by a numeric id; for example, the
     * name x with id 42 requests v2/x/42.
     */
    @GET("v2/{categoryTypeEndpointName}/{id}")
    Call<JsonObject> categoryItem(
            @Path("categoryTypeEndpointName") String categoryTypeEndpointName,
            @Path("id") Integer contentId);

    // ========================================
    // COUPONS
    // ========================================

    @GET("coupons")
    Call<List<JsonObject>> coupons();

    @POST("v2/users/email-coupons-list")
    Call<String> sendCouponsListToEmail(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    // ========================================
    // ROOMS, POOLS, SPAS (Hotel Amenities)
    // ========================================

    @GET("rooms")
    Call<List<JsonObject>> rooms();

    /**
     * Overloads the no-argument rooms(). The int form calls the versioned per-hotel path and
     * returns one object, while the other reads the unversioned rooms list as List<JsonObject>;
     * pools and spas are paired the same way.
     */
    @GET("v2/hotels/{categoryId}/rooms")
    Call<JsonObject> rooms(
            @Path("categoryId") int categoryId);

    @GET("pools")
    Call<List<JsonObject>> pools();

    @GET("v2/hotels/{categoryId}/pools")
    Call<JsonObject> pools(
            @Path("categoryId") int categoryId);

    @GET("spas")
    Call<List<JsonObject>> spas();

    @GET("v2/hotels/{categoryId}/spas")
    Call<JsonObject> spas(
            @Path("categoryId") int categoryId);

    // ========================================
    // COINS & CREDITS
    // ========================================

    @GET("v2/users/coins")
    Call<JsonObject> coins(
            @Header("Authorization") String authHeader);

    @GET("v2/users/coins/instances")
    Call<List<JsonObject>> coinInstances(
            @Header("Authorization") String authHeader);

    /**
     * Returns the created instance as a JsonObject; redeemCoinInstance below posts a body to the
     * credits path instead.
     */
    @POST("v2/users/coins/create")
    Call<JsonObject> createCoinInstance(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/credits/coininstance/redeem")
    Call<JsonObject> redeemCoinInstance(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @GET("v2/users/credits")
    Call<JsonObject> getCredits(
            @Header("Authorization") String authHeader);

    @GET("v2/users/credits/referral")
    Call<JsonObject> getReferralCode(
            @Header("Authorization") String authHeader);

    @POST("v2/users/credits/referral/redeem")
    Call<JsonObject> redeemReferralCredit(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    // ========================================
    // PAYMENT & BILLING (Braintree)
    // ========================================

    @GET("v2/users/braintree/clienttoken")
    Call<JsonObject> getBraintreeClientToken(
            @Header("Authorization") String authHeader);

    @GET("v2/users/braintree/paymentmethods")
    Call<JsonObject> getBraintreePaymentMethods(
            @Header("Authorization") String authHeader);

    @POST("v2/users/braintree/setdefaultpaymentmethod")
    Call<JsonObject> setBraintreeDefaultPaymentMethod(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    /**
     * Amount and other transaction fields travel only in the JSON body; this interface fixes no
     * schema for them.
     */
    @POST("v2/users/braintree/transaction")
    Call<JsonObject> createBraintreeTransactionForAmount(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/braintree/defaulttransaction")
    Call<JsonObject> createBraintreeDefaultTransaction(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    // ========================================
    // USER ACTIVITY & TRACKING
    // ========================================

    @POST("v2/users/events")
    Call<JsonObject> events(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    /**
     * The anonymous counterpart of events takes a body without an Authorization header.
     */
    @POST("v2/users/eventsanonymous")
    Call<JsonObject> eventsAnonymous(
            @Body JsonObject data);

    @POST("v2/users/location")
    Call<String> postLocation(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/locationsettings")
    Call<String> updateLocationSettingsLimitedTime(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/incognito")
    Call<String> incognito(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    /**
     * This GET and the one below send only the header and read the reply as raw text.
     */
    @GET("v2/users/me/locationpromptaccepted")
    Call<String> locationPromptAccepted(
            @Header("Authorization") String authHeader);

    @GET("v2/users/me/locationpromptshown")
    Call<String> locationPromptShown(
            @Header("Authorization") String authHeader);

    // ========================================
    // GEO-LOCATION & REGIONS
    // ========================================

    @GET("v2/users/location/regions")
    Call<JsonObject> getGeoRegions(
            @Header("Authorization") String authHeader);

    /**
     * The region data goes as a JSON body together with the Authorization header, and the reply is
     * parsed as an object.
     */
    @POST("v2/users/location/region")
    Call<JsonObject> postGeoRegion(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    /**
     * A POST with a body whose reply is a JSON array, mapped element by element to
     * List<JsonObject>.
     */
    @POST("v2/users/vouchers/unlockingregions")
    Call<List<JsonObject>> voucherUnlockingRegionIds(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    // ========================================
    // FEEDBACK & RATINGS
    // ========================================

    @POST("v2/users/feedback2")
    Call<String> feedback(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/rateus")
    Call<String> rateUs(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/rateus-feedback")
    Call<String> rateUsFeedback(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    // ========================================
    // CONFIGURATION & OTHER
    // ========================================

    @GET("v2/partials/4")
    Call<JsonObject> partials();

    @GET("v2/guides")
    Call<JsonObject> guides();

    /**
     * Unversioned, like coupons, rooms, pools and spas, and sent without an Authorization header.
     */
    @GET("config/android")
    Call<JsonObject> config();

    @GET("v2/users/me/applaunch")
    Call<String> appLaunch(
            @Header("Authorization") String authHeader);

    @GET("v2/blockhashes")
    Call<JsonObject> blockHashes();

    /**
     * The v1 user lookups put userId in the path in addition to the Authorization header; the next
     * method differs only by its trailing android segment.
     */
    @GET("v1/users/{userId}")
    Call<JsonObject> user(
            @Header("Authorization") String authHeader,
            @Path("userId") String userId);

    @GET("v1/users/{userId}/android")
    Call<JsonObject> userWithConfig(
            @Header("Authorization") String authHeader,
            @Path("userId") String userId);

    // ========================================
    // CONTACTS
    // ========================================

    @POST("v2/users/contacts")
    Call<JsonArray> contacts(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    /**
     * Contact endpoints answer with a JsonArray, so callers must read the top level as an array
     * rather than an object.
     */
    @GET("v2/users/contacts/locations")
    Call<JsonArray> contactLocations(
            @Header("Authorization") String authHeader);

    /**
     * actionType fills the last segment and is meant to take one of Api's RELATIONSHIP_ACTION_*
     * values; for example, "block" sends POST v2/users/contacts/block.
     */
    @POST("v2/users/contacts/{actionType}")
    Call<String> relationshipAction(
            @Header("Authorization") String authHeader,
            @Path("actionType") String actionType,
            @Body JsonObject data);

    // ========================================
    // MISCELLANEOUS
    // ========================================

    @GET("layers/geojson/features")
    Call<JsonArray> geojsonFeatures();

    /**
     * Needs no Authorization header.
     */
    @GET("v2/offers/count")
    Call<JsonObject> offersCount();

    // ========================================
    // MISSIONS
    // ========================================

    @GET("v2/users/missions")
    Call<JsonObject> missions(
            @Header("Authorization") String authHeader);

    @POST("v2/users/missions/prizes/count")
    Call<JsonObject> missionPrizeCount(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    @POST("v2/users/missions/claim-prize")
    Call<JsonObject> claimMissionPrize(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

    // ========================================
    // NOTIFICATIONS
    // ========================================

    @POST("v2/users/notification-click")
    Call<String> notificationClick(
            @Header("Authorization") String authHeader,
            @Body JsonObject data);

}
