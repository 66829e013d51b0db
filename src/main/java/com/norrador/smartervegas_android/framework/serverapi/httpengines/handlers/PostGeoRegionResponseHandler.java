/*
 * Applies the server's reply to a geo-region post to local geo-region state. A 401 posts only the
 * unauthorized action. A 2xx body is processed on Api.executorService in this order: it records
 * each unlocking tag's timestamp in UserManager2, clears the stored geo-regions hash when it
 * differs from the server's "hash", passes any unlocked voucher ids to the
 * GeoRegionsForegroundManager instance, and then posts success to the main looper. Other statuses
 * and transport exceptions are logged as "_retrofit" events tagged with this handler's name and
 * post failure. Every state update finishes on the worker thread before success is queued.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;
import android.util.Log;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.GeoRegionsForegroundManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostGeoRegionResponseHandler implements Callback<JsonObject> {
    private Action success;
    private Action failure;
    /**
     * Runs in place of both success and failure when the server answers 401.
     */
    private Action unauthorized;

    public PostGeoRegionResponseHandler(Action successAction, Action failureAction, Action unauthorizedAction) {
        success = successAction;
        failure = failureAction;
        unauthorized = unauthorizedAction;
    }

    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Checked before isSuccessful; the return means a 401 is neither logged nor sent to
        // failure.
        if(response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }

        if (response.isSuccessful()) {
            final JsonObject res = response.body();
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {

                    // Built for each response so that every "datetime" value is read through
                    // Api.GsonUTCDateAdapter.
                    final Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new Api.GsonUTCDateAdapter())
                            .create();

                    // The server's current geo-regions hash, compared below with the one stored by
                    // UserManager2.
                    String hash = res.get("hash").getAsString();
                    JsonArray unlockingTagIds = res.get("unlockingTagIds").getAsJsonArray();
                    for(int i = 0; i < unlockingTagIds.size(); i++) {
                        JsonObject asJsonObject = unlockingTagIds.get(i).getAsJsonObject();
                        // Each array entry contributes one tagId and its parsed datetime;
                        // UserManager2 decides how a repeated tagId is stored.
                        UserManager2.addOrReplaceGeoRegionEventToEventsHashMap(asJsonObject.get("tagId").getAsString(), gson.fromJson(asJsonObject.get("datetime"), Date.class));
                    }
                    // A mismatch removes the stored hash instead of saving the new one; an equal
                    // hash leaves it untouched.
                    if(!UserManager2.getGeoRegionsHash().equals(hash)) {
                        UserManager2.removeGeoRegionsHash();
                    }

                    // Get vouchers unlocked (if any)
                    Log.d("VOUCHER_UNLOCK_RH", "--------");
                    // A missing or non-array "unlockedVoucherIds" field leaves the list null,
                    // so the null check below skips the voucher step.
                    JsonArray unlockedVoucherIds = res.has("unlockedVoucherIds") && res.get("unlockedVoucherIds").isJsonArray()
                            ? res.get("unlockedVoucherIds").getAsJsonArray() : null;

                    // An empty array is treated like a missing one, and the voucher step is
                    // skipped.
                    if(unlockedVoucherIds != null && unlockedVoucherIds.size() > 0){

                        ArrayList<String> voucherIDs = new ArrayList<String>();
                        for(int i = 0; i < unlockedVoucherIds.size(); i++) {
                            // getAsString expects each element to be a JSON primitive such as a
                            // string id; every id is also written to the debug log.
                            voucherIDs.add(unlockedVoucherIds.get(i).getAsString());
                            Log.d("VOUCHER_UNLOCK_RH", unlockedVoucherIds.get(i).getAsString());
                        }

                        // The ids are handed over as a single batch, not one call per id.
                        if(voucherIDs.size() > 0)
                            GeoRegionsForegroundManager.getInstance().addVoucherUnlockedIdsToHashSet(voucherIDs);

                    }

                    // Queued only after the tag events, the hash check and the voucher ids are
                    // applied, so the success action sees that updated state.
                    if(success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute();
                            }
                        });
                    }
                }
            });
        }
        else {
            // Any non-2xx status other than 401 reaches this branch.
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if(responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "PostGeoRegionResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }
            // Posted even when no error payload could be built.
            if(failure != null){
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failure.execute();
                    }
                });
            }
        }
    }

    /**
     * Transport errors with no HTTP status; unlike the 401 path, this one runs failure.
     */
    public void onFailure(Call<JsonObject> call, Throwable e) {
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if(responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "PostGeoRegionResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }
        // If failure is null, the exception is only logged.
        if(failure != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }
}
