/*
 * Fetches voucher unlocking regions and passes the raw JSON objects straight to the caller without
 * parsing. A 401 goes to the unauthorized action. Any other 2xx reply posts its body list to
 * success on the main looper. Other statuses are logged under this handler's name and then posted
 * to failure, and exceptions take the same path. There is no model conversion, so nothing is
 * queued on Api.executorService.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoucherUnlockingRegionsResponseHandler implements Callback<List<JsonObject>> {

    /**
     * The success action receives the body list exactly as Retrofit deserialized it. Success and
     * failure may be null, while unauthorized is called without a check.
     */
    private TAction<List<JsonObject>> success;
    private Action failure;
    private Action unauthorized;

    public VoucherUnlockingRegionsResponseHandler(TAction<List<JsonObject>> s, Action f, Action unauth) {
        this.success = s;
        this.failure = f;
        this.unauthorized = unauth;
    }

    @Override
    public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
        // The early return on a 401 keeps that reply out of the error log and the failure action.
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

            // The list is not copied or parsed. A 2xx reply with an empty body, such as a 204,
            // gives a null list, and that null reaches success as it is.
            final List<JsonObject> res = response.body();

            // There is no heavy work, so the list goes straight to the main looper without a stop
            // on a background executor.
            if(success != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        success.execute(res);
                    }
                });
            }
        }else {

            // For any non-2xx status other than 401, the error is tagged and logged first, and
            // then failure is posted.
            JsonObject error = RetrofitService.getResponseErrorObject(response);
            if(error != null) {
                error.addProperty("handler", "VoucherUnlockingRegionsResponseHandler");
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
        // Exceptions with no response are logged under this handler's name and then reported as
        // failure.
        JsonObject error = RetrofitService.getResponseExceptionObject(t);
        if(error != null) {
            error.addProperty("handler", "VoucherUnlockingRegionsResponseHandler");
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
