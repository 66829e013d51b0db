/*
 * Turns the reply to a relationship action request, whose body is typed as a String, into one of
 * three callbacks posted to the main looper. A 401 is checked first and posts only unauthorized,
 * while a 2xx reply posts success. Any other status logs the parsed error object tagged with this
 * class name and posts failure. Success carries no data to the caller. Transport failures
 * delivered to onFailure are logged the same way and post failure.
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

public class RelationshipActionResponseHandler implements Callback<String> {

    private Action success;
    private Action failure;
    private Action unauthorized;

    public RelationshipActionResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<String> call, final Response<String> response) {

        // Must come before isSuccessful; otherwise a 401 falls into the else branch and is logged
        // and reported as failure.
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
            String cipher = response.body();

            // Null checks
            if (success != null) {
                // The Handler targets the main looper, so the callback runs on the UI thread and
                // never inside this method call.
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
            // Log entries from all these handlers share the "_retrofit" event name, so the handler
            // property is what tells them apart.
            if (responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "RelationshipActionResponseHandler");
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
        if (responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "RelationshipActionResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }

        // Call failure handler if present
        if (failure != null) {
            // When failure is null, a transport error is only logged and the caller receives no
            // callback.
            new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }
}
