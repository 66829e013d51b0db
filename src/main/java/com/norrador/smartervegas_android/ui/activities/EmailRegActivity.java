/*
 * Hosts the email sign-in, registration, forgot-password and change-password screens as fragments
 * in one container, setting a matching toolbar title for each. On a first start, onCreate shows
 * the fragment named by the "Fragment" intent extra, or sign-in when there is none. The fragments
 * share an email and a password through the activity's getters and setters. These two values are
 * saved and restored with the instance state so they survive recreation. addFragment swaps the
 * fragment, with a chosen animation and an optional back stack entry.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.ui.fragments.email_reg.EmailRegForgotPasswordFragment;
import com.norrador.smartervegas_android.ui.fragments.email_reg.EmailRegRegisterFragment;
import com.norrador.smartervegas_android.ui.fragments.email_reg.EmailRegRenewPasswordFragment;
import com.norrador.smartervegas_android.ui.fragments.email_reg.EmailRegSignInFragment;
import com.google.gson.JsonObject;

/**
 * Email Registration Flow Activity
 */

public class EmailRegActivity extends BaseSVGActivity {

    //intent request codes
    public static final int EMAIL_REGISTER_REQUEST = 21801;

    //fragment tags
    public static final String FRAGMENT_TAG_REGISTER = "EmailRegRegisterFragment";
    public static final String FRAGMENT_TAG_SIGN_IN = "EmailRegSignInFragment";
    public static final String FRAGMENT_TAG_FORGOT_PASSWORD = "EmailRegForgotPasswordFragment";
    public static final String FRAGMENT_TAG_RENEW_PASSWORD = "EmailRegRenewPasswordFragment";

    /**
     * Support fragment manager, set in onCreate before any call to addFragment.
     */
    FragmentManager mFragmentManager;

    private String currentEmail = null;
    private String currentPassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_reg);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", "Email Registration");
        Logger.defaultInstance().logEvent("view", metadata);

        //start with the sign in fragment unless another fragment is specified in the intent
        mFragmentManager = getSupportFragmentManager();

        // A recreated activity keeps the fragment that was shown, so the values it shares are kept too.
        if (savedInstanceState != null) {
            // Either restored value can be null if it was never set before the state was saved.
            currentEmail = savedInstanceState.getString("currentEmail");
            currentPassword = savedInstanceState.getString("currentPassword");
        }

        Intent intent = getIntent();
        // On recreation the fragment manager restores the shown fragment itself, so adding one
        // here would place a second copy in the container.
        if (savedInstanceState == null && intent != null) {
            String fragmentIntentExtra = intent.getStringExtra("Fragment");
            if (fragmentIntentExtra != null) {
                // No animation and no back stack entry for the first screen, so pressing back
                // leaves the activity.
                addFragment(fragmentIntentExtra, false, false, false);
            } else {
                addFragment(FRAGMENT_TAG_SIGN_IN, false, false, false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentEmail", currentEmail);
        outState.putString("currentPassword", currentPassword);
    }

    /**
     * Replaces the current fragment, optionally animated and added to the back stack
     */
    public void addFragment(String fragmentTag, boolean animate, boolean sign_in_to_forgot, boolean addToBackStack) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        // There are three animation sets. The sign-in-to-forgot path slides horizontally, other
        // animated swaps cross-fade, and unanimated swaps appear instantly but still slide out
        // when popped from the back stack.
        if (animate) {
            if (sign_in_to_forgot) {
                transaction.setCustomAnimations(
                        R.anim.anim_slide_in_left, R.anim.anim_slide_out_left_partial,
                        R.anim.anim_slide_in_right_partial, R.anim.anim_slide_out_right);
            } else {
                transaction.setCustomAnimations(
                        R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
            }
        } else {
            // The first two resources are the enter and exit animations; the last two play when
            // the back stack is popped.
            transaction.setCustomAnimations(
                    R.anim.null_animation, R.anim.null_animation, //don't animate on enter or exit
                    R.anim.anim_slide_in_right_partial, R.anim.anim_slide_out_right);
        }

        Fragment fragment = null;
        // Each of the four tag constants creates its fragment and sets the matching toolbar title.
        // The same tag is passed to replace, so the fragment can later be found with
        // findFragmentByTag.
        switch (fragmentTag) {
            case FRAGMENT_TAG_SIGN_IN:
                fragment = new EmailRegSignInFragment();
                this.setTitle("Sign In");
                break;
            case FRAGMENT_TAG_REGISTER:
                fragment = new EmailRegRegisterFragment();
                this.setTitle("Register Email");
                break;
            case FRAGMENT_TAG_FORGOT_PASSWORD:
                fragment = new EmailRegForgotPasswordFragment();
                this.setTitle("Forgot Password");
                break;
            case FRAGMENT_TAG_RENEW_PASSWORD:
                fragment = new EmailRegRenewPasswordFragment();
                this.setTitle("Change Password");
                break;
        }

        //add to back stack
        if (addToBackStack)
            transaction.addToBackStack(null);

        // Replaces whatever fragment is currently in the container.
        transaction.replace(R.id.fragment_container, fragment, fragmentTag);
        transaction.commit();
    }

    /**
     * Set the toolbar title
     */
    public void setTitle(String title) {
        // This overloads Activity.setTitle(CharSequence) rather than overriding it. Calls with a
        // String, such as those in addFragment, land here and write to the custom toolbar view,
        // which must exist in the layout set in onCreate.
        TextView tv = (TextView) findViewById(R.id.activity_email_reg_title);
        tv.setText(title);
    }

    /**
     * Shared between the hosted fragments. Starts as null and is kept across recreation by
     * onSaveInstanceState.
     */
    public String getCurrentEmail() {
        return currentEmail;
    }

    public void setCurrentEmail(String currentEmail) {
        this.currentEmail = currentEmail;
    }

    /**
     * Shared the same way as the email: null until set, and saved with the instance state.
     */
    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }
}
