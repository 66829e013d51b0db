/*
 * Retrieves a Braintree client token from a JSON reply and delivers it as a plain String.
 * onResponse sends 401 to unauthorized first. On other 2xx replies it reads "braintreeClientToken"
 * on Api.executorService and posts success with the value to the main looper. Any other status,
 * and any onFailure error, is logged as a "_retrofit" event, after which failure is posted. Each
 * action therefore runs on the main thread at most once per callback.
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

public class BraintreeClientTokenResponseHandler implements Callback<JsonObject>
{
    /**
     * success and failure are null-checked before use. unauthorized is not, so it must be non-null
     * whenever a 401 is possible.
     */
    private TAction<String> success;
    private Action failure;
    private Action unauthorized;


    public BraintreeClientTokenResponseHandler(TAction<String> success, Action failure, Action unauthorized)
    {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }


    @Override
    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response)
    {
        // Must come before isSuccessful: a 401 would otherwise fall into the else branch and also
        // run failure. The return keeps the two outcomes exclusive.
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
            // The body is captured as final for the executor task, which runs after onResponse has
            // returned.
            final JsonObject res = response.body();
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The token field must be present and hold a primitive. If it is missing, get
                    // returns null and the task throws before posting, so no action runs. For
                    // example, {"braintreeClientToken": "abc"} delivers "abc".
                    final String clientToken = res.get("braintreeClientToken").getAsString();
                    if (success != null) {
                        // Posting moves the callback back to the main thread, since the token was
                        // read on the executor.
                        new Handler(SmarterVGApplication.getContext().getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        success.execute(clientToken);
                                    }
                                });
                    }
                }
            });
        }

        // -- http other than 2xx
        else
        {
            // Builds the log record from the error response. If it is null, nothing is logged, but
            // failure is still posted.
            JsonObject logEvent = RetrofitService.getResponseErrorObject(response);
            if (logEvent != null)
            {
                // The handler name lets "_retrofit" events from this class be separated from the
                // others.
                logEvent.addProperty("handler", "BraintreeClientTokenResponseHandler");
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
        // Errors that produced no HTTP response land here, so a 401 can never reach this path.
        JsonObject logEvent = RetrofitService.getResponseExceptionObject(t);
        if (logEvent != null)
        {
            logEvent.addProperty("handler", "BraintreeClientTokenResponseHandler");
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
