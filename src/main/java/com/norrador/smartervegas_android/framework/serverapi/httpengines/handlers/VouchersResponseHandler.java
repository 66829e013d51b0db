/*
 * Turns the response of the vouchers request into a list of Voucher objects and hands the outcome
 * to one of three actions. A 401 posts only the unauthorized action. A successful response has
 * each JSON element parsed on Api.executorService, and the list is then posted to the main looper.
 * Any other status code, and any transport error reaching onFailure, is logged as a "_retrofit"
 * event tagged with this handler's name before the failure action is posted. Every action is
 * posted through a new Handler on the main looper, so callers may touch views in them.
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

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback for the plain array of vouchers of GET v2/users/vouchers/5. Each element
 * carries its own blockHash. Parsing runs on the Api executor; the list is delivered on the main
 * looper.
 */
public class VouchersResponseHandler implements Callback<List<JsonObject>> {

    /**
     * May be null; the body is then still parsed, but the result is dropped.
     */
    private TAction<List<Voucher>> success;
    private Action failure;
    /**
     * Unlike the other two actions, this one is executed without a null check.
     */
    private Action unauthorized;

    public VouchersResponseHandler(TAction<List<Voucher>> s, Action f, Action unauth) {
        this.success = s;
        this.failure = f;
        this.unauthorized = unauth;
    }

    @Override
    public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
        // Tested before isSuccessful so that an expired session skips the error logging and the
        // failure action and goes only to the unauthorized path.
        if(response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }

        if(response.isSuccessful()) {

            // Captured as final so the executor task can read it after this callback has returned.
            final List<JsonObject> res = response.body();

            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // An empty list still calls success. A null body throws on the executor, and
                    // neither action runs.
                    ArrayList<Voucher> output = new ArrayList<>();
                    for(int i = 0; i < res.size(); i++) {
                        // A fresh parser is used for each element, and output keeps the order of
                        // the response: output index i comes from res index i.
                        Voucher voucher = new VoucherParser().parseToSingle(res.get(i).getAsJsonObject());
                        output.add(voucher);
                    }

                    // Checked only after parsing, so a null success action still costs the full
                    // parse.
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

            // A null error object only skips the log; the failure action below still runs.
            JsonObject error = RetrofitService.getResponseErrorObject(response);
            if(error != null) {
                error.addProperty("handler", "VouchersResponseHandler");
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
    public void onFailure(Call<List<JsonObject>> call, Throwable t) {
        // Retrofit calls this when no HTTP response was obtained, for example a network error, or
        // when the body could not be converted to a JSON array.
        JsonObject error = RetrofitService.getResponseExceptionObject(t);
        if(error != null) {
            error.addProperty("handler", "VouchersResponseHandler");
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
