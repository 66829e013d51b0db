/*
 * Stores the signed-in user's session, profile and many small app flags in the default shared
 * preferences, mostly through static set, get and remove methods that each open an editor, write
 * under a fixed key and commit. Richer values are split or encoded to fit the preferences: the
 * access token and the user are spread over several keys, maps and region lists are stored as Gson
 * JSON, doubles are stored as raw long bits, and dates are stored as epoch milliseconds with 0
 * read back as unset. Some values are kept only in static fields (coins, missions, offer counts
 * and partial load results) and are lost when the process ends. The auth methods hand off to the
 * server API service. The voucher transfer flow reads the stored token and the anonymous-voucher
 * flag, asks the user, rewrites the local voucher table and then clears the flag.
 */
package com.norrador.smartervegas_android.framework.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.models.Coin;
import com.norrador.smartervegas_android.framework.models.CoinInstance;
import com.norrador.smartervegas_android.framework.models.GeoRegion;
import com.norrador.smartervegas_android.framework.models.Mission;
import com.norrador.smartervegas_android.framework.models.ModelBlock;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.activities.PermissionLocationActivity;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationHub;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserManager2 {

    /**
     * Shared, mutable, public static lists that any code can replace or change. Nothing in this
     * class saves or reloads them, so each new process starts with them empty.
     */
    public static List<Coin> coins = new ArrayList<>();
    public static List<CoinInstance> coinInstances = new ArrayList<>();
    public static List<Mission> missions = new ArrayList<>();

    //Mark: KEYS
    private static final String KEY_HAS_LOADED_BEFORE                               = "com.norrador.smartervegas.UserManager2.hasLoadedBefore";
    /**
     * Each key string in this block is the name a value is saved under on the device. Changing one
     * leaves the old entry unread, and the matching getter then returns its default as if nothing
     * had been stored.
     */
    private static final String KEY_HAS_ANONYMOUS_VOUCHER_INSTANCES                = "com.norrador.smartervegas.UserManager2.hasAnonymousVoucherInstances";
    private static final String KEY_EASTER_EGGS_SET                                 = "com.norrador.smartervegas.UserManager2.easterEggsArray";
    private static final String KEY_EASTER_EGG_MISSION_EXPIRATIONS                  = "com.norrador.smartervegas.UserManager2.easterEggMissionExpirations";
    private static final String KEY_ANONYMOUS_TOKEN                                 = "com.norrador.smartervegas.UserManager2.anonymousToken";
    private static final String KEY_ANONYMOUS_IDENTITY                              = "com.norrador.smartervegas.UserManager2.anonymousIdentity";
    private static final String KEY_USER_CONTACT_ID                                 = "com.norrador.smartervegas.UserManager2.user.contactId";
    private static final String KEY_USER_USER_ID                                    = "com.norrador.smartervegas.UserManager2.user.userId";
    private static final String KEY_PHONE                                           = "com.norrador.smartervegas.UserManager2.phone";
    private static final String KEY_PHONE_TOKEN                                     = "com.norrador.smartervegas.UserManager2.phoneToken";
    private static final String KEY_EMAIL_TOKEN                                     = "com.norrador.smartervegas.UserManager2.emailToken";
    private static final String KEY_USER_CURRENT_STANDARD_CREDIT_COUNT              = "com.norrador.smartervegas.UserManager2.user.currentStandardCreditCount";
    private static final String KEY_USER_REFERRAL_CODE                              = "com.norrador.smartervegas.UserManager2.user.referralCode";
    private static final String KEY_USER_IDENTITY_USED_FOR_CREDITS                  = "com.norrador.smartervegas.UserManager2.user.identityUsedForCredits";
    private static final String KEY_PREFERRED_MAIN_IDENTITY_TYPE                    = "com.norrador.smartervegas.UserManager2.preferredMainIdentityType";
    private static final String KEY_SOLD_OUT_VOUCHER_IDS                            = "com.norrador.smartervegas.UserManager2.soldOutVoucherIds";
    private static final String KEY_SOLD_OUT_VOUCHER_TIMESTAMP_HASH                 = "com.norrador.smartervegas.UserManager2.soldOutVoucherTimestampHash";
    private static final String KEY_DISTANCE_UNITS                                  = "com.norrador.smartervegas.UserManager2.distanceUnits";
    private static final String KEY_ACCESS_TOKEN_VALUE                              = "com.norrador.smartervegas.UserManager2.accessToken.value";
    private static final String KEY_ACCESS_TOKEN_USER_ID                            = "com.norrador.smartervegas.UserManager2.accessToken.userId";
    private static final String KEY_ACCESS_TOKEN_PERMISSIONS                        = "com.norrador.smartervegas.UserManager2.accessToken.permissions";
    private static final String KEY_ACCESS_TOKEN2_VALUE                             = "com.norrador.smartervegas.UserManager2.accessToken2.value";
    private static final String KEY_ACCESS_TOKEN2_IDENTITY                          = "com.norrador.smartervegas.UserManager2.accessToken2.identity";
    private static final String KEY_ACCESS_TOKEN2_IDENTITY_TYPE                     = "com.norrador.smartervegas.UserManager2.accessToken2.identityType";
    private static final String KEY_ACCESS_TOKEN2_SECONDARY_IDENTITIES              = "com.norrador.smartervegas.UserManager2.accessToken2.secondaryIdentities";
    private static final String KEY_ACCESS_TOKEN2_PUID                              = "com.norrador.smartervegas.UserManager2.accessToken2.puid";
    private static final String KEY_USER_FACEBOOK_ID                                = "com.norrador.smartervegas.UserManager2.user.facebookId";
    private static final String KEY_USER_EMAIL                                      = "com.norrador.smartervegas.UserManager2.user.email";
    private static final String KEY_USER_VERIFIED_EMAIL                             = "com.norrador.smartervegas.UserManager2.user.verifiedEmail";
    private static final String KEY_USER_VERIFIED_PASSWORD                          = "com.norrador.smartervegas.UserManager2.user.verifiedPassword";
    private static final String KEY_USER_WISHLIST                                   = "com.norrador.smartervegas.UserManager2.user.wishlist";
    private static final String KEY_HAS_ASKED_FOR_PHONE_CONTACTS_ONCE               = "com.norrador.smartervegas.UserManager2.user.hasAskedForPhoneContactsOnce";
    private static final String KEY_READ_CONTACT_PERMISSION_SELECTED_NEVER_ASK_AGAIN= "com.norrador.smartervegas.UserManager2.readContactPermissionSelectedNeverAskAgain";
    private static final String KEY_HAS_SHOWN_IN_APP_RATING_DIALOG                  = "com.norrador.smartervegas.UserManager2.hasShownInAppRatingDialog";
    private static final String KEY_HAS_SHOWN_EMAIL_COUPONS_LIST_BUBBLE             = "com.norrador.smartervegas.UserManager2.hasShownEmailCouponsListBubble";
    private static final String KEY_GEOREGION_EVENTS                                = "com.norrador.smartervegas.UserManager2.geoRegionEvents";
    private static final String KEY_GEOREGIONS_HASH                                 = "com.norrador.smartervegas.UserManager2.geoRegionsHash";
    private static final String KEY_GEOREGIONS_HASH_TIMESTAMP                       = "com.norrador.smartervegas.UserManager2.geoRegionsHashTimestamp";
    private static final String KEY_GEOREGIONS_ARRAY                                = "com.norrador.smartervegas.UserManager2.geoRegionsArray";
    private static final String KEY_GEOREGION_EVENTS_HASH_MAP                       = "com.norrador.smartervegas.UserManager2.geoRegionEventsHash";
    private static final String KEY_COINS_RULES_WERE_SHOWN                          = "com.norrador.smartervegas.UserManager2.coinRulesWereShown";
    private static final String KEY_MISSION_PRIZE_WIN_IDS_SET                       = "com.norrador.smartervegas.UserManager2.missionPrizeWinIdsSet";
    private static final String KEY_USER_FIRST_NAME                                 = "com.norrador.smartervegas.UserManager2.user.firstName";
    private static final String KEY_USER_LAST_NAME                                  = "com.norrador.smartervegas.UserManager2.user.lastName";
    private static final String KEY_USER_NAME                                       = "com.norrador.smartervegas.UserManager2.user.name";
    private static final String KEY_USER_PHONE                                      = "com.norrador.smartervegas.UserManager2.user.phone";
    private static final String KEY_USER_IDENTITY                                   = "com.norrador.smartervegas.UserManager2.user.identity";
    private static final String KEY_USER_INCOGNITO                                  = "com.norrador.smartervegas.UserManager2.user.incognito";
    private static final String KEY_USER_IDLE_TIME                                  = "com.norrador.smartervegas.UserManager2.user.idleTime";
    private static final String KEY_USER_LATITUDE                                   = "com.norrador.smartervegas.UserManager2.user.latitude";
    private static final String KEY_USER_LONGITUDE                                  = "com.norrador.smartervegas.UserManager2.user.longitude";
    private static final String KEY_USER_LOCATION_ALTITUDE                          = "com.norrador.smartervegas.UserManager2.user.locationAltitude";
    private static final String KEY_USER_LOCATION_SPEED                             = "com.norrador.smartervegas.UserManager2.user.locationSpeed";
    private static final String KEY_USER_LOCATION_COURSE                            = "com.norrador.smartervegas.UserManager2.user.locationCourse";
    private static final String KEY_USER_LOCATION_VERTICAL_ACCURACY                 = "com.norrador.smartervegas.UserManager2.user.locationVerticalAccuracy";
    private static final String KEY_USER_LOCATION_SETTINGS_VEGAS_ONLY               = "com.norrador.smartervegas.UserManager2.user.locationSettings.vegasOnly";
    private static final String KEY_USER_LOCATION_SETTINGS_LIMITED_TIME_DATE        = "com.norrador.smartervegas.UserManager2.user.locationSettings.limitedTimeDate";
    private static final String KEY_USER_STATUS                                     = "com.norrador.smartervegas.UserManager2.user.status";
    private static final String KEY_USER_TYPE                                       = "com.norrador.smartervegas.UserManager2.user.type";
    private static final String KEY_USER_IMAGE_URL                                  = "com.norrador.smartervegas.UserManager2.user.imageUrl";
    private static final String KEY_MODEL_BLOCKS                                    = "com.norrador.smartervegas.UserManager2.modelBlocks";
    private static final String KEY_MODEL_BLOCKS_TIMESTAMP                          = "com.norrador.smartervegas.UserManager2.modelBlocksTimestamp";
    private static final String KEY_PERMISSION_ALERT_VERSION                        = "com.norrador.smartervegas.UserManager2.permissionAlertVersion";
    private static final String KEY_PERMISSION_LOCATION_ACTIVITY_SHOWN_TIMESTAMP   = "com.norrador.smartervegas.UserManager2.permissionLocationActivityShownTimestamp";
    //Mark: END -- KEYS


    static private Map<String, Integer> offerCount;
    static private Map<String, String> blockHashes;
    /**
     * Held only in memory through getPartials and setPartials. It is null until something sets it
     * and is cleared when the process ends.
     */
    static private DataLoader.PartialReturnObject partials;

    /**
     * Shared by the readers below that parse JSON. Several writers create their own Gson instead.
     * All of them use default settings, so the JSON written and the JSON read have the same shape.
     */
    private static Gson gson = new Gson();

    //Mark: Getters and Setters -----------------
    public static void setReadContactPermissionNeverAskAgain(Boolean hasOnce) {
        // commit() writes to storage synchronously on the calling thread before it returns, and
        // its boolean result is not checked. The setters and removers below all use this
        // editor-then-commit pattern, so calling them on the main thread blocks it for the write.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putBoolean(KEY_READ_CONTACT_PERMISSION_SELECTED_NEVER_ASK_AGAIN, hasOnce);
        editor.commit();
    }

    public static Boolean getReadContactPermissionNeverAskAgain() {
        // Returns false when the key was never written, so "never recorded" and "recorded as
        // false" read the same way.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getBoolean(KEY_READ_CONTACT_PERMISSION_SELECTED_NEVER_ASK_AGAIN, false);
    }


    public static void setHasLoadedBefore(Boolean hasLoaded) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putBoolean(KEY_HAS_LOADED_BEFORE, hasLoaded);
        editor.commit();
    }

    /**
     * After this removal, getHasLoadedBefore returns its default of false, the same result as on a
     * fresh install.
     */
    public static void removeHasLoadedBefore() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_HAS_LOADED_BEFORE);
        editor.commit();
    }

    public static Boolean getHasLoadedBefore() {
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getBoolean(KEY_HAS_LOADED_BEFORE, false);
    }

    public static void setHasAnonymousVoucherInstances(Boolean anonymousVoucherInstances) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putBoolean(KEY_HAS_ANONYMOUS_VOUCHER_INSTANCES, anonymousVoucherInstances);
        editor.commit();
    }

    public static void removeHasAnonymousVoucherInstances() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_HAS_ANONYMOUS_VOUCHER_INSTANCES);
        editor.commit();
    }

    public static Boolean getHasAnonymousVoucherInstances() {
        // Returns false when absent. askForVoucherInstanceTransfer uses this flag to decide
        // whether to offer the transfer dialog, and only a successful transfer sets it back to
        // false.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getBoolean(KEY_HAS_ANONYMOUS_VOUCHER_INSTANCES, false);
    }

    public static void setAnonymousToken(String anonymousToken) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_ANONYMOUS_TOKEN, anonymousToken);
        editor.commit();
    }

    public static void removeAnonymousToken() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_ANONYMOUS_TOKEN);
        editor.commit();
    }

    public static String getAnonymousToken() {
        // Returns null when no anonymous token is stored. The transfer request in
        // askForVoucherInstanceTransfer sends exactly this value, including null.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_ANONYMOUS_TOKEN, null);
    }

    public static void setAnonymousIdentity(String anonymousIdentity) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_ANONYMOUS_IDENTITY, anonymousIdentity);
        editor.commit();
    }

    public static void removeAnonymousIdentity() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_ANONYMOUS_IDENTITY);
        editor.commit();
    }

    public static String getAnonymousIdentity() {
        // Returns null when absent, as do the phone, phone token and email token getters below.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_ANONYMOUS_IDENTITY, null);
    }

    public static void setPhone(String phone) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_PHONE, phone);
        editor.commit();
    }

    public static void removePhone() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_PHONE);
        editor.commit();
    }

    public static String getPhone() {
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_PHONE, null);
    }

    public static void setPhoneToken(String phoneToken) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_PHONE_TOKEN, phoneToken);
        editor.commit();
    }

    public static void removePhoneToken() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_PHONE_TOKEN);
        editor.commit();
    }

    public static String getPhoneToken() {
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_PHONE_TOKEN, null);
    }

    public static void setEmailToken(String emailToken) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_EMAIL_TOKEN, emailToken);
        editor.commit();
    }

    public static void removeEmailToken() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_EMAIL_TOKEN);
        editor.commit();
    }

    public static String getEmailToken() {
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_EMAIL_TOKEN, null);
    }

    /**
     * Stored as a float, so whole numbers above 2^24 cannot all be kept exactly. For example,
     * 16777217 is read back as 16777216.
     */
    public static void setCurrentStandardCreditCount(float currentStandardCreditCount) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putFloat(KEY_USER_CURRENT_STANDARD_CREDIT_COUNT, currentStandardCreditCount);
        editor.commit();
    }

    public static void removeCurrentStandardCreditCount() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_USER_CURRENT_STANDARD_CREDIT_COUNT);
        editor.commit();
    }

    public static float getCurrentStandardCreditCount() {
        // Returns 0.0 when nothing is stored, the same value as a real zero balance.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getFloat(KEY_USER_CURRENT_STANDARD_CREDIT_COUNT, 0.0f);
    }

    public static void setReferralCode(String referralCode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_USER_REFERRAL_CODE, referralCode);
        editor.commit();
    }

    public static void removeReferralCode() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_USER_REFERRAL_CODE);
        editor.commit();
    }

    public static String getReferralCode() {
        // Returns null when no referral code has been saved or after removeReferralCode.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_USER_REFERRAL_CODE, null);
    }
    public static void setIdentityUsedForCredits(String identity) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_USER_IDENTITY_USED_FOR_CREDITS, identity);
        editor.commit();
    }

    public static void removeIdentityUsedForCredits() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_USER_IDENTITY_USED_FOR_CREDITS);
        editor.commit();
    }

    public static String getIdentityUsedForCredits() {
        // Unlike most string getters here, this one defaults to an empty string rather than null,
        // so callers get a non-null value even before anything is stored.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_USER_IDENTITY_USED_FOR_CREDITS, "");
    }
    public static void setPreferredMainIdentityType(String preferredMainIdentityType) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_PREFERRED_MAIN_IDENTITY_TYPE, preferredMainIdentityType);
        editor.commit();
    }

    public static void removePreferredMainIdentityType() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_PREFERRED_MAIN_IDENTITY_TYPE);
        editor.commit();
    }

    public static String getPreferredMainIdentityType() {
        // Defaults to "anonymous" when nothing is stored, including right after
        // removePreferredMainIdentityType, so a caller always receives some identity type string.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_PREFERRED_MAIN_IDENTITY_TYPE, "anonymous");
    }

    public static void setSoldOutVouchersIds(ArrayList<String> soldOutVouchersIds) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        // The list is saved as one string built by the shared string helper with a comma
        // separator. getSoldOutVouchersIds splits it with the same separator, so the two
        // separators must stay equal.
        editor.putString(KEY_SOLD_OUT_VOUCHER_IDS, Utils.StringUtils.arrayListToString(soldOutVouchersIds, ","));
        editor.commit();
    }

    public static void removeSoldOutVouchersIds() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_SOLD_OUT_VOUCHER_IDS);
        editor.commit();
    }

    public static ArrayList<String> getSoldOutVouchersIds() {
        // Passes null to the splitter when nothing is stored; whatever the helper returns for null
        // is what callers receive.
        return Utils.StringUtils.stringToArrayList(PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_SOLD_OUT_VOUCHER_IDS, null), ",");
    }
    public static void setSoldOutVouchersTimestampHash(String soldOutVouchersTimestampHash) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_SOLD_OUT_VOUCHER_TIMESTAMP_HASH, soldOutVouchersTimestampHash);
        editor.commit();
    }

    public static void removeSoldOutVouchersTimestampHash() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_SOLD_OUT_VOUCHER_TIMESTAMP_HASH);
        editor.commit();
    }

    public static String getSoldOutVouchersTimestampHash() {
        // Defaults to an empty string when nothing is stored, so an unset hash can be compared
        // against a server hash without a null check.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_SOLD_OUT_VOUCHER_TIMESTAMP_HASH, "");
    }

    public static String getDistanceUnits() {
        // Defaults to "miles" when the user has never chosen a unit or after removeDistanceUnits.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_DISTANCE_UNITS, "miles");
    }

    public static void setDistanceUnits(String units) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_DISTANCE_UNITS, units);
        editor.commit();
    }

    public static void removeDistanceUnits() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_DISTANCE_UNITS);
        editor.commit();
    }

    /**
     * accessToken2 must not be null. The four string fields are written as they are, and passing
     * null to putString removes that key, so a token with a null puid clears any puid stored
     * earlier.
     */
    public static void setAccessToken2(Token2 accessToken2) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_ACCESS_TOKEN2_VALUE, accessToken2.getValue());
        editor.putString(KEY_ACCESS_TOKEN2_IDENTITY, accessToken2.getIdentity());
        editor.putString(KEY_ACCESS_TOKEN2_IDENTITY_TYPE, accessToken2.getIdentityType());
        editor.putString(KEY_ACCESS_TOKEN2_PUID, accessToken2.getPuid());

        // A null or empty list removes this key, so no set stored earlier stays in
        // place.
        if (accessToken2.getSecondaryIdentities() != null && accessToken2.getSecondaryIdentities().size() > 0) {
            // Copying into a HashSet drops duplicates and order. For example, ["b","a","b"] is
            // stored as {"a","b"} and comes back from getAccessToken2 in no fixed order.
            Set<String> identitySet = new HashSet<>();
            identitySet.addAll(accessToken2.getSecondaryIdentities());

            editor.putStringSet(KEY_ACCESS_TOKEN2_SECONDARY_IDENTITIES, identitySet);
        } else {
            editor.remove(KEY_ACCESS_TOKEN2_SECONDARY_IDENTITIES);
        }

        editor.commit();
    }

    /**
     * Clears all five token keys in one commit, so getAccessToken2 returns null afterwards.
     */
    public static void removeAccessToken2() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.remove(KEY_ACCESS_TOKEN2_VALUE);
        editor.remove(KEY_ACCESS_TOKEN2_IDENTITY);
        editor.remove(KEY_ACCESS_TOKEN2_IDENTITY_TYPE);
        editor.remove(KEY_ACCESS_TOKEN2_SECONDARY_IDENTITIES);
        editor.remove(KEY_ACCESS_TOKEN2_PUID);

        editor.commit();
    }

    /**
     * Rebuilds the token from its separate keys. Only a missing value, identity and identity type
     * together mean "no token", so a stored puid or secondary set on its own still does not
     * produce one.
     */
    public static Token2 getAccessToken2() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        String accessTokenValue = sharedPreferences.getString(KEY_ACCESS_TOKEN2_VALUE, null);
        String identity = sharedPreferences.getString(KEY_ACCESS_TOKEN2_IDENTITY, null);
        String identityType = sharedPreferences.getString(KEY_ACCESS_TOKEN2_IDENTITY_TYPE, null);
        Set<String> identitySet = sharedPreferences.getStringSet(KEY_ACCESS_TOKEN2_SECONDARY_IDENTITIES, null);
        String puid = sharedPreferences.getString(KEY_ACCESS_TOKEN2_PUID, null);

        if (accessTokenValue == null && identity == null && identityType == null) {
            return null;
        }

        try {
            Token2 accessToken = new Token2();
            accessToken.setValue(accessTokenValue);
            accessToken.setIdentity(identity);
            accessToken.setIdentityType(identityType);
            // A missing or empty stored set leaves the token's secondary identities untouched
            // rather than setting an empty list.
            if (identitySet != null && identitySet.size() > 0) {
                accessToken.setSecondaryIdentities(new ArrayList<>(identitySet));
            }
            accessToken.setPuid(puid);
            return accessToken;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * The wishlist is a set of brand ids kept as decimal strings; the add, remove and check
     * methods below convert Integer ids with toString.
     */
    public static void setUserWishlist(Set<String> wishlist) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putStringSet(KEY_USER_WISHLIST, wishlist);
        editor.commit();
    }

    public static Set<String> getUserWishlist() {
        // Returns a new empty set when nothing is stored. Otherwise it returns the preference's
        // own set instance, which callers should copy before changing.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getStringSet(KEY_USER_WISHLIST, new HashSet<>());
    }

    public static void addToUserWishlist(Integer brandId) {
        // Copies the stored set before adding, because the set returned by getStringSet belongs to
        // the preferences and must not be modified. Saving a fresh set also makes the write
        // register as a change.
        Set<String> wishlist = new HashSet<>(UserManager2.getUserWishlist());
        // For example, brand id 42 is saved as "42". Adding an id that is already present leaves
        // the set the same but still rewrites it. A null brandId throws when toString is called.
        wishlist.add(brandId.toString());
        UserManager2.setUserWishlist(wishlist);
    }

    public static void removeFromUserWishlist(Integer brandId) {
        Set<String> wishlist = new HashSet<>(UserManager2.getUserWishlist());
        // Removing an id that is not in the set changes nothing but still commits the same set
        // again.
        wishlist.remove(brandId.toString());
        UserManager2.setUserWishlist(wishlist);
    }
    public static void removeAllFromUserWishlist() {
        Set<String> wishlist = UserManager2.getUserWishlist();
        wishlist.clear();
        UserManager2.setUserWishlist(wishlist);
    }
    public static boolean existsInUserWishlist(Integer brandId) {
        // Matches on the decimal string, so brand id 42 is found only if "42" was stored.
        return getUserWishlist().contains(brandId.toString());
    }

    public static void setHasAskedForPhoneContactsOnce(Boolean hasOnce) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putBoolean(KEY_HAS_ASKED_FOR_PHONE_CONTACTS_ONCE, hasOnce);
        editor.commit();
    }

    public static void removeHasAskedForPhoneContactsOnce() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_HAS_ASKED_FOR_PHONE_CONTACTS_ONCE);
        editor.commit();
    }

    public static Boolean getHasAskedForPhoneContactsOnce() {
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getBoolean(KEY_HAS_ASKED_FOR_PHONE_CONTACTS_ONCE, false);
    }

    public static void setHasShownInAppRatingDialog(Boolean hasShown) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putBoolean(KEY_HAS_SHOWN_IN_APP_RATING_DIALOG, hasShown);
        editor.commit();
    }
    public static void removeHasShownInAppRatingDialog() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_HAS_SHOWN_IN_APP_RATING_DIALOG);
        editor.commit();
    }

    public static Boolean getHasShownInAppRatingDialog() {
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getBoolean(KEY_HAS_SHOWN_IN_APP_RATING_DIALOG, false);
    }
    public static void setHasShownEmailCouponsBubble(Boolean hasShown) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putBoolean(KEY_HAS_SHOWN_EMAIL_COUPONS_LIST_BUBBLE, hasShown);
        editor.commit();
    }

    public static void removeHasShownEmailCouponsBubble() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_HAS_SHOWN_EMAIL_COUPONS_LIST_BUBBLE);
        editor.commit();
    }

    public static Boolean getHasShownEmailCouponsBubble() {
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getBoolean(KEY_HAS_SHOWN_EMAIL_COUPONS_LIST_BUBBLE, false);
    }
    /**
     * A set of event strings in which each event is recorded at most once; addToGeoRegionEvents
     * and existsInGeoRegionEvents build on it.
     */
    public static void setGeoRegionEvents(Set<String> geoRegionEvents) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putStringSet(KEY_GEOREGION_EVENTS, geoRegionEvents);
        editor.commit();
    }

    public static Set<String> getGeoRegionEvents() {
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getStringSet(KEY_GEOREGION_EVENTS, new HashSet<>());
    }

    public static void addToGeoRegionEvents(String e) {
        // Copies for the same reason as addToUserWishlist: the set from getStringSet must not be
        // changed in place.
        Set<String> geoRegionsEvents = new HashSet<>(UserManager2.getGeoRegionEvents());
        geoRegionsEvents.add(e);
        UserManager2.setGeoRegionEvents(geoRegionsEvents);
    }


    public static boolean existsInGeoRegionEvents(String e) {
        // The match is an exact string comparison, so the event text must be built the same way
        // wherever it is added and checked.
        return getGeoRegionEvents().contains(e);
    }
    public static void setGeoRegionsHash(String geoRegionsHash) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_GEOREGIONS_HASH, geoRegionsHash);
        editor.commit();
    }

    public static void removeGeoRegionsHash() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_GEOREGIONS_HASH);
        editor.commit();
    }

    public static String getGeoRegionsHash() {
        // Defaults to an empty string when no region hash has been stored.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_GEOREGIONS_HASH, "");
    }
    /**
     * date must not be null. It is saved as epoch milliseconds and read back by
     * getGeoRegionsHashTimestamp.
     */
    public static void setGeoRegionsHashTimestamp(Date date) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putLong(KEY_GEOREGIONS_HASH_TIMESTAMP, date.getTime());
        editor.commit();
    }

    public static void removeGeoRegionsHashTimestamp() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_GEOREGIONS_HASH_TIMESTAMP);
        editor.commit();
    }

    public static Date getGeoRegionsHashTimestamp() {
        // A stored value of 0 means unset. A date exactly at the epoch would therefore also read
        // back as null.
        Long time = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getLong(KEY_GEOREGIONS_HASH_TIMESTAMP, 0);
        if (time == 0) {
            return null;
        } else {
            return new Date(time);
        }
    }

    /**
     * Wraps the list in a one-entry map so the saved JSON is an object whose "geoRegionsArray"
     * field holds the list; getGeoRegionsArray unwraps it.
     */
    public static void setGeoRegionsArray(List<GeoRegion> geoRegions) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        Gson gson = new Gson();

        Map<String, List<GeoRegion>> geoRegionsHashMap = new HashMap<>();
        geoRegionsHashMap.put("geoRegionsArray", geoRegions);

        String jsonString = gson.toJson(geoRegionsHashMap);

        editor.putString(KEY_GEOREGIONS_ARRAY, jsonString);
        editor.commit();
    }

    public static void removeGeoRegionsArray() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_GEOREGIONS_ARRAY);
        editor.commit();
    }

    /**
     * Reads the list back from the wrapper object written by setGeoRegionsArray. The
     * "geoRegionsArray" key must match in both methods. When nothing is stored, the list is empty.
     */
    public static List<GeoRegion> getGeoRegionsArray() {
        String geoRegionsArrayString = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_GEOREGIONS_ARRAY, null);
        // A TypeToken is needed because generic type arguments are erased at runtime. Without it
        // Gson could not rebuild the GeoRegion elements inside the map.
        Type mapTypeResult = new TypeToken<HashMap<String, List<GeoRegion>>>() {}.getType();

        HashMap<String, List<GeoRegion>> geoRegionsHashMap = gson.fromJson(geoRegionsArrayString, mapTypeResult);

        if (geoRegionsHashMap == null) {
            return new ArrayList<>();
        }

        // If JSON is stored but has no "geoRegionsArray" field, this returns null rather than an
        // empty list.
        return geoRegionsHashMap.get("geoRegionsArray");
    }
    /**
     * Keeps only the latest date seen for each event. Example: with 10:00 stored, a call with
     * 09:00 keeps 10:00, and a later call with 11:00 replaces it with 11:00.
     */
    public static void addOrReplaceGeoRegionEventToEventsHashMap(String event, Date date) {
        // Can be null when nothing has been stored yet, which is why a new map is created below.
        HashMap<String, Date> eventsMap = getGeoRegionEventsHashMap();

        if (eventsMap == null) {
            eventsMap = new HashMap<>();
        }

        if (eventsMap.containsKey(event)) {
            // date must not be null. Because after() is strict, a date equal to the stored one
            // leaves the entry as it is, and the whole map is written back either way.
            if (date.after(eventsMap.get(event))) {
                eventsMap.put(event, date);
            }
        } else {
            eventsMap.put(event, date);
        }

        setGeoRegionEventsHashMap(eventsMap);
    }

    public static void setGeoRegionEventsHashMap(HashMap<String, Date> eventsMap) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        Gson gson = new Gson();

        // The map and its Date values are written as JSON using Gson's default date handling, and
        // getGeoRegionEventsHashMap reads them back with the same default Gson setup.
        editor.putString(KEY_GEOREGION_EVENTS_HASH_MAP, gson.toJson(eventsMap));
        editor.commit();
    }

    public static HashMap<String, Date> getGeoRegionEventsHashMap() {
        // Returns null when nothing is stored, with no fallback, unlike
        // getEasterEggsMissionExpirations; callers must handle null, as
        // addOrReplaceGeoRegionEventToEventsHashMap does.
        String eventsMapString = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_GEOREGION_EVENTS_HASH_MAP, null);
        Type mapTypeResult = new TypeToken<HashMap<String, Date>>() {}.getType();

        return gson.fromJson(eventsMapString, mapTypeResult);
    }

    public static void removeGeoRegionEventsHashMap() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_GEOREGION_EVENTS_HASH_MAP);
        editor.commit();
    }

    public static void addEasterEggTermToSet(String term) {
        // Copies before adding so the set returned by getStringSet is not changed in place, then
        // writes the whole new set.
        Set<String> termsSet = new HashSet<>(UserManager2.getEasterEggSet());
        termsSet.add(term);
        UserManager2.setEasterEggSet(termsSet);
    }

    public static Set<String> getEasterEggSet() {
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getStringSet(KEY_EASTER_EGGS_SET, new HashSet<>());
    }

    public static void setEasterEggSet(Set<String> geoRegionEvents) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putStringSet(KEY_EASTER_EGGS_SET, geoRegionEvents);
        editor.commit();
    }

    public static void removeEasterEggSet() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_EASTER_EGGS_SET);
        editor.commit();
    }

    /**
     * Unlike the geo-region event map, this always overwrites the stored expiration. A term saved
     * with tomorrow's date and then with yesterday's keeps yesterday's.
     */
    public static void setEasterEggsMissionTermAndExpiration(String term, Date expiration) {
        // getEasterEggsMissionExpirations already replaces null with an empty map, so this check
        // only repeats that guard.
        HashMap<String, Date> expirations = getEasterEggsMissionExpirations();

        if (expirations == null) {
            expirations = new HashMap<>();
        }

        expirations.put(term, expiration);

        setEasterEggsMissionExpirations(expirations);
    }

    public static void setEasterEggsMissionExpirations(HashMap<String, Date> o) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        Gson gson = new Gson();

        editor.putString(KEY_EASTER_EGG_MISSION_EXPIRATIONS, gson.toJson(o));
        editor.commit();
    }

    public static HashMap<String, Date> getEasterEggsMissionExpirations() {
        String mapString = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_EASTER_EGG_MISSION_EXPIRATIONS, null);
        Type mapTypeResult = new TypeToken<HashMap<String, Date>>() {}.getType();

        // Gson returns null for a missing string, and that is replaced below so callers always get
        // a map they can change.
        HashMap<String, Date> result = gson.fromJson(mapString, mapTypeResult);

        if (result == null) {
            result = new HashMap<>();
        }

        return result;
    }

    public static void removeEasterEggsMissionExpirations() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_EASTER_EGG_MISSION_EXPIRATIONS);
        editor.commit();
    }

    public static void setCoinsRulesWereShown(boolean wereShown) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putBoolean(KEY_COINS_RULES_WERE_SHOWN, wereShown);
        editor.commit();
    }

    public static void removeCoinsRulesWereShown() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_COINS_RULES_WERE_SHOWN);
        editor.commit();
    }

    public static boolean getCoinsRulesWereShown() {
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getBoolean(KEY_COINS_RULES_WERE_SHOWN, false);
    }

    public static void addMissionPrizeWinId(String id) {
        // Copies before adding, like the other set helpers. Adding an id that is already present
        // leaves the set the same but still writes it.
        Set<String> set = new HashSet<>(UserManager2.getMissionPrizeWinIds());
        set.add(id);
        UserManager2.setMissionPrizeWinIds(set);
    }

    public static Set<String> getMissionPrizeWinIds() {
        // Returns a new empty set when no ids are stored, so callers can call contains without a
        // null check.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getStringSet(KEY_MISSION_PRIZE_WIN_IDS_SET, new HashSet<>());
    }

    public static void setMissionPrizeWinIds(Set<String> set) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putStringSet(KEY_MISSION_PRIZE_WIN_IDS_SET, set);
        editor.commit();
    }

    public static void removeMissionPrizeWinIds() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_MISSION_PRIZE_WIN_IDS_SET);
        editor.commit();
    }

    public static void setPermissionAlertVersion(String version) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_PERMISSION_ALERT_VERSION, version);
        editor.commit();
    }

    public static void removePermissionAlertVersion() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_PERMISSION_ALERT_VERSION);
        editor.commit();
    }

    public static String getPermissionAlertVersion() {
        // Returns null when no permission alert version is stored.
        return PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_PERMISSION_ALERT_VERSION, null);
    }

    /**
     * date must not be null. It is saved as epoch milliseconds, and
     * getPermissionLocationActivityShownTimestamp reads 0 back as null.
     */
    public static void setPermissionLocationActivityShownTimestamp(Date date) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putLong(KEY_PERMISSION_LOCATION_ACTIVITY_SHOWN_TIMESTAMP, date.getTime());
        editor.commit();
    }

    public static void removePermissionLocationActivityShownTimestamp() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_PERMISSION_LOCATION_ACTIVITY_SHOWN_TIMESTAMP);
        editor.commit();
    }

    public static Date getPermissionLocationActivityShownTimestamp() {
        Long time = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getLong(KEY_PERMISSION_LOCATION_ACTIVITY_SHOWN_TIMESTAMP, 0);
        if (time == 0) {
            return null;
        } else {
            return new Date(time);
        }
    }

    /**
     * Writes every user field under its own key in a single commit. Strings are written as they
     * are, while nullable Booleans, Dates and Doubles have their key removed when null, so getUser
     * returns that field's default instead.
     */
    public static void setUser(SVUser user) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.putString(KEY_USER_IDENTITY, user.getIdentity());
        editor.putString(KEY_USER_TYPE, user.getType());

        editor.putString(KEY_USER_FACEBOOK_ID, user.getFacebookId());

        editor.putString(KEY_USER_PHONE, user.getPhone());

        editor.putString(KEY_USER_FIRST_NAME, user.getFirstName());
        editor.putString(KEY_USER_LAST_NAME, user.getLastName());
        editor.putString(KEY_USER_NAME, user.getName());

        editor.putString(KEY_USER_IMAGE_URL, user.getImageUrl());

        editor.putString(KEY_USER_EMAIL, user.getEmail());

        // Removing the key rather than storing false keeps null apart from false in storage,
        // although getUser reads both back as false.
        if (user.getVerifiedEmail() != null) {
            editor.putBoolean(KEY_USER_VERIFIED_EMAIL, user.getVerifiedEmail());
        } else {
            editor.remove(KEY_USER_VERIFIED_EMAIL);
        }

        if (user.getVerifiedPassword() != null) {
            editor.putBoolean(KEY_USER_VERIFIED_PASSWORD, user.getVerifiedPassword());
        } else {
            editor.remove(KEY_USER_VERIFIED_PASSWORD);
        }



        if (user.getIncognito() != null) {
            editor.putBoolean(KEY_USER_INCOGNITO, user.getIncognito());
        } else {
            editor.remove(KEY_USER_INCOGNITO);
        }
        if (user.getLocationSettingsVegasOnly() != null) {
            editor.putBoolean(KEY_USER_LOCATION_SETTINGS_VEGAS_ONLY, user.getLocationSettingsVegasOnly());
        } else {
            editor.remove(KEY_USER_LOCATION_SETTINGS_VEGAS_ONLY);
        }
        if (user.getLocationSettingsLimitedTimeExpiration() != null) {
            // The expiration is saved as epoch milliseconds, and getUser reads 0 as no expiration.
            editor.putLong(KEY_USER_LOCATION_SETTINGS_LIMITED_TIME_DATE, user.getLocationSettingsLimitedTimeExpiration().getTime());
        } else {
            editor.remove(KEY_USER_LOCATION_SETTINGS_LIMITED_TIME_DATE);
        }
        if (user.getIdleTime() != null) {
            // SharedPreferences has no double type, so the double's 64-bit pattern is saved as a
            // long. For example, latitude 36.1 goes through doubleToRawLongBits and comes back
            // from longBitsToDouble as exactly 36.1.
            editor.putLong(KEY_USER_IDLE_TIME, Double.doubleToRawLongBits(user.getIdleTime()));
        } else {
            editor.remove(KEY_USER_IDLE_TIME);
        }


        if (user.getLatitude() != null) {
            editor.putLong(KEY_USER_LATITUDE, Double.doubleToRawLongBits(user.getLatitude()));
        } else {
            editor.remove(KEY_USER_LATITUDE);
        }
        if (user.getLongitude() != null) {
            editor.putLong(KEY_USER_LONGITUDE, Double.doubleToRawLongBits(user.getLongitude()));
        } else {
            editor.remove(KEY_USER_LONGITUDE);
        }
        if (user.getLocationAltitude() != null) {
            editor.putLong(KEY_USER_LOCATION_ALTITUDE, Double.doubleToRawLongBits(user.getLocationAltitude()));
        } else {
            editor.remove(KEY_USER_LOCATION_ALTITUDE);
        }
        if (user.getLocationSpeed() != null) {
            editor.putLong(KEY_USER_LOCATION_SPEED, Double.doubleToRawLongBits(user.getLocationSpeed()));
        } else {
            editor.remove(KEY_USER_LOCATION_SPEED);
        }
        if (user.getLocationCourse() != null) {
            editor.putLong(KEY_USER_LOCATION_COURSE, Double.doubleToRawLongBits(user.getLocationCourse()));
        } else {
            editor.remove(KEY_USER_LOCATION_COURSE);
        }
        if (user.getLocationVerticalAccuracy() != null) {
            editor.putLong(KEY_USER_LOCATION_VERTICAL_ACCURACY, Double.doubleToRawLongBits(user.getLocationVerticalAccuracy()));
        } else {
            editor.remove(KEY_USER_LOCATION_VERTICAL_ACCURACY);
        }

        // Written after the numeric fields but in the same commit, so a reader never sees only
        // part of this save.
        editor.putString(KEY_USER_STATUS, user.getStatus());

        editor.commit();
    }

    /**
     * Clears the stored profile keys, including the contact id and user id keys, in one commit.
     * The access token is stored under separate keys and is cleared only by removeAccessToken2.
     */
    public static void removeUser() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        editor.remove(KEY_USER_USER_ID);

        editor.remove(KEY_USER_IDENTITY);

        editor.remove(KEY_USER_CONTACT_ID);

        editor.remove(KEY_USER_TYPE);

        editor.remove(KEY_USER_FACEBOOK_ID);

        editor.remove(KEY_USER_PHONE);

        editor.remove(KEY_USER_FIRST_NAME);
        editor.remove(KEY_USER_LAST_NAME);
        editor.remove(KEY_USER_NAME);

        editor.remove(KEY_USER_IMAGE_URL);

        editor.remove(KEY_USER_EMAIL);

        editor.remove(KEY_USER_VERIFIED_EMAIL);
        editor.remove(KEY_USER_VERIFIED_PASSWORD);

        editor.remove(KEY_USER_INCOGNITO);

        editor.remove(KEY_USER_IDLE_TIME);

        editor.remove(KEY_USER_LATITUDE);
        editor.remove(KEY_USER_LONGITUDE);

        editor.remove(KEY_USER_LOCATION_ALTITUDE);
        editor.remove(KEY_USER_LOCATION_SPEED);
        editor.remove(KEY_USER_LOCATION_COURSE);
        editor.remove(KEY_USER_LOCATION_VERTICAL_ACCURACY);

        editor.remove(KEY_USER_STATUS);

        editor.commit();
    }

    /**
     * Does not check whether a user was ever saved. With nothing stored it still builds a user
     * whose strings are null, booleans false and numbers -1.0.
     */
    public static SVUser getUser() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        // This stands for an unset number. A real stored value of -1.0, such as a longitude of
        // -1.0, cannot be told apart from an unset one when read.
        Double UNSET_DOUBLE_VALUE = -1.0;

        String identity = sharedPreferences.getString(KEY_USER_IDENTITY, null);

        String contactId = sharedPreferences.getString(KEY_USER_CONTACT_ID, null);

        String type = sharedPreferences.getString(KEY_USER_TYPE, null);

        String facebookId = sharedPreferences.getString(KEY_USER_FACEBOOK_ID, null);

        String phone = sharedPreferences.getString(KEY_USER_PHONE, null);

        String firstName = sharedPreferences.getString(KEY_USER_FIRST_NAME, null);
        String lastName = sharedPreferences.getString(KEY_USER_LAST_NAME, null);
        String name = sharedPreferences.getString(KEY_USER_NAME, null);

        String imageUrl = sharedPreferences.getString(KEY_USER_IMAGE_URL, null);

        String email = sharedPreferences.getString(KEY_USER_EMAIL, null);

        // Keys that setUser removed for null values come back here as false, so a null Boolean
        // saved is read back as false.
        Boolean verifiedEmail = sharedPreferences.getBoolean(KEY_USER_VERIFIED_EMAIL, false);
        Boolean verifiedPassword = sharedPreferences.getBoolean(KEY_USER_VERIFIED_PASSWORD, false);

        Boolean incognito = sharedPreferences.getBoolean(KEY_USER_INCOGNITO, false);

        Boolean locationSettingsVegasOnly = sharedPreferences.getBoolean(KEY_USER_LOCATION_SETTINGS_VEGAS_ONLY, false);

        Long locationSettingsLimitedTimeDate = sharedPreferences.getLong(KEY_USER_LOCATION_SETTINGS_LIMITED_TIME_DATE, 0);

        Date locationSettingsLimitedTimeExpiration = null;

        // 0 means no expiration was stored, and the user's expiration is then left as it was at
        // construction.
        if (locationSettingsLimitedTimeDate != 0) {
            locationSettingsLimitedTimeExpiration = new Date(locationSettingsLimitedTimeDate);
        }

        // The default is given as the bit pattern of -1.0, so decoding a missing key gives -1.0
        // rather than the double whose bits are 0.
        Double idleTime = Double.longBitsToDouble(sharedPreferences.getLong(KEY_USER_IDLE_TIME, Double.doubleToLongBits(UNSET_DOUBLE_VALUE)));

        Double latitude = Double.longBitsToDouble(sharedPreferences.getLong(KEY_USER_LATITUDE, Double.doubleToLongBits(UNSET_DOUBLE_VALUE)));

        Double longitude = Double.longBitsToDouble(sharedPreferences.getLong(KEY_USER_LONGITUDE, Double.doubleToLongBits(UNSET_DOUBLE_VALUE)));

        Double locationAltitude = Double.longBitsToDouble(sharedPreferences.getLong(KEY_USER_LOCATION_ALTITUDE, Double.doubleToLongBits(UNSET_DOUBLE_VALUE)));

        Double locationSpeed = Double.longBitsToDouble(sharedPreferences.getLong(KEY_USER_LOCATION_SPEED, Double.doubleToLongBits(UNSET_DOUBLE_VALUE)));

        Double locationCourse = Double.longBitsToDouble(sharedPreferences.getLong(KEY_USER_LOCATION_COURSE, Double.doubleToLongBits(UNSET_DOUBLE_VALUE)));

        Double locationVerticalAccuracy = Double.longBitsToDouble(sharedPreferences.getLong(KEY_USER_LOCATION_VERTICAL_ACCURACY, Double.doubleToLongBits(UNSET_DOUBLE_VALUE)));

        String status = sharedPreferences.getString(KEY_USER_STATUS, null);

        try {
            SVUser user = new SVUser();

            user.setIdentity(identity);

            user.setType(type);

            user.setFacebookId(facebookId);

            user.setPhone(phone);

            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setName(name);

            user.setImageUrl(imageUrl);

            user.setEmail(email);

            user.setVerifiedEmail(verifiedEmail);
            user.setVerifiedPassword(verifiedPassword);

            user.setIncognito(incognito);
            user.setLocationSettingsVegasOnly(locationSettingsVegasOnly);
            if (locationSettingsLimitedTimeExpiration != null) {
                user.setLocationSettingsLimitedTimeExpiration(locationSettingsLimitedTimeExpiration);
            }
            user.setIdleTime(idleTime);

            user.setLatitude(latitude);
            user.setLongitude(longitude);
            user.setLocationAltitude(locationAltitude);
            user.setLocationSpeed(locationSpeed);
            user.setLocationCourse(locationCourse);
            user.setLocationVerticalAccuracy(locationVerticalAccuracy);

            user.setStatus(status);

            return user;


        } catch (Exception e) {
        }

        return null;
    }

    //Mark: auth
    public static void login2(Action success) {
        // These auth methods pass their callbacks directly to the API service; when and on which
        // thread they run is decided there.
        Api.getService().login2(success);
    }

    public static void deleteUser(Action success, Action failure) {
        Api.getService().deleteUser(success, failure);
    }

    public static void registerSecondaryIdentity(String identity, String identityType, Action success, Action failure) {
        Api.getService().registerSecondaryIdentity(identity, identityType, success, failure);
    }

    public static void unregisterSecondaryIdentity(String identity, Action success, Action failure) {
        Api.getService().unregisterSecondaryIdentity(identity, success, failure);
    }

    public static void loginWithConfig(Action success, TAction<String> failure) {
        Api.getService().loginWithConfig(success, failure);
    }

    /**
     * Offers to move vouchers collected anonymously onto the signed-in account. success runs when
     * there is nothing to move, when the user declines, or after the transfer, and failure runs
     * only when the transfer request fails.
     */
    public static void askForVoucherInstanceTransfer(Context ctx, Action success, Action failure) {
        Token2 token2 = getAccessToken2();
        // A stored token is required, since it is read without a null check. If the token shows
        // none of the four sign-in permissions, there is no account to move vouchers to, so
        // success runs at once.
        if (!token2.hasFacebookPermission() && !token2.hasGooglePermission() && !token2.hasPhonePermission() && !token2.hasEmailPermission()) {
            if (success != null) {
                success.execute();
            }
            return;
        }

        // The dialog is shown only while the flag says anonymous vouchers exist; once a transfer
        // has succeeded, later calls skip straight to success.
        if (getHasAnonymousVoucherInstances()) {
            (new CustomDialog(ctx)).setTitle(null).setMessage("Would you like to add existing vouchers to this account?\n\nIf yes, you will be able to access your vouchers from any device after login.").setRightButton("No", new CustomDialog.OnClickListener() {
                @Override
                public void onClick(View view, String extra) {
                    // Declining leaves the anonymous-voucher flag set, so the next call asks
                    // again.
                    if (success != null) {
                        success.execute();
                    }
                }
            }).setLeftButton("Yes", new CustomDialog.OnClickListener() {
                @Override
                public void onClick(View view, String extra) {
                    // Sends the stored anonymous token so the server can attach those vouchers and
                    // return the account's full voucher list.
                    Api.getService().getVoucherInstancesWithTransfer(UserManager2.getAnonymousToken(), new TAction<List<VoucherInstance>>() {
                        @Override
                        public void execute(List<VoucherInstance> param) {
                            SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(SmarterVGApplication.getContext());

                            List<String> validIds = new ArrayList<>();
                            for (VoucherInstance voucherInstance : param) {
                                validIds.add(voucherInstance.getId());
                                // Inserts or updates each returned voucher, so running the
                                // transfer twice does not create duplicate rows.
                                if (dbHelper.existsVoucherInstanceWithId(voucherInstance.getId())) {
                                    dbHelper.updateVoucherInstanceRow(voucherInstance);
                                } else {
                                    dbHelper.insertVoucherInstanceRow(voucherInstance);
                                }
                            }

                            // Deletes local rows whose ids the server did not return, so after a
                            // transfer the local table holds the returned list and nothing else.
                            dbHelper.deleteVoucherInstancesWithIdsNotIn(validIds);

                            // The flag is cleared only after the local table has been updated. On
                            // failure it stays true, and the dialog is offered again next time.
                            UserManager2.setHasAnonymousVoucherInstances(false);

                            if (success != null) {
                                success.execute();
                            }
                        }
                    }, new Action() {
                        @Override
                        public void execute() {
                            if (failure != null) {
                                failure.execute();
                            }
                        }
                    });
                }
            }).show();
        } else if (success != null) {
            success.execute();
        }
    }

    /**
     * Replaces the device's push tags with "android" plus the token identity with every '+'
     * removed; for example, "+15551234567" becomes "15551234567". A stored token with a non-null
     * identity is required before this is called.
     */
    public static void registerWithNotificationHubs() {
        ArrayList<String> tagsArray = new ArrayList<>();
        Token2 token = UserManager2.getAccessToken2();

        tagsArray.add("android");
        tagsArray.add(token.getIdentity().replace("+", ""));

        try {
            // Removes every existing tag first so the identity from a previous sign-in does not
            // stay. Any exception is caught and ignored, so the method returns normally whether or
            // not the tags changed.
            NotificationHub.removeTags(Lists.newArrayList(NotificationHub.getTags()));
            NotificationHub.addTags(tagsArray);
        } catch (Exception e) {
        }
    }

    public static Map<String, Integer> getOfferCount() {
        // Held only in memory; it is null until setOfferCount is called and is not saved between
        // launches.
        return offerCount;
    }

    public static void setOfferCount(Map<String, Integer> offerCount) {
        UserManager2.offerCount = offerCount;
    }

    public static List<ModelBlock> getModelBlocks() {
        // Defaults to an empty string, which Gson parses as no object, so this method returns null
        // when no blocks have been saved.
        String rawPreference = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getString(KEY_MODEL_BLOCKS, "");

        JsonObject modelBlocksJson = gson.fromJson(rawPreference, JsonObject.class);

        if (modelBlocksJson == null) {
            return null;
        }

        // Turning the JSON object into blocks is left to ModelBlock, which must read the same
        // shape that ModelBlock.toJsonObject writes in setModelBlocks.
        List<ModelBlock> result = ModelBlock.fromJsonObject(modelBlocksJson);

        return result;
    }

    public static void setModelBlocks(List<ModelBlock> modelBlocks) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        // The list must be something ModelBlock.toJsonObject accepts. The resulting string is
        // exactly what getModelBlocks parses back.
        JsonObject json = ModelBlock.toJsonObject(modelBlocks);

        String rawPreference = json.toString();

        editor.putString(KEY_MODEL_BLOCKS, rawPreference);
        editor.commit();
    }

    public static void removeModelBlocks() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
        editor.remove(KEY_MODEL_BLOCKS);
        editor.commit();
    }

    /**
     * Returns the stored block whose name equals the type's endpoint. If no blocks are stored or
     * none matches, it falls back to a blank block built for that endpoint rather than returning
     * null itself.
     */
    public static ModelBlock getModelBlockForType(AppConstants.kModelType type) {
        List<ModelBlock> items = getModelBlocks();

        if (items != null) {
            for (ModelBlock block: items) {
                if (block.getName().equals(type.getEndpoint())) {
                    return block;
                }
            }
        }

        return ModelBlock.getBlankModelBlock(type.getEndpoint());
    }

    public static void setModelBlocksTimestamp() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();

        // Always stamps the current time instead of taking a date argument like the other
        // timestamp setters; getModelBlocksTimestamp reads 0 back as null.
        editor.putLong(KEY_MODEL_BLOCKS_TIMESTAMP, (new Date()).getTime());
        editor.commit();
    }

    public static Date getModelBlocksTimestamp() {
        Long time = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext()).getLong(KEY_MODEL_BLOCKS_TIMESTAMP, 0);

        if (time == 0) {
            return null;
        } else {
            return new Date(time);
        }
    }

    public static DataLoader.PartialReturnObject getPartials() {
        // Memory-only value set by setPartials; null until set and lost when the process ends.
        return partials;
    }

    public static void setPartials(DataLoader.PartialReturnObject p) {
        partials = p;
    }

    //Mark: Helper methods -------------------
    public static boolean hasLocationPermission() {
        // Either coarse or fine location being granted counts as permission; a device with only
        // coarse granted still returns true.
        if (ContextCompat.checkSelfPermission(SmarterVGApplication.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(SmarterVGApplication.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Only shows a notice with Cancel and OK buttons that have no listeners attached; it does not
     * request the permission itself.
     */
    public static void showLocationPermissionPrompt(Context context) {
        (new CustomDialog(context)).setTitle("Allow Location").setMessage("Please allow location permission to use this feature").setLeftButton("Cancel", null).setRightButton("OK", null).show();
    }

    public static void showPermissionLocationActivity(Activity activity) {
        Intent intent = new Intent(activity, PermissionLocationActivity.class);
        // The activity that receives the result must compare against this same request code in its
        // result handler, or the returned result will not be matched.
        activity.startActivityForResult(intent, 20481);
    }
    //Mark: END helper methods -------------------


}
