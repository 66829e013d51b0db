/*
 * Handles the reply to an events request by extracting the "eventIds" array from a successful
 * body. Unlike the anonymous variant, it first sends a 401 to a dedicated unauthorized callback.
 * The array is pulled out on Api.executorService and handed to success on the main looper. Other
 * non-2xx statuses and transport failures are logged as a "_retrofit" event tagged with this
 * handler's name and then reported through failure.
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

public class EventsResponseHandler implements Callback<JsonObject> {
    private TAction<JsonArray> success;
    private Action failure;
    private Action unauthorized;

    public EventsResponseHandler(TAction<JsonArray> success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // The 401 check runs before isSuccessful, so a 401 never reaches the logging branch. The
        // unauthorized callback must be non-null, because it is invoked without a null check.
        if (response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }
        else if (response.isSuccessful()) {
            final JsonObject res = response.body();

            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Absence of the key yields null rather than an empty array. For example, {}
                    // gives null, while {"eventIds":[1,2]} gives that two-element array.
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
            // Reached for non-2xx statuses other than 401. Logging depends on
            // getResponseErrorObject returning non-null; failure does not.
            JsonObject errObj = RetrofitService.getResponseErrorObject(response);
            if (errObj != null) {
                errObj.addProperty("handler", "EventsResponseHandler");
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
        // Network or conversion exceptions are logged the same way as HTTP errors before failure
        // is posted.
        JsonObject extraObj = RetrofitService.getResponseExceptionObject(t);
        if (extraObj != null) {
            extraObj.addProperty("handler", "EventsResponseHandler");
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
