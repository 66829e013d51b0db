/*
 * Settings screen that shows the linked sign-in identities, whether location sharing is online and
 * for how long, the credit balance, the distance unit and the account deletion entry. onCreate
 * prepares the date formats and the default duration, wires the click handlers, then calls load,
 * which reads the token and user from UserManager2 and redraws every section from them. Most
 * server changes are followed by UserManager2.login2 and another load, so the screen is rebuilt
 * from the refreshed user rather than patched. Three flags carry state across these asynchronous
 * rounds: email-confirmation polling, skipping a repeated incognito request, and stopping a second
 * login launch.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.managers.FacebookManager;
import com.norrador.smartervegas_android.framework.managers.GeoRegionsForegroundManager;
import com.norrador.smartervegas_android.framework.managers.GoogleManager;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.google.gson.JsonObject;
import com.kyleduo.switchbutton.SwitchButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends BaseSVGActivity {

    public static final int LOGIN_REQUEST_CODE = 31729;

    /**
     * Label and end time of the duration shown in the limited-time picker. It is replaced together
     * with selectedLimitedTimeIndex from a fresh getLimitedTimeArray call, so its Date is counted
     * from the moment of that call, not from the tap on Done.
     */
    AbstractMap.SimpleEntry<String, Date> selectedLimitedTimeEntry;

    /**
     * Position in the 18-entry list from getLimitedTimeArray. The wrap-around arithmetic in the
     * add and subtract handlers keeps it within 0..17. It starts at 3, which is the "For 1 hour"
     * entry.
     */
    Integer selectedLimitedTimeIndex = DEFAULT_SELECTED_LIMITED_TIME_INDEX;
    static final Integer DEFAULT_SELECTED_LIMITED_TIME_INDEX = 3;
    /**
     * getLimitedTimeArray multiplies this, e.g. 60000 * 60 * 2 = 7,200,000 ms for two hours.
     */
    static final long ONE_MINUTE_IN_MILLIS = 60000;//millisecs

    private DateFormat longDateFormat;
    private DateFormat shortDateFormat;

    /**
     * load sets this when the email identity has an unverified email or password, and clears it
     * once both are verified. onResume only asks the server for a fresh user while it is true, so
     * each return to the screen checks again until the confirmation shows up.
     */
    private Boolean shouldCheckIfEmailConfirmedHasChanged = false;
    /**
     * onActivityResult sets this when the login activity returns. The anonymous switch listener
     * reads and clears it, so the checked change that load makes right after a login does not open
     * the login screen a second time.
     */
    private Boolean preventSwitchFromDoubleLoginLaunch = false;
    /**
     * True only during the synchronous load inside the failure callback of the automatic incognito
     * request. That nested load then skips the request instead of sending it again and looping.
     */
    private boolean skipIncognitoRequest = false;

    /**
     * Scrolled back to the top after the delete-account screen returns RESULT_OK.
     */
    private ScrollView scrollView;

    /**
     * Slides the screen in from the bottom, logs a view event, then sets up state in the order
     * load needs. Both date formats and selectedLimitedTimeEntry must exist before load, because
     * load calls updateLimitedTimeSelectionContainer, which formats the entry's date. The
     * isMyAccountView extra only changes the title text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        setContentView(R.layout.activity_settings);

        JsonObject meta = new JsonObject();
        meta.addProperty("name", "Settings");
        Logger.defaultInstance().logEvent("view", meta);

        // "hh" is the 12-hour clock padded to two digits, so 9:05 PM is formatted as "09:05 PM";
        // shortDateToString removes that leading zero.
        shortDateFormat = new SimpleDateFormat("hh:mm a");
        longDateFormat = new SimpleDateFormat("MMM dd, hh:mm a");

        // Index 3 is "For 1 hour", ending one hour from now.
        selectedLimitedTimeEntry = getLimitedTimeArray().get(selectedLimitedTimeIndex);

        scrollView = findViewById(R.id.activity_settings_scroll_view);

        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("isMyAccountView", false)) {
            ((TextView)findViewById(R.id.activity_settings_title_label)).setText("My Account");
        }

        // Listeners are bound before load. load later rebinds the incognito switch listener and
        // the delete-account listener, because both depend on the current token.
        setClickListeners();

        load();
    }

    /**
     * Refreshes the credit count on every resume. While load has flagged an unconfirmed email or
     * password, it also fetches the current user and reloads on success, so a confirmation made
     * elsewhere shows up. A failed fetch leaves the flag set, so the next resume asks again.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        updateCreditCount();

        if(!shouldCheckIfEmailConfirmedHasChanged)
        {
            return;
        }

        Api.getService().getMe(new Action() {
            @Override
            public void execute() {
                //If user unconfirmed email and now confirmed
                load();
            }
        }, new Action() {
            @Override
            public void execute() {
                //Keep checking until it succeeds
            }
        });
    }


    //</Lifecycle>

    //<Logic>
    @SuppressWarnings("deprecation")
    protected void load()
    {
        //<Linked Accounts>
        updateLimitedTimeSelectionContainer();

        //Anonymous Container
        findViewById(R.id.activity_settings_anonymous_container).setVisibility(View.GONE);

        //Facebook Container
        findViewById(R.id.activity_settings_facebook_container).setVisibility(View.GONE);
        // load starts by hiding every account container, separator and location spinner and by
        // making all logout buttons visible again, since the logout handlers hide their own
        // button. The token checks below then show only what applies, so repeated calls start from
        // the same base state.
        findViewById(R.id.activity_settings_facebook_phone_separator).setVisibility(View.GONE);

        //Google Container
        findViewById(R.id.activity_settings_google_container).setVisibility(View.GONE);

        //Phone Container
        findViewById(R.id.activity_settings_phone_container).setVisibility(View.GONE);
        findViewById(R.id.activity_settings_phone_email_separator).setVisibility(View.GONE);

        //Email Container
        findViewById(R.id.activity_settings_email_container).setVisibility(View.GONE);

        //Logout Buttons
        findViewById(R.id.activity_settings_email_logout_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_settings_phone_logout_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_settings_facebook_logout_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_settings_google_logout_btn).setVisibility(View.VISIBLE);
        //</Linked Accounts>

        //<Location Settings>
        findViewById(R.id.activity_settings_location_limited_time_overlay).setVisibility(View.GONE);
        findViewById(R.id.activity_settings_location_incognito_spinner).setVisibility(View.GONE);
        findViewById(R.id.activity_settings_location_always_spinner).setVisibility(View.GONE);
        findViewById(R.id.activity_settings_location_limited_time_spinner).setVisibility(View.GONE);

        findViewById(R.id.activity_settings_location_incognito_text).setVisibility(View.VISIBLE);


        ///<Linked Accounts>
        Token2 token = UserManager2.getAccessToken2();
        //If anonymous
        if(!(token.hasFacebookPermission() || token.hasGooglePermission() || token.hasPhonePermission() || token.hasEmailPermission()))
        {
            // A token with none of the four permissions counts as anonymous and shows only the
            // anonymous container.
            findViewById(R.id.activity_settings_anonymous_container).setVisibility(View.VISIBLE);
        }
        else {

            if(token.hasFacebookPermission())
            {
                findViewById(R.id.activity_settings_facebook_container).setVisibility(View.VISIBLE);
                // The Facebook row's title is the user's first and last name joined by a single
                // space.
                String importantStatusString = UserManager2.getUser().getFirstName() + " " + UserManager2.getUser().getLastName();
                ((TextView)findViewById(R.id.activity_settings_facebook_title)).setText(importantStatusString);
            }

            if(token.hasGooglePermission())
            {
                findViewById(R.id.activity_settings_google_container).setVisibility(View.VISIBLE);
                // The identity string for the type is split on "::" and its second piece is shown;
                // for example an identity of "google::abc" displays "abc".
                String importantStatusString = UserManager2.getAccessToken2().getIdentityForType("google").split("::")[1];
                ((TextView)findViewById(R.id.activity_settings_google_title)).setText(importantStatusString);
            }

            if(token.hasPhonePermission())
            {
                findViewById(R.id.activity_settings_phone_container).setVisibility(View.VISIBLE);
                String importantStatusString = UserManager2.getUser().getPhone();
                ((TextView)findViewById(R.id.activity_settings_phone_title)).setText(importantStatusString);
            }

            if(token.hasEmailPermission())
            {
                findViewById(R.id.activity_settings_email_container).setVisibility(View.VISIBLE);
                String importantStatusString = UserManager2.getAccessToken2().getIdentityForType("email").split("::")[1];
                ((TextView)findViewById(R.id.activity_settings_email_title)).setText(importantStatusString);
                // An unverified email takes precedence in the label. If both are unverified the
                // text is "unconfirmed"; "unconfirmed password" appears only when the email is
                // verified but the password is not.
                if(!UserManager2.getUser().getVerifiedEmail() || !UserManager2.getUser().getVerifiedPassword())
                {
                    if(!UserManager2.getUser().getVerifiedEmail())
                    {
                        ((TextView)findViewById(R.id.activity_settings_email_unconfirmed)).setText("unconfirmed");
                    }
                    else if(!UserManager2.getUser().getVerifiedPassword())
                    {
                        ((TextView)findViewById(R.id.activity_settings_email_unconfirmed)).setText("unconfirmed password");
                    }

                    //Need to confirm
                    shouldCheckIfEmailConfirmedHasChanged = true;
                    // Showing the confirm controls and raising
                    // shouldCheckIfEmailConfirmedHasChanged makes onResume poll getMe until a
                    // reload no longer reaches this branch.
                    findViewById(R.id.activity_settings_email_confirm_btn_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.activity_settings_email_confirm_btn).setVisibility(View.VISIBLE);
                    findViewById(R.id.activity_settings_email_confirm_spinner).setVisibility(View.VISIBLE);
                    findViewById(R.id.activity_settings_email_unconfirmed).setVisibility(View.VISIBLE);
                }
                else
                {
                    shouldCheckIfEmailConfirmedHasChanged = false;
                    findViewById(R.id.activity_settings_email_confirm_btn_container).setVisibility(View.GONE);
                    findViewById(R.id.activity_settings_email_confirm_btn).setVisibility(View.GONE);
                    findViewById(R.id.activity_settings_email_confirm_spinner).setVisibility(View.GONE);
                    findViewById(R.id.activity_settings_email_unconfirmed).setVisibility(View.GONE);
                }
            }

            // Separators appear only for combinations of two linked identities; with a single
            // identity none of them is shown.
            if(token.hasFacebookPermission() && token.hasPhonePermission())
            {
                findViewById(R.id.activity_settings_facebook_phone_separator).setVisibility(View.VISIBLE);
            }
            if(token.hasFacebookPermission() && token.hasEmailPermission())
            {
                findViewById(R.id.activity_settings_phone_email_separator).setVisibility(View.VISIBLE);
            }
            if(token.hasPhonePermission() && token.hasEmailPermission())
            {
                findViewById(R.id.activity_settings_phone_email_separator).setVisibility(View.VISIBLE);
            }
        }
        //</Linked Accounts>

        //<Location Settings>
        if(!UserManager2.getUser().getIncognito() && UserManager2.getUser().getLocationSettingsLimitedTimeExpiration() != null)
        {
            // Reached only when the user is not incognito and an expiration exists, so the always
            // check mark gives way to the limited-time state. If the expiration is still ahead,
            // the limited-time check and an "Until ..." label are shown and the button reads
            // "Change". If it has passed, the button offers "Set Time" and this section shows no
            // check mark.
            findViewById(R.id.activity_settings_location_always_check).setVisibility(View.GONE);
            if(UserManager2.getUser().getLocationSettingsLimitedTimeExpiration().getTime() > new Date().getTime())
            {
                findViewById(R.id.activity_settings_location_limited_time_check_container).setVisibility(View.VISIBLE);
                findViewById(R.id.activity_settings_location_limited_time_check).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.activity_settings_location_limited_time_change_button)).setText("Change");
                TextView currentlyVegasUntilTextView = findViewById(R.id.activity_settings_location_limited_time_current_until);
                // 86,400,000 ms is 24 × 60 × 60 × 1000. An expiration more than a day away shows
                // month and day, e.g. "Until Mar 05, 09:30 PM"; anything closer shows only the
                // time, e.g. "Until 9:30 PM".
                if(UserManager2.getUser().getLocationSettingsLimitedTimeExpiration().getTime() - new Date().getTime() > 86400000)//24 hours = 86400000
                {
                    currentlyVegasUntilTextView.setText("Until " + longDateToString(UserManager2.getUser().getLocationSettingsLimitedTimeExpiration()));
                }
                else
                {
                    currentlyVegasUntilTextView.setText("Until " + shortDateToString(UserManager2.getUser().getLocationSettingsLimitedTimeExpiration()));
                }
                currentlyVegasUntilTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView)findViewById(R.id.activity_settings_location_limited_time_change_button)).setText("Set Time");
                findViewById(R.id.activity_settings_location_limited_time_check_container).setVisibility(View.GONE);
                findViewById(R.id.activity_settings_location_limited_time_check).setVisibility(View.GONE);
                findViewById(R.id.activity_settings_location_limited_time_current_until).setVisibility(View.GONE);
            }
        }
        else
        {
            ((TextView)findViewById(R.id.activity_settings_location_limited_time_change_button)).setText("Set Time");
            // With no expiration, or while incognito, the always mode is shown as selected and the
            // limited-time details are hidden.
            findViewById(R.id.activity_settings_location_always_check).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_settings_location_limited_time_check_container).setVisibility(View.GONE);
            findViewById(R.id.activity_settings_location_limited_time_check).setVisibility(View.GONE);
            findViewById(R.id.activity_settings_location_limited_time_current_until).setVisibility(View.GONE);
        }


        final SwitchButton incognitoSwitch = findViewById(R.id.activity_settings_location_incognito_switch);

        final TextView incognitoSwitchTextView = findViewById(R.id.activity_settings_location_incognito_text);

        //Identified user without location permission is set incognito on the server, then reloaded
        if(!skipIncognitoRequest && !UserManager2.getUser().getIncognito() && !UserManager2.hasLocationPermission()
                && UserManager2.getAccessToken2() != null
                && (UserManager2.getAccessToken2().hasFacebookPermission() || UserManager2.getAccessToken2().hasGooglePermission() || UserManager2.getAccessToken2().hasEmailPermission() || UserManager2.getAccessToken2().hasPhonePermission()))
        {
            // Marks the user incognito on the server, then login2 refreshes the local user before
            // reloading. The reload therefore sees incognito as true and does not send this
            // request again.
            Api.getService().setIncognito(UserManager2.getUser(), true, new Action() {
                @Override
                public void execute() {
                    UserManager2.login2(new Action() {
                        @Override
                        public void execute() {
                            load();
                        }
                    });
                }
            }, new Action() {
                @Override
                public void execute() {
                    // On failure the flag is raised only for this synchronous load, which draws
                    // the screen without retrying. It is lowered right after, so a later load can
                    // try again.
                    skipIncognitoRequest = true;
                    load();
                    skipIncognitoRequest = false;
                }
            });
            // Returning here skips drawing the switch, distance and delete-account sections; the
            // reload from either callback draws them.
            return;
        }

        //Current status
        if(UserManager2.getUser().getIncognito()
                || (UserManager2.getUser().getLocationSettingsLimitedTimeExpiration() != null && UserManager2.getUser().getLocationSettingsLimitedTimeExpiration().getTime() < new Date().getTime())
                || !(UserManager2.getAccessToken2() == null || UserManager2.getAccessToken2().hasFacebookPermission() || UserManager2.getAccessToken2().hasGooglePermission() || UserManager2.getAccessToken2().hasEmailPermission() || UserManager2.getAccessToken2().hasPhonePermission())) {
            // OFFLINE covers three cases: the user is incognito, the limited-time expiration has
            // passed, or the token exists but grants none of the four permissions. In each case
            // the overlay covers the location options and the duration picker is closed.
            incognitoSwitch.setChecked(false);
            incognitoSwitch.setBackColorRes(R.color.darkGray);

            incognitoSwitchTextView.setText("OFFLINE");

            findViewById(R.id.activity_settings_location_always_check).setVisibility(View.GONE);
            findViewById(R.id.activity_settings_location_limited_time_check).setVisibility(View.GONE);

            findViewById(R.id.activity_settings_location_container_overlay).setVisibility(View.VISIBLE);
            closeLimitedTimePicker();
        }
        else
        {
            // ONLINE removes the overlay, so the always and limited-time options can be used.
            incognitoSwitch.setChecked(true);
            incognitoSwitch.setBackColorRes(R.color.main_bright_opaque);

            incognitoSwitchTextView.setText("ONLINE");
            findViewById(R.id.activity_settings_location_container_overlay).setVisibility(View.GONE);
        }
        // Makes the switch clickable again, since the switch listeners make it unclickable while a
        // change is pending.
        incognitoSwitch.setClickable(true);

        // setChecked above runs before this rebinding, so any listener it notifies is the one
        // bound by the previous load. That earlier listener is why
        // preventSwitchFromDoubleLoginLaunch exists.
        setIncognitoSwitchListener();

        //</Location Settings>

        if ( UserManager2.getDistanceUnits().equals("miles") ) {
            ((View)findViewById(R.id.activity_settings_distance_miles_check)).setVisibility(View.VISIBLE);
            ((View)findViewById(R.id.activity_settings_distance_km_check)).setVisibility(View.GONE);
        }
        else {
            ((View)findViewById(R.id.activity_settings_distance_miles_check)).setVisibility(View.GONE);
            ((View)findViewById(R.id.activity_settings_distance_km_check)).setVisibility(View.VISIBLE);
        }

        //= Delete Account =
        if ( UserManager2.getAccessToken2().isLoggedIn() ) {
            // Only a logged-in token gets the delete-account row; its result comes back with
            // request code 10882.
            findViewById(R.id.activity_settings_delete_account_container).setVisibility(View.VISIBLE);

            findViewById(R.id.activity_settings_delete_account_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, DeleteAccountVouchersActivity.class);
                    startActivityForResult(intent, 10882);
                }
            });
        }
        else {
            findViewById(R.id.activity_settings_delete_account_container).setVisibility(View.GONE);

            // The handler is removed as well as the row being hidden, so a handler bound by an
            // earlier logged-in load cannot fire.
            findViewById(R.id.activity_settings_delete_account_container).setOnClickListener(null);
        }

        //Version String
        final String versionString = "v" + SmarterVGApplication.getVersionString();
        ((TextView)findViewById(R.id.version_string)).setText(versionString);
    }

    /**
     * Binds, once from onCreate, the handlers that do not depend on the token; each one delegates
     * to a method below. The incognito switch listener is bound here and again at the end of every
     * load.
     */
    protected void setClickListeners()
    {
        //Back button
        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //<Credits>
        final View creditLoginButton = findViewById(R.id.activity_settings_credits_login_button);
        creditLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each credits button disables itself for 400 ms, so a quick second tap cannot
                // open two activities.
                preventDoubleClicksAfterClick(creditLoginButton);

                showLoginActivity();
            }
        });
        //</Credits>

        //<Linked Accounts>
        findViewById(R.id.activity_settings_facebook_logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookLogoutClicked();
            }
        });

        findViewById(R.id.activity_settings_google_logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleLogoutClicked();
            }
        });

        findViewById(R.id.activity_settings_phone_logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneLogoutClicked();
            }
        });

        findViewById(R.id.activity_settings_email_logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailLogoutClicked();
            }
        });

        //Request Confirm Email button
        findViewById(R.id.activity_settings_email_confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestConfirmEmailClicked();
            }
        });
        //</Linked Accounts>

        //<Location Settings>
        findViewById(R.id.activity_settings_location_always).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationAlwaysClicked();
            }
        });
        findViewById(R.id.activity_settings_location_limited_time_change_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker when it is hidden and closes it when it is visible.
                if(findViewById(R.id.activity_settings_location_limited_time_selection_layout).getVisibility() == View.VISIBLE)
                {
                    closeLimitedTimePicker();
                }
                else
                {
                    openLimitedTimePicker();
                }
            }
        });
        findViewById(R.id.activity_settings_location_limited_time_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeLimitedTimePicker();
            }
        });
        findViewById(R.id.activity_settings_location_limited_time_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done sends the selected duration to the server.
                locationVegasLimitedTimeChangeButtonClicked();
            }
        });

        findViewById(R.id.activity_settings_location_limited_time_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<AbstractMap.SimpleEntry<String, Date>> limitedTimeArray = getLimitedTimeArray();

                // With 18 entries, adding from index 17 gives 18, then 36, then 36 % 18 = 0, so
                // the index wraps to the first entry. The list is rebuilt here, so the chosen
                // entry's end time is counted from this tap.
                selectedLimitedTimeIndex++;
                selectedLimitedTimeIndex = selectedLimitedTimeIndex + limitedTimeArray.size();
                selectedLimitedTimeIndex = selectedLimitedTimeIndex % limitedTimeArray.size();
                selectedLimitedTimeEntry = limitedTimeArray.get(selectedLimitedTimeIndex);
                updateLimitedTimeSelectionContainer();
            }
        });
        findViewById(R.id.activity_settings_location_limited_time_subtract).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<AbstractMap.SimpleEntry<String, Date>> limitedTimeArray = getLimitedTimeArray();

                // Subtracting from 0 gives -1, then -1 + 18 = 17, then 17 % 18 = 17, so the index
                // wraps to the last entry. Adding the size before the remainder keeps the result
                // from going negative.
                selectedLimitedTimeIndex--;
                selectedLimitedTimeIndex = selectedLimitedTimeIndex + limitedTimeArray.size();
                selectedLimitedTimeIndex = selectedLimitedTimeIndex % limitedTimeArray.size();
                selectedLimitedTimeEntry = limitedTimeArray.get(selectedLimitedTimeIndex);
                updateLimitedTimeSelectionContainer();
            }
        });
        //</Location Settings>

        //<Credits>
        final View inviteButton = findViewById(R.id.activity_settings_credits_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventDoubleClicksAfterClick(inviteButton);

                Intent intent = new Intent(SettingsActivity.this, ReferralActivity.class);
                // Referral and redeem results arrive as 11154 and 11155; onActivityResult opens
                // login when either returns RESULT_OK with loginRequested set.
                startActivityForResult(intent, 11154);
            }
        });

        final View redeemButton = findViewById(R.id.activity_settings_credits_redeem);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventDoubleClicksAfterClick(redeemButton);

                Intent intent = new Intent(SettingsActivity.this, ReferralRedeemActivity.class);
                startActivityForResult(intent, 11155);
            }
        });

        final View useCreditButton = findViewById(R.id.activity_settings_credits_use);
        useCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preventDoubleClicksAfterClick(useCreditButton);

                Intent intent = new Intent(SettingsActivity.this, AllVouchersActivity.class);
                // Passes creditVouchersOnly as true; unlike the other credit buttons, this launch
                // waits for no result.
                intent.putExtra("creditVouchersOnly", true);
                startActivity(intent);
            }
        });
        //</Credits>

        //<Distance>
        findViewById(R.id.activity_settings_distance_miles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strings "miles" and "kilometers" are stored as given; load treats any value
                // other than "miles" as kilometers.
                distanceUnitsClicked("miles");
            }
        });
        findViewById(R.id.activity_settings_distance_km).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distanceUnitsClicked("kilometers");
            }
        });
        //</Distance>

        //<Privacy>
        findViewById(R.id.activity_settings_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page in whichever app handles ACTION_VIEW for that
                // address.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appvendor.example/privacypolicy-app.aspx"));
                startActivity(browserIntent);
            }
        });
        //</Privacy>
        setIncognitoSwitchListener();
    }

    //Just reset incognito switch click listener
    protected void setIncognitoSwitchListener()
    {
        // Picks one of three bindings from the token. With no token the switch is disabled and
        // loses its listener. An identified token (any of the four permissions) gets the listener
        // that changes incognito on the server. An anonymous token gets one that sends the user to
        // login.
        final SwitchButton incognitoSwitch = findViewById(R.id.activity_settings_location_incognito_switch);
        final TextView incognitoSwitchTextView = findViewById(R.id.activity_settings_location_incognito_text);
        //If there is an access token
        if(UserManager2.getAccessToken2() != null)
        {
            incognitoSwitch.setEnabled(true);

            //Currently identified users
            if (UserManager2.getAccessToken2().hasFacebookPermission() ||
                    UserManager2.getAccessToken2().hasGooglePermission() ||
                    UserManager2.getAccessToken2().hasPhonePermission() ||
                    UserManager2.getAccessToken2().hasEmailPermission()) {
                incognitoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton switchButton, boolean b) {
                        // Without location permission, turning the switch on opens the permission
                        // screen and flips the switch back off. That setChecked(false) calls this
                        // listener again with b false, which returns here without a request.
                        if (!UserManager2.hasLocationPermission()) {
                            //Without location permission ask for it instead of going online
                            if (b) {
                                UserManager2.showPermissionLocationActivity(SettingsActivity.this);
                                switchButton.setChecked(false);
                            }

                            return;
                        }

                        incognitoSwitch.setClickable(false);

                        //Set incognito on server
                        final Boolean incognito = !b;
                        // Switch on means not incognito, so incognito is !b. When that already
                        // matches the stored user, nothing is sent and the switch is made
                        // clickable again.
                        if (incognito == UserManager2.getUser().getIncognito()) {
                            //If no change ignore
                            incognitoSwitch.setClickable(true);
                            return;
                        }

                        incognitoSwitch.setClickable(false);

                        // The background color changes at once while the text is cleared; load
                        // draws the final state after the server answers.
                        if (!incognito) {
                            incognitoSwitch.setBackColorRes(R.color.main_bright_opaque);
                            incognitoSwitchTextView.setText("");
                        } else {
                            incognitoSwitch.setBackColorRes(R.color.darkGray);
                            incognitoSwitchTextView.setText("");
                        }

                        // The status text is hidden and a spinner shown until load runs again.
                        findViewById(R.id.activity_settings_location_incognito_text).setVisibility(View.GONE);
                        findViewById(R.id.activity_settings_location_incognito_spinner).setVisibility(View.VISIBLE);

                        //Update server
                        Api.getService().setIncognito(UserManager2.getUser(), incognito, new Action() {
                            // On success, login2 refreshes the user before load, so the redraw
                            // reads the new incognito value. On failure, load alone puts the
                            // switch back to the stored value.
                            @Override
                            public void execute() {
                                //Sync with server after successful request
                                UserManager2.login2(new Action() {
                                    @Override
                                    public void execute() {
                                        load();
                                    }
                                });
                            }
                        }, new Action() {
                            @Override
                            public void execute() {
                                //On error reset view
                                load();
                            }
                        });
                    }
                });
            }
            else
            {
                //If anonymous launch login activity
                incognitoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton switchButton, boolean b) {
                        // Anonymous users cannot go online. Turning the switch on opens login
                        // instead, and the switch stays unclickable until load makes it clickable
                        // again.
                        incognitoSwitch.setClickable(false);

                        //If turned to off position
                        if (!b) {
                            // Turning the switch off only clears the flag, so a flag left over
                            // from a login cannot suppress a later tap.
                            preventSwitchFromDoubleLoginLaunch = false;
                            return;
                        }

                        //Bring up login activity unless a login just returned
                        if(!preventSwitchFromDoubleLoginLaunch)
                        {
                            // After a login, load's setChecked(true) reaches this listener with
                            // the flag that onActivityResult set, so login is not shown again. The
                            // flag is cleared either way.
                            showLoginActivity();
                        }

                        preventSwitchFromDoubleLoginLaunch = false;
                    }
                });
            }
        }
        else{
            // With no token the switch is disabled and keeps no listener.
            incognitoSwitch.setEnabled(false);
            incognitoSwitch.setOnCheckedChangeListener(null);
        }

    }

    /**
     * Shows the selected entry's label and end time, and hides the arrow that would go past an end
     * of the list. At index 0 only add is visible, at index 17 only subtract, and both in between.
     * The end time comes from the entry's stored Date, so it does not move until the selection
     * changes.
     */
    protected void updateLimitedTimeSelectionContainer()
    {
        TextView limitedTimeLengthTextView = findViewById(R.id.activity_settings_location_limited_time_length);
        TextView limitedTimeUntilTextView = findViewById(R.id.activity_settings_location_limited_time_until);
        limitedTimeLengthTextView.setText(selectedLimitedTimeEntry.getKey());
        limitedTimeUntilTextView.setText("Until " + shortDateToString(selectedLimitedTimeEntry.getValue()));

        List<AbstractMap.SimpleEntry<String, Date>> limitedTimeArray = getLimitedTimeArray();
        if(selectedLimitedTimeIndex == 0)
        {
            findViewById(R.id.activity_settings_location_limited_time_add).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_settings_location_limited_time_subtract).setVisibility(View.INVISIBLE);
        }
        else if(selectedLimitedTimeIndex == limitedTimeArray.size() - 1)
        {
            //Greatest
            findViewById(R.id.activity_settings_location_limited_time_add).setVisibility(View.INVISIBLE);
            findViewById(R.id.activity_settings_location_limited_time_subtract).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.activity_settings_location_limited_time_add).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_settings_location_limited_time_subtract).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opening the picker hides the change button and closing it shows the button again, so only
     * one of the two is visible at a time.
     */
    protected void openLimitedTimePicker()
    {
        findViewById(R.id.activity_settings_location_limited_time_selection_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_settings_location_limited_time_change_button).setVisibility(View.GONE);
    }

    protected void closeLimitedTimePicker()
    {
        findViewById(R.id.activity_settings_location_limited_time_selection_layout).setVisibility(View.GONE);
        findViewById(R.id.activity_settings_location_limited_time_change_button).setVisibility(View.VISIBLE);
    }

    /**
     * If the cached count belongs to the current identity, it is shown at once. Then the server is
     * always asked, and its answer overwrites both the text and the cache. If the token's identity
     * differs from the one the cache was stored for, the cached count, identity and referral code
     * are cleared and a spinner shows until the request ends.
     */
    protected void updateCreditCount()
    {
        final TextView creditTextView = findViewById(R.id.credits_string);
        final View creditSpinner = findViewById(R.id.activity_settings_credits_spinner);

        creditSpinner.setVisibility(View.GONE);

        //Reset cache if the identity changed
        if(!UserManager2.getAccessToken2().getIdentity().equals(UserManager2.getIdentityUsedForCredits()))
        {
            UserManager2.removeIdentityUsedForCredits();
            UserManager2.removeCurrentStandardCreditCount();
            UserManager2.removeReferralCode();

            creditTextView.setText("");
            creditSpinner.setVisibility(View.VISIBLE);
        }
        else {
            //Cached values
            creditSpinner.setVisibility(View.GONE);

            //update view
            float standardCreditCount = UserManager2.getCurrentStandardCreditCount();
            int standardCreditBaseCount = (int) standardCreditCount;
            String cacheCreditTextViewText;
            // A fractional count keeps one decimal, e.g. 2.5 gives "2.5 credits". A whole 1 gives
            // "1 credit", and other whole counts, including 0, give "N credits". The server branch
            // below uses the same rules.
            if (standardCreditBaseCount != standardCreditCount) {
                cacheCreditTextViewText = String.format("%.1f credits", standardCreditCount);
            } else if (standardCreditCount == 1) {
                cacheCreditTextViewText = standardCreditBaseCount + " credit";
            } else {
                cacheCreditTextViewText = standardCreditBaseCount + " credits";
            }
            creditTextView.setText(cacheCreditTextViewText);
        }

        //Request credits from server
        Api.getService().getCredits(new TAction<JsonObject>() {
            @Override
            public void execute(JsonObject jsonObject) {

                creditSpinner.setVisibility(View.GONE);

                // A response without a "standard" field counts as zero, so it is shown and cached
                // as "0 credits".
                float totalcredits = 0;
                if(jsonObject.has("standard"))
                {
                    totalcredits = jsonObject.get("standard").getAsFloat();
                }

                int baseCredits = (int) totalcredits;
                String creditTextViewText;
                if(baseCredits != totalcredits)
                {
                    creditTextViewText = String.format("%.1f credits", totalcredits);
                }
                else if(totalcredits == 1)
                {
                    creditTextViewText = baseCredits + " credit";
                }
                else
                {
                    creditTextViewText = baseCredits + " credits";
                }

                creditTextView.setText(creditTextViewText);

                //Update cache
                UserManager2.setCurrentStandardCreditCount(totalcredits);
                // The identity is stored with the count, so the next call can tell whether the
                // cache belongs to the same identity.
                UserManager2.setIdentityUsedForCredits(UserManager2.getAccessToken2().getIdentity());
            }
        }, new Action() {
            @Override
            public void execute() {

                //If had problem
                creditSpinner.setVisibility(View.GONE);

                // On failure the text becomes "-" and the cache is left as it was.
                creditTextView.setText("-");
            }
        });
    }

    /**
     * Request code 26354 is the one onActivityResult treats as a login return.
     */
    protected void showLoginActivity()
    {
        Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
        intent.putExtra("sourceActivity", "Settings");
        startActivityForResult(intent, 26354);
    }
    //</Logic>

    //<Android>
    @Override
    public void onBackPressed()
    {
        // After the base handling, dismiss finishes the activity and applies the slide-down exit
        // animation.
        super.onBackPressed();
        dismiss();
    }

    /**
     * Dispatches on the request codes launched from this screen: 26354 for login, 11154 for
     * referral, 11155 for redeem and 10882 for account deletion. Any other code gets only the base
     * handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 26354)
        {
            // Set before anything reloads, so the checked change from the next load does not
            // reopen login through the anonymous switch listener.
            preventSwitchFromDoubleLoginLaunch = true;
            // Both outcomes of the voucher transfer prompt run the same steps. They redraw the
            // screen, reset the region state for the new login, and re-check region triggers at
            // the last known location when there is one.
            UserManager2.askForVoucherInstanceTransfer(this, new Action() {
                @Override
                public void execute() {
                    load();

                    LocManager2.Loc loc = LocManager2.getLastLocation();
                    GeoRegionsForegroundManager.getInstance().resetPostLogin();
                    if(loc != null)
                    {
                        GeoRegionsForegroundManager.getInstance().checkRegionTriggersAndPostForLocation(loc.getLatitude(), loc.getLongitude());
                    }
                }
            }, new Action() {
                @Override
                public void execute() {
                    load();

                    LocManager2.Loc loc = LocManager2.getLastLocation();
                    GeoRegionsForegroundManager.getInstance().resetPostLogin();
                    if(loc != null)
                    {
                        GeoRegionsForegroundManager.getInstance().checkRegionTriggersAndPostForLocation(loc.getLatitude(), loc.getLongitude());
                    }
                }
            });
        }
        else if(requestCode == 11154)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                boolean loginRequested = false;
                // A null result intent is treated as no login requested.
                if(data != null) loginRequested = data.getBooleanExtra("loginRequested", false);

                if(loginRequested)
                {
                    showLoginActivity();
                }
            }
        }
        else if(requestCode == 11155)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                boolean loginRequested = false;
                if(data != null) loginRequested = data.getBooleanExtra("loginRequested", false);

                if(loginRequested)
                {
                    showLoginActivity();
                }
            }
        }
        else if(requestCode == 10882)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // A RESULT_OK from the deletion screen rebuilds the screen from the current
                // account state and scrolls it to the top.
                load();
                //Scroll to top after load . . .
                scrollView.scrollTo(0, 0);
            }
        }
    }
    //</Android

    //<Listeners>
    protected void facebookLogoutClicked()
    {
        // Asks for confirmation before logging out of Facebook. Once confirmed, the logout button
        // is hidden so a second tap cannot start another logout; load shows it again.
        new CustomDialog(this)
                .setTitle("Log Out")
                .setMessage("Log out of Facebook?")
                .setLeftButton("Cancel", null).setRightButton("Yes", (new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(View v, String value) {
                        findViewById(R.id.activity_settings_facebook_logout_btn).setVisibility(View.GONE);
                        // The shared success path logs out through FacebookManager, drops the
                        // local access token and logs the event. login2 then obtains a new token
                        // before load redraws, and RESULT_OK tells the caller the account changed.
                        // A secondary Facebook identity is unregistered first, with this same
                        // callback passed for both outcomes, so the local logout goes ahead
                        // however the unregister ends.
                        final Action successCallback = new Action() {
                            @Override
                            public void execute() {
                                FacebookManager.getInstance().logout();
                                UserManager2.removeAccessToken2();

                                //Log logout
                                JsonObject meta = new JsonObject();
                                meta.addProperty("type", "Facebook");
                                meta.addProperty("source", "Settings");
                                Logger.defaultInstance().logEvent("logout", meta, true);

                                UserManager2.login2(new Action() {
                                    @Override
                                    public void execute() {
                                        load();
                                        setResult(Activity.RESULT_OK);
                                    }
                                });
                            }
                        };

                        //Primary identity: log out directly
                        if(UserManager2.getAccessToken2().getIdentityType().equals("facebook"))
                        {
                            successCallback.execute();
                        }
                        else
                        {
                            //Secondary identity: unregister it first, then log out
                            UserManager2.unregisterSecondaryIdentity(UserManager2.getAccessToken2().getIdentityForType("facebook"), successCallback, successCallback);
                        }
                    }
                }
                ))
                .show();

    }

    /**
     * Same flow as facebookLogoutClicked, using GoogleManager's silent sign-out and the "google"
     * identity type.
     */
    protected void googleLogoutClicked()
    {
        new CustomDialog(this)
                .setTitle("Log Out")
                .setMessage("Log out of Google?")
                .setLeftButton("Cancel", null).setRightButton("Yes", (new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(View v, String value) {
                        findViewById(R.id.activity_settings_google_logout_btn).setVisibility(View.GONE);
                        final Action successCallback = new Action() {
                            @Override
                            public void execute() {
                                GoogleManager.getInstance().silentSignOut();
                                UserManager2.removeAccessToken2();

                                //Log logout
                                JsonObject meta = new JsonObject();
                                meta.addProperty("type", "Google");
                                meta.addProperty("source", "Settings");
                                Logger.defaultInstance().logEvent("logout", meta, true);

                                UserManager2.login2(new Action() {
                                    @Override
                                    public void execute() {
                                        load();
                                        setResult(Activity.RESULT_OK);
                                    }
                                });
                            }
                        };

                        //Primary identity: log out directly
                        if(UserManager2.getAccessToken2().getIdentityType().equals("google"))
                        {
                            successCallback.execute();
                        }
                        else
                        {
                            //Secondary identity: unregister it first, then log out
                            UserManager2.unregisterSecondaryIdentity(UserManager2.getAccessToken2().getIdentityForType("google"), successCallback, successCallback);
                        }
                    }
                }
                ))
                .show();
    }

    /**
     * Sends null instead of an expiration date. After login2 refreshes the user, load shows the
     * always mode whenever the stored expiration is null. While the request runs, the three
     * location controls are disabled and a spinner takes the check mark's place; both outcomes
     * enable them again and reload.
     */
    protected void locationAlwaysClicked() {

        findViewById(R.id.activity_settings_location_always).setEnabled(false);
        findViewById(R.id.activity_settings_location_limited_time).setEnabled(false);
        findViewById(R.id.activity_settings_location_limited_time_change_button).setEnabled(false);

        findViewById(R.id.activity_settings_location_always_check).setVisibility(View.GONE);
        findViewById(R.id.activity_settings_location_always_spinner).setVisibility(View.VISIBLE);

        Api.getService().updateLocationSettingsLimitedTime(null, new Action() {
            @Override
            public void execute() {
                UserManager2.login2(new Action() {
                    @Override
                    public void execute() {
                        findViewById(R.id.activity_settings_location_always).setEnabled(true);
                        findViewById(R.id.activity_settings_location_limited_time).setEnabled(true);
                        findViewById(R.id.activity_settings_location_limited_time_change_button).setEnabled(true);

                        load();
                    }
                });
            }
        }, new Action() {
            @Override
            public void execute() {
                findViewById(R.id.activity_settings_location_always).setEnabled(true);
                findViewById(R.id.activity_settings_location_limited_time).setEnabled(true);
                findViewById(R.id.activity_settings_location_limited_time_change_button).setEnabled(true);

                load();
            }
        });
    }

    /**
     * Sends the selected entry's end time as the expiration; a null selection returns without a
     * request. That Date was fixed when the entry was last chosen, in onCreate or by add or
     * subtract, not at the tap on Done.
     */
    protected void locationVegasLimitedTimeChangeButtonClicked()
    {
        if(selectedLimitedTimeEntry == null)
        {
            return;
        }

        findViewById(R.id.activity_settings_location_always).setEnabled(false);
        findViewById(R.id.activity_settings_location_limited_time).setEnabled(false);
        findViewById(R.id.activity_settings_location_limited_time_add).setEnabled(false);
        findViewById(R.id.activity_settings_location_limited_time_subtract).setEnabled(false);
        findViewById(R.id.activity_settings_location_limited_time_done_button).setEnabled(false);
        findViewById(R.id.activity_settings_location_limited_time_cancel_button).setEnabled(false);

        // While the request runs, the overlay blocks the picker and the spinner takes the check
        // mark's place.
        findViewById(R.id.activity_settings_location_limited_time_overlay).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_settings_location_limited_time_check_container).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_settings_location_limited_time_check).setVisibility(View.GONE);
        findViewById(R.id.activity_settings_location_limited_time_spinner).setVisibility(View.VISIBLE);
        Api.getService().updateLocationSettingsLimitedTime(selectedLimitedTimeEntry.getValue(), new Action() {
            @Override
            public void execute() {
                UserManager2.login2(new Action() {
                    @Override
                    public void execute() {
                        // Both outcomes restore the picker and enable the buttons again, then load
                        // redraws the status from the user.
                        updateLimitedTimeSelectionContainer();
                        closeLimitedTimePicker();

                        findViewById(R.id.activity_settings_location_always).setEnabled(true);
                        findViewById(R.id.activity_settings_location_limited_time).setEnabled(true);
                        findViewById(R.id.activity_settings_location_limited_time_add).setEnabled(true);
                        findViewById(R.id.activity_settings_location_limited_time_subtract).setEnabled(true);
                        findViewById(R.id.activity_settings_location_limited_time_done_button).setEnabled(true);
                        findViewById(R.id.activity_settings_location_limited_time_cancel_button).setEnabled(true);

                        load();
                    }
                });
            }
        }, new Action() {
            @Override
            public void execute() {
                updateLimitedTimeSelectionContainer();
                closeLimitedTimePicker();

                findViewById(R.id.activity_settings_location_always).setEnabled(true);
                findViewById(R.id.activity_settings_location_limited_time).setEnabled(true);
                findViewById(R.id.activity_settings_location_limited_time_add).setEnabled(true);
                findViewById(R.id.activity_settings_location_limited_time_subtract).setEnabled(true);
                findViewById(R.id.activity_settings_location_limited_time_done_button).setEnabled(true);
                findViewById(R.id.activity_settings_location_limited_time_cancel_button).setEnabled(true);

                load();
            }
        });
    }

    /**
     * Removes the phone identity with the same primary-or-secondary split as the other logout
     * handlers. Its success path also clears the stored phone token along with the access token.
     */
    protected void phoneLogoutClicked()
    {

        new CustomDialog(this)
                .setTitle("Remove phone number?")
                .setLeftButton("Cancel", null).setRightButton("Yes", (new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(View v, String value) {
                        // Hiding the remove button once confirmed stops a second removal request;
                        // load makes it visible again.
                        findViewById(R.id.activity_settings_phone_logout_btn).setVisibility(View.GONE);

                        final Action successCallback = new Action() {
                            @Override
                            public void execute() {
                                //Remove locally
                                UserManager2.removeAccessToken2();
                                UserManager2.removePhoneToken();

                                //Log logout
                                JsonObject meta = new JsonObject();
                                meta.addProperty("type", "Phone");
                                meta.addProperty("source", "Settings");
                                Logger.defaultInstance().logEvent("logout", meta, true);

                                UserManager2.removeAccessToken2();

                                UserManager2.login2(new Action() {
                                    @Override
                                    public void execute() {
                                        load();
                                        setResult(Activity.RESULT_OK);
                                    }
                                });
                            }
                        };

                        //Primary identity: log out directly
                        if(UserManager2.getAccessToken2().getIdentityType().equals("phone"))
                        {
                            successCallback.execute();
                        }
                        else
                        {
                            //Secondary identity: unregister it first, then log out
                            UserManager2.unregisterSecondaryIdentity(UserManager2.getAccessToken2().getIdentityForType("phone"), successCallback, successCallback);
                        }
                    }
                }
        ))
                .show();
    }

    /**
     * Same flow for the email identity, clearing the stored email token along with the access
     * token.
     */
    protected void emailLogoutClicked()
    {
        new CustomDialog(this)
                .setTitle("Remove E-Mail")
                .setMessage("Remove your e-mail?")
                .setLeftButton("Cancel", null).setRightButton("Yes", (new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(View v, String value) {
                        findViewById(R.id.activity_settings_email_logout_btn).setVisibility(View.GONE);
                        final Action successCallback = new Action() {
                            @Override
                            public void execute() {
                                //Remove locally
                                UserManager2.removeAccessToken2();
                                UserManager2.removeEmailToken();

                                //Log logout
                                JsonObject meta = new JsonObject();
                                meta.addProperty("type", "Email");
                                meta.addProperty("source", "Settings");
                                Logger.defaultInstance().logEvent("logout", meta, true);

                                UserManager2.removeAccessToken2();

                                UserManager2.login2(new Action() {
                                    @Override
                                    public void execute() {
                                        load();
                                        setResult(Activity.RESULT_OK);
                                    }
                                });
                            }
                        };

                        //Primary identity: log out directly
                        if(UserManager2.getAccessToken2().getIdentityType().equals("email"))
                        {
                            successCallback.execute();
                        }
                        else
                        {
                            //Secondary identity: unregister it first, then log out
                            UserManager2.unregisterSecondaryIdentity(UserManager2.getAccessToken2().getIdentityForType("email"), successCallback, successCallback);
                        }
                    }
                }
                ))
                .show();

    }

    /**
     * The confirming button is the left one, labeled "Yes"; "No" only closes the dialog. The
     * confirm button is hidden during the request. On success it reappears with a notice that the
     * mail was sent; on failure an error dialog appears and the button stays hidden until the next
     * load.
     */
    protected void requestConfirmEmailClicked()
    {
        new CustomDialog(this)
                .setTitle("Resend Confirmation E-Mail")
                .setMessage("Would you like to resend a confirmation e-mail?")
                .setRightButton("No", null)
                .setLeftButton("Yes", new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(View view, String input) {
                        findViewById(R.id.activity_settings_email_confirm_btn_container).setVisibility(View.GONE);
                        findViewById(R.id.activity_settings_email_confirm_btn).setVisibility(View.GONE);

                        // The address is the part of the email identity after the "::" separator.
                        String email = UserManager2.getAccessToken2().getIdentityForType("email").split("::")[1];

                        Api.getService().requestConfirmEmail(email, new Action() {
                            @Override
                            public void execute() {
                                // After a successful send the button returns, so another
                                // confirmation mail can be requested.
                                findViewById(R.id.activity_settings_email_confirm_btn_container).setVisibility(View.VISIBLE);
                                findViewById(R.id.activity_settings_email_confirm_btn).setVisibility(View.VISIBLE);
                                new CustomDialog(SettingsActivity.this)
                                        .setTitle("Confirmation E-Mail Sent")
                                        .setMessage("We've sent a message to your e-mail address with instructions on confirming your e-mail")
                                        .setLeftButton("OK", null)
                                        .show();
                            }
                        }, new Action() {
                            @Override
                            public void execute() {
                                new CustomDialog(SettingsActivity.this)
                                        .setTitle("Error")
                                        .setMessage("Something went wrong.\nPlease try again in a moment")
                                        .setLeftButton("OK", null)
                                        .show();
                            }
                        });
                    }
                }).show();
    }

    /**
     * Tapping the unit already in use does nothing. Otherwise the new unit is stored through
     * UserManager2, and only the two check marks change, without a full load.
     */
    protected void distanceUnitsClicked(String newUnits)
    {
        if ( UserManager2.getDistanceUnits().equals(newUnits)) {
            return;
        }

        //Update cache
        UserManager2.setDistanceUnits(newUnits);

        // Uses the same check-mark rule as load.
        if ( newUnits.equals("miles") ) {
            ((View)findViewById(R.id.activity_settings_distance_miles_check)).setVisibility(View.VISIBLE);
            ((View)findViewById(R.id.activity_settings_distance_km_check)).setVisibility(View.GONE);
        }
        else {
            ((View)findViewById(R.id.activity_settings_distance_miles_check)).setVisibility(View.GONE);
            ((View)findViewById(R.id.activity_settings_distance_km_check)).setVisibility(View.VISIBLE);
        }
    }
    //</Listeners>



    //<Helper
    protected void preventDoubleClicksAfterClick(final View view)
    {
        // Disables the view and enables it again 400 ms later on the calling thread's looper,
        // which for click handlers is the main thread. Taps within that window are ignored.
        view.setClickable(false);
        view.setEnabled(false);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
                view.setEnabled(true);
            }
        }, 400);
    }

    /**
     * overridePendingTransition right after finish makes this exit slide down to the bottom.
     */
    private void dismiss()
    {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

    /**
     * Formats with "hh:mm a" and drops one leading zero, so 09:05 PM becomes "9:05 PM" while 11:05
     * PM is unchanged. Any exception during formatting is caught and null is returned.
     */
    private String shortDateToString(Date date)
    {
        String dateString = null;
        try {
            dateString = shortDateFormat.format(date);
            if(dateString.startsWith("0"))
            {
                dateString = dateString.substring(1);
            }
        }
        catch (Exception e) {
            //Swallow
        }
        return dateString;
    }

    /**
     * Formats with "MMM dd, hh:mm a", e.g. "Mar 05, 09:05 PM", with the same leading-zero check
     * and the same null result on an exception.
     */
    private String longDateToString(Date date)
    {
        String dateString = null;
        try {
            dateString = longDateFormat.format(date);
            if(dateString.startsWith("0"))
            {
                dateString = dateString.substring(1);
            }
        }
        catch (Exception e) {
            //Swallow
        }
        return dateString;
    }

    //Hardcoded array of possible dates
    private List<AbstractMap.SimpleEntry<String, Date>> getLimitedTimeArray()
    {
        // Builds the 18 durations fresh on each call, all counted from one shared now, so end
        // times rise with the index. There are three minute steps (15, 30, 45), twelve hourly
        // steps from 1 to 12 hours, then 1, 2 and 3 days. Index 3 is one hour and index 17 is
        // three days.
        Date now = new Date();
        List<AbstractMap.SimpleEntry<String, Date>> limitedTimeArray = new ArrayList<AbstractMap.SimpleEntry<String, Date>>();

        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 15 minutes", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 15)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 30 minutes", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 30)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 45 minutes", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 45)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 1 hour", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 2 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 2)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 3 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 3)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 4 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 4)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 5 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 5)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 6 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 6)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 7 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 7)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 8 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 8)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 9 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 9)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 10 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 10)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 11 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 11)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 12 hours", new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 12)));
        // One day is 60000 × 60 × 24 = 86,400,000 ms, the same threshold load uses to switch from
        // the short to the long date text.
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 1 day",    new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 24)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 2 days",   new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 24 * 2)));
        limitedTimeArray.add(new AbstractMap.SimpleEntry<String, Date>("For 3 days",   new Date(now.getTime() + ONE_MINUTE_IN_MILLIS * 60 * 24 * 3)));

        return limitedTimeArray;
    }
    //</Helper
}
