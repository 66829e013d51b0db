/*
 * Turns the current-user response into a new SVUser, stores it with UserManager2, and then signals
 * the caller. A 401 goes straight to unauthorized. A 2xx body is parsed on Api.executorService,
 * away from the callback thread. The geo-region tag events are cleared and rebuilt from
 * "unlockingTagIds" in the same step. Success is posted to the main looper only after
 * UserManager2.setUser has run. Other statuses and transport errors are logged as "_retrofit"
 * events and post failure.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeResponseHandler implements Callback<JsonObject> {

    private Action success;
    private Action failure;
    private Action unauthorized;

    /**
     * success and failure may be null. unauthorized is executed without a null check on a 401.
     */
    public MeResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Handled first with its own return, so a 401 is neither parsed nor logged as an error.
        if (response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }
        if (response.isSuccessful()) {
            // Captured as final so the worker can use it. It is dereferenced without a null check,
            // so a 2xx response is expected to carry a body.
            final JsonObject res = response.body();
            com.norrador.smartervegas_android.framework.serverapi.Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // A fresh Gson is built for each response, with Api.GsonUTCDateAdapter
                    // registered for Date. It is used only for the limitedTimeDate and tag
                    // datetime fields below.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new Api.GsonUTCDateAdapter())
                            .create();

                    // facebookId gates the profile fields. When it is present, imageUrl, firstName
                    // and lastName are read without has() checks. Gson's get returns null for a
                    // missing key, so getAsString would then throw inside the worker and success
                    // would never be posted.
                    String facebookId = null;
                    if (res.has("facebookId")) {
                        facebookId = res.get("facebookId").getAsString();
                    }
                    String phone = res.has("phone") ? res.get("phone").getAsString() : null;
                    String imageUrl = null;
                    String firstName = null;
                    String lastName = null;
                    String name = null;
                    if (facebookId != null) {
                        imageUrl = res.get("imageUrl").getAsString();
                        firstName = res.get("firstName").getAsString();
                        lastName = res.get("lastName").getAsString();
                        // For example, firstName "X" and lastName "Y" give name "X Y". Without a
                        // facebookId, all four of these fields stay null.
                        name = firstName + " " + lastName;
                    }
                    // A missing flag stays null rather than becoming false.
                    Boolean verifiedEmail = res.has("verifiedEmail") ? res.get("verifiedEmail").getAsBoolean() : null;
                    Boolean verifiedPassword = res.has("verifiedPassword") ? res.get("verifiedPassword").getAsBoolean() : null;
                    Boolean incognito = res.has("incognito") ? res.get("incognito").getAsBoolean() : null;
                    Boolean locationSettingsVegasOnly = null;
                    Date locationSettingsLimitedTimeExpiration = null;
                    // Both location values are read only when the nested object exists. Otherwise
                    // both stay null.
                    if (res.has("locationSettings")) {
                        JsonObject locationSettings = res.get("locationSettings").getAsJsonObject();
                        locationSettingsVegasOnly = locationSettings.has("vegasOnly") ? locationSettings.get(
                                "vegasOnly").getAsBoolean() : null;
                        locationSettingsLimitedTimeExpiration = locationSettings.has("limitedTimeDate") ?
                                gson.fromJson(locationSettings.get("limitedTimeDate"), Date.class) : null;
                    }

                    //tags unlocking
                    UserManager2.removeGeoRegionEventsHashMap();

                    // The map was cleared just above, so after this loop it holds only the tags
                    // from this response. If the key is absent the map stays empty. Each element
                    // must carry "tagId" and "datetime".
                    if (res.has("unlockingTagIds")) {
                        JsonArray allTags = res.get("unlockingTagIds").getAsJsonArray();
                        for (int i = 0; i < allTags.size(); i++) {
                            JsonObject unlockingTag = allTags.get(i).getAsJsonObject();
                            String tagId = unlockingTag.get("tagId").getAsString();
                            Date tagDate = gson.fromJson(unlockingTag.get("datetime"), Date.class);
                            UserManager2.addOrReplaceGeoRegionEventToEventsHashMap(tagId, tagDate);
                        }
                    }

                    SVUser user = new SVUser();
                    user.setFacebookId(facebookId);
                    user.setPhone(phone);
                    user.setImageUrl(imageUrl);
                    user.setFirstName(firstName);
                    user.setLastName(lastName);
                    user.setName(name);
                    user.setVerifiedEmail(verifiedEmail);
                    user.setVerifiedPassword(verifiedPassword);
                    user.setIncognito(incognito);
                    user.setLocationSettingsVegasOnly(locationSettingsVegasOnly);
                    // When there is no expiration date, the setter is skipped and the field keeps
                    // the value SVUser starts with.
                    if (locationSettingsLimitedTimeExpiration != null) {
                        user.setLocationSettingsLimitedTimeExpiration(locationSettingsLimitedTimeExpiration);
                    }

                    // The user is replaced before success is posted on the same worker, so the
                    // success action reads the new user.
                    UserManager2.setUser(user);

                    if (success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute();
                            }
                        });
                    }
                }
            });
        } else {
            // Reached for any status outside 200 to 299 other than 401.
            JsonObject obj = RetrofitService.getResponseErrorObject(response);
            if (obj != null) {
                obj.addProperty("handler", "MeResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", obj);
            }
            if (failure != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failure.execute();
                    }
                });
            }
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        // Transport errors are logged under the same "_retrofit" event and handler tag as HTTP
        // errors, then failure is posted.
        JsonObject obj = RetrofitService.getResponseExceptionObject(t);
        if (obj != null) {
            obj.addProperty("handler", "MeResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", obj);
        }
        if (failure != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }
}
