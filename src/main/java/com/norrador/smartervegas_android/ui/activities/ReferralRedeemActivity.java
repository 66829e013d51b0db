/*
 * Lets the user type a referral code and redeem it for credits. Signed-out users who submit get an
 * error dialog whose OK returns a loginRequested result. For signed-in users, non-empty codes are
 * upper-cased and sent to the server while the input and both buttons are dimmed and disabled. On
 * success a confirmation dialog closes the screen; each of three failure callbacks restores the
 * controls and shows its own error, leaving the screen open for another try.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.serverapi.Api;

public class ReferralRedeemActivity extends BaseSVGActivity {
    public static final int REDEEM_ACTIVITY_REQUEST = 11155;

    /**
     * Read once in onCreate to choose the submit handler; it is not checked again while the screen
     * is open.
     */
    Boolean isLoggedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        setContentView(R.layout.activity_referral_redeem);

        // Requests the keyboard when the window gains focus; the delayed post below also focuses
        // the input and asks again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Token2 token = UserManager2.getAccessToken2();
        // Same sign-in rule as ReferralActivity: any one of four token permissions.
        isLoggedIn = token.hasFacebookPermission() || token.hasGooglePermission() || token.hasPhonePermission() || token.hasEmailPermission();

        final EditText editText = ((EditText) findViewById(R.id.activity_referral_redeem_input));
        final View submitButton = ((View) findViewById(R.id.activity_referral_redeem_submit));
        final View cancelButton = ((View) findViewById(R.id.activity_referral_redeem_cancel));

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        findViewById(R.id.activity_referral_redeem_cancel).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        Handler handler = new Handler();
        // Runs on the UI thread's looper 400 ms after onCreate, focusing the input before showing
        // the keyboard.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                editText.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 400);

        // The handler is fixed here, so signing in elsewhere while this screen is open does not
        // change it.
        if(!isLoggedIn)
        {
            submitButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    new CustomDialog(ReferralRedeemActivity.this).setTitle("Error").setMessage("You need to sign-in to redeem a code").setLeftButton("OK", new CustomDialog.OnClickListener()
                    {
                        public void onClick(View view, String tag)
                        {
                            // OK returns RESULT_OK with loginRequested=true and closes the screen.
                            Intent results = new Intent();
                            results.putExtra("loginRequested", true);
                            setResult(Activity.RESULT_OK, results);
                            dismiss();
                        }
                    }).show();
                }
            });
        }
        else
        {
            submitButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    String code = editText.getText().toString();
                    // Empty input is silently ignored; spaces are not trimmed, so a blank-looking
                    // code is still sent.
                    if(code == null || code.equals(""))
                        return;

                    // Dims to 30% and disables the input, submit and cancel so the code cannot be
                    // edited or resent while the request is pending.
                    editText.setAlpha(0.3f);
                    editText.setEnabled(false);
                    editText.setClickable(false);

                    submitButton.setAlpha(0.3f);
                    submitButton.setEnabled(false);
                    submitButton.setClickable(false);

                    cancelButton.setAlpha(0.3f);
                    cancelButton.setEnabled(false);
                    cancelButton.setClickable(false);

                    // toUpperCase uses the default locale; the four callbacks after the code are
                    // success, then three error cases told apart only by the message each shows.
                    Api.getService().redeemReferralCredit(code.toUpperCase(), new Action()
                    {
                        @Override
                        public void execute()
                        {
                            // The user may have left while the request ran; a dialog needs a live screen.
                            if(isFinishing())
                                return;
                            // OK on this dialog closes the screen without setting a result.
                            new CustomDialog(ReferralRedeemActivity.this).setTitle("Code Redeemed").setMessage("You just received new credits!").setLeftButton("OK", new CustomDialog.OnClickListener()
                            {
                                public void onClick(View view, String tag)
                                {
                                    dismiss();
                                }
                            }).show();
                        }
                    }, new Action()
                    {
                        public void execute()
                        {
                            if(isFinishing())
                                return;
                            // Reverses the dimming from the submit handler so the user can edit
                            // and resend; each error callback repeats this block.
                            editText.setAlpha(1.0f);
                            editText.setEnabled(true);
                            editText.setClickable(true);

                            submitButton.setAlpha(1.0f);
                            submitButton.setEnabled(true);
                            submitButton.setClickable(true);

                            cancelButton.setAlpha(1.0f);
                            cancelButton.setEnabled(true);
                            cancelButton.setClickable(true);

                            // No OK listener is passed, so this screen's own code does not close
                            // it after the error.
                            new CustomDialog(ReferralRedeemActivity.this).setTitle("Error").setMessage("You can only redeem one referral code,\nyou can get more credits by sharing your referral code").setLeftButton("OK", null).show();
                        }
                    }, new Action()
                    {
                        public void execute()
                        {
                            if(isFinishing())
                                return;
                            editText.setAlpha(1.0f);
                            editText.setEnabled(true);
                            editText.setClickable(true);

                            submitButton.setAlpha(1.0f);
                            submitButton.setEnabled(true);
                            submitButton.setClickable(true);

                            cancelButton.setAlpha(1.0f);
                            cancelButton.setEnabled(true);
                            cancelButton.setClickable(true);

                            new CustomDialog(ReferralRedeemActivity.this).setTitle("Error").setMessage("This referral code has already been used").setLeftButton("OK", null).show();
                        }
                    }, new Action()
                    {
                        public void execute()
                        {
                            if(isFinishing())
                                return;
                            editText.setAlpha(1.0f);
                            editText.setEnabled(true);
                            editText.setClickable(true);

                            submitButton.setAlpha(1.0f);
                            submitButton.setEnabled(true);
                            submitButton.setClickable(true);

                            cancelButton.setAlpha(1.0f);
                            cancelButton.setEnabled(true);
                            cancelButton.setClickable(true);

                            new CustomDialog(ReferralRedeemActivity.this).setTitle("Error").setMessage("The code you've entered is not valid").setLeftButton("OK", null).show();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        // dismiss after super gives back presses the slide-out animation.
        super.onBackPressed();
        dismiss();
    }

    /**
     * overridePendingTransition right after finish applies the slide-out-to-bottom exit to this
     * close.
     */
    private void dismiss()
    {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }
}
