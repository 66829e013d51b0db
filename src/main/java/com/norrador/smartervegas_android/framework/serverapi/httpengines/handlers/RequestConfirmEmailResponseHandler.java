/*
 * Reports the outcome of a request to send a confirmation email by posting success, failure or
 * unauthorized to the main looper; the String body is ignored. The 401 check runs before the 2xx
 * check and returns early, so that status reaches only unauthorized. Any 2xx status posts success
 * without reading the body. Other statuses log the parsed error object, tagged with this class
 * name, under the "_retrofit" event and post failure. onFailure covers requests that produced no
 * HTTP reply and follows the same log-then-failure steps.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestConfirmEmailResponseHandler implements Callback<String> {

    private Action success;
    private Action failure;
    private Action unauthorized;

    public RequestConfirmEmailResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<String> call, final Response<String> response) {

        // Without this early return a 401, being a non-2xx status, would be logged and reach
        // failure.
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

            // Null checks
            if (success != null) {
                // When success is null, a 2xx reply produces no callback and no log entry.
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
                responseErrorObject.addProperty("handler", "RequestConfirmEmailResponseHandler");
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
    public void onFailure(Call<String> call, Throwable e) {
        // Request failed
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        // getResponseExceptionObject may yield null, in which case nothing is logged but failure
        // is still posted.
        if (responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "RequestConfirmEmailResponseHandler");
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
