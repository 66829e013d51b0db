/*
 * Turns the reply to a location-settings update, whose String body is never read, into one of
 * three callbacks that carry no data. onResponse sends a 401 to the unauthorized action and any
 * other 2xx reply to success. Every other status goes to failure after its error is logged, and
 * onFailure treats exceptions the same way. Each action is posted through a Handler to the main
 * looper, so it runs later on the main thread rather than inline in the callback.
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

public class UpdateLocationSettingsResponseHandler implements Callback<String> {

    /**
     * Success and failure are skipped when null, but unauthorized is called without a check, so
     * callers pass a non-null action whenever a 401 can arrive.
     */
    private Action success;
    private Action failure;
    private Action unauthorized;

    public UpdateLocationSettingsResponseHandler(Action s, Action f, Action unauth) {
        this.success = s;
        this.failure = f;
        this.unauthorized = unauth;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // The 401 test comes before isSuccessful and returns at once, so an unauthorized reply is
        // neither logged nor reported as a failure. Without the return, a 401 would fall into the
        // error branch below.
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
            if(success != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        success.execute();
                    }
                });
            }
        }else {

            // The error object, when one is returned, is tagged with this handler's name so its
            // "_retrofit" log event can be told apart from the other handlers' events. Logging
            // finishes before failure is posted.
            JsonObject error = RetrofitService.getResponseErrorObject(response);
            if(error != null) {
                error.addProperty("handler", "UpdateLocationSettingsResponseHandler");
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
    public void onFailure(Call<String> call, Throwable t) {
        // This is reached with no HTTP response at all, when an exception happens while sending
        // the request or processing the reply. It uses the same tag and failure action as an error
        // status.
        JsonObject error = RetrofitService.getResponseExceptionObject(t);
        if(error != null) {
            error.addProperty("handler", "UpdateLocationSettingsResponseHandler");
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
