/*
 * Wraps Facebook login and the friends Graph call behind a lazily created singleton. login creates
 * a CallbackManager and hands it to the activity, which must forward its activity results to it.
 * It then registers a result callback and starts the read-permission login only when no Facebook
 * token exists. On success the callback either logs straight in through UserManager2 or first
 * links the Facebook token to the current identity. getFriends fetches /me/friends asynchronously
 * and reports either the data array or a failure.
 */
package com.norrador.smartervegas_android.framework.managers;

import android.app.Activity;
import android.os.Bundle;

import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.FacebookCallbackActivity;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class FacebookManager {

    private static volatile FacebookManager instance;

    /**
     * True when the Facebook SDK holds any current access token; this method does not check
     * expiry.
     */
    public Boolean hasAccessToken() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * parent must also be an Activity, since it is cast when login starts. If a Facebook token
     * already exists, this call starts no login, so this call itself triggers none of the
     * callbacks.
     */
    public CallbackManager login(FacebookCallbackActivity parent, final Action loginStarted, Action success, Action cancelled, Action failure) {
        final Action success1 = success;
        final Action failure1 = failure;
        final Action cancelled1 = cancelled;
        CallbackManager callbackManager = CallbackManager.Factory.create();

        parent.setFacebookCallbackManager(callbackManager);
        final List<String> permissionNeeds = Arrays.asList("public_profile", "email");
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        loginStarted.execute();

                        Action onSuccessU = new Action() {
                            @Override
                            public void execute() {
                                // The stored app token is cleared before login2 runs. success
                                // fires only from login2's callback, and this path has no failure
                                // branch.
                                UserManager2.removeAccessToken2();
                                UserManager2.login2(new Action() {
                                    @Override
                                    public void execute() {
                                        success1.execute();
                                    }
                                });
                            }
                        };

                        // An anonymous current identity has nothing to merge, so it goes straight
                        // to a fresh login. Any other identity first registers the Facebook token
                        // as a secondary identity. onSuccessU is passed as both the success and
                        // the failure callback, so login proceeds whatever the merge result.
                        boolean onSuccessSkipUserMerge = false;
                        if (UserManager2.getAccessToken2().getIdentityType().equals("anonymous")) {
                            onSuccessSkipUserMerge = true;
                            onSuccessU.execute();
                        }
                        if (!onSuccessSkipUserMerge) {
                            UserManager2.registerSecondaryIdentity("facebook", AccessToken.getCurrentAccessToken().getToken(), onSuccessU, onSuccessU);
                        }
                    }

                    @Override
                    public void onCancel() {
                        cancelled1.execute();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        failure1.execute();
                    }
                });

        if (!hasAccessToken()) {
            LoginManager.getInstance().logInWithReadPermissions((Activity)parent, permissionNeeds);
        }
        return callbackManager;
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Does nothing when there is no Facebook token, so neither callback fires in that case. Either
     * callback may be null.
     */
    public void getFriends(final TAction<JSONArray> success, final Action failure) {
        if (AccessToken.getCurrentAccessToken() != null) {
            Bundle parameters = new Bundle();
            parameters.putString("fields", "picture,id,first_name,last_name");
            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/friends",
                    parameters,
                    HttpMethod.GET,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // The do/while(true) body runs once. Each break acts as an early
                            // return, so at most one of failure or success is reached.
                            do {
                                if (response.getError() != null) {
                                    if (failure != null) {
                                        failure.execute();
                                    }
                                    break;
                                }

                                JSONArray jsonArray = new JSONArray();

                                try {
                                    // A missing response body or a missing data key throws here,
                                    // and that is reported as failure.
                                    jsonArray = response.getJSONObject().getJSONArray("data");
                                } catch (Exception e) {
                                    if (failure != null) {
                                        failure.execute();
                                    }
                                    break;
                                }

                                if (success != null) {
                                    success.execute(jsonArray);
                                }
                                break;
                            } while (true);
                        }
                    }
            );
            request.executeAsync();
        }
    }

    /**
     * Double-checked locking: the volatile field makes the published instance visible to other
     * threads.
     */
    public static FacebookManager getInstance() {
        if (instance == null) {
            synchronized (FacebookManager.class) {
                if (instance == null) {
                    instance = new FacebookManager();
                }
            }
        }
        return instance;
    }
}
