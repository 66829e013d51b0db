/*
 * Converts the server's spas response into a list of Spa models for the caller's success action,
 * or reports failure. For a successful HTTP status the body is read inside a task on
 * Api.executorService. Every element of the data array gets the metadata blockHash added and is
 * then handed to a fresh SpaParser. HTTP error statuses and network failures are logged under the
 * "_retrofit" event, tagged with this handler's name, before failure runs. Each callback is posted
 * to the main looper.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.Spa;
import com.norrador.smartervegas_android.framework.parsers.SpaParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SpasResponseHandler implements Callback<JsonObject> {
    // region ## ....:::: Class Fields ::::....
    private TAction<List<Spa>> success;
    /**
     * Called with no arguments for both error statuses and transport failures; when null, failures
     * are still logged but nothing is posted.
     */
    private Action failure;
    // endregion

    public SpasResponseHandler(TAction<List<Spa>> success, Action failure) {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (response.isSuccessful()) {
            final JsonObject res = response.body();
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Requires data to be a JSON array and metadata to be an object holding a
                    // string blockHash; one blockHash is shared by all items of a response.
                    JsonArray data = res.get("data").getAsJsonArray();
                    final List<Spa> output = new ArrayList<>();
                    String blockHash = res.get("metadata").getAsJsonObject().get("blockHash").getAsString();
                    for (int i = 0; i < data.size(); i++) {
                        JsonObject item = data.get(i).getAsJsonObject();
                        // Adding the property mutates the item inside the response body so the
                        // parser receives blockHash alongside the spa's fields; with two items and
                        // blockHash "x", output holds two Spas in array order.
                        item.addProperty("blockHash", blockHash);
                        Spa spa = new SpaParser().parseToSingle(item);
                        output.add(spa);
                    }
                    // success gets the list even when data is empty, and it is posted rather than
                    // called directly so it runs on the main thread.
                    if (success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(output);
                            }
                        });
                    }

                }
            });
        }
        else {
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);
            if (errorObject != null) {
                errorObject.addProperty("handler", "SpasResponseHandler");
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
    public void onFailure(Call<JsonObject> call, Throwable t) {
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);
        if (errorObject != null) {
            errorObject.addProperty("handler", "SpasResponseHandler");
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
