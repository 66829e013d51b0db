/*
 * Fetches a single voucher instance, parses it off the main thread and delivers the model to the
 * main thread. A 401 posts the unauthorized action and stops. On a 2xx reply the body goes to
 * Api.executorService, where VoucherInstanceParser builds a VoucherInstance, and that result is
 * then posted to the main looper for success. Other statuses and exceptions are logged under this
 * handler's name, and failure is posted. The work therefore passes from the callback thread to the
 * executor and then to the main thread.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.parsers.VoucherInstanceParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoucherInstanceResponseHandler implements Callback<JsonObject> {

    /**
     * The success action receives the parsed VoucherInstance. A null success or failure is
     * skipped, but unauthorized is called without a null check.
     */
    private TAction<VoucherInstance> success;
    private Action failure;
    private Action unauthorized;

    public VoucherInstanceResponseHandler(TAction<VoucherInstance> s, Action f, Action unauth) {
        this.success = s;
        this.failure = f;
        this.unauthorized = unauth;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Checking for 401 before isSuccessful, and returning, keeps an unauthorized reply away
        // from the parser and the error log.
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

            // The body is captured as final so the executor task can use it after onResponse has
            // returned.
            final JsonObject res = response.body();

            // Parsing runs on the shared executor instead of the callback thread. Only the
            // finished item is sent back to the main looper.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    JsonObject data = res.getAsJsonObject();

                    VoucherInstance item = new VoucherInstanceParser().parseToSingle(data);

                    // The null check comes after parsing, so the body is parsed even when no
                    // success action was supplied.
                    if(success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(item);
                            }
                        });
                    }
                }
            });
        }else {

            // Error statuses skip the executor entirely. The error is logged and failure is posted
            // directly from the callback thread.
            JsonObject error = RetrofitService.getResponseErrorObject(response);
            if(error != null) {
                error.addProperty("handler", "VoucherInstanceResponseHandler");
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
    public void onFailure(Call<JsonObject> call, Throwable t) {
        // Exceptions raised before any response exists are logged the same way and end in failure.
        JsonObject error = RetrofitService.getResponseExceptionObject(t);
        if(error != null) {
            error.addProperty("handler", "VoucherInstanceResponseHandler");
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
