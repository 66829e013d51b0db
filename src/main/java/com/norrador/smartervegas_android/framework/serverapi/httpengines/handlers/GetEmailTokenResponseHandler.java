/*
 * Handles a response carrying an email token: it stores the token in UserManager2 and notifies the
 * caller on the main thread. HTTP 401 goes to unauthorized, and other 2xx responses store the
 * token and then signal success. Remaining statuses and transport failures are logged under
 * "_retrofit" with this handler's name before failure is signalled. None of the callbacks receive
 * data, so after success the token is reachable only through UserManager2.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetEmailTokenResponseHandler implements Callback<JsonObject> {

    private Action success;
    private Action failure;
    /**
     * Invoked on HTTP 401 without a null check, unlike success and failure.
     */
    private Action unauthorized;

    public GetEmailTokenResponseHandler(Action success, Action failure, Action unauthorized) {

        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {

        // Checked ahead of isSuccessful so an unauthorized response never reaches the generic
        // failure branch.
        if (response.code() == 401) {

            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override public void run() {

                    unauthorized.execute();
                }
            });

        } else if (response.isSuccessful()) {

            JsonObject res = response.body();
            // Read directly on Retrofit's callback thread. The "emailToken" field must be present
            // and a JSON primitive, otherwise Gson throws before any callback is posted.
            final String emailToken = res.get("emailToken").getAsString();

            if (emailToken != null) {
                // Stored before success is posted, so the success callback can rely on
                // UserManager2 already holding the token.
                UserManager2.setEmailToken(emailToken);
            }

            if (success != null) {

                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override public void run() {

                        success.execute();
                    }
                });
            }

        } else {

            // Builds an error description from the failed response; if one comes back it is tagged
            // and logged, and failure fires either way.
            JsonObject json = RetrofitService.getResponseErrorObject(response);
            if (json != null) {
                json.addProperty("handler","GetEmailTokenResponseHandler");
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

        // Network or conversion errors are logged the same way and also end in failure.
        JsonObject json = RetrofitService.getResponseExceptionObject(t);
        if (json != null) {
            json.addProperty("handler","GetEmailTokenResponseHandler");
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
