/*
 * Handles the reply to a feedback submission using only the status code; the String body is never
 * read. A 401 goes to unauthorized, and a 2xx reply goes to success. Other statuses and transport
 * failures are logged as a "_retrofit" event and then reported through failure. With nothing to
 * parse, no work goes to Api.executorService, and every callback is posted straight to the main
 * looper.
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

public class FeedbackResponseHandler implements Callback<String> {
    private Action success;
    private Action failure;
    private Action unauthorized;

    public FeedbackResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // The unauthorized callback must be non-null. Unlike success and failure, it is invoked
        // without a null check.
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
            // Success is posted directly, without the executor hop the JSON handlers use, because
            // there is no body to process.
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
            // getResponseErrorObject is given a String response here, the same helper the JSON
            // handlers use. Failure fires whether or not an error object comes back.
            JsonObject errObj = RetrofitService.getResponseErrorObject(response);
            if (errObj != null) {
                errObj.addProperty("handler", "FeedbackResponseHandler");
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
    public void onFailure(Call<String> call, Throwable t) {
        // Transport failures share the "_retrofit" event and handler tag with HTTP errors.
        JsonObject extraObj = RetrofitService.getResponseExceptionObject(t);
        if (extraObj != null) {
            extraObj.addProperty("handler", "FeedbackResponseHandler");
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
