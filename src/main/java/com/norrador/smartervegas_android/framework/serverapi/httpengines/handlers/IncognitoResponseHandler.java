/*
 * Reports the outcome of a request whose String body does not affect the result. The HTTP result
 * is mapped onto three no-argument callbacks, each posted to the main looper. A 401 goes to
 * unauthorized and any other 2xx to success. Remaining statuses and transport errors are logged
 * under "_retrofit" with this handler's name, then go to failure. Success and failure may be null
 * to skip notification, while unauthorized is called without a check.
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

public class IncognitoResponseHandler implements Callback<String> {

    private Action success;
    private Action failure;
    /**
     * Must be non-null whenever the server can answer 401, since it is executed without a null
     * check.
     */
    private Action unauthorized;

    public IncognitoResponseHandler(Action success, Action failure, Action unauthorized) {

        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override public void onResponse(Call<String> call, final Response<String> response) {

        // Tested first because 401 is also a non-successful status and would otherwise be handled
        // as a generic failure.
        if (response.code() == 401) {

            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override public void run() {

                    unauthorized.execute();
                }
            });

        } else if (response.isSuccessful()) {

            String res = response.body();

            // Only the status code decides the outcome; success takes no argument.
            if (success != null) {

                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override public void run() {

                        success.execute();
                    }
                });
            }

        } else {

            // The error object may be null, in which case logging is skipped but failure is still
            // posted.
            JsonObject json = RetrofitService.getResponseErrorObject(response);
            if (json != null) {
                json.addProperty("handler","IncognitoResponseHandler");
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

        // Covers network or conversion failures, logged in the same "_retrofit" format.
        JsonObject json = RetrofitService.getResponseExceptionObject(t);
        if (json != null) {
            json.addProperty("handler","IncognitoResponseHandler");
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
