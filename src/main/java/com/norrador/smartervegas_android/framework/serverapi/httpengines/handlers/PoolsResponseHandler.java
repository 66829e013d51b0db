/*
 * Turns a 2xx pool-list reply into Pool objects and hands them to the success action. On a 2xx
 * reply, Api.executorService parses the body's "data" array one item at a time and then posts the
 * finished list to the main looper. Before each item is parsed, the value at "metadata.blockHash"
 * is copied into it, so every parsed Pool is built from an item that carries that hash. Any other
 * status, and any transport exception, logs a "_retrofit" event tagged with this handler's name
 * and posts failure. If the matching action is null, that outcome is dropped.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.Pool;
import com.norrador.smartervegas_android.framework.parsers.PoolParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PoolsResponseHandler implements Callback<JsonObject> {
    /**
     * Receives the whole parsed list at once; when null, the list is still built but then
     * discarded.
     */
    private TAction<List<Pool>> success;
    private Action failure;

    public PoolsResponseHandler(TAction<List<Pool>> successAction, Action failureAction) {
        success = successAction;
        failure = failureAction;
    }

    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // There is no 401 branch here: an unauthorized reply is not 2xx, so it takes the error
        // path below and runs failure.
        if (response.isSuccessful()) {
            final JsonObject res = response.body();

            // Parsing runs on the shared executor rather than on the thread that delivered the
            // callback. The result returns through a Handler on the main looper.
            Api.executorService.execute(new Runnable(){
                public void run() {
                    JsonArray data = res.get("data").getAsJsonArray();
                    String blockHash = res.get("metadata").getAsJsonObject().get("blockHash").getAsString();

                    List<Pool> output = new ArrayList<Pool>();
                    for (int i=0; i<data.size(); i++) {
                        JsonObject item = data.get(i).getAsJsonObject();
                        // This changes the response item in place, so PoolParser sees the block
                        // hash next to the pool fields. For example, two items and one hash give
                        // two Pools that share that hash.
                        item.addProperty("blockHash", blockHash);

                        PoolParser parser = new PoolParser();
                        output.add(parser.parseToSingle(item));
                    }

                    if(success!=null){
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
            // When no log payload can be built, nothing is logged, but failure still runs.
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if(responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "PoolsResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }
            if(failure!=null){
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failure.execute();
                    }
                });
            }
        }
    }
    public void onFailure(Call<JsonObject> call, Throwable e) {
        // Reached when no HTTP response exists, such as on an I/O error. It is logged under the
        // same "_retrofit" event as HTTP errors.
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if(responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "PoolsResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }
        if(failure!=null){
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }
}
