/*
 * Sorts the reply to a coupon request into success or failure and turns a successful body into a
 * list of Coupon models. The successful body is expected to hold a "data" array of coupon objects
 * and a "metadata" object with a "blockHash" string. Parsing runs on Api.executorService, and each
 * caller callback is posted to the main looper. HTTP error replies and transport failures are both
 * logged as a "_retrofit" event tagged with this handler's name, and then lead to the failure
 * callback. A null callback means that outcome is ignored.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.parsers.CouponParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Coupons2ResponseHandler implements Callback<JsonObject> {
    private TAction<List<Coupon>> success;
    private Action failure;

    public Coupons2ResponseHandler(TAction<List<Coupon>> success, Action failure) {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (response.isSuccessful()) {
            final JsonObject res = response.body();

            // Parsing moves onto the shared executor so the thread that delivered onResponse is
            // not held up. Only the finished list crosses back to the main looper.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    JsonArray coupons = res.get("data").getAsJsonArray();
                    JsonObject metadataObj = res.get("metadata").getAsJsonObject();
                    // The block hash appears once in metadata, so it is copied into every coupon
                    // object before parsing so that CouponParser can read it per coupon. For
                    // example, {"blockHash":"h"} with two coupons gives both coupons blockHash
                    // "h". addProperty changes the response's own JSON objects in place.
                    String blockchainHash = metadataObj.get("blockHash").getAsString();
                    final ArrayList<Coupon> output = new ArrayList<>();

                    for (int i = 0; i < coupons.size(); i++) {
                        JsonObject couponJson = coupons.get(i).getAsJsonObject();
                        couponJson.addProperty("blockHash", blockchainHash);
                        output.add(new CouponParser().parseToSingle(couponJson));
                    }

                    // When success is null the coupons are still parsed, and the list is then
                    // thrown away.
                    if (success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(output);
                            }
                        });
                    }
                }
            });
        }
        else {
            // getResponseErrorObject can return null. In that case nothing is logged, but failure
            // still fires.
            JsonObject errObj = RetrofitService.getResponseErrorObject(response);
            if (errObj != null) {
                errObj.addProperty("handler", "Coupons2ResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", errObj);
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
        // The transport-level path uses the same log shape as the HTTP error path, so both can be
        // filtered by the "handler" value.
        JsonObject extraObj = RetrofitService.getResponseExceptionObject(t);
        if (extraObj != null) {
            extraObj.addProperty("handler", "Coupons2ResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", extraObj);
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
