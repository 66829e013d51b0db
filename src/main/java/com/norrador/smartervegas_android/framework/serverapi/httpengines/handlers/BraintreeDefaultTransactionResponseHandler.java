/*
 * Reduces a Braintree transaction reply to a single-field JSON object carrying only "isSuccess".
 * onResponse handles 401 first through unauthorized. On other 2xx replies it copies the top-level
 * "isSuccess" into a fresh object on Api.executorService and posts success with it to the main
 * looper. Any other status, and any onFailure error, is logged as a "_retrofit" event, after which
 * failure is posted. All three actions run on the main thread.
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

public class BraintreeDefaultTransactionResponseHandler implements Callback<JsonObject>
{
    /**
     * success receives only the reduced object, never the raw body. It and failure may be null,
     * but unauthorized must be non-null if a 401 can occur.
     */
    private TAction<JsonObject> success;
    private Action failure;
    private Action unauthorized;


    public BraintreeDefaultTransactionResponseHandler(TAction<JsonObject> success, Action failure, Action unauthorized)
    {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }


    @Override
    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response)
    {
        // Tested before isSuccessful because 401 is not 2xx. Without the return the else branch
        // would also log the reply and run failure.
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
            // Kept final so the executor task can use it after this method returns.
            final JsonObject res = response.body();
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Calling getAsJsonObject on a JsonObject returns that same object, so this
                    // reads the top-level "isSuccess".
                    JsonElement isSuccessElement = res.getAsJsonObject().get("isSuccess");
                    // A new object is built so that the caller sees only this one field. For
                    // example, {"isSuccess": true, "transaction": {...}} delivers {"isSuccess":
                    // true}.
                    final JsonObject finalRes = new JsonObject();
                    // If "isSuccess" is absent, get returns null and Gson stores it as JSON null,
                    // so the caller receives {"isSuccess": null} rather than an exception.
                    finalRes.add("isSuccess", isSuccessElement);

                    if (success != null) {
                        // Hands the reduced object back to the main thread, since it was built on
                        // the executor.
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
            // A null log record skips logging, but failure is still posted.
            JsonObject logEvent = RetrofitService.getResponseErrorObject(response);
            if (logEvent != null)
            {
                logEvent.addProperty("handler", "BraintreeDefaultTransactionResponseHandler");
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
        // Retrofit reaches this when no response was delivered. The exception is logged with this
        // handler's name before failure is posted.
        JsonObject logEvent = RetrofitService.getResponseExceptionObject(t);
        if (logEvent != null)
        {
            logEvent.addProperty("handler", "BraintreeDefaultTransactionResponseHandler");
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
