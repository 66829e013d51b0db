/*
 * Converts a JSON array of objects from the server into a list of CoinInstance models on a worker
 * thread and delivers the list on the main looper. A 2xx body is handed to Api.executorService,
 * which parses each element in order with CoinInstanceParser into a new ArrayList, then posts that
 * list to success. A non-2xx status is logged as a "_retrofit" event tagged with this class name
 * and failure is posted. onFailure logs the throwable and posts failure. The list given to success
 * is built inside the worker and is not touched again after posting.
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

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Response;

public class CoinInstancesResponseHandler implements Callback<List<JsonObject>> {

    /**
     * Receives the parsed list on the main thread; when null, the list is still built but never
     * delivered.
     */
    private TAction<List<CoinInstance>> success;
    private Action failure;
    private Action unauthorized;

    public CoinInstancesResponseHandler(TAction<List<CoinInstance>> success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(retrofit2.Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
        // Any 2xx triggers parsing; a 401 is handled like any other error status and reaches
        // failure.
        if (response.isSuccessful()) {

            // Kept final so the worker runnable can iterate it after onResponse returns.
            final List<JsonObject> coinInstances = response.body();

            // Execute the parsing on another thread
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {

                    // A fresh list per response, so each caller gets its own list rather than a
                    // shared one.
                    final ArrayList<CoinInstance> output = new ArrayList<>();

                    CoinInstance coinInstance;
                    JsonObject currentCoinInstanceObject;
                    // Output keeps the input order: element i of the body becomes element i of the
                    // list, and an empty array yields an empty list still passed to success.
                    for (int i = 0; i < coinInstances.size(); i++) {
                        // Each element is already typed as JsonObject, so this call returns the
                        // element itself.
                        currentCoinInstanceObject = coinInstances.get(i).getAsJsonObject();
                        coinInstance = new CoinInstanceParser().parseToSingle(currentCoinInstanceObject);
                        output.add(coinInstance);
                    }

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

            // A null error object only skips the log entry; failure is posted regardless.
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);

            if (errorObject != null) {
                // Adds this handler's name so entries in the shared "_retrofit" event can be told
                // apart.
                errorObject.addProperty("handler", "CoinInstancesResponseHandler");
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
    public void onFailure(retrofit2.Call<List<JsonObject>> call, Throwable t) {
        // The call produced no response, so the exception supplies the details that are logged.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);

        if (errorObject != null) {
            errorObject.addProperty("handler", "CoinInstancesResponseHandler");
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
