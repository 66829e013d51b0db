/*
 * Maps the outcome of a Retrofit call with a string body onto one of three caller actions, each
 * posted to the main looper. onResponse checks the status code first: 401 goes to unauthorized,
 * any other 2xx goes to success, and every other code is logged as a "_retrofit" event tagged with
 * this class name before failure runs. onFailure, reached when no HTTP response was obtained, logs
 * the throwable the same way and then runs failure. The body string is never read, so only the
 * status code decides which action runs.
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

public class ChangeEmailPasswordResponseHandler implements Callback<String> {

    /**
     * Run on the main thread after a 2xx response; when null, a successful response posts nothing.
     */
    private Action success;
    private Action failure;
    /**
     * Run on the main thread when the server answers 401.
     */
    private Action unauthorized;

    public ChangeEmailPasswordResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {

        // Tested before isSuccessful so a 401 never reaches failure; for example 401 posts
        // unauthorized, 200 or 204 posts success, and 500 is logged and posts failure.
        if (response.code() == 401) {
            // Posting through a Handler bound to the main looper runs the action on the main
            // thread after this callback returns, whatever thread delivered the response.
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
        } else {

            if (response.isSuccessful()) {
                if (success != null) {
                    new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            success.execute();
                        }
                    });
                }
            } else {
                // When no error object can be built from the response, nothing is logged but
                // failure is still posted.
                JsonObject errorObject = RetrofitService.getResponseErrorObject(response);

                if (errorObject != null) {
                    // The class name is added so entries in the shared "_retrofit" log event show
                    // which handler saw the error.
                    errorObject.addProperty("handler", "ChangeEmailPasswordResponseHandler");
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
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // Here there is no status code, so the logged details come from the throwable instead of a
        // response.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);

        if (errorObject != null) {
            errorObject.addProperty("handler", "ChangeEmailPasswordResponseHandler");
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
