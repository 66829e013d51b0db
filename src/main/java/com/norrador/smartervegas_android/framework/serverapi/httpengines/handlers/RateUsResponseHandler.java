/*
 * Maps the reply to a rate-us request onto three actions. The String body is ignored, so only the
 * status code matters. A 401 posts unauthorized, any other 2xx posts success, and every remaining
 * status or transport exception is logged as a "_retrofit" event tagged with this handler's name
 * and posts failure. All actions run on the main looper.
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

public class RateUsResponseHandler implements Callback<String> {

    private Action success;
    private Action failure;
    /**
     * Used only for status 401, which is checked before any other outcome.
     */
    private Action unauthorized;

    public RateUsResponseHandler(Action successAction, Action failureAction, Action unauthorizedAction) {
        success = successAction;
        failure = failureAction;
        unauthorized = unauthorizedAction;

    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // The return stops a 401 from also counting as a generic failure, so it is not logged.
        if(response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }

        // With no parsing to do, success is posted straight from the callback without using a
        // worker thread.
        if (response.isSuccessful()) {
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
            // Logging is skipped when no payload can be built; failure is posted either way.
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if(responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "RateUsResponseHandler");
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
        // Called when the request never produced an HTTP response; it shares the failure action
        // with error statuses.
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if(responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "RateUsResponseHandler");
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
