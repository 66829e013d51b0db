/*
 * Handles the reply to a voucher-claim request and routes it to one of four callbacks. A 401 goes
 * to unauthorized. A 2xx body is parsed into a VoucherInstance on Api.executorService. A 403 error
 * body is read as a list of ineligibility reason strings. Any other status and any transport
 * failure are logged and reported as failure. The order of the checks matters: 401 is tested
 * before isSuccessful, and 403 is only reached for non-2xx replies. Every callback is posted to
 * the main looper.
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
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateClaimedVoucherInstanceResponseHandler implements Callback<JsonObject> {
    private TAction<VoucherInstance> success;
    private TAction<List<String>> ineligible;
    private Action failure;
    private Action unauthorized;

    public CreateClaimedVoucherInstanceResponseHandler(TAction<VoucherInstance> success, TAction<List<String>> ineligible, Action failure, Action unauthorized) {
        this.success = success;
        this.ineligible = ineligible;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // The unauthorized callback must be non-null, because it is invoked here without the null
        // check the other callbacks get.
        if (response.code() == 401) {
            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });
            return;
        }
        else if (response.isSuccessful()) {
            final JsonObject res = response.body();
            int eResponse = response.code();

            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The whole body is handed to VoucherInstanceParser. No envelope is unwrapped
                    // here, unlike the coupon handler.
                    final VoucherInstance item = new VoucherInstanceParser().parseToSingle(res);

                    if (success != null) {
                        new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute(item);
                            }
                        });
                    }
                }
            });
        }
        else if (response.code() == 403) {
            try {
                // The 403 payload is read from errorBody(), because Retrofit leaves body() null
                // for non-2xx replies. string() consumes that stream, so it can only be read once
                // here. Read errors, malformed JSON and a non-object body all land in the catch
                // below and become failure.
                final JsonObject res = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
                final List<String> reasons = new ArrayList<>();
                final JsonArray reasons_raw = res.getAsJsonArray("ineligibleReasons");
                // A missing array is turned into an exception so that it takes the same failure
                // path as an unreadable body instead of reporting an empty reason list. For
                // example, {"ineligibleReasons":["a","b"]} yields ["a","b"], while {} yields
                // failure.
                if (reasons_raw == null) {
                    throw new IllegalStateException("ineligibleReasons missing");
                }
                // The try/catch covers only the reading and lookup above. Anything thrown while
                // converting elements on the executor thread never reaches the catch, so no
                // callback fires in that case.
                Api.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < reasons_raw.size(); i++) {
                            reasons.add(reasons_raw.get(i).getAsString());
                        }

                        if (ineligible != null) {
                            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ineligible.execute(reasons);
                                }
                            });
                        }
                    }
                });
            }
            catch (Exception ex) {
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
        else {
            // Every status other than 401, 2xx and 403 ends here.
            JsonObject errObj = RetrofitService.getResponseErrorObject(response);
            if (errObj != null) {
                errObj.addProperty("handler", "CreateClaimedVoucherInstanceResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", errObj);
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
    public void onFailure(Call<JsonObject> call, Throwable t) {
        // Network or conversion exceptions are logged with this handler's name before failure is
        // posted.
        JsonObject extraObj = RetrofitService.getResponseExceptionObject(t);
        if (extraObj != null) {
            extraObj.addProperty("handler", "CreateClaimedVoucherInstanceResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", extraObj);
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
