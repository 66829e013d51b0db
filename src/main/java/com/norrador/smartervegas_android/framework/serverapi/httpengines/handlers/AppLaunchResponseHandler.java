/*
 * Turns the outcome of a Retrofit call with a String body into one of three caller-supplied
 * actions, each posted to the main looper so that it runs on the main thread after this callback
 * has returned. onResponse checks for 401 first and runs unauthorized. Any other 2xx status runs
 * success without reading the body. Every remaining status logs an error event and runs failure.
 * onFailure, which Retrofit calls when no usable response arrived, logs the exception and also
 * runs failure.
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

public class AppLaunchResponseHandler implements Callback<String>
{
    /**
     * success and failure may be null, in which case that outcome is dropped after logging.
     * unauthorized is invoked without a null check, so callers must supply it for any call that
     * can answer 401.
     */
    private Action success;
    private Action failure;
    private Action unauthorized;


    public AppLaunchResponseHandler(Action success, Action failure, Action unauthorized)
    {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response)
    {
        // This is checked before isSuccessful because 401 is not 2xx. Without the early return the
        // else branch would also log the response and run failure, so the caller would get two
        // outcomes for one reply.
        if (response.code() == 401 /*unauthorized*/)
        {
            // Posting instead of calling directly means the action runs on the main thread, later,
            // after onResponse has returned.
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
            // Only the status code decides success here. For example, a 204 with an empty body
            // still runs success.
            if (success != null)
            {
                new Handler(SmarterVGApplication.getContext().getMainLooper())
                        .post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                success.execute();
                            }
                        });
            }
        }

        // -- http other than 2xx
        else
        {
            // Builds a log record from the non-2xx response. A null record skips logging, but
            // failure still runs.
            JsonObject logEvent = RetrofitService.getResponseErrorObject(response);
            if (logEvent != null)
            {
                // Tags the record so that "_retrofit" events logged by the different handlers can
                // be told apart.
                logEvent.addProperty("handler", "AppLaunchResponseHandler");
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
    public void onFailure(Call<String> call, Throwable t)
    {
        // Reached for transport or conversion errors rather than for HTTP statuses, so no 401
        // check applies. A 401 can only arrive through onResponse.
        JsonObject logEvent = RetrofitService.getResponseExceptionObject(t);
        if (logEvent != null)
        {
            logEvent.addProperty("handler", "AppLaunchResponseHandler");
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
