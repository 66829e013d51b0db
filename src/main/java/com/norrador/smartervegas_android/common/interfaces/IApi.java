/*
 * Declares the client's server operations: app launch and login, user account and registration,
 * missions, coins, vouchers and coupons, category and region data, location and event reporting,
 * and Braintree payments. Apart from getBaseUrl, every method returns void and reports its outcome
 * through the callbacks passed in. Success is an Action, or a TAction whose argument carries the
 * loaded result. Failure is an Action. Some methods add further outcome callbacks, such as a
 * partial success, a cancel or an update. Voucher, mission and coin identifiers are passed as
 * Strings, while regions and offices use Integer ids.
 */
package com.norrador.smartervegas_android.common.interfaces;

import android.content.Context;

import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Coin;
import com.norrador.smartervegas_android.framework.models.CoinInstance;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.GeoRegion;
import com.norrador.smartervegas_android.framework.models.Guide;
import com.norrador.smartervegas_android.framework.models.Mission;
import com.norrador.smartervegas_android.framework.models.ModelBlock;
import com.norrador.smartervegas_android.framework.models.Pool;
import com.norrador.smartervegas_android.framework.models.Room;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.norrador.smartervegas_android.framework.models.Spa;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public interface IApi {
    
    /**
     * The only member that returns a value directly instead of through callbacks.
     */
    String getBaseUrl ();

    /**
     * Load stuff when running the app
     */
    void appLaunch (Action success, Action failure);

    /**
     * Has a third outcome besides success and failure: update, which hands a String to the caller.
     */
    void versionCheck (Action success, TAction<String> update, Action failure);

    /**
     * Takes only a failure callback, so this signature gives the caller no success notification.
     */
    void login2 (Action failure);

    /**
     * Here the failure callback receives a String, unlike the plain Action failures used
     * elsewhere.
     */
    void loginWithConfig (Action success, TAction<String> failure);

    void getOffersCount (Action success, Action failure);

    /* ------------------ SocialConnector related methods ------------------*/

    void createAccessToken (Action success, Action failure);

    /* ------------------ User related methods ------------------*/

    void getMe (Action success, Action failure);

    void deleteUser (Action success, Action failure);

    void getMissions (TAction<List<Mission>> success, Action failure);

    void getMissionPrizes (String missionId, String prizeId, TAction<JsonObject> success, Action failure);

    void claimMissionPrize (String missionId, String prizeId, Action success, Action failure);

    void getCoins (TAction<List<Coin>> success, Action failure);

    void getCoinInstances (TAction<List<CoinInstance>> success, Action failure);

    void createCoinInstance (String coinId, TAction<CoinInstance> success, Action failure);

    void redeemCoinInstance (String coinInstanceId, Action success, Action failure);

    void getVouchers (TAction<List<Voucher>> success, Action failure);

    void updateSoldOutVouchers (TAction<Boolean> success, Action failure);

    void getVoucherInstances (TAction<List<VoucherInstance>> success, Action failure);

    void getVoucher (String voucherId, TAction<Voucher> success, Action failure);

    /**
     * Success delivers raw Gson JsonObject entries rather than parsed model objects.
     */
    void getVoucherUnlockingRegionIds (String voucherId, TAction<List<JsonObject>>
            success, Action failure);

    void getVoucherInstancesWithTransfer(String voucherInstanceId, TAction<List<VoucherInstance>> success, Action failure);

    void getVoucherInstance (String voucherId, TAction<VoucherInstance> success, Action failure);

    /**
     * Three outcomes: success with the created VoucherInstance, partial success with a list of
     * Strings, and failure.
     */
    void createClaimedVoucherInstance (String voucherId, TAction<VoucherInstance>
            success, TAction<List<String>> partialSuccess, Action failure);

    void postRateUsRating (int rating, Action success, Action failure);

    void sendRateUsFeedback (String feedback, Action success, Action failure);

    /**
     * Adds a third outcome, cancel, alongside success and failure.
     */
    void manualRedeemVoucherInstance (String voucherId, String branchGuid, Action
            success, Action failure, Action cancel);

    void getReferralCode (TAction<JsonObject> success, Action failure);

    void getCredits (TAction<JsonObject> success, Action failure);

    /**
     * Four separate Action outcomes are distinguished: success, failure, error and riskfree.
     */
    void redeemReferralCredit (String victimPhoneNumber, Action success, Action
            failure, Action error, Action riskfree);

    /**
     * The Boolean and Integer parameters are boxed types, so callers may pass null; what null
     * means is left to the implementation.
     */
    void sendCouponsListToEmail (String email, Boolean includeCoupons, Boolean includeVouchers,
                                 Boolean includeExpired, Integer officeId, Action success,
                                 Action failure);

    /* ----------------- Categories related methods --------------------*/

    void getRooms (Integer regionId, TAction<List<Room>> success, Action failure);

    void getPools (Integer regionId, TAction<List<Pool>> success, Action failure);

    void getSpas (Integer regionId, TAction<List<Spa>> success, Action failure);

    void getGuides (TAction<List<Guide>> success, Action failure);

    /**
     * categoryType is an AppConstants.kModelType, which pairs each type with a numeric id and an
     * endpoint string.
     */
    void getCategoryItem (AppConstants.kModelType categoryType, Integer regionId, TAction<CategoryItem> success, Action failure);

    void getFullCategoryItems (AppConstants.kModelType categoryType, TAction<List<CategoryItem>> success, Action failure);

    /**
     * Success delivers a single DataLoader.PartialReturnObject rather than a list of CategoryItem.
     */
    void getCategoriesPartial (TAction<DataLoader.PartialReturnObject> success, Action failure);

    void updateContacts (TAction<List<SVUser>> success, Action failure);

    /**
     * Takes an Android Context in addition to the same callback types that updateContacts uses.
     */
    void updateContactsMeta (Context context, TAction<List<SVUser>>
            success, Action failure);

    void getGeoRegions (TAction<List<GeoRegion>> success, Action failure);

    void locationPromptShown (Action success, Action failure);

    void locationPromptAccepted (Action success, Action failure);

    /**
     * Uses org.json's JSONArray, while the other JSON results in this interface use Gson's
     * JsonObject and JsonArray.
     */
    void getGeoJsonFeatures (TAction<JSONArray> success, Action failure);

    /* ------------------ Coupon related methods ---------------------*/

    void getCategoryItemsCoupons (List<Integer> officeIdList, TAction<List<Coupon>> callback,
                                  Action failureCallback);

    /**
     * Single-office counterpart of getCategoryItemsCoupons, which takes a list of office ids;
     * callback and failureCallback play the success and failure roles.
     */
    void getCategoryItemCoupons (Integer officeId, TAction<List<Coupon>> callback, Action failureCallback);

    void getCategoryItemVouchers(Integer officeId, TAction<List<Voucher>> callback, Action failureCallback);

    /* ------------------ Registration related methods ------------------*/

    void getEmailToken (String email, String password, Action success, Action failure);

    /**
     * The final modifiers on interface parameters do not bind implementing methods.
     */
    void checkEmailPassword (final String email, final String password, Action success, Action
            failure);

    void registerEmail (String email, String password, Action success, Action failure);

    void registerPhone (String phoneNumber, Action success, Action failure);

    void registerPhoneVoice (String phoneNumber, Action success, Action failure);

    void verifyPhone (String phoneNumber, String code, Action success, Action failure);

    void requestConfirmEmail (String email, Action success, Action failure);

    void requestResetEmail (String email, Action success, Action failure);

    void changeEmailPassword (final String oldPassword, final String newPassword, String email,
                              Action success, Action failure);

    void relationshipAction (SVUser contact, String type, Action success, Action failure);

    void setIncognito (SVUser contact, Boolean incognito, Action success, Action failure);

    void getBlockHashes (TAction<List<ModelBlock>> success, Action failure);

    void registerSecondaryIdentity (final String identity, final String idType, Action success,
                                    Action failure);

    void unregisterSecondaryIdentity (final String idType, Action success, Action
            failure);

    void sendFeedback (String feedback, String type, Action success, Action failure);

    /**
     * Sends the LocManager2.Loc together with the time of the last location update.
     */
    void postLocation (LocManager2.Loc location, Date lastLocationUpdateTime, Action success, Action failure);

    void postNotificationClick (final String notificationGuid, Action success, Action failure);

    void updateLocationSettingsVegasOnly (final boolean isVegasOnly, Action success,
                                          Action failure);

    void updateLocationSettingsLimitedTime (final Date date, Action success, Action failure);

    /**
     * Events go out as one Gson JsonObject, and success receives a JsonArray.
     */
    void postEvents (JsonObject events, TAction<JsonArray> success, Action failure);

    void postAnonymousEvents (JsonObject events, TAction<JsonArray> success, Action failure);

    /**
     * Latitude, longitude and radius are passed as Strings, so callers format the numbers before
     * calling.
     */
    void postGeoRegion (String identifier, String latitude, String longitude, String radius,
                                      String eventName, Action success, Action failure);

    /* ------------------ Braintree related methods ------------------*/

    void getBraintreeClientToken (TAction<String> success, Action failure);

    void getBraintreePaymentMethods (TAction<JsonObject> success, Action failure);

    /**
     * The amount is a String and the price a BigDecimal; success delivers a JsonObject.
     */
    void createBraintreeTransactionForAmount (String amount, BigDecimal price,
                                              TAction<JsonObject>
                                      success, Action failure);

    void createBraintreeDefaultTransaction (BigDecimal price, TAction<JsonObject> success, Action failure);

    /**
     * Takes a payment method nonce String; success delivers a JsonObject.
     */
    void setBraintreePaymentMethod (String paymentMethodNonce, TAction<JsonObject> success, Action failure);
}
