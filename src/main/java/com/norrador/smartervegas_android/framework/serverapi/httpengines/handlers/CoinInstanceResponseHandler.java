/*
 * Turns a single JSON object from the server into a CoinInstance off the main thread and hands it
 * back on the main looper. On a 2xx response the body is passed to Api.executorService, where
 * CoinInstanceParser builds the model, and a Handler post delivers it to success. Any other status
 * is logged as a "_retrofit" event tagged with this class name and then failure is posted.
 * onFailure logs the throwable and posts failure the same way. Results thus cross threads twice:
 * from the thread running the callback to a worker, then to the main thread.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.CoinInstance;
import com.norrador.smartervegas_android.framework.parsers.CoinInstanceParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Callback;
import retrofit2.Response;

public class CoinInstanceResponseHandler implements Callback<JsonObject> {

    /**
     * Receives the parsed model on the main thread; when null, parsing still runs but nothing is
     * delivered.
     */
    private TAction<CoinInstance> success;
    private Action failure;
    private Action unauthorized;

    public CoinInstanceResponseHandler(TAction<CoinInstance> success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
        // Any 2xx leads to parsing; a 401 is not singled out here and takes the logging and
        // failure path like a 500 does.
        if (response.isSuccessful()) {

            // Held in a final local so the worker runnable can read it after this method has
            // returned.
            final JsonObject coinInstance = response.body();

            // Execute the parsing on another thread
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {

                    // Parsing happens on the executor thread, keeping the conversion off the main
                    // thread; only the finished model is posted back.
                    final CoinInstance output = new CoinInstanceParser().parseToSingle(coinInstance);

                    if (success != null) {
                        // Go back to the main thread to return data
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(output);
                            }
                        });
                    }
                }
            });

        } else {

            // If no error object results from the response, logging is skipped but failure is
            // still posted.
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);

            if (errorObject != null) {
                // Names this handler in the entry so the shared "_retrofit" event shows where the
                // error came from.
                errorObject.addProperty("handler", "CoinInstanceResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", errorObject);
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
    public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
        // With no response available, the logged details are derived from the throwable.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);

        if (errorObject != null) {
            errorObject.addProperty("handler", "CoinInstanceResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", errorObject);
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
