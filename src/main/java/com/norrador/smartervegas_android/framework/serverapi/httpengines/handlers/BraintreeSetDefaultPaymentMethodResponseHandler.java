/*
 * Reduces the reply of a set-default payment-method call to an object holding only its top-level
 * "isSuccess". onResponse runs unauthorized for 401. On other 2xx replies it builds the reduced
 * object on Api.executorService and posts success with it to the main looper. Any other status,
 * and any onFailure error, is logged as a "_retrofit" event, after which failure is posted. Every
 * action is delivered on the main thread.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BraintreeSetDefaultPaymentMethodResponseHandler implements Callback<JsonObject>
{
    /**
     * Receives only the one-field object built below. success and failure may be null and are then
     * skipped.
     */
    private TAction<JsonObject> success;
    private Action failure;
    /**
     * Called unconditionally on 401, so it must be non-null whenever that status is possible.
     */
    private Action unauthorized;


    public BraintreeSetDefaultPaymentMethodResponseHandler(TAction<JsonObject> success, Action failure, Action unauthorized)
    {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }


    @Override
    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response)
    {
        // Must precede isSuccessful, because a 401 falling into the else branch would also log the
        // reply and run failure.
        if (response.code() == 401 /*unauthorized*/)
        {
            new Handler(SmarterVGApplication.getContext().getMainLooper())
                    .post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            unauthorized.execute();
                        }
                    });
            return;
        }

        // -- http 2xx
        if (response.isSuccessful())
        {
            // Captured as final for the executor task, which runs after onResponse returns.
            final JsonObject res = response.body();
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Reads the field straight from the top level of the body. If the key is
                    // missing, get returns null.
                    JsonElement isSuccessElement = res.get("isSuccess");
                    // A fresh object keeps the caller from seeing any other fields of the reply.
                    // For example, {"isSuccess": false, "message": "x"} delivers {"isSuccess":
                    // false}.
                    final JsonObject finalRes = new JsonObject();
                    // Gson stores a null element as JSON null, so a missing field yields
                    // {"isSuccess": null} instead of throwing.
                    finalRes.add("isSuccess", isSuccessElement);

                    if (success != null) {
                        // Posting returns the result to the main thread, since it was built on the
                        // executor.
                        new Handler(SmarterVGApplication.getContext().getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        success.execute(finalRes);
                                    }
                                });
                    }
                }
            });
        }

        // -- http other than 2xx
        else
        {
            // A null log record means nothing is logged, but failure is still posted.
            JsonObject logEvent = RetrofitService.getResponseErrorObject(response);
            if (logEvent != null)
            {
                logEvent.addProperty("handler", "BraintreeSetDefaultPaymentMethodResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", logEvent);
            }

            if (failure != null)
            {
                new Handler(SmarterVGApplication.getContext().getMainLooper())
                        .post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                failure.execute();
                            }
                        });
            }
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t)
    {
        // Reached when no HTTP response arrived, so a 401 cannot appear here. The error is logged
        // under this handler's name.
        JsonObject logEvent = RetrofitService.getResponseExceptionObject(t);
        if (logEvent != null)
        {
            logEvent.addProperty("handler", "BraintreeSetDefaultPaymentMethodResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", logEvent);
        }

        if (failure != null)
        {
            new Handler(SmarterVGApplication.getContext().getMainLooper())
                    .post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            failure.execute();
                        }
                    });
        }
    }
}
