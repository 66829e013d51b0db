/*
 * Builds a list of Mission models from a missions response and hands it to the caller's TAction on
 * the main looper. The body must hold a "data" array and a "metadata" object with a "hash" string.
 * On Api.executorService, each element of data is stamped with that hash as "blockHash" and with
 * "isPartial" false. MissionParser then turns each element into a Mission, and the list keeps
 * response order. Non-2xx statuses, including 401, and transport errors are logged as "_retrofit"
 * events and post failure.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.Mission;
import com.norrador.smartervegas_android.framework.parsers.MissionParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MissionsResponseHandler implements Callback<JsonObject> {

    private TAction<List<Mission>> success;
    private Action failure;
    private Action unauthorized;

    /**
     * success and failure may be null. With a null success the list is still built but not
     * delivered.
     */
    public MissionsResponseHandler(TAction<List<Mission>> success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // There is no 401 branch, so an unauthorized status takes the else branch and posts
        // failure.
        if (response.isSuccessful()) {
            final JsonObject res = response.body();
            com.norrador.smartervegas_android.framework.serverapi.Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Gson's get returns null for a missing key. A body without "data" or
                    // "metadata.hash" therefore throws inside the worker, and neither success nor
                    // failure is posted.
                    JsonArray data = res.get("data").getAsJsonArray();
                    String blockHash = res.get("metadata").getAsJsonObject().get("hash").getAsString();
                    List<Mission> output = new ArrayList<>();

                    // An empty data array yields an empty list, and success still runs with it.
                    for (int i = 0; i < data.size(); i++) {
                        JsonObject missionJSON = data.get(i).getAsJsonObject();
                        // addProperty changes the element in place inside res. For example, hash
                        // "h1" with three missions gives three parsed Missions, each seeing
                        // blockHash "h1" and isPartial false.
                        missionJSON.addProperty("blockHash", blockHash);

                        missionJSON.addProperty("isPartial", false);

                        // A new MissionParser is created for each element.
                        Mission mission = new MissionParser().parseToSingle(missionJSON);
                        output.add(mission);
                    }

                    //success
                    if (success != null) {
                        // output is not changed after this post, so the main-thread action sees
                        // the fully built list.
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
            // A null error object only skips the log entry, and failure is still posted.
            JsonObject obj = RetrofitService.getResponseErrorObject(response);
            if (obj != null) {
                obj.addProperty("handler", "MissionsResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", obj);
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
        // Transport errors carry no status, and they end in the same failure action as HTTP
        // errors.
        JsonObject obj = RetrofitService.getResponseExceptionObject(t);
        if (obj != null) {
            obj.addProperty("handler", "MissionsResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", obj);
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
