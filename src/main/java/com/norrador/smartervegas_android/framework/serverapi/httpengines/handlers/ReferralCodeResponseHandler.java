/*
 * Turns the result of a referral-code request with a JSON body into one of three caller-supplied
 * callbacks, each posted to the main looper through an android.os.Handler. Retrofit calls
 * onResponse for any HTTP reply and onFailure when no usable reply arrives. onResponse checks for
 * 401 first, then for a 2xx status, and sends every other status to the failure path after logging
 * the parsed error. The JSON body of a 2xx reply goes to the success callback after a hop through
 * Api.executorService. Error and exception details are tagged with this class name before being
 * logged under the "_retrofit" event.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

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

public class ReferralCodeResponseHandler implements Callback<JsonObject> {

    /**
     * Receives the parsed response body; when it is null, a 2xx reply produces no callback at all.
     */
    private TAction<JsonObject> success;
    /**
     * Run for non-401 error codes and for transport failures; when it is null, those cases are
     * only logged.
     */
    private Action failure;
    private Action unauthorized;

    public ReferralCodeResponseHandler(TAction<JsonObject> success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {

        // Checked before isSuccessful because 401 is not a 2xx status and would otherwise reach
        // the error branch; returning here means a 401 is neither logged nor reported to failure.
        if (response.code() == 401) {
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
            // Made final so the nested Runnables can read it; it may be null if the body was
            // empty, and it is passed on unchanged.
            final JsonObject res = response.body();

            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {

                    // Null checks
                    if (success != null) {
                        new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(res);
                            }
                        });
                    }
                }
            });

        } else {

            // Server failed to fulfill the request or we have invalid input
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if (responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "ReferralCodeResponseHandler");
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
            responseExceptionObject.addProperty("handler", "ReferralCodeResponseHandler");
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
