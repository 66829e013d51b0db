/*
 * Asks for an e-mail address and requests a password-reset e-mail for it through the shared API
 * service. On each resume, onResume looks up the form views, hides the spinner, resets the button
 * label and attaches a click listener. The listener checks the address locally, puts the button
 * into a busy state, and passes the address to requestResetEmail with a success callback and a
 * failure callback. Both callbacks restore the button. On success the code also logs an event and
 * clears the field, and when the user confirms the dialog it pops this fragment off the back
 * stack.
 */
package com.norrador.smartervegas_android.ui.fragments.email_reg;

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

public class EmailRegForgotPasswordFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_email_reg_forgot_password, container, false);
    }

    @Override
    public void onResume() {
        // Runs on every resume, not only on first creation, so the views are looked up again and
        // the spinner and label are reset each time the screen returns; the click listener is also
        // replaced with a fresh one.
        super.onResume();

        ((EmailRegActivity)getActivity()).setTitle("Forgot Password");

        // getView() holds the layout returned from onCreateView, which runs before onResume in the
        // fragment lifecycle.
        final EditText emailView = getView().findViewById(R.id.frag_email_reg_forgot_password_email);

        final TextView resetButton = getView().findViewById(R.id.frag_email_reg_forgot_password_register_button);
        final View spinner = getView().findViewById(R.id.frag_email_reg_forgot_password_spinner);
        final View rowView = getView().findViewById(R.id.frag_email_reg_forgot_password_email_register_container);

        spinner.setVisibility(View.GONE);

        resetButton.setText("Send");

        getView().findViewById(R.id.frag_email_reg_forgot_password_register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation uses the Apache Commons EmailValidator, so a malformed address is
                // stopped here and no request is sent.
                if (!isValidEmailAddress(emailView.getText().toString())) {
                    new CustomDialog(getActivity())
                            .setTitle("Invalid Email")
                            .setMessage("Please enter a valid email address")
                            .setLeftButton("OK", null)
                            .show();
                }
                else {
                    // Busy state: the spinner shows, the label is blanked and the button is
                    // disabled, so repeated taps cannot send duplicate reset requests while one is
                    // pending.
                    spinner.setVisibility(View.VISIBLE);
                    resetButton.setText("");
                    resetButton.setEnabled(false);

                    // Captured in a final local, so the success callback logs the address that was
                    // actually sent even though the field is cleared later.
                    final String email = emailView.getText().toString();

                    // The first Action handles a successful request and the second handles
                    // failure.
                    Api.getService().requestResetEmail(email, new Action() {
                        @Override
                        public void execute() {
                            // Logs the shared "email action" event with type "Reset"; the other
                            // screens in this package log the same event name with their own type.
                            JsonObject properties = new JsonObject();
                            properties.addProperty("type", "Reset");
                            properties.addProperty("email", email);
                            Logger.defaultInstance().logEvent("email action", properties);

                            // The views are restored before the activity check, so the form is
                            // reset even if the fragment has been detached by the time the reply
                            // arrives.
                            emailView.setText("");
                            spinner.setVisibility(View.GONE);
                            resetButton.setText("Send");
                            resetButton.setEnabled(true);

                            // A detached fragment has no activity to host the dialog, so the
                            // method stops after resetting the views.
                            if (getActivity() == null) {
                                return;
                            }

                            new CustomDialog(getActivity())
                                    .setTitle("E-Mail Sent")
                                    .setMessage("We've sent a message with your log-in info to your e-mail address")
                                    .setLeftButton("OK", new CustomDialog.OnClickListener() {
                                        @Override
                                        public void onClick(View view, String value) {
                                            // Pops the back stack, which leaves this screen and
                                            // returns to the one below it.
                                            getFragmentManager().popBackStack();
                                        }
                                    })
                                    .show();
                        }
                    }, new Action() {
                        @Override
                        public void execute() {
                            // Failure path: the typed address is kept, unlike on success, and the
                            // button is re-enabled so the user can correct the address and retry.
                            new CustomDialog(getActivity())
                                    .setTitle("Something went wrong")
                                    .setMessage("Please make sure you typed your email correctly and try again")
                                    .setLeftButton("OK", null)
                                    .show();
                            spinner.setVisibility(View.GONE);
                            resetButton.setText("Send");
                            resetButton.setEnabled(true);
                        }
                    });
                }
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
