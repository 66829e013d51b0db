/*
 * Implements the app's server API interface on top of the Ion HTTP client as a single shared
 * instance. Each Ion request treats a response as successful only when one exists, has no
 * exception and has status 200; otherwise it logs an "_exception" event with a shortened reason
 * and the request URI. Results and failures mostly go back to callers through Action or TAction
 * callbacks that the executeOnUiThread overloads post to the main looper, so a call returns before
 * its callbacks run. versionCheck copies remote settings into static config holders (AppRater,
 * LocationService, LocManager2, Logger, Api) before it decides whether the installed version is
 * new enough. updateContactsMeta turns Facebook friends into SVUser entries, and a nested Gson
 * adapter converts Date values to and from UTC text.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.AppRater;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.IApi;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.ContactManager;
import com.norrador.smartervegas_android.framework.managers.FacebookManager;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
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
import com.norrador.smartervegas_android.framework.models.Token;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.framework.services.LocationService;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers get the object through getInstance; the class declares no constructor, so only the
 * implicit one exists.
 */
public class IonService implements IApi {
    /**
     * Volatile makes a thread that sees a non-null reference also see a fully built object, which
     * double-checked locking in getInstance needs.
     */
    private static volatile IonService instance = null;
    /**
     * Five worker threads owned by the singleton; in this class only getGeoJsonFeatures submits
     * work here.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(5);

    /**
     * The unsynchronized first check skips the lock once the instance exists; the second check
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static IonService getInstance() {
        if(instance == null) {
            synchronized (IonService.class) {
                if(instance == null) {
                    instance = new IonService();
                }
            }
        }

        return instance;
    }

    /**
     * Fetches the Android config document, applies each recognized section to static settings,
     * then calls versionOk or needsUpdate. On a failed fetch it logs and calls versionOk, so the
     * caller can continue with the settings already stored. These callbacks are called directly
     * from the Ion completion callback, not posted through executeOnUiThread.
     */
    @Override
    public void versionCheck(final Action versionOk, final TAction<String> needsUpdate, final Action failure) {
        Ion.with(SmarterVGApplication.getContext())
            .load(getBaseUrl() + "/config/android")
            .asJsonObject()
            .withResponse()
            .setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> r) {
                    // r is null when no response object exists, so the log line falls back to a
                    // placeholder instead of dereferencing it.
                    String url = (r == null) ? "URL : " + "_" : "URL : " + r.getRequest().getUri().toString();
                    Log.d("IonService", url);

                    // Success needs all three conditions; a response with status 500 or 304, for
                    // example, goes to the else branch even when Ion recorded no exception.
                    if(r != null && r.getException() == null && r.getHeaders().code() == 200) {
                        JsonObject jo = r.getResult();

                        // Inside rateUs, each key that is present overwrites the matching AppRater
                        // setting and each absent key removes it, so those settings end up
                        // matching this document. If the whole rateUs object is missing, none of
                        // them are touched and earlier values stay.
                        if(jo.has("rateUs")) {
                            JsonObject rateUsObj = jo.getAsJsonObject("rateUs");

                            if(rateUsObj.has("minLaunches")) {
                                JsonElement minLaunchesElem = rateUsObj.get("minLaunches");
                                AppRater.Config.setMinLaunches(minLaunchesElem.getAsInt());
                            } else {
                                AppRater.Config.removeMinLaunches();
                            }

                            if(rateUsObj.has("minDaysSinceInstall")) {
                                JsonElement minDaysSinceInstallElem = rateUsObj.get("minDaysSinceInstall");
                                AppRater.Config.setMinDaysSinceInstall(minDaysSinceInstallElem.getAsInt());
                            } else {
                                AppRater.Config.removeMinDaysSinceInstall();
                            }

                            if(rateUsObj.has("minDaysSinceLastLaunch")) {
                                JsonElement minDaysSinceLastLaunchElem = rateUsObj.get("minDaysSinceLastLaunch");
                                AppRater.Config.setMinDaysSinceLastLaunch(minDaysSinceLastLaunchElem.getAsInt());
                            } else {
                                AppRater.Config.removeMinDaysSinceLastLaunch();
                            }

                            if(rateUsObj.has("maxDaysSinceLastLaunch")) {
                                JsonElement maxDaysSinceLastLaunchElem = rateUsObj.get("maxDaysSinceLastLaunch");
                                AppRater.Config.setMaxDaysSinceLastLaunch(maxDaysSinceLastLaunchElem.getAsInt());
                            } else {
                                AppRater.Config.removeMaxDaysSinceLastLaunch();
                            }

                            if(rateUsObj.has("minDaysSinceLastPrompt")) {
                                JsonElement minDaysSinceLastPromptElem = rateUsObj.get("minDaysSinceLastPrompt");
                                AppRater.Config.setMinDaysSinceLastPrompt(minDaysSinceLastPromptElem.getAsInt());
                            } else {
                                AppRater.Config.removeMinDaysSinceLastPrompt();
                            }

                            if(rateUsObj.has("minLaunchesSinceLastPrompt")) {
                                JsonElement minLaunchesSinceLastPromptElem = rateUsObj.get("minLaunchesSinceLastPrompt");
                                AppRater.Config.setMinLaunchesSinceLastPrompt(minLaunchesSinceLastPromptElem.getAsInt());
                            } else {
                                AppRater.Config.removeMinLaunchesSinceLastPrompt();
                            }
                        }

                        // locationManager keys follow the same rule as rateUs: present keys are
                        // read as integers and set on LocationService.Config, and absent keys are
                        // removed.
                        if(jo.has("locationManager")) {
                            JsonObject locationManagerObj = jo.getAsJsonObject("locationManager");

                            if(locationManagerObj.has("minDistance")) {
                                JsonElement minDistanceElem = locationManagerObj.get("minDistance");
                                LocationService.Config.setMinDistance(minDistanceElem.getAsInt());
                            } else {
                                LocationService.Config.removeMinDistance();
                            }

                            if(locationManagerObj.has("minTime")) {
                                JsonElement minTimeElem = locationManagerObj.get("minTime");
                                LocationService.Config.setMinTime(minTimeElem.getAsInt());
                            } else {
                                LocationService.Config.removeMinTime();
                            }

                            if(locationManagerObj.has("minDistanceInVegas")) {
                                JsonElement minDistanceInVegasElem = locationManagerObj.get("minDistanceInVegas");
                                LocationService.Config.setMinDistanceInVegas(minDistanceInVegasElem.getAsInt());
                            } else {
                                LocationService.Config.removeMinDistanceInVegas();
                            }

                            if(locationManagerObj.has("minTimeInVegas")) {
                                JsonElement minTimeInVegasElem = locationManagerObj.get("minTimeInVegas");
                                LocationService.Config.setMinTimeInVegas(minTimeInVegasElem.getAsInt());
                            } else {
                                LocationService.Config.removeMinTimeInVegas();
                            }

                            // hotZones goes to LocManager2 as the raw JsonArray. When it is
                            // absent, a one-element array is used instead, holding a zone named
                            // "vegas" with fixed latitude and longitude properties.
                            if(locationManagerObj.has("hotZones")) {
                                JsonArray hotZonesArr = locationManagerObj.get("hotZones").getAsJsonArray();
                                LocManager2.setHotZones(hotZonesArr);
                            } else {
                                JsonArray hotZonesArr = new JsonArray();

                                JsonObject vegas = new JsonObject();
                                vegas.addProperty("name", "vegas");
                                vegas.addProperty("latitude", 36.08510684);
                                vegas.addProperty("longitude", -115.15465736);
                                hotZonesArr.add(vegas);

                                LocManager2.setHotZones(hotZonesArr);
                            }

                        } else {
                            // With no locationManager object, the same single default zone is
                            // installed, so every successful fetch leaves LocManager2 with a
                            // hot-zone list.
                            JsonArray hotZonesArr = new JsonArray();

                            JsonObject vegas = new JsonObject();
                            vegas.addProperty("name", "vegas");
                            vegas.addProperty("latitude", 36.08510684);
                            vegas.addProperty("longitude", -115.15465736);
                            hotZonesArr.add(vegas);

                            LocManager2.setHotZones(hotZonesArr);
                        }

                        // Unlike the other sections, a missing logger object or loggingEnabled key
                        // leaves the Logger's current setting unchanged.
                        if(jo.has("logger")) {
                            JsonObject loggerObj = jo.getAsJsonObject("logger");

                            if(loggerObj.has("loggingEnabled")) {
                                JsonElement loggingEnabledElem = loggerObj.get("loggingEnabled");
                                Logger.defaultInstance().setLoggingEnabled(loggingEnabledElem.getAsBoolean());
                            }
                        }

                        // The top-level httpEngine is applied first so that a matching per-version
                        // block below can override or clear it.
                        if(jo.has("httpEngine")) {
                            JsonElement httpEngine = jo.get("httpEngine");
                            Api.setHttpEngine(httpEngine.getAsString());
                        } else {
                            Api.removeHttpEngine();
                        }

                        // Builds the key for version-specific overrides by prefixing an underscore
                        // and replacing dots, e.g. version 2.3.1 gives "_2_3_1". If that block
                        // exists but has no httpEngine, removeHttpEngine runs and discards any
                        // top-level value set just above.
                        String versionId = "_" + SmarterVGApplication.getVersionString().replace(".","_");
                        if(jo.has(versionId)) {
                            JsonObject versionObj = jo.getAsJsonObject(versionId);

                            if(versionObj.has("httpEngine")) {
                                JsonElement httpEngine = versionObj.get("httpEngine");
                                Api.setHttpEngine(httpEngine.getAsString());
                            } else {
                                Api.removeHttpEngine();
                            }
                        }

                        // The document must hold minVersion and downloadUrl as strings; unlike the
                        // optional sections, they are read without a has() check.
                        final String minVersion = jo.get("minVersion").getAsString();
                        final String downloadUrl = jo.get("downloadUrl").getAsString();

                        // Any versionCompare result other than -1 counts as meeting the minimum,
                        // and only -1 sends downloadUrl to needsUpdate; versionCompare decides
                        // which argument order gives -1.
                        int vergsion = SmarterVGApplication.versionCompare(SmarterVGApplication.getVersionString(), minVersion);
                        if(vergsion != -1) {
                            versionOk.execute();

                        } else {
                            needsUpdate.execute(downloadUrl);

                        }
                    } else {
                        // Only failures that carry an exception are logged; a non-200 status with
                        // no exception goes to versionOk without a log event.
                        if(r != null && r.getException() != null) {
                            String message = String.valueOf(r.getException().getLocalizedMessage());
                            // String.valueOf turns a null message into the text "null", so
                            // length() cannot fail. Longer messages are cut, e.g. a 250-character
                            // message keeps its first 100 characters.
                            String reason = (message.length() <= 100) ? message : message.substring(0, 100);

                            JsonObject logParams = new JsonObject();
                            logParams.addProperty("reason", reason);
                            logParams.addProperty("url", r.getRequest().getUri().toString());

                            Logger.defaultInstance().logEvent("_exception", logParams, true);
                        }

                        // No settings were changed on this path, so startup continues with
                        // whatever config earlier runs stored.
                        versionOk.execute();
                    }
                }
            });
    }

    /**
     * Root that each request path in this class is appended to, such as "/config/android" or
     * "/v1/events"; it has no trailing slash, so every path starts with one.
     */
    @Override
    public String getBaseUrl() {
        return "https://api.service.example";
    }

    /**
     * Sends the events object as the JSON request body and passes the eventIds array from the
     * response to success on the main thread. Failures are logged the same way as in versionCheck
     * before failure is posted.
     */
    @Override
    public void postAnonymousEvents(JsonObject events, final TAction<JsonArray> success, final Action failure) {
        Ion.with(SmarterVGApplication.getContext())
            .load(getBaseUrl() + "/v1/events")
            .setJsonObjectBody(events)
            .asJsonObject()
            .withResponse()
            .setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> r) {
                    String url = (r == null) ? "URL : " + "_" : "URL : " + r.getRequest().getUri().toString();
                    Log.d("IonService", url);

                    if(r != null && r.getException() == null && r.getHeaders().code() == 200) {
                        if(success != null) {
                            JsonObject jo = r.getResult();

                            // eventIds stays null when the response lacks the key, so success can
                            // receive null rather than an empty array.
                            JsonArray eventIds = null;
                            if(jo.has("eventIds")) {
                                JsonElement elem = jo.get("eventIds");
                                eventIds = elem.getAsJsonArray();
                            }

                            // Picks the Gson JsonArray overload. Both success and failure are
                            // null-checked in this method before posting, so callers may pass null
                            // for either.
                            executeOnUiThread(success, eventIds);

                        }

                    } else {
                        if(r != null && r.getException() != null) {
                            String message = String.valueOf(r.getException().getLocalizedMessage());
                            String reason = (message.length() <= 100) ? message : message.substring(0, 100);

                            JsonObject logParams = new JsonObject();
                            logParams.addProperty("reason", reason);
                            logParams.addProperty("url", r.getRequest().getUri().toString());

                            Logger.defaultInstance().logEvent("_exception", logParams, true);
                        }

                        if(failure != null) {
                            executeOnUiThread(failure);
                        }
                    }
                }
            });
    }

    /**
     * GETs the GeoJSON feature list and turns Gson's JsonArray into an org.json JSONArray by
     * writing it to text and parsing that text, because success takes the org.json type.
     */
    @Override
    public void getGeoJsonFeatures(final TAction<JSONArray> success, final Action failure) {
        Ion.with(SmarterVGApplication.getContext())
            .load(getBaseUrl() + "/layers/geojson/features")
            .asJsonArray()
            .withResponse()
            .setCallback(new FutureCallback<Response<JsonArray>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonArray> r) {
                    String url = (r == null) ? "URL : " + "_" : "URL : " + r.getRequest().getUri().toString();
                    Log.d("IonService", url);

                    if(r != null && r.getException() == null && r.getHeaders().code() == 200) {
                        JsonArray ja = r.getResult();
                        // If that parse fails, the stack trace is printed and resArr stays null,
                        // so success still runs but receives null.
                        JSONArray resArr = null;

                        try {
                            resArr = new JSONArray(ja.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        // Copied into a final local so the anonymous Runnable can capture it.
                        final JSONArray finalResArr = resArr;
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                executeOnUiThread(success, finalResArr);
                            }
                        };

                        // The conversion above has already run on the callback's thread; the
                        // pooled task only posts success to the main looper, so delivery goes
                        // through one executor thread first.
                        executorService.execute(runnable);

                    } else {
                        if(r != null && r.getException() != null) {
                            String message = String.valueOf(r.getException().getLocalizedMessage());
                            String reason = (message.length() <= 100) ? message : message.substring(0, 100);

                            JsonObject logParams = new JsonObject();
                            logParams.addProperty("reason", reason);
                            logParams.addProperty("url", r.getRequest().getUri().toString());

                            Logger.defaultInstance().logEvent("_exception", logParams, true);
                        }

                        // Both transport exceptions and non-200 statuses end here, and failure is
                        // reported on the main thread in either case.
                        executeOnUiThread(failure);
                    }
                }
            });
    }

    @Override
    public void loginWithConfig(Action success, TAction<String> resetConfig) {

    }

    @Override
    public void login2(Action updatedTokenUserApp) {

    }

    @Override
    public void getVoucherInstancesWithTransfer(String transfer, TAction<List<VoucherInstance>> success, Action failure) {

    }

    @Override
    public void redeemReferralCredit(String referralCode, Action success, Action happyConflict, Action error, Action nonExistantConflict) {

    }

    @Override
    public void getReferralCode(TAction<JsonObject> success, Action failure) {

    }

    @Override
    public void checkEmailPassword(String email, String password, Action success, Action failure) {

    }

    @Override
    public void sendCouponsListToEmail(String email, Boolean includeVouchers, Boolean includeCoupons, Boolean includeCoins, Integer categoryId, Action success, Action failure) {

    }

    @Override
    public void getBraintreePaymentMethods(TAction<JsonObject> success, Action failure) {

    }

    @Override
    public void getBraintreeClientToken(TAction<String> success, Action failure) {

    }

    @Override
    public void manualRedeemVoucherInstance(String id, String staffPin, Action successAction, Action expiredAction, Action fullAction) {

    }

    @Override
    public void getVoucherUnlockingRegionIds(String voucherId, TAction<List<JsonObject>> success, Action failure) {

    }

    @Override
    public void getCredits(TAction<JsonObject> success, Action failure) {

    }

    @Override
    public void setBraintreePaymentMethod(String nonce, TAction<JsonObject> success, Action failure) {

    }

    @Override
    public void getVoucherInstance(String guid, TAction<VoucherInstance> success, Action failure) {

    }

    @Override
    public void createClaimedVoucherInstance(String voucherId, TAction<VoucherInstance> success, TAction<List<String>> conflict, Action failure) {

    }

    @Override
    public void createCoinInstance(String coinId, TAction<CoinInstance> success, Action failure) {

    }

    @Override
    public void getCoins(TAction<List<Coin>> success, Action failure) {

    }

    @Override
    public void getCoinInstances(TAction<List<CoinInstance>> success, Action failure) {

    }

    @Override
    public void getVouchers(TAction<List<Voucher>> success, Action failure) {

    }

    @Override
    public void getVoucher(String voucherId, TAction<Voucher> success, Action failure) {

    }

    @Override
    public void getVoucherInstances(TAction<List<VoucherInstance>> success, Action failure) {

    }

    @Override
    public void redeemCoinInstance(String coinInstanceId, Action success, Action failure) {

    }

    @Override
    public void createBraintreeDefaultTransaction(BigDecimal amount, TAction<JsonObject> success, Action failure) {

    }

    @Override
    public void createBraintreeTransactionForAmount(String amount, BigDecimal price, TAction<JsonObject> success, Action failure) {

    }

    @Override
    public void postGeoRegion(String name, String address, String city, String state, String zip, Action success, Action failure) {

    }

    @Override
    public void getGeoRegions(TAction<List<GeoRegion>> success, Action failure) {

    }

    @Override
    public void updateLocationSettingsVegasOnly(boolean vegasOnly, Action success, Action failure) {

    }

    @Override
    public void updateLocationSettingsLimitedTime(Date pauseMeExpiry, Action success, Action failure) {

    }

    @Override
    public void getMissions(TAction<List<Mission>> success, Action failure) {

    }

    @Override
    public void claimMissionPrize(String missionId, String prizeName, Action success, Action failure) {

    }

    @Override
    public void getMissionPrizes(String missionId, String prizeId, TAction<JsonObject> success, Action failure) {

    }

    @Override
    public void postLocation(LocManager2.Loc lastLocation, Date date, Action success, Action failure) {

    }

    @Override
    public void locationPromptAccepted(Action success, Action failure) {

    }

    @Override
    public void locationPromptShown(Action success, Action failure) {

    }

    @Override
    public void getBlockHashes(TAction<List<ModelBlock>> success, Action failure) {

    }

    @Override
    public void getEmailToken(String email, String password, Action success, Action failure) {

    }

    @Override
    public void registerEmail(String email, String password, Action success, Action failure) {

    }

    @Override
    public void requestConfirmEmail(String email, Action success, Action failure) {

    }

    @Override
    public void changeEmailPassword(String email, String password, String newPassword, Action success, Action failure) {

    }

    @Override
    public void requestResetEmail(String email, Action success, Action failure) {

    }

    @Override
    public void registerSecondaryIdentity(final String email, final String grant_type, final Action success, final Action failure) {

    }

    @Override
    public void unregisterSecondaryIdentity(final String type, final Action success, final Action failure) {

    }

    @Override
    public void registerPhone(String phone_number, Action success, Action failure) {

    }

    @Override
    public void updateContacts(final TAction<List<SVUser>> success, final Action failure) {

    }

    @Override
    public void registerPhoneVoice(String phone_number, Action success, Action failure) {

    }

    @Override
    public void verifyPhone(String code, String phone_number, Action success, Action failure) {

    }

    @Override
    public void sendFeedback(String feedback, String email, Action success, Action failure) {

    }

    @Override
    public void updateSoldOutVouchers(TAction<Boolean> success, Action failure) {

    }

    @Override
    public void getMe(final Action success, final Action failure) {

    }

    @Override
    public void deleteUser(final Action success, final Action failure) {

    }

    @Override
    public void getCategoryItem(AppConstants.kModelType type, Integer modelId, TAction<CategoryItem> success, Action failure) {

    }

    @Override
    public void getCategoryItemCoupons(Integer categoryId, TAction<List<Coupon>> success, Action failure) {

    }

    @Override
    public void getCategoryItemVouchers(Integer categoryId, TAction<List<Voucher>> success, Action failure) {

    }

    @Override
    public void getGuides(TAction<List<Guide>> success, Action failure) {

    }

    @Override
    public void getFullCategoryItems(AppConstants.kModelType type, TAction<List<CategoryItem>> onSuccess, Action onFailure) {

    }

    @Override
    public void getCategoriesPartial(TAction<DataLoader.PartialReturnObject> success, Action failure) {

    }

    @Override
    public void getCategoryItemsCoupons(List<Integer> categoryIds, TAction<List<Coupon>> success, Action failure) {

    }

    @Override
    public void getOffersCount(final Action success, final Action failure) {

    }

    @Override
    public void getPools(Integer categoryId, TAction<List<Pool>> success, Action failure)
    {

    }

    @Override
    public void getRooms(Integer categoryId, TAction<List<Room>> success, Action failure) {

    }

    @Override
    public void getSpas(Integer categoryId, TAction<List<Spa>> success, Action failure) {

    }

    @Override
    public void sendRateUsFeedback(String message, Action success, Action failure) {

    }

    @Override
    public void postRateUsRating(int rating, Action success, Action failure) {

    }

    @Override
    public void postEvents(JsonObject events, TAction<JsonArray> success, Action failure) {

    }

    @Override
    public void postNotificationClick(final String notificationIdentifier, Action success, Action failure) {

    }

    /**
     * Builds the user's Facebook friend list as SVUser entries, stores them through ContactManager
     * and hands the list to success on the main thread. The access token picks the path: no token
     * fails, a token with Facebook permission fetches friends, and any other token succeeds with
     * an empty list.
     */
    @Override
    public void updateContactsMeta(Context context, final TAction<List<SVUser>> success, final Action failure) {
        final Token2 token = UserManager2.getAccessToken2();

        // With no token, failure runs at once on the calling thread rather than being posted, and
        // the method returns before any fetch starts.
        if(token == null) {
            if(failure != null) {
                failure.execute();
            }

            return;

        } else if(token.hasFacebookPermission()) {
            // getFriends takes a TAction for the friends JSONArray and an Action for failure;
            // results and failures from it are re-posted with executeOnUiThread before they reach
            // the caller, except the parse failure below.
            FacebookManager.getInstance().getFriends(new TAction<JSONArray>() {
                @Override
                public void execute(JSONArray items) {
                    final List<SVUser> fbUsers = new ArrayList<>();

                    // Each friend needs id, first_name, last_name and picture.data.url; org.json
                    // throws if any is missing, so one bad entry discards the whole list.
                    try {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject fb = items.getJSONObject(i);

                            final SVUser user = new SVUser();
                            user.setType("facebook");
                            user.setFacebookId(fb.getString("id"));
                            user.setFirstName(fb.getString("first_name"));
                            user.setLastName(fb.getString("last_name"));
                            // The display name is first and last name joined by one space, e.g.
                            // first name "A" and last name "B" give "A B".
                            user.setName(user.getFirstName() + " " + user.getLastName());

                            JSONObject picture = fb.getJSONObject("picture");
                            JSONObject data = picture.getJSONObject("data");
                            user.setImageUrl(data.getString("url"));

                            fbUsers.add(user);
                        }
                    } catch (Exception e) {
                        // This failure runs directly on the thread that delivered the friends, not
                        // through executeOnUiThread.
                        if(failure != null) {
                            failure.execute();
                        }

                        return;
                    }

                    // Phone permission is read but not acted on
                    token.hasPhonePermission().booleanValue();

                    // ContactManager is updated before success is posted, so when the caller's
                    // callback runs the stored contact meta already holds these users.
                    ContactManager.getInstance().updateContactsMetaWithUsers(fbUsers);

                    // The null check sits inside the posted Action, so a null success is skipped
                    // on the main thread instead of being called.
                    executeOnUiThread(new Action() {
                        @Override
                        public void execute() {
                            if (success != null) {
                                success.execute(fbUsers);
                            }
                        }
                    });
                }

            }, new Action() {
                // When fetching friends fails, failure is passed on to the caller on the main
                // thread.
                @Override
                public void execute() {
                    if (failure != null) {
                        executeOnUiThread(failure);
                    }
                }
            });

        } else {
            // Phone permission is read but not acted on
            token.hasPhonePermission().booleanValue();
            // A token without Facebook permission still succeeds, with a new empty list;
            // ContactManager is not updated on this path.
            executeOnUiThread(new Action() {
                @Override
                public void execute() {
                    if (success != null) {
                        success.execute(new ArrayList<SVUser>());
                    }
                }
            });
        }
    }

    @Override
    public void createAccessToken(Action onSuccess, Action onFailure) {

    }

    @Override
    public void relationshipAction(SVUser user, String action, Action success, Action failure) {

    }

    @Override
    public void setIncognito(SVUser user, final Boolean incognitoVal, Action success, Action failure) {

    }

    @Override
    public void appLaunch(Action success, Action failure) {

    }

    /**
     * Posts completion to the main looper through a new Handler and returns at once. The callback
     * runs later on the main thread, so code after a call must not assume it has already run.
     * completion must not be null, because it is called when the Runnable runs.
     */
    private void executeOnUiThread(final Action completion) {
        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                completion.execute();
            }
        };

        handler.post(runnable);
    }

    /**
     * Same main-thread posting for callbacks that take a Gson JsonArray; result may be null and is
     * passed on as it is.
     */
    private void executeOnUiThread(final TAction<JsonArray> completion, final JsonArray result) {
        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                completion.execute(result);
            }
        };

        handler.post(runnable);
    }

    /**
     * Variant for org.json JSONArray results, used by getGeoJsonFeatures; Java picks this overload
     * over the Gson one from the static types of the arguments.
     */
    private void executeOnUiThread(final TAction<JSONArray> completion, final JSONArray result) {
        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                completion.execute(result);
            }
        };

        handler.post(runnable);
    }

    private void executeOnUiThread(final TAction<VoucherInstance> completion, final VoucherInstance result) {
        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                completion.execute(result);
            }
        };

        handler.post(runnable);
    }

    private void executeOnUiThread(final TAction<List<String>> completion, final List<String> result) {
        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                completion.execute(result);
            }
        };

        handler.post(runnable);
    }

    /**
     * Gson serializer and deserializer for Date fields as UTC text with a literal Z. As a
     * non-static inner class, it can only be created through an IonService instance.
     */
    public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        /**
         * dateFormat1 uses whole seconds and is used for both writing and reading; dateFormat2
         * adds three millisecond digits and is only tried when reading.
         */
        private final DateFormat dateFormat1;
        private final DateFormat dateFormat2;
        {
            // Locale.US keeps digits and separators fixed whatever the device locale. Both formats
            // are set to UTC because the quoted Z is a literal, not a zone, and the text would
            // otherwise be read in the device's zone.
            dateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormat1.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
        }



        /**
         * Synchronized because SimpleDateFormat keeps mutable state and is not thread-safe, while
         * one adapter may serve several Gson calls at once. Output drops milliseconds, so a value
         * read with dateFormat2 and written back loses its fraction.
         */
        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat1.format(date));
        }

        /**
         * Tries the whole-seconds pattern first. A string with a fraction fails it at the '.',
         * where a literal Z is expected, and is then parsed with dateFormat2. Only that second
         * failure is rethrown, wrapped in JsonParseException so Gson reports it as a parse error.
         */
        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            try {
                return dateFormat1.parse(jsonElement.getAsString());
            } catch (ParseException e) {}
            try {
                return dateFormat2.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }

    private void createToken(TAction<Token> success, Action failure) {
    }

    private void getUserFromToken(TAction<SVUser> success, Action failure, Action smarterVgLoginCancel) {

    }
}
