/*
 * Turns the server's rooms response into a list of Room models and hands it to the caller's
 * success action, or reports failure. On a successful HTTP status the JSON body is parsed inside a
 * task on Api.executorService. Each entry in the body's data array is stamped with the response's
 * metadata blockHash before RoomParser reads it. Error statuses and transport failures are logged
 * to the "_retrofit" event, tagged with this handler's name. Every callback is posted to the main
 * looper so it runs on the main thread.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.Room;
import com.norrador.smartervegas_android.framework.parsers.RoomParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoomsResponseHandler implements Callback<JsonObject> {
    // region ## ....:::: Class Fields ::::....
    private TAction<List<Room>> success;
    /**
     * Run with no arguments for both HTTP error statuses and network failures; when null, the
     * failure is still logged but nothing is posted.
     */
    private Action failure;
    // endregion

    public RoomsResponseHandler(TAction<List<Room>> success, Action failure) {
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
                    // The body must hold a data array and a metadata object with a string
                    // blockHash; all of this reading happens inside the executor task.
                    JsonArray data = res.get("data").getAsJsonArray();
                    final List<Room> output = new ArrayList<>();
                    String blockHash = res.get("metadata").getAsJsonObject().get("blockHash").getAsString();
                    for (int i = 0; i < data.size(); i++) {
                        JsonObject item = data.get(i).getAsJsonObject();
                        // Each item is modified in place so the parser receives the shared
                        // blockHash with the room's fields; with blockHash "h" and three items,
                        // all three get blockHash "h" and output holds three Rooms in the array's
                        // order.
                        item.addProperty("blockHash", blockHash);
                        Room room = new RoomParser().parseToSingle(item);
                        output.add(room);
                    }
                    // An empty data array still reaches here, so success receives an empty list
                    // rather than failure being run.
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
            // Logging happens only when a non-null error object comes back, and the handler
            // property records which handler saw the error.
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);
            if (errorObject != null) {
                errorObject.addProperty("handler", "RoomsResponseHandler");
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
            errorObject.addProperty("handler", "RoomsResponseHandler");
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
