/*
 * Adapts a Retrofit callback that receives a Gson JsonArray into two plain callbacks, one of which
 * takes an org.json JSONArray. On a 2xx response the body is written back out as text and parsed
 * into a JSONArray. A non-2xx response or a transport failure is logged under the "_retrofit"
 * event, tagged with this handler's name. Each caller callback is posted to the application's main
 * looper, so it runs on the UI thread whatever thread Retrofit delivers on, and either callback
 * may be null to skip notification.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GeoJsonFeaturesResponseHandler implements Callback<JsonArray> {

    /**
     * Receives the converted array; if null, a successful response is parsed and then dropped
     * without notifying anyone.
     */
    private TAction<JSONArray> success;
    private Action failure;

    public GeoJsonFeaturesResponseHandler(TAction<JSONArray> success, Action failure) {

        this.success = success;
        this.failure = failure;
    }

    @Override public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {

        if (response.isSuccessful()) {

            JsonArray res = response.body();
            JSONArray resArr = null;
            try {

                // Serializing the Gson tree to text and reparsing it bridges to org.json, the type
                // the success callback expects.
                resArr = new JSONArray(res.toString());

            } catch (JSONException e) {

                // On a parse error resArr stays null, and success is still posted below with that
                // null value.
                e.printStackTrace();
            }

            if (success != null) {

                // Copies the result into an effectively final local so the anonymous Runnable can
                // capture it.
                JSONArray finalResArr = resArr;
                new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override public void run() {

                        success.execute(finalResArr);
                    }
                });
            }

        } else {
            // The error object built from the response may be null, in which case nothing is
            // logged but failure still fires.
            JsonObject json = RetrofitService.getResponseErrorObject(response);
            if (json != null) {
                json.addProperty("handler","GeoJsonFeaturesResponseHandler");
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

    @Override public void onFailure(Call<JsonArray> call, Throwable t) {


        // Covers network or conversion errors rather than HTTP error statuses; they are logged in
        // the same format with the handler name added.
        JsonObject json = RetrofitService.getResponseExceptionObject(t);
        if (json != null) {
            json.addProperty("handler","GeoJsonFeaturesResponseHandler");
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
