/*
 * Handles the reply to a phone verification request and keeps the phoneToken the server returns. A
 * 401 goes to the unauthorized action. A 2xx reply first stores any token through UserManager2 and
 * then posts success. Other statuses and exceptions are logged under this handler's name and then
 * posted to failure. Every action runs later on the main looper, and none of them receives the
 * JSON body.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerifyPhoneResponseHandler implements Callback<JsonObject> {

    /**
     * Success and failure may be null and are then skipped, while unauthorized is invoked
     * unchecked on a 401.
     */
    private Action success;
    private Action failure;
    private Action unauthorized;

    public VerifyPhoneResponseHandler(Action s, Action f, Action unauth) {
        this.success = s;
        this.failure = f;
        this.unauthorized = unauth;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // This check must stay ahead of isSuccessful, because its early return is what keeps a 401
        // out of the logging and failure path.
        if(response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }

        if(response.isSuccessful()) {

            // A 2xx reply with a missing body or phoneToken key leaves the token null. A JSON null
            // value still throws in getAsString, so the null check only guards a missing token.
            JsonObject body = response.body();
            String phoneToken = (body != null && body.has("phoneToken")) ? body.get("phoneToken").getAsString() : null;
            if(phoneToken != null) {
                // The token is stored on the callback thread before success is posted, so the
                // success action can already read the new token. A reply without a token leaves
                // any earlier stored token unchanged.
                UserManager2.setPhoneToken(phoneToken);
            }

            if(success != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        success.execute();
                    }
                });
            }
        }else {

            // For a non-2xx reply, such as a 400, the error object is tagged and logged first, and
            // then failure is queued.
            JsonObject error = RetrofitService.getResponseErrorObject(response);
            if(error != null) {
                error.addProperty("handler", "VerifyPhoneResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", error);
            }

            if(failure != null) {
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
        // An exception with no HTTP response takes the same path as an error status, logging first
        // and then posting failure.
        JsonObject error = RetrofitService.getResponseExceptionObject(t);
        if(error != null) {
            error.addProperty("handler", "VerifyPhoneResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", error);
        }

        if(failure != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }
}
