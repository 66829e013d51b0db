/*
 * Sign-in screen offering four routes. Facebook runs through FacebookManager, which calls back
 * into showSpinner, loggedIn or loginFailed. Google, phone and e-mail start other screens, whose
 * results come back to onActivityResult and lead into relogin, which drops the access token and
 * runs login2. Both paths end in loggedIn, which logs a "login" event, sets RESULT_OK and closes
 * the screen with its slide-down animation.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.gson.JsonObject;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.FacebookCallbackActivity;
import com.norrador.smartervegas_android.framework.managers.FacebookManager;
import com.norrador.smartervegas_android.framework.managers.GoogleManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;

/**
 * Sign-in chooser (request 26354): Facebook, Google, phone or e-mail. Answers RESULT_OK once the chosen identity is
 * logged in, i.e. it replaced the access token and login2 finished; closing it answers RESULT_CANCELED.
 * Extras: "subtitle" (why signing in is needed), "sourceActivity" (the login event's source).
 */
public class LoginActivity extends BaseSVGActivity implements FacebookCallbackActivity {

    /**
     * MainActivity starts this screen with this code and, on RESULT_OK, asks about transferring
     * voucher instances.
     */
    public static final int REQUEST_CODE = 26354;
    /**
     * Also used by MainActivity to recognise results of the e-mail registration screen it starts
     * itself.
     */
    public static final int EMAIL_REG_REQUEST_CODE = 21801;

    /**
     * Set by FacebookManager through setFacebookCallbackManager; results with request codes not
     * handled in the switch are passed to it.
     */
    private CallbackManager callbackManager;
    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        setContentView(R.layout.activity_login);

        JsonObject meta = new JsonObject();
        meta.addProperty("name", "Login");
        Logger.defaultInstance().logEvent("view", meta);

        // Reads the extra twice and falls back to "Login" as the source recorded in the login
        // event.
        source = getIntent().getStringExtra("sourceActivity") != null ? getIntent().getStringExtra("sourceActivity") : "Login";
        String subtitle = getIntent().getStringExtra("subtitle");
        TextView subtitleView = findViewById(R.id.login_act_subtitle);
        subtitleView.setText(subtitle);
        // Without a subtitle extra the view is removed from the layout instead of showing empty
        // text.
        subtitleView.setVisibility(subtitle != null ? View.VISIBLE : View.GONE);

        findViewById(R.id.login_act_close_btn).setOnClickListener(v -> dismiss());
        // FacebookManager runs the started action after the platform login and the success action after login2.
        findViewById(R.id.login_act_facebook_btn).setOnClickListener(v -> FacebookManager.getInstance().login(this,
                () -> runOnUiThread(() -> showSpinner(true)), () -> loggedIn("Facebook"), () -> { }, () -> runOnUiThread(this::loginFailed)));
        // The result comes back under GoogleManager.RC_SIGN_IN and is checked in onActivityResult.
        findViewById(R.id.login_act_google_btn).setOnClickListener(v ->
                startActivityForResult(GoogleManager.getInstance().getGoogleSignInClient().getSignInIntent(), GoogleManager.RC_SIGN_IN));
        findViewById(R.id.login_act_phone_btn).setOnClickListener(v ->
                startActivityForResult(new Intent(this, PhoneRegActivity.class), PhoneRegActivity.VERIFY_PHONE_REQUEST));
        findViewById(R.id.login_act_email_btn).setOnClickListener(v ->
                startActivityForResult(new Intent(this, EmailRegActivity.class), EMAIL_REG_REQUEST_CODE));
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; dismiss then sets the slide-down exit animation.
        super.onBackPressed();
        dismiss();
    }

    /**
     * overridePendingTransition has to follow finish to set the exit animation. Unless loggedIn
     * set RESULT_OK first, the caller receives RESULT_CANCELED.
     */
    private void dismiss() {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

    @Override
    public void setFacebookCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PhoneRegActivity.VERIFY_PHONE_REQUEST:
                if (resultCode == RESULT_OK) relogin("Phone");
                break;
            case EMAIL_REG_REQUEST_CODE:
                if (resultCode == RESULT_OK) relogin("Email");
                break;
            case GoogleManager.RC_SIGN_IN:
                // The result code is not checked here; only a signed-in account leads to relogin.
                if (getSignedInAccount(data) != null) relogin("Google");
                break;
            default:
                // Facebook login results arrive under the SDK's own request codes and land here.
                if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /** The Google account of a sign-in result; null when it was cancelled or failed. */
    static GoogleSignInAccount getSignedInAccount(Intent data) {
        try {
            return GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
        } catch (ApiException e) {
            return null;
        }
    }

    /** The registration screen stored the new identity's token: the access token is dropped and login2 uses it. */
    private void relogin(final String type) {
        // The spinner hides the buttons while login2 runs, so no second route can be started
        // meanwhile.
        showSpinner(true);
        UserManager2.removeAccessToken2();
        // login2 completes on a thread not shown here; loggedIn switches to the UI thread itself.
        UserManager2.login2(() -> loggedIn(type));
    }

    private void loggedIn(final String type) {
        // Called from login2 and FacebookManager callbacks, which may not be on the main thread.
        runOnUiThread(() -> {
            JsonObject attr = new JsonObject();
            attr.addProperty("type", type);
            attr.addProperty("source", source);
            Logger.defaultInstance().logEvent("login", attr, true);
            // Set before dismiss so that the result is already in place when the activity
            // finishes.
            setResult(RESULT_OK);
            dismiss();
        });
    }

    private void loginFailed() {
        // The buttons come back so the user can retry with any route.
        showSpinner(false);
        new CustomDialog(this).setTitle("Sign-in failed").setMessage("Please try again").setLeftButton("OK", null).show();
    }

    private void showSpinner(boolean show) {
        findViewById(R.id.login_act_spinner).setVisibility(show ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift while
        // the spinner shows.
        findViewById(R.id.login_act_buttons).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }
}
