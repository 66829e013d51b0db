/*
 * Takes the SMS code and checks it with verifyPhone against the number stored in UserManager2; on
 * success it logs a Verify event and finishes the activity with RESULT_OK, and on failure it shows
 * a dialog and restores the buttons. Resend calls registerPhone again with the number held by
 * PhoneRegActivity and then shows a greyed "SMS was sent" label that is reset after 3 seconds.
 * Change Number pops the back stack. While a request is pending, all three buttons are disabled,
 * and each callback re-enables them.
 */
package com.norrador.smartervegas_android.ui.fragments.phone_reg;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.activities.PhoneRegActivity;
import com.google.gson.JsonObject;

public class PhoneRegVerifyFragment extends Fragment {

    /**
     * Buttons and spinners are bound in resumeUI, which also attaches the handlers that use them,
     * so they are set before any click.
     */
    private TextView btnResend;
    private TextView btnVerify;
    private TextView btnChangeNumber;
    private ProgressBar btnResendSpinner;
    private ProgressBar btnVerifySpinner;
    private ProgressBar btnChangeNumberSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_reg_verify, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeUI();

    }

    private void resumeUI(){
        btnVerifySpinner = (ProgressBar) getView().findViewById(R.id.frag_phone_reg_verify_send_verification_button_spinner);
        btnResendSpinner = (ProgressBar) getView().findViewById(R.id.frag_phone_reg_verify_resend_verification_button_spinner);
        btnChangeNumberSpinner = (ProgressBar) getView().findViewById(R.id.frag_phone_reg_verify_change_number_button_spinner);

        btnVerify = (TextView) getView().findViewById(R.id.frag_phone_reg_verify_send_verification_button);
        btnResend = (TextView) getView().findViewById(R.id.frag_phone_reg_verify_resend_verification_button);
        btnChangeNumber = (TextView) getView().findViewById(R.id.frag_phone_reg_verify_change_number_button);

        btnVerify.setOnClickListener(verifyButtonClickHandler);
        btnResend.setOnClickListener(resendSmsButtonClickHandler);
        btnChangeNumber.setOnClickListener(changeNumberButtonClickHandler);

        // Labels are reset on each resume; colour, visibility and enabled state are not touched
        // here.
        btnVerify.setText("Verify");
        btnResend.setText("Resend SMS");
        btnChangeNumber.setText("Change Number");
    }

    /**
     * The handlers are fields created with the fragment, so the same instances are reattached on
     * every resume.
     */
    View.OnClickListener verifyButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The code is read from the layout at click time rather than from a stored field.
            final String verificationCode = ((EditText) getView()
                    .findViewById(R.id.frag_phone_reg_verify_verification_code))
                    .getText().toString();

            // Only emptiness is checked; a wrong code is left to verifyPhone's failure callback.
            if (verificationCode.isEmpty()) {
                // verification code not entered
                new CustomDialog(getActivity())
                        .setTitle("Invalid Code")
                        .setMessage("Please enter the verification code")
                        .setLeftButton("OK", null)
                        .show();
                return;
            }

            /* Update UI */
            btnVerifySpinner.setVisibility(View.VISIBLE);
            btnVerify.setText("");
            btnVerify.setVisibility(View.INVISIBLE);
            btnVerify.setEnabled(false);
            btnResend.setEnabled(false);
            btnChangeNumber.setEnabled(false);

            /* Verify with the server */
            Api.getService().verifyPhone(
                UserManager2.getPhone(), verificationCode,
                new Action() {
                    @Override
                    public void execute() {
                        // Unlike the Register event, the Verify event carries no phone property.
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("type", "Verify");
                        Logger.defaultInstance().logEvent("phone action", jsonObject);

                        /* Finish with success */
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                },
                new Action() {
                    @Override
                    public void execute() {
                        // error
                        new CustomDialog(getActivity())
                                .setTitle("Wrong Verification Code")
                                .setMessage("Please make sure you typed the code correctly and try again")
                                .setLeftButton("OK", null)
                                .show();

                        /* Restore UI */
                        btnVerifySpinner.setVisibility(View.GONE);
                        btnVerify.setText("Verify");
                        btnVerify.setVisibility(View.VISIBLE);
                        btnVerify.setEnabled(true);
                        btnResend.setEnabled(true);
                        btnChangeNumber.setEnabled(true);
                    }
                });

        }
    };

    View.OnClickListener changeNumberButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /* Go Back */
            getFragmentManager().popBackStack();
        }
    };

    View.OnClickListener resendSmsButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /* Update UI */
            btnResendSpinner.setVisibility(View.VISIBLE);
            btnResend.setText("");
            btnResend.setVisibility(View.INVISIBLE);
            btnVerify.setEnabled(false);
            btnResend.setEnabled(false);
            btnChangeNumber.setEnabled(false);

            // The number the register fragment handed to PhoneRegActivity, country prefix
            // included.
            final String phoneNumber = ((PhoneRegActivity) getActivity()).getPhoneNumber();

            /* Call to the register endpoint */
            Api.getService().registerPhone(
                phoneNumber,
                new Action() {
                    @Override
                    public void execute() {
                        // Writes the same number into UserManager2 again, keeping it in step with
                        // the activity's copy.
                        UserManager2.setPhone(phoneNumber);

                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("type", "Register");
                        jsonObject.addProperty("phone", phoneNumber);
                        Logger.defaultInstance().logEvent("phone action", jsonObject);

                        /* Update UI */
                        btnResendSpinner.setVisibility(View.GONE);
                        btnResend.setText("SMS was sent");
                        btnResend.setVisibility(View.VISIBLE);
                        // The resend button stays disabled on success, because the enable calls
                        // below cover only Verify and Change Number; only the delayed task
                        // re-enables it.
                        btnResend.setTextColor(ContextCompat.getColor(getContext(), R.color.lighterGray));
                        btnVerify.setEnabled(true);
                        btnChangeNumber.setEnabled(true);
                        // new Handler() uses the calling thread's looper; after 3000 ms the resend
                        // button gets its normal label, main colour and enabled state back.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                /* Re-enable resend */
                                if (getContext() == null) {
                                    return;
                                }
                                btnResend.setText("Resend SMS");
                                btnResend.setVisibility(View.VISIBLE);
                                btnResend.setTextColor(ContextCompat.getColor(getContext(), R.color.main));
                                btnResend.setEnabled(true);
                            }
                        }, 3000);
                    }
                },
                new Action() {
                    @Override
                    public void execute() {
                        // error
                        new CustomDialog(getActivity())
                                .setTitle("Something went wrong")
                                .setMessage("Please try again")
                                .setLeftButton("OK", null)
                                .show();

                        /* Restore UI */
                        btnResendSpinner.setVisibility(View.GONE);
                        btnResend.setText("Resend SMS");
                        btnResend.setVisibility(View.VISIBLE);
                        btnVerify.setEnabled(true);
                        btnResend.setEnabled(true);
                        btnChangeNumber.setEnabled(true);
                    }
                });

        }
    };
}
