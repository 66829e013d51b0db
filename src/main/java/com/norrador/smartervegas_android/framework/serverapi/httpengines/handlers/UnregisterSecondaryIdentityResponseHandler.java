/*
 * Reports the result of a request to unregister a secondary identity through three caller actions,
 * chosen by HTTP status. Status 401 runs unauthorized, and any other successful status runs
 * success without reading the body. The remaining statuses and transport failures are logged under
 * "_retrofit" before failure runs. Every action is posted to the main looper so it executes on the
 * main thread.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UnregisterSecondaryIdentityResponseHandler implements Callback<JsonObject> {
    private Action success;
    private Action failure;
    private Action unauthorized;

    public UnregisterSecondaryIdentityResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // 401 is checked before the other statuses so it bypasses the logging and failure path;
        // unauthorized has no null check here, so it must be supplied non-null.
        if (response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
        }
        else if (response.isSuccessful()) {
            // On success the post to the main looper is made from a task on Api.executorService
            // rather than from onResponse itself; the result is the same main-thread call to
            // success.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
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
        }
        else {
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);
            if (errorObject != null) {
                errorObject.addProperty("handler", "UnregisterSecondaryIdentityResponseHandler");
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
        // A transport failure is handled like an error status: it is logged when an error object
        // is built from the throwable, then failure runs; unauthorized is never used here.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);
        if (errorObject != null) {
            errorObject.addProperty("handler", "UnregisterSecondaryIdentityResponseHandler");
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
