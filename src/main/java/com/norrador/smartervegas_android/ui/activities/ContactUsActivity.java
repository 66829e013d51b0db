/*
 * Sends a feedback message, with an optional reply email, to the server. Tapping send validates
 * the fields, locks the form, shows a spinner, and then calls the feedback API from a background
 * executor. The success callback shows a thank-you dialog whose Close button finishes the screen.
 * The failure callback shows an error dialog and unlocks the form so the user can try again. Both
 * callbacks hide the spinner and restore the button's white text.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactUsActivity extends BaseSVGActivity {

    /**
     * Kept as fields so that dismissKeyboard and the callbacks can reach both inputs.
     */
    EditText email;
    EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_us);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", "Contact Us");
        Logger.defaultInstance().logEvent("view", metadata);

        final TextView sendButton = (TextView) findViewById(R.id.send);
        final View spinner = findViewById(R.id.spinner);
        email = (EditText) findViewById(R.id.email);
        message = (EditText) findViewById(R.id.message);

        //dismiss button
        View backArrow = findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is optional: it is checked only when something was typed, so an empty
                // field passes. Text such as "abc" fails Patterns.EMAIL_ADDRESS and stops the send
                // with a toast.
                if (email.length() > 0) {
                    if (!isValidEmail(email.getText().toString())) {
                        Toast.makeText(ContactUsActivity.this, "The email you've entered is invalid", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // A message is required; the send stops here when the box is empty.
                if (message.length() == 0) {
                    Toast.makeText(ContactUsActivity.this, "Please enter your message", Toast.LENGTH_LONG).show();
                    return;
                }

                // Locks the button and both inputs so a second tap cannot start another request
                // while one is pending. The half-alpha text color marks the button as inactive.
                dismissKeyboard();
                sendButton.setEnabled(false);
                email.setEnabled(false);
                message.setEnabled(false);
                // The getColor overload that takes a theme exists from API 23 (M); older devices
                // use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sendButton.setTextColor(getResources().getColor(R.color.white_50_alpha,null));
                } else {
                    sendButton.setTextColor(getResources().getColor(R.color.white_50_alpha));
                }
                spinner.setVisibility(View.VISIBLE);
                // A new single-thread executor is created on each tap that passes validation, and
                // the API call is started from it rather than from the click handler.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The first Action runs on success, the second on failure.
                        Api.getService().sendFeedback(email.getText().toString(), message.getText().toString(), new Action() {
                            @Override
                            public void execute() {
                                // On success the inputs stay disabled, since the dialog's Close
                                // button finishes the screen.
                                spinner.setVisibility(View.GONE);
                                new CustomDialog(ContactUsActivity.this)
                                        .setTitle("Message Sent")
                                        .setMessage("Thank you")
                                        .setLeftButton("Close", new CustomDialog.OnClickListener() {
                                            @Override
                                            public void onClick(View v, String button) {
                                                dismiss();
                                            }
                                        }).show();

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    sendButton.setTextColor(getResources().getColor(R.color.white,null));
                                } else {
                                    sendButton.setTextColor(getResources().getColor(R.color.white));
                                }
                            }
                        }, new Action() {
                            @Override
                            public void execute() {
                                spinner.setVisibility(View.GONE);
                                new CustomDialog(ContactUsActivity.this)
                                        .setTitle("Oops")
                                        .setMessage("Something went wrong. Please try again in a few moments")
                                        .setLeftButton("OK", null)
                                        .show();

                                // Re-enables the button and both fields so the user can edit the
                                // message and resend.
                                sendButton.setEnabled(true);
                                email.setEnabled(true);
                                message.setEnabled(true);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    sendButton.setTextColor(getResources().getColor(R.color.white, null));
                                } else {
                                    sendButton.setTextColor(getResources().getColor(R.color.white));
                                }
                            }
                        });
                    }
                });
            }
        });
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    /**
     * TextUtils.isEmpty returns true for null or empty text, so the pattern is matched only
     * against non-empty input.
     */
    protected boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Asks the input method manager to hide the soft keyboard using each field's window token,
     * which covers whichever field was being edited.
     */
    protected void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.email.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.message.getWindowToken(), 0);
    }

    /**
     * Finishes the activity with the slide-down exit animation.
     */
    private void dismiss() {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

}
