/*
 * Fetches one voucher from a reply shaped as a "data" object plus a "metadata" object that holds
 * blockHash. On a 2xx reply, Api.executorService merges blockHash into the data object, parses it
 * with VoucherParser and posts the Voucher to the main looper for success. This handler has no
 * unauthorized action, so a 401 is treated like any other non-2xx status: it is logged under the
 * handler's name and failure is posted. Exceptions follow the same logging and failure path.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.parsers.VoucherParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoucherResponseHandler implements Callback<JsonObject> {

    /**
     * Only success and failure exist here, and each is skipped when it is null.
     */
    private TAction<Voucher> success;
    private Action failure;

    public VoucherResponseHandler(TAction<Voucher> s, Action f) {
        this.success = s;
        this.failure = f;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Because there is no 401 branch, any non-2xx reply, including a 401, falls into the else
        // branch below.
        if(response.isSuccessful()) {

            final JsonObject res = response.body();

            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The task reads res.data as an object, and its addProperty call changes that
                    // same object inside the response body instead of a copy.
                    JsonObject data = res.get("data").getAsJsonObject();
                    // add blockHash from metadata into data object for VoucherParser
                    data.addProperty("blockHash", res.get("metadata").getAsJsonObject().get("blockHash").getAsString());

                    Voucher item = new VoucherParser().parseToSingle(data);

                    // Parsing runs before this check, so it happens even when success is null.
                    if(success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(item);
                            }
                        });
                    }
                }
            });
        }else {

            // The error object, when present, is tagged with this handler's name before the
            // "_retrofit" event is logged. Failure is posted after that.
            JsonObject error = RetrofitService.getResponseErrorObject(response);
            if(error != null) {
                error.addProperty("handler", "VoucherResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", error);
            }

            if(failure != null) {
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
        // Exceptions with no HTTP response take the same logging and failure path as error
        // statuses.
        JsonObject error = RetrofitService.getResponseExceptionObject(t);
        if(error != null) {
            error.addProperty("handler", "VoucherResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", error);
        }

        if(failure != null) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }
}
