/*
 * Parses a Retrofit response whose "data" member is an array of category items into a list of
 * CategoryItem and delivers the whole list to the caller on the main thread. Parsing runs on
 * Api.executorService. The single "hash" value from "metadata" is copied as "blockHash" onto every
 * element before CategoryItemParser sees it. Non-2xx responses and transport failures are logged
 * under "_retrofit" with this handler's name and end in failure, as does any runtime exception
 * thrown while reading or parsing the body.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.parsers.CategoryItemParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryItemsFullResponseHandler implements Callback<JsonObject> {
    /**
     * Receives the complete list, in the order of the "data" array; if null, the result is
     * dropped.
     */
    private TAction<List<CategoryItem>> success;
    private Action failure;

    public CategoryItemsFullResponseHandler(TAction<List<CategoryItem>> success, Action failure) {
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
                    try {
                    JsonArray dataPart = res.get("data").getAsJsonArray();
                    // The hash is read from the metadata member "hash", not "blockHash" as in the
                    // single-item handler; it is fetched once and shared by every element.
                    String blockHash = res.get("metadata").getAsJsonObject().get("hash").getAsString();

                    // Items are collected fully before delivery, so the caller never sees a
                    // partial list; an empty "data" array reaches success as an empty list.
                    final List<CategoryItem> items = new ArrayList<>();

                    for (int i = 0; i < dataPart.size(); i++) {
                        // Throws if an element is not a JSON object, which abandons the whole list
                        // and posts failure.
                        JsonObject data = dataPart.get(i).getAsJsonObject();

                        // add metadata hash to the parsed data
                        data.addProperty("blockHash", blockHash);

                        // Example: three objects in "data" with metadata hash H give three items,
                        // each parsed with blockHash H.
                        items.add(new CategoryItemParser().parseToSingle(data));
                    }

                    if (CategoryItemsFullResponseHandler.this.success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                CategoryItemsFullResponseHandler.this.success.execute(items);
                            }
                        });
                    }
                    } catch (RuntimeException e) {
                        // Only RuntimeException is caught; Gson's wrong-type errors and the
                        // NullPointerException from a missing key or a null body are all of this
                        // kind.
                        if (failure != null) {
                            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    CategoryItemsFullResponseHandler.this.failure.execute();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Non-2xx status: logging depends on RetrofitService returning an object, and failure
            // is posted regardless.
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if (responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "CategoryItemsFullResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }

            if (failure != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CategoryItemsFullResponseHandler.this.failure.execute();
                    }
                });
            }
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable e) {
        // Reached when Retrofit got no response at all; it is logged with this handler's tag, then
        // failure is posted on the main looper.
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if (responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "CategoryItemsFullResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }

        if (failure != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CategoryItemsFullResponseHandler.this.failure.execute();
                }
            });
        }
    }
}
