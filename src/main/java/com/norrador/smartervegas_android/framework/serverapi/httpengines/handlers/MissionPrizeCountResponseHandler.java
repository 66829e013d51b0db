/*
 * Passes the raw JSON body of a mission prize count request to the caller's TAction without
 * parsing it. A 2xx status goes through Api.executorService and then posts success with the body
 * to the main looper. Any other status, including 401, is logged as a "_retrofit" event tagged
 * with this class name and posts failure. A transport error in onFailure does the same.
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

public class MissionPrizeCountResponseHandler implements Callback<JsonObject> {

    /**
     * Only success receives data: the response body as a JsonObject. failure takes no argument.
     */
    private TAction<JsonObject> success;
    private Action failure;
    private Action unauthorized;

    /**
     * success and failure may be null, and that outcome is then dropped.
     */
    public MissionPrizeCountResponseHandler(TAction<JsonObject> success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // With no 401 branch, an unauthorized status falls to the else branch and triggers
        // failure.
        if (response.isSuccessful()) {
            // The body is passed on unchanged, so the success action gets the same JsonObject that
            // Retrofit produced and must read the counts itself.
            final JsonObject res = response.body();
            com.norrador.smartervegas_android.framework.serverapi.Api.executorService.execute(new Runnable() {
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
        } else {
            // A null error object only skips the log entry, and failure is still posted.
            JsonObject obj = RetrofitService.getResponseErrorObject(response);
            if (obj != null) {
                obj.addProperty("handler", "MissionPrizeCountResponseHandler");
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
        // Network or processing errors are logged, and failure is posted with no details about the
        // error.
        JsonObject obj = RetrofitService.getResponseExceptionObject(t);
        if (obj != null) {
            obj.addProperty("handler", "MissionPrizeCountResponseHandler");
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
