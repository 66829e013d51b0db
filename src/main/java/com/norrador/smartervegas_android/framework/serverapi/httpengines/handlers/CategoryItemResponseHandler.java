/*
 * Turns a Retrofit JSON response for one category item into a CategoryItem and hands it to the
 * caller's success or failure callback on the main thread. For a successful response, onResponse
 * moves parsing to Api.executorService: it takes the "data" object, stamps the metadata block hash
 * onto it and passes it to CategoryItemParser. Unsuccessful responses and transport failures are
 * logged through Logger under "_retrofit", tagged with this handler's name. Either callback may be
 * null, in which case that outcome is dropped.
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
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryItemResponseHandler implements Callback<JsonObject> {
    /**
     * Runs on the main looper with the parsed item; if null, a successful parse has no visible
     * effect.
     */
    private TAction<CategoryItem> success;
    /**
     * Runs on the main looper for HTTP errors, transport failures and parse exceptions alike, so
     * the caller cannot tell these cases apart.
     */
    private Action failure;

    public CategoryItemResponseHandler(TAction<CategoryItem> success, Action failure) {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (response.isSuccessful()) {
            // Declared final so the background task can read it; an empty successful body leaves
            // res null, the first res.get in the task then throws, and the catch posts failure.
            final JsonObject res = response.body();

            // Parsing is moved off the thread Retrofit calls back on; any exception thrown while
            // parsing is reported through failure.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    final CategoryItem item;
                    try {
                        // Assumes a body with an object under "data" and "metadata"; a missing key
                        // is caught below and reported through failure.
                        JsonObject data = res.get("data").getAsJsonObject();

                        // add metadata hash to the parsed data
                        data.addProperty("blockHash", res.get("metadata").getAsJsonObject().get("blockHash").getAsString());

                        // addProperty replaces any "blockHash" member already in data, and it
                        // changes the object inside the response body itself, so the parser always
                        // sees the metadata value.
                        item = new CategoryItemParser().parseToSingle(data);
                    } catch (Exception e) {
                        // Catching Exception covers Gson's IllegalStateException when a member has
                        // the wrong JSON type, and the NullPointerException when a key is absent.
                        if (CategoryItemResponseHandler.this.failure != null) {
                            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    CategoryItemResponseHandler.this.failure.execute();
                                }
                            });
                        }
                        // The return stops success from also being posted, so a parse error yields
                        // failure alone.
                        return;
                    }

                    if (CategoryItemResponseHandler.this.success != null) {
                        // Posting through a Handler bound to the main looper moves the callback
                        // off the executor thread, so callers may touch UI state inside it.
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                CategoryItemResponseHandler.this.success.execute(item);
                            }
                        });
                    }
                }
            });
        } else {
            // Non-2xx status: details are logged only when RetrofitService builds an error object,
            // but failure is posted either way.
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if (responseErrorObject != null) {
                responseErrorObject.addProperty("handler", "CategoryItemResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }

            if (failure != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CategoryItemResponseHandler.this.failure.execute();
                    }
                });
            }
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable e) {
        // Retrofit calls this when no response was produced, such as on a network error or a
        // conversion exception; it is logged like an HTTP error, then failure is posted.
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if (responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "CategoryItemResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }

        if (failure != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CategoryItemResponseHandler.this.failure.execute();
                }
            });
        }
    }
}
