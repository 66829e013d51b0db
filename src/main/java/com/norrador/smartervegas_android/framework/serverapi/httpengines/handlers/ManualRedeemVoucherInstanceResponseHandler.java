/*
 * Routes the result of a Retrofit call with a String body to one of four caller-supplied actions,
 * each posted to the main looper. A 401 status goes to unauthorized and stops there. A 2xx status
 * goes to success and a 304 goes to failureWrongCode. Any other status, and any transport error in
 * onFailure, is logged as a "_retrofit" event tagged with this handler's name and then goes to
 * failure. The response body is never read.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManualRedeemVoucherInstanceResponseHandler implements Callback<String> {

    private Action success;
    private Action failureWrongCode;
    private Action failure;
    private Action unauthorized;

    /**
     * success, failureWrongCode and failure may each be null, and that outcome is then dropped.
     * unauthorized is executed without a null check, so it must be non-null whenever a 401 can
     * arrive.
     */
    public ManualRedeemVoucherInstanceResponseHandler(Action success, Action failureWrongCode, Action failure,
                                        Action unauthorized) {
        this.success = success;
        this.failureWrongCode = failureWrongCode;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // Checked before isSuccessful so that a 401 never reaches the error log or the failure
        // action. The return stops it from falling through to the branches below.
        if (response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }
        // isSuccessful is true only for codes 200 to 299. A 304 is therefore not caught here and
        // needs its own branch below.
        if (response.isSuccessful()) {
            if (success != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        success.execute();
                    }
                });
            }
        } else if (response.code() == 304){
            //wrong code
            if (failureWrongCode != null) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failureWrongCode.execute();
                    }
                });
            }
        } else {
            // Builds a JSON description of the failed response. When it is null only the log entry
            // is skipped, and failure still runs.
            JsonObject obj = RetrofitService.getResponseErrorObject(response);
            if (obj != null) {
                obj.addProperty("handler", "ManualRedeemVoucherInstanceResponseHandler");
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
    public void onFailure(Call<String> call, Throwable t) {
        // Retrofit calls onFailure when no HTTP response was obtained or processed, so there is no
        // status code here and only the failure action can follow.
        JsonObject obj = RetrofitService.getResponseExceptionObject(t);
        if (obj != null) {
            obj.addProperty("handler", "ManualRedeemVoucherInstanceResponseHandler");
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
