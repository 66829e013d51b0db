/*
 * Reports the outcome of a request whose body is a plain string, choosing among three caller
 * actions by HTTP status. A 401 status runs the unauthorized action, and any other successful
 * status runs success without reading the body. Remaining error statuses and transport failures
 * are logged under the "_retrofit" event before failure runs. Each action is posted to the main
 * looper so it runs on the main thread.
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

public class SendCouponsListToEmailResponseHandler implements Callback<String> {
    private Action success;
    private Action failure;
    private Action unauthorized;

    public SendCouponsListToEmailResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // The 401 check comes first so an unauthorized status skips the error logging and failure
        // path that other non-success codes take; unlike the other two actions, unauthorized is
        // invoked without a null check, so callers must pass a non-null action.
        if (response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
        }
        else if (response.isSuccessful()) {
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
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);
            if (errorObject != null) {
                errorObject.addProperty("handler", "SendCouponsListToEmailResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", errorObject);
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
        // A transport failure has no HTTP response and is treated like an error status: it is
        // logged when an error object can be built from the throwable, then failure is posted.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);
        if (errorObject != null) {
            errorObject.addProperty("handler", "SendCouponsListToEmailResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", errorObject);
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
