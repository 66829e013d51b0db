/*
 * Handles the reply to an events request by pulling the "eventIds" array out of a successful body
 * and posting it to success on the main looper. The extraction runs on Api.executorService. There
 * is no separate unauthorized branch, so a 401 is treated like any other non-2xx status: it is
 * logged as a "_retrofit" event and reported through failure. Transport failures follow the same
 * log-then-failure path.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventsAnonymousResponseHandler implements Callback<JsonObject> {
    private TAction<JsonArray> success;
    private Action failure;

    public EventsAnonymousResponseHandler(TAction<JsonArray> success, Action failure) {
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
                    // A missing key passes null to success, so consumers must handle null
                    // separately from an empty array. For example, {"eventIds":[]} gives an empty
                    // array, while {} gives null. A key that is present but not an array throws
                    // here, and no callback fires.
                    final JsonArray eventIds = res.has("eventIds") ? res.get("eventIds").getAsJsonArray() : null;

                    if (success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(eventIds);
                            }
                        });
                    }
                }
            });
        }
        else {
            // This branch covers every non-2xx status, including 401.
            JsonObject errObj = RetrofitService.getResponseErrorObject(response);
            if (errObj != null) {
                errObj.addProperty("handler", "EventsAnonymousResponseHandler");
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
        // Transport failures use the same log event and tag as HTTP errors.
        JsonObject extraObj = RetrofitService.getResponseExceptionObject(t);
        if (extraObj != null) {
            extraObj.addProperty("handler", "EventsAnonymousResponseHandler");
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
