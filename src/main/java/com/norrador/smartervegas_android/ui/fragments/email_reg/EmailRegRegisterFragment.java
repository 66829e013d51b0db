/*
 * Collects an e-mail address and a password typed twice, then registers the account through the
 * shared API service. onResume sets up the form on every resume. The click listener runs three
 * checks in order: address syntax, a password of at least 5 characters, and both password fields
 * equal. It shows a dialog for the first check that fails. If all pass, it puts the button into a
 * busy state and calls registerEmail with a success callback and a failure callback. Success logs
 * an event and shows a confirmation whose OK closes the hosting activity with RESULT_OK; failure
 * restores the button for another try.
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

public class EmailRegRegisterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_email_reg_register, container, false);
    }

    @Override
    public void onResume() {
        // Runs each time the screen comes back to the foreground, so the label, spinner and
        // listener are set up again on every visit.
        super.onResume();

        ((EmailRegActivity)getActivity()).setTitle("Register");

        final EditText emailView = getView().findViewById(R.id.frag_email_reg_register_email);
        final EditText passwordView = getView().findViewById(R.id.frag_email_reg_register_password);
        final EditText passwordConfirmView = getView().findViewById(R.id.frag_email_reg_register_password_confirm);

        final TextView registerButton = getView().findViewById(R.id.frag_email_reg_register_register_button);
        final View spinner = getView().findViewById(R.id.frag_email_reg_register_spinner);
        final View rowView = getView().findViewById(R.id.frag_email_reg_register_email_register_container);
        final View verifyRowView = getView().findViewById(R.id.frag_email_reg_register_email_verify_container);

        spinner.setVisibility(View.GONE);

        registerButton.setText("Register");

        getView().findViewById(R.id.frag_email_reg_register_register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in sequence and only the first failure is reported. For example,
                // a bad address together with a 3-character password shows only "Invalid Email".
                if (!isValidEmailAddress(emailView.getText().toString())) {
                    new CustomDialog(getActivity())
                            .setTitle("Invalid Email")
                            .setMessage("Please enter a valid email address")
                            .setLeftButton("OK", null)
                            .show();
                }
                else if (passwordView.getText().toString().length() < 5) {
                    // Length is String.length(), so "abcd" (4) is rejected here and "abcde" (5)
                    // passes.
                    new CustomDialog(getActivity())
                            .setTitle("Password Too Short")
                            .setMessage("Your password must be at least 5 characters long")
                            .setLeftButton("OK", null)
                            .show();
                }
                else if (!passwordView.getText().toString().equals(passwordConfirmView.getText().toString())) {
                    // equals is an exact, case-sensitive comparison, so "Secret1" and "secret1"
                    // count as a mismatch.
                    new CustomDialog(getActivity())
                            .setTitle("Passwords Don't Match")
                            .setMessage("Your passwords do not match each other")
                            .setLeftButton("OK", null)
                            .show();
                }
                else {
                    // Busy state: the disabled button stops repeated taps from sending duplicate
                    // registration requests while one is pending.
                    spinner.setVisibility(View.VISIBLE);
                    registerButton.setText("");
                    registerButton.setEnabled(false);

                    // Read once into finals, so the callbacks see exactly what was submitted even
                    // if the fields change afterwards.
                    final String email = emailView.getText().toString();
                    final String password = passwordView.getText().toString();

                    // Sends the address and password; the first Action runs on success and the
                    // second on failure.
                    Api.getService().registerEmail(email, password, new Action() {
                        @Override
                        public void execute() {
                            // The analytics event carries only the type and the address; the
                            // password is not added to it.
                            JsonObject properties = new JsonObject();
                            properties.addProperty("type", "Register");
                            properties.addProperty("email", email);
                            Logger.defaultInstance().logEvent("email action", properties);

                            // The button is restored before the confirmation dialog appears, so
                            // the form is back to its idle state underneath it.
                            spinner.setVisibility(View.GONE);
                            registerButton.setText("Register");
                            registerButton.setEnabled(true);

                            new CustomDialog(getActivity())
                                    .setTitle("Confirmation E-Mail Sent")
                                    .setMessage("We've sent a message to your e-mail address with instructions on confirming your e-mail")
                                    .setLeftButton("OK", new CustomDialog.OnClickListener() {
                                        @Override
                                        public void onClick(View view, String value) {
                                            // RESULT_OK reports completion to whoever started the
                                            // activity for a result, and finish closes the whole
                                            // registration activity, not just this fragment.
                                            getActivity().setResult(Activity.RESULT_OK);
                                            getActivity().finish();
                                        }
                                    })
                                    .show();
                        }
                    }, new Action() {
                        @Override
                        public void execute() {
                            // Failure keeps all three fields filled, so the user can retry without
                            // retyping them.
                            new CustomDialog(getActivity())
                                    .setTitle("Something went wrong")
                                    .setMessage("Please try again")
                                    .setLeftButton("OK", null)
                                    .show();
                            spinner.setVisibility(View.GONE);
                            registerButton.setText("Register");
                            registerButton.setEnabled(true);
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
