/*
 * Handles the reply to an email registration request. A 401 reply posts only the unauthorized
 * callback. A 2xx reply reads emailToken from the JSON body, stores it through UserManager2 and
 * posts success; any other reply logs the parsed error tagged with this class name and posts
 * failure. Here the token is written directly on the thread that delivers onResponse, before
 * success is posted to the main looper. Transport failures go to onFailure, which logs the
 * exception details and posts failure.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterEmailResponseHandler implements Callback<JsonObject> {

    private Action success;
    private Action failure;
    /**
     * Posted for a 401 reply in place of both success and failure.
     */
    private Action unauthorized;

    public RegisterEmailResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {

        // Must come before isSuccessful: a 401 is not a 2xx status, so without this early return
        // it would be logged and reported through failure instead.
        if(response.code() == 401) {
            new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });

            return;
        }


        // Successful request
        if (response.isSuccessful()) {
            JsonObject res = response.body();

            // Set email token value
            String email = res.get("emailToken").getAsString();
            if(email != null) {
                UserManager2.setEmailToken(email);
            }

            // Null checks
            if (success != null) {
                new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        success.execute();
                    }
                });
            }

        } else {

            // Server failed to fulfill the request or we have invalid input
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if (responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "RegisterEmailResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }

            // Call failure handler if present
            if (failure != null) {
                // Posting to the main looper keeps callbacks on the UI thread, whatever thread
                // Retrofit uses to call this method.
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
            responseExceptionObject.addProperty("handler", "RegisterEmailResponseHandler");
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
