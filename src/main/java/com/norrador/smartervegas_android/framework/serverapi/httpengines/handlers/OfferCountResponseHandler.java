/*
 * Reads seven per-category offer counts from a JSON body into a map and stores it with
 * UserManager2.setOfferCount before signaling success on the main looper. Unlike the handlers
 * above, the parsing runs directly in onResponse and not on Api.executorService. There is no
 * unauthorized action here. Any non-2xx status and any transport error is logged as a "_retrofit"
 * event and posts failure.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfferCountResponseHandler implements Callback<JsonObject> {

    private Action success;
    private Action failure;

    /**
     * Either action may be null, and that outcome is then dropped.
     */
    public OfferCountResponseHandler(Action success, Action failure) {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (response.isSuccessful()) {
            // All seven keys are read without has() checks, so each must be present as a number. A
            // missing key makes get return null, getAsInt then throws, and setOfferCount is never
            // reached.
            JsonObject object = response.body();
            // For example, a body with attractions 3, hotels 5 and tours 0 maps "attractions" to
            // 3, "hotels" to 5 and "tours" to 0. The other four keys are mapped the same way.
            Map<String, Integer> map = new HashMap<>();
            map.put("attractions", object.get("attractions").getAsInt());
            map.put("hotels", object.get("hotels").getAsInt());
            map.put("museums", object.get("museums").getAsInt());
            map.put("nightlife", object.get("nightlife").getAsInt());
            map.put("restaurants", object.get("restaurants").getAsInt());
            map.put("shows", object.get("shows").getAsInt());
            map.put("tours", object.get("tours").getAsInt());
            // Stored before success is posted, so the success action sees the new counts.
            UserManager2.setOfferCount(map);
            if (success != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        success.execute();
                    }
                });
            }
        } else {
            // This branch covers any status outside 200 to 299, 401 included. A null error object
            // skips only the log entry.
            JsonObject obj = RetrofitService.getResponseErrorObject(response);
            if (obj != null) {
                obj.addProperty("handler", "CouponCountResponseHandler");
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
        // Transport errors are logged with the same handler tag as HTTP errors above, then failure
        // is posted.
        JsonObject obj = RetrofitService.getResponseExceptionObject(t);
        if (obj != null) {
            obj.addProperty("handler", "CouponCountResponseHandler");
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
