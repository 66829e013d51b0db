/*
 * Reports the outcome of a notification click request to caller-supplied actions on the main
 * looper. A 401 goes to unauthorized and stops there. A 2xx status posts success, and the action
 * receives no data from the String body. Any other status, and any transport error in onFailure,
 * is logged as a "_retrofit" event tagged with this class name and then posts failure.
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

public class NotificationClickResponseHandler implements Callback<String> {

    private Action success;
    private Action failure;
    private Action unauthorized;

    /**
     * success and failure may be null. unauthorized is executed without a null check when a 401
     * arrives.
     */
    public NotificationClickResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // Checked before isSuccessful, and the return keeps a 401 out of the error log and the
        // failure action.
        if (response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }
        if (response.isSuccessful()) {
            String res = response.body();
            if (success != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        success.execute();
                    }
                });
            }
        } else {
            // Only statuses outside 200 to 299 other than 401 reach here. A null error object
            // skips just the log entry.
            JsonObject obj = RetrofitService.getResponseErrorObject(response);
            if (obj != null) {
                obj.addProperty("handler", "NotificationClickResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", obj);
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
        // There is no response in this case, so the log entry comes from the exception and failure
        // follows.
        JsonObject obj = RetrofitService.getResponseExceptionObject(t);
        if (obj != null) {
            obj.addProperty("handler", "NotificationClickResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", obj);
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
