/*
 * Holds a Google Sign-In client that requests an ID token and email, shared through a lazily
 * created instance. Callers use it to read the last signed-in account's ID token, to sign out and
 * revoke access, or to start a silent sign-in.
 */
package com.norrador.smartervegas_android.framework.managers;

import android.app.Activity;

import com.norrador.smartervegas_android.SmarterVGApplication;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class GoogleManager {
    public static final int RC_SIGN_IN = 9001;
    private static volatile GoogleManager instance;
    private GoogleSignInClient mGoogleSignInClient;

    public GoogleManager() {
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        this.mGoogleSignInClient = GoogleSignIn.getClient(SmarterVGApplication.getContext(),googleSignInOptions);
    }

    /**
     * Returns null when no account is signed in. The token can also be null if the account carries
     * none.
     */
    public String getCurrentIdToken() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(SmarterVGApplication.getContext());
        String idToken = null;
        if (account != null) {
            idToken = account.getIdToken();
        }
        return idToken;
    }


    public GoogleSignInClient getGoogleSignInClient() {
        return this.mGoogleSignInClient;
    }

    /**
     * Builds a new client on every call, bound to the given activity, that requests email but no
     * ID token.
     */
    public GoogleSignInClient getGoogleSignInClient(Activity activity) {
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(activity,googleSignInOptions);
    }

    /**
     * Both calls are started without waiting for each other's result.
     */
    public void silentSignOut() {
        this.getGoogleSignInClient().signOut();
        this.getGoogleSignInClient().revokeAccess();
    }

    /**
     * The returned task is not observed, so getCurrentIdToken sees a new token only after the task
     * completes.
     */
    public void refreshIdToken() {
        this.getGoogleSignInClient().silentSignIn();
    }

    public static GoogleManager getInstance() {
        if (instance == null) {
            synchronized (GoogleManager.class) {
                if (instance == null) {
                    instance = new GoogleManager();
                }
            }
        }
        return instance;
    }
}
