/*
 * Passes a Braintree payment-method JSON reply through to the caller unchanged. onResponse sends
 * 401 to unauthorized first. On other 2xx replies it submits a task to Api.executorService that
 * only posts success with the raw body to the main looper, with no parsing in between. Any other
 * status, and any onFailure error, is logged as a "_retrofit" event, after which failure is
 * posted. The caller therefore always receives its action on the main thread.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BraintreePaymentMethodResponseHandler implements Callback<JsonObject>
{
    /**
     * Receives the response body object as-is, and it may be null if the reply had no body.
     * success and failure are null-checked before use.
     */
    private TAction<JsonObject> success;
    private Action failure;
    /**
     * Invoked without a null check on any 401, so it must be provided whenever that status can
     * come back.
     */
    private Action unauthorized;


    public BraintreePaymentMethodResponseHandler(TAction<JsonObject> success, Action failure, Action unauthorized)
    {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }


    @Override
    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response)
    {
        // Placed ahead of isSuccessful so that a 401 runs only unauthorized. Falling through would
        // also log the reply and run failure.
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
            // Captured as final so the nested tasks can use it after onResponse returns.
            final JsonObject res = response.body();
            // The executor hop does no work of its own here. It only delays the post, so success
            // still arrives after onResponse has returned.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The same object the converter produced is passed on, so
                                        // any change the caller makes to it is a change to the
                                        // parsed body.
                                        success.execute(res);
                                    }
                                });
                    }
                }
            });
        }

        // -- http other than 2xx
        else
        {
            // Builds a log record from the error response. A null record skips logging, but
            // failure is still posted.
            JsonObject logEvent = RetrofitService.getResponseErrorObject(response);
            if (logEvent != null)
            {
                // The tag identifies this handler within the shared "_retrofit" event stream.
                logEvent.addProperty("handler", "BraintreePaymentMethodResponseHandler");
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
        // Transport and conversion errors reach here. They are logged with the handler name, then
        // failure is posted to the main looper.
        JsonObject logEvent = RetrofitService.getResponseExceptionObject(t);
        if (logEvent != null)
        {
            logEvent.addProperty("handler", "BraintreePaymentMethodResponseHandler");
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
