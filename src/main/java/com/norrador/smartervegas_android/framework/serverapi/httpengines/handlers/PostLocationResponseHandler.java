/*
 * Handles the reply to a location post. The body is read as a String and never inspected. A 401
 * posts only the unauthorized action. Any 2xx stops location updates through SmarterVGApplication
 * and then posts success to the main looper. Other statuses and transport exceptions are logged as
 * "_retrofit" events tagged with this handler's name and post failure.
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

public class PostLocationResponseHandler implements Callback<String> {

    private Action success;
    private Action failure;
    /**
     * Runs alone on a 401; failure is not called in that case.
     */
    private Action unauthorized;

    public PostLocationResponseHandler(Action successAction, Action failureAction, Action unauthorizedAction) {
        success = successAction;
        failure = failureAction;
        unauthorized = unauthorizedAction;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // The return keeps a 401 from also being logged or sent to failure.
        if(response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }

        if (response.isSuccessful()) {
            // Runs directly on the callback thread before success is posted, even when success is
            // null; an error reply or an exception leaves location updates running.
            SmarterVGApplication.stopUpdatingLocation();
            if(success!=null){
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        success.execute();
                    }
                });
            }
        }
        else {
            // When no payload can be built, only failure runs.
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if(responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "PostLocationResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }
            if(failure!=null){
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failure.execute();
                    }
                });
            }
        }
    }

    public void onFailure(Call<String> call, Throwable e) {
        // Transport errors are logged under the same "_retrofit" event as HTTP errors, then
        // failure is posted.
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if(responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "PostLocationResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }
        if(failure!=null){
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }

}
