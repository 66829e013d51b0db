/*
 * Turns a guides response into a list of Guide models and hands it to the caller. A 2xx body holds
 * a "data" array and a "metadata" object with a "hash". Parsing runs on Api.executorService, and
 * the finished list is posted to success on the main looper. Each guide's JSON gets that hash
 * added as "blockHash" before GuideParser sees it, so every parsed Guide carries the hash of the
 * response it came from. There is no unauthorized callback, so a 401 is treated as an ordinary
 * failure, and nothing is cached here.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.Guide;
import com.norrador.smartervegas_android.framework.parsers.GuideParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuidesResponseHandler implements Callback<JsonObject> {

    /**
     * Receives the parsed list on the main thread; if null, parsing still runs but its result is
     * discarded.
     */
    private TAction<List<Guide>> success;
    private Action failure;

    public GuidesResponseHandler(TAction<List<Guide>> success, Action failure) {

        this.success = success;
        this.failure = failure;
    }

    @Override public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {

        if (response.isSuccessful()) {

            // Final so the executor task can capture the body.
            final JsonObject res = response.body();

            // Moves the JSON walk and the per-guide parsing off Retrofit's callback thread.
            Api.executorService.execute(new Runnable() {
                @Override public void run() {

                    JsonArray data = res.get("data").getAsJsonArray();
                    // Missing "data", "metadata" or "hash" makes Gson throw inside the task, which
                    // then posts neither success nor failure.
                    String resultHash = res.get("metadata").getAsJsonObject().get("hash").getAsString();

                    final List<Guide> output = new ArrayList<>();
                    for (int i = 0; i < data.size(); i++) {
                        JsonObject json = data.get(i).getAsJsonObject();
                        // Mutates each element in place. With hash h and two guides, both JSON
                        // objects gain "blockHash": h, and both resulting Guides are built with
                        // it.
                        json.addProperty("blockHash",resultHash);
                        Guide guideObj = new GuideParser().parseToSingle(json);
                        output.add(guideObj);
                    }

                    // The list is only delivered to the caller; unlike the geo-region handler, no
                    // UserManager2 state is written.
                    if (success != null) {

                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override public void run() {

                                success.execute(output);
                            }
                        });
                    }
                }
            });

        } else {
            // Every non-2xx status, 401 included, lands here and is logged with the handler name
            // before failure is posted.
            JsonObject json = RetrofitService.getResponseErrorObject(response);
            if (json != null) {
                json.addProperty("handler","GuidesResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit",json);
            }

            if (failure != null) {

                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override public void run() {

                        failure.execute();
                    }
                });
            }
        }
    }

    @Override public void onFailure(Call<JsonObject> call, Throwable t) {

        // Transport errors follow the same logging and failure path.
        JsonObject json = RetrofitService.getResponseExceptionObject(t);
        if (json != null) {
            json.addProperty("handler","GuidesResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit",json);
        }

        if (failure != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override public void run() {

                    failure.execute();
                }
            });
        }
    }
}
