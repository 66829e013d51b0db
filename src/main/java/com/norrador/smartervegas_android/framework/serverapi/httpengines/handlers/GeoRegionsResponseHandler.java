/*
 * Fetches the geo-region list, parses it off the main thread, replaces the cached regions held by
 * UserManager2 and reports back on the main thread. A 401 status goes only to unauthorized. Other
 * non-2xx statuses and transport failures are logged under "_retrofit" and go to failure. A 2xx
 * body holds a "data" array of region objects and a "metadata" object with a "hash" string. The
 * cache is rewritten before success is posted, so a success callback that reads UserManager2
 * already sees the new regions, hash and timestamp.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.GeoRegion;
import com.norrador.smartervegas_android.framework.parsers.GeoRegionParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GeoRegionsResponseHandler implements Callback<JsonObject> {

    private TAction<List<GeoRegion>> success;
    private Action failure;
    /**
     * Invoked on HTTP 401 without a null check, so callers must supply a non-null action.
     */
    private Action unauthorized;

    public GeoRegionsResponseHandler(TAction<List<GeoRegion>> success, Action failure, Action unauthorized) {

        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {

        // 401 is tested before isSuccessful; since a 401 is also unsuccessful, reordering would
        // send it into the generic failure branch instead.
        if (response.code() == 401) {

            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override public void run() {

                    unauthorized.execute();
                }
            });

        } else if (response.isSuccessful()) {

            // Declared final so the background Runnable can capture it.
            final JsonObject res = response.body();

            // Parsing and the cache writes run on the shared executor rather than on Retrofit's
            // callback thread.
            Api.executorService.execute(new Runnable() {
                @Override public void run() {

                    // If "data", "metadata" or "hash" is missing, the Gson call throws here and
                    // the task ends before any cache write or callback.
                    JsonArray data = res.get("data").getAsJsonArray();
                    String resultHash = res.get("metadata").getAsJsonObject().get("hash").getAsString();

                    final List<GeoRegion> output = new ArrayList<>();
                    // Output keeps the server's order: a data array of three region objects yields
                    // a three-element list in the same order.
                    for (int i = 0; i < data.size(); i++) {
                        JsonObject json = data.get(i).getAsJsonObject();
                        GeoRegion regionObj = new GeoRegionParser().parseToSingle(json);
                        output.add(regionObj);
                    }

                    // The old array is removed before the new one is stored. The response hash and
                    // the current time are then recorded alongside it.
                    UserManager2.removeGeoRegionsArray();
                    UserManager2.setGeoRegionsArray(output);
                    UserManager2.setGeoRegionsHash(resultHash);
                    UserManager2.setGeoRegionsHashTimestamp(new Date());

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

            // Non-2xx statuses other than 401 are logged with the handler name, and failure is
            // posted even when no error object could be built.
            JsonObject json = RetrofitService.getResponseErrorObject(response);
            if (json != null) {
                json.addProperty("handler","GeoRegionsResponseHandler");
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

        // Transport failures take the same log-then-failure path as HTTP errors.
        JsonObject json = RetrofitService.getResponseExceptionObject(t);
        if (json != null) {
            json.addProperty("handler","GeoRegionsResponseHandler");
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
