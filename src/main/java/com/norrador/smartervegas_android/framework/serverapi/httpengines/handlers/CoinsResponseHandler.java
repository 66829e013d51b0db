/*
 * Parses a server object that holds a "data" array of coins and a "metadata" object carrying a
 * "hash", producing a list of Coin models on a worker thread. In Api.executorService each array
 * element is enriched with the block hash and an isPartial flag of false before CoinParser reads
 * it, so every Coin in one response shares the same hash. The finished list is posted to success
 * on the main looper. Non-2xx responses are logged as a "_retrofit" event tagged with this class
 * name and then failure is posted; onFailure logs the throwable and posts failure.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.Coin;
import com.norrador.smartervegas_android.framework.parsers.CoinParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Response;

public class CoinsResponseHandler implements Callback<JsonObject> {

    /**
     * Receives the full coin list on the main thread; when null, parsing still happens but no
     * result is delivered.
     */
    private TAction<List<Coin>> success;
    private Action failure;
    private Action unauthorized;

    public CoinsResponseHandler(TAction<List<Coin>> success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
        // Every 2xx status leads to parsing, and a 401 goes down the error path to failure.
        if (response.isSuccessful()) {

            // Final so the worker runnable can read the body after this callback has returned.
            final JsonObject res = response.body();

            // Execute the parsing on another thread
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {

                    final JsonArray coins = res.get("data").getAsJsonArray();
                    // Read once per response and then copied into every coin, since the hash sits
                    // in "metadata" rather than on each element.
                    final String blockHash = res.get("metadata").getAsJsonObject().get("hash").getAsString();

                    final ArrayList<Coin> output = new ArrayList<>();

                    Coin coin;
                    JsonObject currentCoinObject;
                    // For example a body of {"data":[{...},{...}],"metadata":{"hash":"h"}} yields
                    // two Coins in array order, each with blockHash "h" and isPartial false; an
                    // empty array yields an empty list for success.
                    for (int i = 0; i < coins.size(); i++) {
                        currentCoinObject = coins.get(i).getAsJsonObject();
                        // The properties are written into the body's own element objects before
                        // parsing, so CoinParser sees them as ordinary fields.
                        currentCoinObject.addProperty("blockHash", blockHash);
                        currentCoinObject.addProperty("isPartial", false);
                        // A new parser per element; its result is appended in the same order as
                        // the array.
                        coin = new CoinParser().parseToSingle(currentCoinObject);
                        output.add(coin);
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

            // If no error object comes back, logging is skipped and failure is still posted.
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);

            if (errorObject != null) {
                // Records which handler produced the entry in the shared "_retrofit" event.
                errorObject.addProperty("handler", "CoinsResponseHandler");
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
        // No response exists in this path, so the throwable is the source of the logged details.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);

        if (errorObject != null) {
            errorObject.addProperty("handler", "CoinsResponseHandler");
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
