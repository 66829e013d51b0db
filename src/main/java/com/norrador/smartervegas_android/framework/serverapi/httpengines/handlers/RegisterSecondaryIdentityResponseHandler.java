/*
 * Handles the reply to a secondary identity registration, with an extra 303 branch ahead of the
 * usual 401, 2xx and error handling. For a 303 it parses the error body as JSON and, depending on
 * its errorCode, clears the stored phone token through UserManager2 or calls FacebookManager's
 * logout. It then posts failure without logging. A 401 posts unauthorized, and a 2xx reply posts
 * success after a hop through Api.executorService. Other statuses log the parsed error before
 * posting failure, and every callback reaches the caller as a post to the main looper.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.FacebookManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterSecondaryIdentityResponseHandler implements Callback<JsonObject> {

    private Action success;
    private Action failure;
    private Action unauthorized;

    public RegisterSecondaryIdentityResponseHandler(Action success, Action failure, Action unauthorized) {
        this.success = success;
        this.failure = failure;
        this.unauthorized = unauthorized;
    }

    @Override
    public void onResponse(Call<JsonObject> call, final Response<JsonObject> response) {

        // A 303 is not a 2xx status, so this branch must run before isSuccessful and return early;
        // otherwise it would take the generic logged-error path and the stored-token cleanup below
        // would be skipped.
        if(response.code() == 303) {

            // Parse error body
            JsonObject error = null;
            try {
                // errorBody().string() reads the raw body; a read error, malformed JSON or a
                // non-object root is caught and leaves error null, which skips the token handling
                // but still posts failure.
                error = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
            } catch (IOException | RuntimeException e) {
            }

            if (error != null) {
                // UPDATE STORED TOKENS IF NON CREDENTIAL ERROR
                // Act on token error codes
                if (error.get("errorCode").getAsInt() != 205999) {

                    // For example, errorCode 205101 matches this first group, so only the phone
                    // token is removed and the logout branch is not tried.
                    if(error.get("errorCode").getAsInt() == 205001 || error.get("errorCode").getAsInt() == 205101
                        || error.get("errorCode").getAsInt() == 205201) {
                        // Remove token
                        UserManager2.removePhoneToken();

                    } else if(error.get("errorCode").getAsInt() == 205002 || error.get("errorCode").getAsInt() == 205102
                            || error.get("errorCode").getAsInt() == 205202) {
                        // Log out of Facebook
                        FacebookManager.getInstance().logout();
                    }
                }
            }


            // Null checks
            if (failure != null) {
                // Failure is posted both when the body parsed and when it did not, and this 303
                // path writes nothing to the Logger.
                new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failure.execute();
                    }
                });
            }

            return;
        }


        if (response.code() == 401) {
            new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    unauthorized.execute();
                }
            });

            return;
        }


        // Successful request
        if (response.isSuccessful()) {

            // No body is read on success; the executor hop only defers the main-looper post of
            // success.
            Api.executorService.execute(new Runnable() {
                @Override
                public void run() {

                    // Null checks
                    if (success != null) {
                        new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                success.execute();
                            }
                        });
                    }
                }
            });

        } else {

            // Server failed to fulfill the request or we have invalid input
            JsonObject responseErrorObject = RetrofitService.getResponseErrorObject(response);
            if (responseErrorObject != null) {
                // Uses the same "_retrofit" event as the exception path in onFailure; the handler
                // property tells this class's entries apart.
                responseErrorObject.addProperty("handler", "RegisterSecondaryIdentityResponseHandler");
                Logger.defaultInstance().logEvent("_retrofit", responseErrorObject);
            }

            // Call failure handler if present
            if (failure != null) {
                new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        failure.execute();
                    }
                });
            }
        }


    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable e) {
        // Request failed
        JsonObject responseExceptionObject = RetrofitService.getResponseExceptionObject(e);
        if (responseExceptionObject != null) {
            responseExceptionObject.addProperty("handler", "RegisterSecondaryIdentityResponseHandler");
            Logger.defaultInstance().logEvent("_retrofit", responseExceptionObject);
        }

        // Call failure handler if present
        if (failure != null) {
            new android.os.Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    failure.execute();
                }
            });
        }
    }
}
