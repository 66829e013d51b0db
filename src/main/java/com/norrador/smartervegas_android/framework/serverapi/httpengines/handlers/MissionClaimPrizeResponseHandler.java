/*
 * Signals the outcome of a mission prize claim without reading the response body. A 2xx status
 * passes through Api.executorService and then posts success to the main looper. Any other status,
 * including 401, is logged as a "_retrofit" event tagged with this class name and posts failure. A
 * transport error in onFailure is handled the same way.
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

public class MissionClaimPrizeResponseHandler implements Callback<JsonObject> {

    private Action success;
    private Action failure;
    private Action unauthorized;

    /**
     * success and failure may be null, and that outcome is then dropped.
     */
    public MissionClaimPrizeResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // There is no separate 401 check here. isSuccessful covers 200 to 299, so a 401 takes the
        // else branch like any other error status.
        if (response.isSuccessful()) {
            // The worker does nothing before posting, so success still reaches the main looper,
            // after one extra hop through the executor.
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
        } else {
            // A null error object only skips the log entry, and failure is still posted.
            JsonObject obj = RetrofitService.getResponseErrorObject(response);
            if (obj != null) {
                obj.addProperty("handler", "MissionClaimPrizeResponseHandler");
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
        // No HTTP status exists here, so the only outcome is a log entry and the failure action.
        JsonObject obj = RetrofitService.getResponseExceptionObject(t);
        if (obj != null) {
            obj.addProperty("handler", "MissionClaimPrizeResponseHandler");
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
