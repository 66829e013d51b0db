/*
 * Routes the server's reply to a request that sends no data back onto three no-argument callbacks,
 * each posted to the main looper. HTTP 401 triggers unauthorized, other 2xx statuses trigger
 * success, and remaining statuses or transport errors are logged under "_retrofit" with this
 * handler's name before failure is posted. The String body is ignored. Success and failure are
 * null-checked before use, while unauthorized is not.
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

public class LocationPromptShownResponseHandler implements Callback<String> {

    private Action success;
    private Action failure;
    /**
     * Run on 401 without a null check, so it must be provided whenever a 401 is possible.
     */
    private Action unauthorized;

    public LocationPromptShownResponseHandler(Action success, Action failure, Action unauthorized) {

        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override public void onResponse(Call<String> call, final Response<String> response) {

        // Handled before isSuccessful; moving it later would route 401 into the error-logging
        // branch instead of unauthorized.
        if (response.code() == 401) {

            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override public void run() {

                    unauthorized.execute();
                }
            });

        } else if (response.isSuccessful()) {

            // Only the status is used on success; a null success makes the outcome silent.
            if (success != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override public void run() {

                        success.execute();
                    }
                });
            }

        } else {

            // The error object for the failed response may be null; then nothing is logged, but
            // failure still runs.
            JsonObject json = RetrofitService.getResponseErrorObject(response);
            if (json != null) {
                json.addProperty("handler","LocationPromptShownResponseHandler");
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

        // Network or conversion errors are logged the same way and end in failure when it is set.
        JsonObject json = RetrofitService.getResponseExceptionObject(t);
        if (json != null) {
            json.addProperty("handler","LocationPromptShownResponseHandler");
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
