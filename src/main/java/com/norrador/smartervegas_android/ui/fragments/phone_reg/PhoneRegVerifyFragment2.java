/*
 * Runs the code-entry step of phone registration: it shows the number being checked, mirrors one
 * EditText into six digit labels, and sends the code to the server. resumeUI, called on each
 * onResume, looks up the views, wires the resend, voice-resend and change-number listeners and
 * replaces the text watcher. Once six characters are typed, the watcher posts codeEntered to the
 * main looper. A successful verifyPhone call logs a "Verify" event and finishes the activity with
 * RESULT_OK; a failure shows a dialog and re-enables the buttons. The resend handlers call
 * registerPhone or registerPhoneVoice with the activity's number and store it in UserManager2 on
 * success.
 */
package com.norrador.smartervegas_android.ui.fragments.phone_reg;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.activities.PhoneRegActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class PhoneRegVerifyFragment2 extends Fragment {
    /**
     * These view fields are assigned only in resumeUI, so they are null until the first onResume;
     * the click handlers and codeEntered depend on resumeUI having run.
     */
    private ProgressBar spinner;
    private ProgressBar btnResendSpinner;
    private ProgressBar btnChangeNumberSpinner;
    private TextView phoneNumberTextView;
    private TextView btnResend;
    private TextView btnResendVoice;
    private TextView btnChangeNumber;

    /**
     * Holds one label per code character, in the order otp1 to otp6. The watcher writes character
     * i into label i.
     */
    ArrayList<TextView> otpLabels = new ArrayList<>();
    EditText editText;
    /**
     * The watcher is kept in this field so resumeUI can detach the previous one before attaching a
     * new one.
     */
    TextWatcher otpWatcher;

    /**
     * Manual verify path: it reads the code from a separate verification-code EditText and rejects
     * an empty string with a dialog. Resend and Change Number stay disabled while the request runs
     * and are re-enabled only on failure, because success finishes the activity.
     */
    View.OnClickListener verifyButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditText verificationCodeEditText = getView().findViewById(R.id.frag_phone_reg_verify_verification_code);
            String verificationCode = verificationCodeEditText.getText().toString();

            if (verificationCode.isEmpty()){
                new CustomDialog(getActivity())
                        .setTitle("Invalid Code")
                        .setMessage("Please enter the verification code")
                        .setLeftButton("OK", null)
                        .show();
                return;
            }

            btnResend.setEnabled(false);
            btnChangeNumber.setEnabled(false);

            // The code is checked against the number stored in UserManager2, which the resend
            // handlers overwrite after each successful registration.
            Api.getService().verifyPhone(UserManager2.getPhone(), verificationCode, new Action() {
                @Override
                public void execute() {
                    JsonObject properties = new JsonObject();
                    properties.addProperty("type", "Verify");
                    Logger.defaultInstance().logEvent("phone action", properties);
                    // RESULT_OK tells the activity that launched this flow that verification
                    // succeeded.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }, new Action() {
                @Override
                public void execute() {
                    new CustomDialog(getActivity())
                            .setTitle("Wrong Verification Code")
                            .setMessage("Please make sure you typed the code correctly and try again")
                            .setLeftButton("OK", null)
                            .show();

                    btnResend.setEnabled(true);
                    btnChangeNumber.setEnabled(true);
                }
            });
        }
    };

    View.OnClickListener changeNumberButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pops the fragment back stack, which returns to whatever fragment was shown before
            // this one.
            getFragmentManager().popBackStack();
        }
    };

    /**
     * Replaces the resend button with its spinner and locks both buttons while registerPhone runs.
     * On success it stores the number, logs a "Register" event with the number, shows "SMS was
     * sent" in gray and unlocks Change Number at once. On failure it shows a dialog and restores
     * both buttons immediately.
     */
    View.OnClickListener resendSmsButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            btnResendSpinner.setVisibility(View.VISIBLE);
            btnResend.setText("");
            btnResend.setVisibility(View.INVISIBLE);
            btnResend.setEnabled(false);
            btnChangeNumber.setEnabled(false);

            // The number comes from the hosting activity, so the cast requires this fragment to
            // live inside PhoneRegActivity.
            final String phoneNumber = ((PhoneRegActivity)getActivity()).getPhoneNumber();

            Api.getService().registerPhone(phoneNumber, new Action() {
                @Override
                public void execute() {
                    UserManager2.setPhone(phoneNumber);

                    JsonObject eventProperties = new JsonObject();
                    eventProperties.addProperty("type", "Register");
                    eventProperties.addProperty("phone", phoneNumber);
                    Logger.defaultInstance().logEvent("phone action", eventProperties);

                    btnResendSpinner.setVisibility(View.GONE);
                    btnResend.setText("SMS was sent");
                    btnResend.setVisibility(View.VISIBLE);
                    btnResend.setTextColor(ContextCompat.getColor(getContext(), R.color.lighterGray));
                    btnChangeNumber.setEnabled(true);

                    // After 3000 ms the label, color and enabled state are reset. This means a new
                    // SMS can be requested at most once every three seconds after a successful
                    // send.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnResend.setText("Re-send SMS");
                            btnResend.setVisibility(View.VISIBLE);
                            btnResend.setTextColor(ContextCompat.getColor(btnResend.getContext(), R.color.main));
                            btnResend.setEnabled(true);
                        }
                    }, 3000);
                }
            }, new Action() {
                @Override
                public void execute() {
                    new CustomDialog(getActivity())
                            .setTitle("Something went wrong")
                            .setMessage("Please try again")
                            .setLeftButton("OK", null)
                            .show();

                    btnResendSpinner.setVisibility(View.GONE);
                    btnResend.setText("Re-send SMS");
                    btnResend.setVisibility(View.VISIBLE);
                    btnResend.setEnabled(true);
                    btnChangeNumber.setEnabled(true);
                }
            });
        }
    };

    /**
     * Grays out and disables the voice button before the request. Neither callback enables it
     * again, so after one tap it stays disabled until the layout is inflated again. The failure
     * callback changes nothing on screen.
     */
    View.OnClickListener resendSmsVoiceButtonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            btnResendVoice.setEnabled(false);
            btnResendVoice.setTextColor(ContextCompat.getColor(getContext(), R.color.lighterGray));

            final String phoneNumber = ((PhoneRegActivity)getActivity()).getPhoneNumber();

            Api.getService().registerPhoneVoice(phoneNumber, new Action() {
                @Override
                public void execute() {
                    UserManager2.setPhone(phoneNumber);

                    JsonObject eventProperties = new JsonObject();
                    eventProperties.addProperty("type", "Register");
                    eventProperties.addProperty("phone", phoneNumber);
                    Logger.defaultInstance().logEvent("phone action", eventProperties);
                }
            }, new Action() {
                @Override
                public void execute() {
                }
            });
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_phone_reg_verify2, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        resumeUI();
    }

    /**
     * Runs on every onResume, so views, click listeners and labels are looked up again each time.
     * Each call replaces the TextWatcher on the EditText, so only one watcher is attached at a
     * time.
     */
    private void resumeUI() {
        spinner = getView().findViewById(R.id.frag_phone_reg_verify_spinner);
        btnResendSpinner = getView().findViewById(R.id.frag_phone_reg_verify_resend_verification_button_spinner);
        btnChangeNumberSpinner = getView().findViewById(R.id.frag_phone_reg_verify_change_number_button_spinner);
        phoneNumberTextView = getView().findViewById(R.id.frag_phone_reg_verify_phone_number_text_view);
        btnResend = getView().findViewById(R.id.frag_phone_reg_verify_resend_verification_button);
        btnResendVoice = getView().findViewById(R.id.frag_phone_reg_verify_resend_verification_voice_button);
        btnChangeNumber = getView().findViewById(R.id.frag_phone_reg_verify_change_number_button);

        btnResend.setOnClickListener(resendSmsButtonClickHandler);
        btnResendVoice.setOnClickListener(resendSmsVoiceButtonClickHandler);
        btnChangeNumber.setOnClickListener(changeNumberButtonClickHandler);

        btnResend.setText("Re-send SMS");
        btnChangeNumber.setText("Change Number");

        // This field receives the typed code; the six otp labels only display its characters.
        editText = (EditText) getView().findViewById(R.id.edit_text);

        populateOtpLabelsArray();

        // The screen shows the formatted display number, while the network calls use
        // getPhoneNumber().
        phoneNumberTextView.setText(((PhoneRegActivity)getActivity()).getDisplayPhoneNumber());

        if (otpWatcher != null) {
            editText.removeTextChangedListener(otpWatcher);
        }
        otpWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                for (int i = 0; i < otpLabels.size(); i++) {
                    if (i < s.length()) {
                        otpLabels.get(i).setText(String.valueOf(s.charAt(i)));
                    } else {
                        otpLabels.get(i).setText("");
                    }
                }

                // Submit automatically once all six digits are entered
                if(s.length() == 6){
                    // Posting defers codeEntered until after this text-change callback returns,
                    // and runs it on the main thread where the views are touched.
                    Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            codeEntered(String.valueOf(s));
                        }
                    });
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editText.addTextChangedListener(otpWatcher);


        // Focus the code field and show the keyboard
        editText.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * The order of the adds decides which label shows which character, with index 0 being otp1.
     * Building a fresh list drops any labels held from an earlier view.
     */
    void populateOtpLabelsArray(){
        otpLabels = new ArrayList<>();

        otpLabels.add((TextView) getView().findViewById(R.id.otp1));
        otpLabels.add((TextView) getView().findViewById(R.id.otp2));
        otpLabels.add((TextView) getView().findViewById(R.id.otp3));
        otpLabels.add((TextView) getView().findViewById(R.id.otp4));
        otpLabels.add((TextView) getView().findViewById(R.id.otp5));
        otpLabels.add((TextView) getView().findViewById(R.id.otp6));
    }

    /**
     * Automatic submit path: it hides the keyboard, locks Resend and Change Number and shows the
     * main spinner while verifyPhone checks the code. On success it logs "Verify" and finishes
     * with RESULT_OK. The field is never cleared on failure, so the labels keep showing the
     * rejected code until the user edits it.
     */
    void codeEntered(String code){
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hiding the keyboard needs the field's window token; flag 0 adds no extra hide
        // conditions.
        imm.hideSoftInputFromWindow(editText.getWindowToken(),0);

        btnResend.setEnabled(false);
        btnChangeNumber.setEnabled(false);

        spinner.setVisibility(View.VISIBLE);

        Api.getService().verifyPhone(UserManager2.getPhone(),
                code,
                new Action() {
                    @Override
                    public void execute() {
                        JsonObject properties = new JsonObject();
                        properties.addProperty("type", "Verify");
                        Logger.defaultInstance().logEvent("phone action", properties);
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                },
                new Action() {
                    @Override
                    public void execute() {
                        // The spinner is hidden first so it is not left running behind the error
                        // dialog.
                        spinner.setVisibility(View.GONE);
                        new CustomDialog(getActivity())
                                .setTitle("Wrong Verification Code")
                                .setMessage("Please make sure you typed the code correctly and try again")
                                .setLeftButton("OK", null)
                                .show();

                        btnResend.setEnabled(true);
                        btnChangeNumber.setEnabled(true);

                        // Focus the code field again and show the keyboard
                        editText.requestFocus();
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                });
    }
}
