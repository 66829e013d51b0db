/*
 * Handles the response to a token request. On success it stores a new access token in
 * UserManager2; on status 303 it clears stored sign-in credentials. The 303 branch reads an
 * errorCode from the error body and, depending on its value, removes the anonymous or phone token,
 * logs out of Facebook, or signs out of or refreshes Google, then runs failure. A successful body
 * is turned into a Token2 on Api.executorService and stored before success runs. Other error
 * statuses and transport failures are logged under "_retrofit", and every callback is posted to
 * the main looper.
 */
package com.norrador.smartervegas_android.framework.serverapi.httpengines.handlers;

import android.os.Handler;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.FacebookManager;
import com.norrador.smartervegas_android.framework.managers.GoogleManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Token2ResponseHandler implements Callback<JsonObject> {
    // region ## ....:::: Class Fields ::::....
    private Action success;
    private Action failure;
    // endregion

    public Token2ResponseHandler(Action success, Action failure) {
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        // 303 is tested before isSuccessful and is handled without the "_retrofit" logging that
        // other error statuses get; the credential clearing below runs directly in onResponse
        // rather than on the executor.
        if (response.code() == 303) {
            JsonParser parser = new JsonParser();
            JsonObject obj = null;
            try {
                // If the error body cannot be read, obj stays null, no credentials are cleared,
                // and failure is still posted.
                obj = parser.parse(response.errorBody().string()).getAsJsonObject();
            }
            catch (IOException e) {
            }

            // clear the stored credentials matching the reported error code
            if (obj != null) {
                // The error body must carry a numeric errorCode. 204999 clears the anonymous
                // token, the Facebook session and the phone token, all three; any code not listed
                // in this chain clears nothing.
                if (obj.get("errorCode").getAsInt() == 204999) {
                    UserManager2.removeAnonymousToken();
                    FacebookManager.getInstance().logout();
                    UserManager2.removePhoneToken();
                }
                else if (obj.get("errorCode").getAsInt() == 204000) {
                    UserManager2.removeAnonymousToken();
                }
                else if (obj.get("errorCode").getAsInt() == 204001 || obj.get("errorCode").getAsInt() == 204501) {
                    UserManager2.removePhoneToken();
                }
                else if (obj.get("errorCode").getAsInt() == 204002 || obj.get("errorCode").getAsInt() == 204102 || obj.get("errorCode").getAsInt() == 204502) {
                    FacebookManager.getInstance().logout();
                }
                else if (obj.get("errorCode").getAsInt() == 204003 || obj.get("errorCode").getAsInt() == 204103 || obj.get("errorCode").getAsInt() == 204503) {
                    // Google is signed out only when no current id token exists; otherwise the id
                    // token is refreshed and the Google session is kept.
                    if (GoogleManager.getInstance().getCurrentIdToken() == null) {
                        GoogleManager.getInstance().silentSignOut();
                    }
                    else {
                        GoogleManager.getInstance().refreshIdToken();
                    }
                }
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
        else {
            if (response.isSuccessful()) {
                final JsonObject res = response.body();
                Api.executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        Token2 token = new Token2();

                        token.setValue(res.get("value").getAsString());

                        token.setIdentity(res.get("identity").getAsString());

                        // The identity type is the text before the first "::" in identity, so
                        // "anonymous::abc" gives "anonymous"; an identity with no "::" becomes its
                        // own type.
                        String[] splits = res.get("identity").getAsString().split("::");
                        token.setIdentityType(splits[0]);

                        // puid is optional: it is set only when the key exists and is not JSON
                        // null, otherwise the token keeps its Token2 default.
                        if (res.has("puid") && !res.get("puid").isJsonNull()) {
                            token.setPuid(res.get("puid").getAsString());
                        }

                        // default the preferred main identity type to this token's identity type
                        UserManager2.setPreferredMainIdentityType(token.getIdentityType());

                        // Secondary identities are set only when the array has at least one entry,
                        // so an empty array leaves the token as if the key were absent.
                        if (res.has("secondaryIdentities")) {
                            JsonArray secondaryIdentities = res.get("secondaryIdentities").getAsJsonArray();
                            ArrayList<String> output = new ArrayList<>();
                            for (int i = 0; i < secondaryIdentities.size(); i++) {
                                output.add(secondaryIdentities.get(i).getAsString());
                            }
                            if (output.size() > 0)
                                token.setSecondaryIdentities(output);
                        }

                        // The token is stored before the anonymous check and before success is
                        // posted, so the success action and later readers of UserManager2 see the
                        // new token.
                        UserManager2.setAccessToken2(token);

                        // The anonymous identity is recorded only when the stored token's type is
                        // exactly "anonymous"; other identity types leave the saved anonymous
                        // identity unchanged.
                        if (UserManager2.getAccessToken2() != null &&
                                UserManager2.getAccessToken2().getIdentityType() != null &&
                                UserManager2.getAccessToken2().getIdentityType().equals("anonymous")) {
                            UserManager2.setAnonymousIdentity(UserManager2.getAccessToken2().getIdentity());
                        }

                        if (success != null) {
                            new Handler(SmarterVGApplication.getContext().getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    success.execute();
                                }
                            });
                        }
                    }
                });
            }
            else {
                JsonObject errorObject = RetrofitService.getResponseErrorObject(response);
                if (errorObject != null) {
                    errorObject.addProperty("handler", "Token2ResponseHandler");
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
    public void onFailure(Call<JsonObject> call, Throwable t) {
        JsonObject errorObject = RetrofitService.getResponseExceptionObject(t);
        if (errorObject != null) {
            errorObject.addProperty("handler", "Token2ResponseHandler");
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
