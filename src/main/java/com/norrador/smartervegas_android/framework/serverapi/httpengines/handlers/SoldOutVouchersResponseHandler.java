/*
 * Compares a server list of sold-out voucher ids against a locally stored timestamp hash, and
 * updates the stored copy only when the hash has changed. A successful body is processed on
 * Api.executorService, where UserManager2's stored hash and ids are compared and replaced. The
 * success action then receives a Boolean saying whether anything changed. Error statuses and
 * transport failures are logged under "_retrofit" before the failure action runs, and all
 * callbacks are posted to the main looper.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SoldOutVouchersResponseHandler implements Callback<JsonObject> {
    private TAction<Boolean> success;
    private Action failure;

    public SoldOutVouchersResponseHandler(TAction<Boolean> success, Action failure) {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (response.isSuccessful()) {
            final JsonObject res = response.body();
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Stays false when the body has no timestampHash or the hash matches the
                    // stored one, so success(false) means the stored ids were left untouched.
                    Boolean needsUpdate = false;

                    if (res.has("timestampHash")) {
                        String newTimestampHash = res.get("timestampHash").getAsString();

                        // Worked case: stored hash "a" and response hash "b" with ids ["1","2"]
                        // stores "b" and ["1","2"] and reports true; a later response still
                        // carrying "b" reports false without reading soldOutVoucherIds.
                        if (!UserManager2.getSoldOutVouchersTimestampHash().equals(newTimestampHash)) {
                            // data has been updated on server
                            needsUpdate = true;

                            JsonArray items = res.get("soldOutVoucherIds").getAsJsonArray();
                            // The whole id list is built before either store call, so an element
                            // that cannot be read as a string throws before the hash or the ids
                            // change, keeping the two in step.
                            ArrayList<String> output = new ArrayList<>();
                            for (JsonElement e : items) {
                                String item = e.getAsString();
                                output.add(item);
                            }

                            // set new timestamp hash
                            UserManager2.setSoldOutVouchersTimestampHash(newTimestampHash);

                            // set new sold out ids
                            UserManager2.setSoldOutVouchersIds(output);
                        }
                    }

                    if (success != null) {
                        // Copied into a final local because the anonymous Runnable can only
                        // capture effectively final variables, and needsUpdate is reassigned
                        // above.
                        final Boolean finalNeedsUpdate = needsUpdate;
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(finalNeedsUpdate);
                            }
                        });
                    }
                }
            });
        }
        else {
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);
            if (errorObject != null) {
                errorObject.addProperty("handler", "SoldOutVouchersResponseHandler");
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
    public void onFailure(Call<JsonObject> call, Throwable t) {
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);
        if (errorObject != null) {
            errorObject.addProperty("handler", "SoldOutVouchersResponseHandler");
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
