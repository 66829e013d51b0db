/*
 * Replaces the password of the account whose address and password are held by the hosting
 * EmailRegActivity, then signs in with the new password. The sign-in screen stores those values
 * with setCurrentEmail and setCurrentPassword before adding this fragment, so they must be set
 * before this screen resumes. The click listener checks that the new password has at least 5
 * characters and matches its confirmation, then calls changeEmailPassword with the old and new
 * credentials. After a successful change, pressing OK in the dialog triggers getEmailToken with
 * the shown address and the new password. If that succeeds, the activity finishes with RESULT_OK.
 */
package com.norrador.smartervegas_android.ui.fragments.email_reg;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.activities.EmailRegActivity;
import com.google.gson.JsonObject;

import org.apache.commons.validator.routines.EmailValidator;

public class EmailRegRenewPasswordFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_email_reg_renew_password, container, false);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the stored credentials are read from the activity again each
        // time the screen returns.
        super.onResume();

        ((EmailRegActivity)getActivity()).setTitle("Change Password");

        // A TextView, not an EditText: the address is shown to the user rather than typed, and is
        // filled from the activity below.
        final TextView emailView = getView().findViewById(R.id.frag_email_reg_renew_password_email);
        final EditText passwordView = getView().findViewById(R.id.frag_email_reg_renew_password_password);
        final EditText passwordConfirmView = getView().findViewById(R.id.frag_email_reg_renew_password_password_confirm);

        final TextView registerButton = getView().findViewById(R.id.frag_email_reg_renew_password_button);
        final View spinner = getView().findViewById(R.id.frag_email_reg_renew_password_spinner);

        spinner.setVisibility(View.GONE);

        registerButton.setText("Change Password");

        // Read once per resume and captured by the listener. changeEmailPassword identifies the
        // account with these stored values, not with anything typed on this screen.
        final String currentEmail = ((EmailRegActivity)getActivity()).getCurrentEmail();
        final String currentPassword = ((EmailRegActivity)getActivity()).getCurrentPassword();
        emailView.setText(currentEmail);

        getView().findViewById(R.id.frag_email_reg_renew_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the new password is checked here. The 5-character minimum is the same limit
                // the register screen enforces and the sign-in screen uses to route here; for
                // example, "abcd" is rejected.
                if (passwordView.getText().toString().length() < 5) {
                    new CustomDialog(getActivity())
                            .setTitle("Password Too Short")
                            .setMessage("Your password must be at least 5 characters long")
                            .setLeftButton("OK", null)
                            .show();
                }
                else if (!passwordView.getText().toString().equals(passwordConfirmView.getText().toString())) {
                    // equals is an exact, case-sensitive comparison of the new password and its
                    // confirmation.
                    new CustomDialog(getActivity())
                            .setTitle("Passwords Don't Match")
                            .setMessage("Your passwords do not match each other")
                            .setLeftButton("OK", null)
                            .show();
                }
                else {
                    // Busy state: the button stays disabled through both requests and is
                    // re-enabled only in their callbacks.
                    spinner.setVisibility(View.VISIBLE);
                    registerButton.setText("");
                    registerButton.setEnabled(false);

                    // Reads back the address set from currentEmail above; it is used for logging
                    // and for the follow-up sign-in.
                    final String email = emailView.getText().toString();
                    final String password = passwordView.getText().toString();

                    // Arguments are the stored address and old password, then the new password;
                    // the first Action runs on success and the second on failure.
                    Api.getService().changeEmailPassword(currentEmail, currentPassword, password, new Action() {
                        @Override
                        public void execute() {
                            JsonObject properties = new JsonObject();
                            properties.addProperty("type", "Change Password");
                            properties.addProperty("email", email);
                            Logger.defaultInstance().logEvent("email action", properties);

                            // The button stays busy while this dialog is up and is restored only
                            // once the follow-up sign-in succeeds or fails.
                            new CustomDialog(getActivity())
                                    .setTitle("Password Changed")
                                    .setMessage("Your password has been changed successfully")
                                    .setLeftButton("OK", new CustomDialog.OnClickListener() {
                                        @Override
                                        public void onClick(View view, String value) {
                                            // The token request starts only after OK is pressed
                                            // and uses the new password, so the flow ends signed
                                            // in rather than back at the sign-in form.
                                            Api.getService().getEmailToken(email, password, new Action() {
                                                @Override
                                                public void execute() {
                                                    // A second event, of type "Sign In", is logged here,
                                                    // so a successful change followed by sign-in records
                                                    // two events.
                                                    JsonObject properties = new JsonObject();
                                                    properties.addProperty("type", "Sign In");
                                                    properties.addProperty("email", email);
                                                    Logger.defaultInstance().logEvent("email action", properties);

                                                    spinner.setVisibility(View.GONE);
                                                    registerButton.setText("Change Password");
                                                    registerButton.setEnabled(true);

                                                    // Closes the activity with RESULT_OK, the same
                                                    // outcome as a normal sign-in on the sign-in screen.
                                                    getActivity().setResult(Activity.RESULT_OK);
                                                    getActivity().finish();
                                                }
                                            }, new Action() {
                                                @Override
                                                public void execute() {
                                                    // The password has already been changed when this
                                                    // runs, so the message asks the user to log in again
                                                    // rather than repeat the change.
                                                    new CustomDialog(getActivity())
                                                            .setTitle("Something went wrong")
                                                            .setMessage("Please try logging in again")
                                                            .setLeftButton("OK", null)
                                                            .show();

                                                    spinner.setVisibility(View.GONE);
                                                    registerButton.setText("Change Password");
                                                    registerButton.setEnabled(true);
                                                }
                                            });
                                        }
                                    })
                                    .show();
                        }
                    }, new Action() {
                        @Override
                        public void execute() {
                            // The change request failed, so the account keeps its old password;
                            // the button is re-enabled for another attempt.
                            new CustomDialog(getActivity())
                                    .setTitle("Something went wrong")
                                    .setMessage("Please try again")
                                    .setLeftButton("OK", null)
                                    .show();
                            spinner.setVisibility(View.GONE);
                            registerButton.setText("Change Password");
                            registerButton.setEnabled(true);
                        }
                    });
                }
            }
        });

    }

    private boolean isValidEmailAddress(String email) {
        return EmailValidator.getInstance().isValid(email);
    }

}
