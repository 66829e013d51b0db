/*
 * Notifies the caller of the server's reply to a request that sends no data back to the caller.
 * The reply is routed to one of three no-argument callbacks on the main looper. HTTP 401 goes to
 * unauthorized, other 2xx statuses to success, and everything else, including transport errors, is
 * logged under "_retrofit" with this handler's name before failure runs. The String body is never
 * read, so only the status matters.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationPromptAcceptedResponseHandler implements Callback<String> {

    private Action success;
    private Action failure;
    /**
     * Executed on 401 without a null check, so it must be supplied by callers of any endpoint that
     * can reject authorization.
     */
    private Action unauthorized;

    public LocationPromptAcceptedResponseHandler(Action success, Action failure, Action unauthorized) {

        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override public void onResponse(Call<String> call, final Response<String> response) {

        // The 401 check precedes isSuccessful so unauthorized and failure stay distinct outcomes.
        if (response.code() == 401) {

            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override public void run() {

                    unauthorized.execute();
                }
            });

        } else if (response.isSuccessful()) {

            // A null success means a 2xx reply produces no callback at all.
            if (success != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override public void run() {

                        success.execute();
                    }
                });
            }

        } else {

            // Non-2xx, non-401 statuses: the error details are tagged and logged when available,
            // and failure is posted regardless.
            JsonObject json = RetrofitService.getResponseErrorObject(response);
            if (json != null) {
                json.addProperty("handler","LocationPromptAcceptedResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit",json);
            }

            if (failure != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override public void run() {

                        failure.execute();
                    }
                });
            }
        }
    }

    @Override public void onFailure(Call<String> call, Throwable t) {

        // Transport failures follow the same logging path, then post failure if it is set.
        JsonObject json = RetrofitService.getResponseExceptionObject(t);
        if (json != null) {
            json.addProperty("handler","LocationPromptAcceptedResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit",json);
        }

        if (failure != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override public void run() {

                    failure.execute();
                }
            });
        }
    }
}
