/*
 * Handles the reply to a credits request by passing the raw JSON body, unparsed, to the success
 * callback. A 401 goes to unauthorized. Other error statuses and transport failures are logged as
 * a "_retrofit" event tagged with this handler's name and then reported through failure. All
 * callbacks are posted to the main looper, and success and failure are skipped when null.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreditsResponseHandler implements Callback<JsonObject> {
    private TAction<JsonObject> success;
    private Action failure;
    private Action unauthorized;

    public CreditsResponseHandler(TAction<JsonObject> success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // The unauthorized callback must be non-null. Unlike success and failure, it is invoked
        // without a null check.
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

            // The executor step does no parsing. It only posts the body onward, so success runs
            // after any tasks already queued on Api.executorService. Callers receive the
            // JsonObject exactly as Retrofit produced it and must read its fields themselves.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(res);
                            }
                        });
                    }
                }
            });
        }
        else {
            // When the error object cannot be built, logging is skipped, but failure is still
            // delivered.
            JsonObject errObj = RetrofitService.getResponseErrorObject(response);
            if (errObj != null) {
                errObj.addProperty("handler", "CreditsResponseHandler");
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
            extraObj.addProperty("handler", "CreditsResponseHandler");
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
