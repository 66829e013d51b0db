/*
 * Reduces a Braintree transaction reply to an object holding only the "isSuccess" found inside its
 * "result" object. onResponse runs unauthorized for 401. On other 2xx replies it extracts that
 * nested field on Api.executorService and posts success with the reduced object to the main
 * looper. Any other status, and any onFailure error, is logged as a "_retrofit" event, after which
 * failure is posted. All actions run on the main thread.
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

public class BraintreeTransactionResponseHandler implements Callback<JsonObject>
{
    /**
     * Receives only the reduced object. It and failure may be null and are then skipped.
     */
    private TAction<JsonObject> success;
    private Action failure;
    /**
     * Invoked without a null check on 401, so callers must supply it for any call that can return
     * that status.
     */
    private Action unauthorized;


    public BraintreeTransactionResponseHandler(TAction<JsonObject> success, Action failure, Action unauthorized)
    {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }


    @Override
    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response)
    {
        // Comes before isSuccessful, because a 401 would otherwise also be logged and run failure
        // through the else branch.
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
            // Kept final so the executor task can read the body after this method has returned.
            final JsonObject res = response.body();
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Unlike the top-level read in the sibling handlers, this descends into
                    // "result" first. For example, {"result": {"isSuccess": true}} delivers
                    // {"isSuccess": true}. If "result" is missing, get returns null and the task
                    // throws before posting, so no action runs.
                    JsonElement isSuccessElement = res.get("result").getAsJsonObject().get("isSuccess");
                    final JsonObject finalRes = new JsonObject();
                    // A missing nested "isSuccess" is stored as JSON null, giving {"isSuccess":
                    // null}.
                    finalRes.add("isSuccess", isSuccessElement);

                    if (success != null) {
                        // Posts the result back to the main thread, since it was built on the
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
            // A null log record skips logging, but failure is still posted.
            JsonObject logEvent = RetrofitService.getResponseErrorObject(response);
            if (logEvent != null)
            {
                logEvent.addProperty("handler", "BraintreeTransactionResponseHandler");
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
        // Transport or conversion errors come here rather than to onResponse. They are logged with
        // this handler's name before failure is posted.
        JsonObject logEvent = RetrofitService.getResponseExceptionObject(t);
        if (logEvent != null)
        {
            logEvent.addProperty("handler", "BraintreeTransactionResponseHandler");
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
