/*
 * Handles the reply to a delete-user request. A 2xx status alone does not count as success: the
 * body must also carry "isDeleted": true. A 401 goes to unauthorized. Other statuses and transport
 * failures are logged as a "_retrofit" event and reported through failure. A 2xx reply without
 * confirmation is reported as failure without being logged. Body inspection runs on
 * Api.executorService, and every callback is posted to the main looper.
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

public class DeleteUserResponseHandler implements Callback<JsonObject> {
    private Action success;
    private Action failure;
    private Action unauthorized;

    public DeleteUserResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // The unauthorized callback must be non-null, because it is invoked without a null check.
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
                    // A missing flag counts as false. So {"isDeleted":true} leads to success,
                    // while {"isDeleted":false} or {} leads to failure. getAsBoolean throws if the
                    // flag is present but is not a boolean primitive, and in that case neither
                    // callback fires.
                    if (res.has("isDeleted") ? res.get("isDeleted").getAsBoolean() : false) {
                        if (success != null) {
                            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    success.execute();
                                }
                            });
                        }
                    }
                    else {
                        // This failure comes from a 2xx reply, so the error-logging path below is
                        // not taken for it.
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
            });
        }
        else {
            // Only non-2xx statuses other than 401 reach this branch.
            JsonObject errObj = RetrofitService.getResponseErrorObject(response);
            if (errObj != null) {
                errObj.addProperty("handler", "DeleteUserResponseHandler");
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
        // Network or conversion exceptions are logged with this handler's name before failure is
        // posted.
        JsonObject extraObj = RetrofitService.getResponseExceptionObject(t);
        if (extraObj != null) {
            extraObj.addProperty("handler", "DeleteUserResponseHandler");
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
