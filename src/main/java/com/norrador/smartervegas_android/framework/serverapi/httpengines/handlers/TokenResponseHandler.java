/*
 * Logs failed token requests and transport errors under the "_retrofit" event, tagged with this
 * handler's name, and then runs the failure action. Unlike the other handlers, it calls failure
 * directly on whichever thread Retrofit delivers the callback on, with no post to the main looper.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.Token;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TokenResponseHandler implements Callback<JsonObject> {
    // region ## ....:::: Class Fields ::::....
    private TAction<Token> success;
    private Action failure;
    // endregion

    public TokenResponseHandler(TAction<Token> success, Action failure) {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (response.isSuccessful()) {
            JsonObject res = response.body();
        }
        else {
            // The error object may be null, in which case nothing is logged but failure still runs
            // if set.
            JsonObject errorObject = RetrofitService.getResponseErrorObject(response);
            if (errorObject != null) {
                errorObject.addProperty("handler", "TokenResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", errorObject);
            }
            if (failure != null) {
                failure.execute();
            }
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        // A throwable means no HTTP response arrived; it is logged the same way as an error
        // status.
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);
        if (errorObject != null) {
            errorObject.addProperty("handler", "TokenResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", errorObject);
        }
        if (failure != null) {
            failure.execute();
        }
    }
}
