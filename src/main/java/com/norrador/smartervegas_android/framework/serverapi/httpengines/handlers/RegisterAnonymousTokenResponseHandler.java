/*
 * Handles the reply to an anonymous-token registration. On a 2xx reply it stores the
 * anonymousToken string from the JSON body through UserManager2 and then signals success;
 * otherwise it logs and signals failure. The token is stored on Api.executorService, and the
 * success callback is posted to the main looper only after the token is set, so success code can
 * read the stored token. There is no special 401 case here, so every non-2xx status, 401 included,
 * takes the logged failure path. Transport failures reported to onFailure are logged the same way
 * and also end in failure.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterAnonymousTokenResponseHandler implements Callback<JsonObject> {

    private Action success;
    private Action failure;

    public RegisterAnonymousTokenResponseHandler(Action success, Action failure) {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {

        // Successful request
        if (response.isSuccessful()) {
            final JsonObject res = response.body();

            // Runs the token write off the Retrofit callback thread; the success post is queued
            // from inside this Runnable, so it cannot overtake the write.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Set anonymous token value
                    UserManager2.setAnonymousToken(res.get("anonymousToken").getAsString());

                    // Null checks
                    if (success != null) {
                        new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute();
                            }
                        });
                    }
                }
            });

        } else {
            // Server failed to fulfill the request or we have invalid input
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if (responseErrorObject != null) {
                // Tags the logged object with the handler name so that log entries can be traced
                // back to this callback.
                responseErrorObject.addProperty("handler", "RegisterAnonymousTokenResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }

            // Call failure handler if present
            if (failure != null) {
                new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failure.execute();
                    }
                });
            }
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable e) {
        // Request failed
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if (responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "RegisterAnonymousTokenResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }

        // Call failure handler if present
        if (failure != null) {
            new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }
}
