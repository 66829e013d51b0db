// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (com.google.android.gms:play-services-auth):
// Google sign-in is a service run by Google Play services, which the build and test machines lack.
// Nobody is ever signed in on such a device, so no account is ever made.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
