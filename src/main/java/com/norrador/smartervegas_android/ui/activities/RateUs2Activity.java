/*
 * Shows a rate-the-app screen and stamps the prompt date and clears the launch count through
 * AppRater as soon as it opens. Yes closes with RESULT_OK. Not now either closes the same way or
 * opens an inline feedback form, when no feedback request is on record or the last one is at least
 * 180 days old. Non-empty feedback is sent to the server on a background executor, and closing the
 * result dialog finishes the screen.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.AppRater;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.serverapi.Api;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.Executors;

public class RateUs2Activity extends FragmentActivity
{
    /**
     * Request code for starting this screen for a result; it has the same value as
     * RateUsActivity's constant, so either screen reports under one code.
     */
    public static final int RATE_US_REQUEST_CODE = 28802;

    /**
     * Set in onCreate; showFeedbackContainer and dismissKeyboard both read it, so it must be
     * assigned before either runs.
     */
    EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_us2);

        // Colours the status bar only on API 21+ and only when the theme is neither fullscreen
        // Holo theme; getThemeId returns 0 on failure, which matches neither, so the bar is still
        // coloured.
        if (Build.VERSION.SDK_INT >= 21 && getThemeId() != android.R.style.Theme_Holo_NoActionBar_Fullscreen && getThemeId() != android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.main_dark));
        }

        // Runs when the screen opens, before any button, so the date is recorded even if the user
        // leaves by back press.
        AppRater.setDateOfRatingPrompt(new Date());
        AppRater.removeNumberOfLaunchesSincePrompt();

        editText = (EditText) findViewById(R.id.activity_rate_us_feedback_edit_text);

        findViewById(R.id.rate_us_button_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The first refusal in a window opens the form and stamps the request date, so
                // refusals in the next 180 days just close; e.g. a stamp 30 days old gives 30 <
                // 180 and closes.
                if (shouldShowFeedbackContainer()) {
                    AppRater.setDateOfLastFeedbackRequest(new Date());
                    showFeedbackContainer();
                } else {
                    // Not now ends with RESULT_OK here, the same result the yes button gives.
                    setResult(Activity.RESULT_OK);
                    dismiss();
                }
            }
        });

        findViewById(R.id.rate_us_button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                setResult(Activity.RESULT_OK);
                dismiss();
            }
        });
    }

    /**
     * True when no request date is stored, or when daysBetweenDates gives at least 180 between now
     * and that date: 200 passes, 179 does not.
     */
    private boolean shouldShowFeedbackContainer()
    {
        Date now = new Date();
        Date dateOfLastSeenRequest = AppRater.getDateOfLastFeedbackRequest();
        if (dateOfLastSeenRequest == null) {
            return true;
        } else {
            return AppRater.daysBetweenDates(now, dateOfLastSeenRequest) >= 180L;
        }
    }

    /**
     * Cancel and submit get their listeners only here, so this class gives those buttons no
     * handler until the form has been shown.
     */
    private void showFeedbackContainer()
    {
        ((View) findViewById(R.id.activity_rate_us_feedback_container)).setVisibility(View.VISIBLE);
        editText.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        findViewById(R.id.activity_rate_us_feedback_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // No setResult on this path, so the caller receives RESULT_CANCELED.
                dismiss();
            }
        });

        findViewById(R.id.activity_rate_us_feedback_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Hidden before either branch so the keyboard does not stay up over the closing
                // screen or the result dialog.
                dismissKeyboard();
                final String feedback = editText.getText().toString();
                // Empty text closes with no network call; text is not trimmed, so spaces alone are
                // still sent.
                if (feedback.length() == 0) {
                    dismiss();
                } else {
                    // A new single-thread executor is created on each submit, and the send call
                    // runs on it instead of the UI thread.
                    Executors.newSingleThreadExecutor().execute(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The first callback shows the "Feedback Sent" dialog; the second
                            // tells the user the feedback could not be sent.
                            Api.getService().sendRateUsFeedback(feedback, new Action() {
                                @Override
                                public void execute()
                                {
                                    new CustomDialog(RateUs2Activity.this).setTitle("Feedback Sent").setMessage("Thank you").setLeftButton("Close", new CustomDialog.OnClickListener() {
                                        @Override
                                        public void onClick(View view, String tag) {
                                            // Either dialog's close button finishes the screen, so
                                            // there is no retry from this form.
                                            dismiss();
                                        }
                                    }).show();
                                }
                            }, new Action() {
                                @Override
                                public void execute()
                                {
                                    new CustomDialog(RateUs2Activity.this).setTitle("Feedback Not Sent").setMessage("Please try again later").setLeftButton("Close", new CustomDialog.OnClickListener() {
                                        @Override
                                        public void onClick(View view, String tag) {
                                            dismiss();
                                        }
                                    }).show();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    protected void dismissKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * overridePendingTransition right after finish makes this close slide out to the bottom while
     * the screen beneath stays still.
     */
    private void dismiss()
    {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

    // Reads the theme resource id through the hidden Context.getThemeResId method
    int getThemeId()
    {
        try {
            Class<?> contextClass = Class.forName("android.content.Context");
            Method method = contextClass.getMethod("getThemeResId");
            method.setAccessible(true);
            return (Integer)method.invoke(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; 0 is no theme id, so onCreate treats it as a
        // non-fullscreen theme.
        return 0;
    }
}
