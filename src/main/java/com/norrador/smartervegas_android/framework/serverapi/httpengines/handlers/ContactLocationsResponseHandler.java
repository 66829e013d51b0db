/*
 * Builds the final contact list from two server answers plus local metadata. The statuses array
 * comes from the preceding contacts request, and the locations array is this response. On success
 * the work runs on Api.executorService: one SVUser is created per status, keyed by its full
 * contactIdentity. Coordinates and idle time are then filled in from matching location entries,
 * names and image URL are copied from contactsMeta, and the list is posted to the success callback
 * on the main looper. Error responses and network failures are logged and report failure on the
 * main looper.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactLocationsResponseHandler implements Callback<JsonArray> {
    /**
     * Keyed by the same full contactIdentity string the statuses use, for example facebook::123.
     */
    private HashMap<String, SVUser> contactsMeta;
    /**
     * Status entries from the preceding contacts request; each must have string fields status and
     * contactIdentity.
     */
    private JsonArray statuses;
    private TAction<List<SVUser>> success;
    private Action failure;

    public ContactLocationsResponseHandler(HashMap<String, SVUser> contactsMeta, JsonArray statuses, TAction<List<SVUser>> success, Action failure) {
        this.contactsMeta = contactsMeta;
        this.statuses = statuses;
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
        if (response.isSuccessful()) {
            final JsonArray res = response.body();
            final HashMap<String, SVUser> theContacts = new HashMap<>();

            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // A contactIdentity must have the form type::id with a non-empty id, because
                    // index 1 of the split is read. For example, facebook::123 gives type facebook
                    // and id 123. A repeated identity replaces the earlier user in the map.
                    for (JsonElement status : statuses) {
                        SVUser theUser = new SVUser();
                        theUser.setStatus(status.getAsJsonObject().get("status").getAsString());

                        String ci = status.getAsJsonObject().get("contactIdentity").getAsString();
                        String cType = ci.split("::")[0];
                        String cIdentity = ci.split("::")[1];

                        theUser.setIdentity(ci);
                        theUser.setType(cType);

                        // Types other than facebook and phone keep only identity, type and status.
                        if (cType.equals("facebook")) {
                            theUser.setFacebookId(cIdentity);
                        }
                        else if (cType.equals("phone")) {
                            theUser.setPhone(cIdentity);
                        }

                        theContacts.put(theUser.getIdentity(), theUser);
                    }

                    // Locations whose identity has no status entry are skipped, so the result
                    // holds only contacts from statuses. Contacts without a location entry get no
                    // coordinates or idle time here.
                    for (JsonElement loc : res) {
                        String ci = loc.getAsJsonObject().get("contactIdentity").getAsString();

                        SVUser theUser = theContacts.get(ci);

                        if (theUser == null) {
                            continue;
                        }

                        theUser.setLatitude(loc.getAsJsonObject().get("lat").getAsDouble());
                        theUser.setLongitude(loc.getAsJsonObject().get("lng").getAsDouble());
                        theUser.setIdleTime(loc.getAsJsonObject().get("idle").getAsDouble());
                    }

                    // Contacts missing from contactsMeta are returned without names or image URL.
                    for (SVUser contact : theContacts.values()) {
                        SVUser contactMeta;

                        contactMeta = contactsMeta.get(contact.getIdentity());

                        if (contactMeta == null) {
                            continue;
                        }

                        contact.setFirstName(contactMeta.getFirstName());
                        contact.setLastName(contactMeta.getLastName());
                        contact.setName(contactMeta.getName());
                        contact.setImageUrl(contactMeta.getImageUrl());
                    }

                    // The order follows HashMap iteration, so it need not match the order of the
                    // statuses array.
                    final List<SVUser> contacts = new ArrayList<>(theContacts.values());

                    if (success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(contacts);
                            }
                        });
                    }
                }
            });
        }
        else {
            // Error responses are tagged with this handler's name, logged when details exist, and
            // end in failure rather than success.
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);
            if (errorObject != null) {
                errorObject.addProperty("handler", "ContactLocationsResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", errorObject);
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
    public void onFailure(Call<JsonArray> call, Throwable t) {
        // A network-level failure of the locations request follows the same logging-then-failure
        // path.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);
        if (errorObject != null) {
            errorObject.addProperty("handler", "ContactLocationsResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", errorObject);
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
