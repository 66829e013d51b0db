/*
 * Fetches a list of vouchers from a reply shaped as a "data" array plus a "metadata" object that
 * holds one shared blockHash. On a 2xx reply, Api.executorService reads blockHash once and copies
 * it into every array element before VoucherParser turns each element into a Voucher. The finished
 * list is then posted to the main looper for success. There is no unauthorized action, so a 401 is
 * logged and reported as failure like any other non-2xx status, and exceptions are handled the
 * same way.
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Vouchers2ResponseHandler implements Callback<JsonObject> {

    /**
     * The success action receives the complete list of parsed vouchers. Success and failure are
     * each skipped when null.
     */
    private TAction<List<Voucher>> success;
    private Action failure;

    public Vouchers2ResponseHandler(TAction<List<Voucher>> s, Action f) {
        this.success = s;
        this.failure = f;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // Without a 401 branch, every non-2xx reply, including a 401, reaches the else branch
        // below.
        if(response.isSuccessful()) {

            final JsonObject res = response.body();

            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    JsonArray data = res.get("data").getAsJsonArray();
                    // BlockHash is read once outside the loop and shared by all elements. For
                    // example, a reply with three vouchers gives each of them the same blockHash
                    // before parsing.
                    String blockHash = res.get("metadata").getAsJsonObject().get("blockHash").getAsString();

                    ArrayList<Voucher> output = new ArrayList<>();
                    // The elements are changed in place inside the response body. The output keeps
                    // the array's order, and an empty array produces an empty list that is still
                    // delivered.
                    for(int i = 0; i < data.size(); i++) {
                        JsonObject voucherJson = data.get(i).getAsJsonObject();
                        // add blockHash from metadata into data object for VoucherParser
                        voucherJson.addProperty("blockHash", blockHash);
                        Voucher voucher = new VoucherParser().parseToSingle(voucherJson);
                        output.add(voucher);
                    }

                    // Parsing has already run by this point, even if no success action was given.
                    if(success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(output);
                            }
                        });
                    }
                }
            });
        }else {

            // Error statuses skip the executor. The error is tagged with this handler's name and
            // logged, and then failure is posted.
            JsonObject error = RetrofitService.getResponseErrorObject(response);
            if(error != null) {
                error.addProperty("handler", "Vouchers2ResponseHandler");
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
        // Exceptions with no HTTP response are logged the same way before failure is posted.
        JsonObject error = RetrofitService.getResponseExceptionObject(t);
        if(error != null) {
            error.addProperty("handler", "Vouchers2ResponseHandler");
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
