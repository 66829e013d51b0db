/*
 * First step of a two-request chain. The body of the contacts response, a JSON array of statuses,
 * is passed to a contact-locations request. That request's ContactLocationsResponseHandler
 * receives the same metadata and callbacks. The second request needs the stored access token, sent
 * with the X-SV-Token2 prefix. A 401 answer goes to the unauthorized callback; other error
 * responses and network failures are logged and report failure, both through the main looper.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsResponseHandler implements Callback<JsonArray> {
    private HashMap<String, SVUser> contactsMeta;
    private TAction<List<SVUser>> success;
    private Action failure;
    /**
     * Runs for HTTP 401 only, without any logging.
     */
    private Action unauthorized;

    public ContactsResponseHandler(HashMap<String, SVUser> contactsMeta, TAction<List<SVUser>> success, Action failure, Action unauthorized) {
        this.contactsMeta = contactsMeta;
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
        if (response.isSuccessful()) {
            // Without an access token, skip the location request.
            if (UserManager2.getAccessToken2() == null) {
                failure.execute();
                return;
            }

            JsonArray contacts = response.body();

            // The value is the literal X-SV-Token2, a space, then the stored token value.
            String accessToken = "X-SV-Token2 " + UserManager2.getAccessToken2().getValue();

            Call<JsonArray> locationCall = RetrofitService.getInstance().api.contactLocations(accessToken);
            // success is called later by the locations handler, not here; this handler's work ends
            // once the second call is queued.
            locationCall.enqueue(new ContactLocationsResponseHandler(contactsMeta, contacts, success, failure));
        }
        else {
            // A 401 is handled apart from other errors: unauthorized runs instead of failure, and
            // nothing is logged.
            if (response.code() == 401) {
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        unauthorized.execute();
                    }
                });
            }
            else {
                JsonObject errorObject = RetrofitService.getResponseErrorObject(response);
                if (errorObject != null) {
                    errorObject.addProperty("handler", "ContactsResponseHandler");
                    Logger.defaultInstance().logEvent("_retrofit", errorObject);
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
    }

    @Override
    public void onFailure(Call<JsonArray> call, Throwable t) {
        // A network failure of the first request means the locations request is never made.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);
        if (errorObject != null) {
            errorObject.addProperty("handler", "ContactsResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", errorObject);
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
