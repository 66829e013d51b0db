/*
 * Handles the reply to a coin-instance redemption, where an HTTP 2xx alone does not mean success.
 * A 401 posts only unauthorized. A 2xx body is read on Api.executorService, and its "isSuccess"
 * flag chooses between the success and failure actions. Non-2xx statuses and transport exceptions
 * are logged as "_retrofit" events tagged with this handler's name and post failure. Failure
 * therefore covers three causes: a false or missing flag, an error status, and an exception. Only
 * the last two are logged.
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

public class RedeemCoinInstancesResponseHandler implements Callback<JsonObject> {
    private Action success;
    private Action failure;
    /**
     * Runs alone on a 401, without logging and without failure.
     */
    private Action unauthorized;

    public RedeemCoinInstancesResponseHandler(Action successAction, Action failureAction, Action unauthorizedAction) {
        success = successAction;
        failure = failureAction;
        unauthorized = unauthorizedAction;
    }

    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // The return keeps a 401 out of the error-status branch below.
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
            // The body is read on the shared executor; both outcomes are posted back to the main
            // looper.
            Api.executorService.execute(new Runnable(){
                public void run() {
                    // Defaults to false, so a body without "isSuccess" counts as a failed
                    // redemption. For example, {"isSuccess": true} runs success, while {} and
                    // {"isSuccess": false} run failure.
                    boolean isSuccess = false;
                    if(res.has("isSuccess")) {
                        isSuccess = res.get("isSuccess").getAsBoolean();
                    }

                    if(isSuccess) {
                        if(success != null){
                            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    success.execute();
                                }
                            });
                        }
                    }
                    else {
                        // A logical failure in a 2xx body is not logged, unlike HTTP errors.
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
            });
        }
        else {
            // Any non-2xx status other than 401 lands here; the payload may be null, in which case
            // only failure runs.
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if(responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "RedeemCoinInstancesResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }
            if(failure!=null){
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failure.execute();
                    }
                });
            }
        }
    }
    public void onFailure(Call<JsonObject> call, Throwable e) {
        // Transport-level errors are logged the same way and also end in failure.
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if(responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "RedeemCoinInstancesResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }
        if(failure!=null){
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }
}
