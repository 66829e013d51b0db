/*
 * Converts the result of a Retrofit call with a string body into a single caller action run on the
 * main looper. onResponse branches on the status code alone: 401 goes to unauthorized, other 2xx
 * codes go to success, and remaining codes are logged under the "_retrofit" event, tagged with
 * this class name, before failure runs. onFailure covers calls that produced no HTTP response,
 * logging the throwable and then running failure. The response body is ignored, so a 2xx with any
 * content counts as success.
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

public class CheckEmailPasswordResponseHandler implements Callback<String> {

    /**
     * Run after any 2xx response; a null value means success is silent.
     */
    private Action success;
    private Action failure;
    /**
     * Run when the status is 401, which is checked ahead of every other case.
     */
    private Action unauthorized;

    public CheckEmailPasswordResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {

        // Because this comes first, a 401 triggers neither success nor failure; a 403 or 404 falls
        // through to the error branch and posts failure.
        if (response.code() == 401) {
            // The Handler enqueues the action on the main looper, so callers may touch the UI
            // inside it.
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
                // A null error object skips logging only; the failure action below is posted
                // either way.
                JsonObject errorObject = RetrofitService.getResponseErrorObject(response);

                if (errorObject != null) {
                    // Tags the log entry with this handler's name so the shared "_retrofit" event
                    // can be traced to it.
                    errorObject.addProperty("handler", "CheckEmailPasswordResponseHandler");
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
        // Builds log details from the exception because no response, and so no status code, exists
        // in this path.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);

        if (errorObject != null) {
            errorObject.addProperty("handler", "CheckEmailPasswordResponseHandler");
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
