/*
 * Fetches a list of voucher instances, parses each element off the main thread and delivers the
 * list on the main thread. After a 401 is sent to unauthorized, a 2xx body is handed to
 * Api.executorService. There, every JSON object is parsed with a fresh VoucherInstanceParser into
 * an ArrayList, which is then posted to the main looper for success. Non-2xx statuses and
 * exceptions are logged under this handler's name and then posted to failure. The three actions
 * are set once in the constructor and shared by both callbacks.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.parsers.VoucherInstanceParser;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoucherInstancesResponseHandler implements Callback<List<JsonObject>> {

    /**
     * The success action receives the whole parsed list at once, never one item at a time. Success
     * and failure may be null, but unauthorized must not be null if a 401 can arrive.
     */
    private TAction<List<VoucherInstance>> success;
    private Action failure;
    private Action unauthorized;

    public VoucherInstancesResponseHandler(TAction<List<VoucherInstance>> s, Action f, Action unauth) {
        this.success = s;
        this.failure = f;
        this.unauthorized = unauth;
    }

    @Override
    public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
        // Without this early return, a 401 would also be logged and reported as failure in the
        // else branch.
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

            // The list is captured as final so the executor task can read it after onResponse
            // returns.
            final List<JsonObject> res = response.body();

            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The output keeps the server's order, because element i is parsed and
                    // appended on pass i. An empty array still completes, and success receives an
                    // empty list.
                    ArrayList<VoucherInstance> output = new ArrayList<>();
                    for(int i = 0; i < res.size(); i++) {
                        JsonObject instanceJson = res.get(i).getAsJsonObject();
                        // A new parser is created for each element, so no parser state carries
                        // from one voucher instance to the next.
                        VoucherInstance instance = new VoucherInstanceParser().parseToSingle(instanceJson);
                        output.add(instance);
                    }

                    // Parsing has already finished by this point, so a missing success action only
                    // skips the delivery step.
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

            // Error replies never reach the executor. They are logged and failure is queued
            // straight away.
            JsonObject error = RetrofitService.getResponseErrorObject(response);
            if(error != null) {
                error.addProperty("handler", "VoucherInstancesResponseHandler");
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
        // Exceptions with no response are tagged and logged like error statuses before failure is
        // queued.
        JsonObject error = RetrofitService.getResponseExceptionObject(t);
        if(error != null) {
            error.addProperty("handler", "VoucherInstancesResponseHandler");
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
