/*
 * Signs in with an e-mail address and password, and opens the register and forgot-password
 * screens. The sign-in listener checks the address, then chooses one of two server calls by
 * password length. Passwords under 5 characters are only verified with checkEmailPassword; on
 * success the credentials are stored on EmailRegActivity and the change-password fragment is
 * added. Longer passwords request a token with getEmailToken and, on success, finish the activity
 * with RESULT_OK. The reset and register buttons each add their fragment by name through the
 * activity's addFragment.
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

public class EmailRegSignInFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_email_reg_signin, container, false);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the label, spinner and all three listeners are set up again
        // each time the screen returns.
        super.onResume();

        ((EmailRegActivity)getActivity()).setTitle("Sign In");

        final EditText emailView = getView().findViewById(R.id.frag_email_reg_signin_email);
        final EditText passwordView = getView().findViewById(R.id.frag_email_reg_signin_password);

        final TextView signInButton = getView().findViewById(R.id.frag_email_reg_signin_signin_button);
        final TextView resetButton = getView().findViewById(R.id.frag_email_reg_signin_reset_button);
        final TextView registerButton = getView().findViewById(R.id.frag_email_reg_signin_register_button);
        final View spinner = getView().findViewById(R.id.frag_email_reg_signin_spinner);
        final View rowView = getView().findViewById(R.id.frag_email_reg_signin_email_register_container);

        spinner.setVisibility(View.GONE);

        signInButton.setText("Sign In");

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the address is checked locally; the password's length chooses a path below
                // rather than being rejected.
                if (!isValidEmailAddress(emailView.getText().toString())) {
                    new CustomDialog(getActivity())
                            .setTitle("Invalid E-Mail")
                            .setMessage("Please enter a valid e-mail address")
                            .setLeftButton("OK", null)
                            .show();
                }
                else {
                    // Captured as finals, so both callback paths use the values from this tap.
                    final String email = emailView.getText().toString();
                    final String password = passwordView.getText().toString();

                    // Accounts with a short password are sent to the change-password screen
                    if (passwordView.getText().toString().length() < 5) {
                        // For example, "abcd" (4 characters) is verified here, while "abcde" goes
                        // to getEmailToken. On success the renew screen picks these values up
                        // through getCurrentEmail and getCurrentPassword.
                        Api.getService().checkEmailPassword(email, password, new Action() {
                            @Override
                            public void execute() {
                                ((EmailRegActivity)getActivity()).setCurrentEmail(email);
                                ((EmailRegActivity)getActivity()).setCurrentPassword(password);
                                ((EmailRegActivity)getActivity()).addFragment("EmailRegRenewPasswordFragment", true, false, true);
                            }
                        }, new Action() {
                            @Override
                            public void execute() {
                                // Verification failed, so no credentials are stored and the user
                                // stays on this screen.
                                new CustomDialog(getActivity())
                                        .setTitle("Something went wrong")
                                        .setMessage("Please make sure you typed your e-mail and password correctly and try again")
                                        .setLeftButton("OK", null)
                                        .show();
                                spinner.setVisibility(View.GONE);
                                signInButton.setText("Sign In");
                                signInButton.setEnabled(true);
                            }
                        });
                    }
                    else {
                        // Busy state for the token request: the disabled button stops repeated
                        // sign-in requests while one is pending.
                        spinner.setVisibility(View.VISIBLE);
                        signInButton.setText("");
                        signInButton.setEnabled(false);

                        // Requests a token for the address and password; the first Action runs on
                        // success and the second on failure.
                        Api.getService().getEmailToken(email, password, new Action() {
                            @Override
                            public void execute() {
                                // Logs the same "Sign In" event type that the change-password
                                // screen logs after its follow-up sign-in.
                                JsonObject properties = new JsonObject();
                                properties.addProperty("type", "Sign In");
                                properties.addProperty("email", email);
                                Logger.defaultInstance().logEvent("email action", properties);

                                // The views are reset before the activity check, so they are
                                // restored even if the fragment has been detached.
                                spinner.setVisibility(View.GONE);
                                signInButton.setText("Sign In");
                                signInButton.setEnabled(true);

                                // The reply can arrive after the fragment is detached, when
                                // getActivity() returns null; without this check, setResult would
                                // throw a NullPointerException.
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                // RESULT_OK reports a successful sign-in to whoever started the
                                // activity for a result.
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                        }, new Action() {
                            @Override
                            public void execute() {
                                // Failure keeps the typed address and password, and the button is
                                // re-enabled for another attempt.
                                new CustomDialog(getActivity())
                                        .setTitle("Something went wrong")
                                        .setMessage("Please make sure you typed your e-mail and password correctly and try again")
                                        .setLeftButton("OK", null)
                                        .show();
                                spinner.setVisibility(View.GONE);
                                signInButton.setText("Sign In");
                                signInButton.setEnabled(true);
                            }
                        });
                    }
                }
            }
        });

        // Opens the forgot-password screen by name through the activity, passing the same flags
        // used for the register and change-password screens.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EmailRegActivity)getActivity()).addFragment("EmailRegForgotPasswordFragment", true, false, true);
            }
        });

        // Opens the registration screen by name through the activity's addFragment.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EmailRegActivity)getActivity()).addFragment("EmailRegRegisterFragment", true, false, true);
            }
        });
    }

    /**
     * Delegates to the shared EmailValidator instance, which returns false for any string that
     * does not match its address syntax.
     */
    private boolean isValidEmailAddress(String email) {
        return EmailValidator.getInstance().isValid(email);
    }
}
