/*
 * Shows the user's referral code and credit balance. Sign-in means the access token has any of
 * four permissions. Signed-out users see a sign-in prompt whose tap returns a loginRequested
 * result. Signed-in users can tap the code to share it, and both values are shown from a
 * per-identity cache, then fetched from the server, stored with the identity and shown again. A
 * credits button opens the voucher list limited to credit vouchers.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.google.gson.JsonObject;

public class ReferralActivity extends BaseSVGActivity {
    public static final int REFERRAL_ACTIVITY_REQUEST = 11154;

    /**
     * Empty until the cache or the server supplies it; updateUI writes it into the code view and
     * shareSheet puts it in the message.
     */
    private String code = "";

    /**
     * Set once in onCreate from the token; updateUI and updateReferralCodeAndCreditCount both
     * branch on it.
     */
    Boolean isLoggedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Pairs with dismiss: the screen slides in from the bottom here and slides back out there.
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        setContentView(R.layout.activity_referral);

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        Token2 token = UserManager2.getAccessToken2();
        isLoggedIn = token.hasFacebookPermission() || token.hasGooglePermission() || token.hasPhonePermission() || token.hasEmailPermission();
        // updateUI runs first so the right views and tap handlers are in place while the cache
        // check and requests run.
        updateUI();

        updateReferralCodeAndCreditCount();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // dismiss after super gives back presses the same slide-out animation as the other close
        // paths.
        dismiss();
    }

    /**
     * Builds a plain-text ACTION_SEND intent holding the current code and the two store download
     * lines, and lets the system offer apps that accept shared text.
     */
    protected void shareSheet()
    {
        String msg = "You’ve been invited to download the SmarterVegas app. Use code "+code+" to get your free credits." +
                "\nDownload (iOS): https://itunes.apple.com/app/id1046200868" +
                "\nDownload (Android): https://play.google.com/store/apps/details?id=com.norrador.smartervegas_android";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Runs again after the code fetch succeeds; each call replaces the code row's tap handler, so
     * the handler follows the current sign-in state.
     */
    protected void updateUI()
    {
        TextView textView1 = ((TextView) findViewById(R.id.activity_referral_code_code));
        TextView textView2 = ((TextView) findViewById(R.id.activity_referral_code_sign_in));

        if(isLoggedIn)
        {
            textView1.setVisibility(View.VISIBLE);
            textView2.setVisibility(View.GONE);

            textView1.setText(code);

            findViewById(R.id.activity_referral_code).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    shareSheet();
                }
            });
        }
        else
        {
            textView1.setVisibility(View.GONE);
            textView2.setVisibility(View.VISIBLE);

            findViewById(R.id.activity_referral_code).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent results = new Intent();
                    // Returns RESULT_OK carrying loginRequested=true; the other close paths set no
                    // result.
                    results.putExtra("loginRequested", true);
                    setResult(Activity.RESULT_OK, results);
                    dismiss();
                }
            });
        }

        final View creditsUseButton = ((View) findViewById(R.id.activity_referral_credits_use));
        creditsUseButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Disables the button for 400 ms so a quick second tap cannot open the voucher
                // list twice.
                preventDoubleClicksAfterClick(creditsUseButton);

                Intent intent = new Intent(ReferralActivity.this, AllVouchersActivity.class);
                intent.putExtra("creditVouchersOnly", true);
                ReferralActivity.this.startActivity(intent);
            }
        });
    }

    protected void updateReferralCodeAndCreditCount()
    {
        final TextView creditView = ((TextView) findViewById(R.id.activity_referral_code_credit_count));
        final TextView textView1 = ((TextView) findViewById(R.id.activity_referral_code_code));
        final View spinner = (View) findViewById(R.id.activity_referral_code_spinner);

        // Signed-out users get a fixed zero balance and no server calls, because the method
        // returns here.
        if(!isLoggedIn)
        {
           spinner.setVisibility(View.GONE);

           creditView.setText("Use your credits to get free perks"+"\n"+"You have 0 credits in your account");
           return;
        }
        else
        {
            // The cache is keyed by identity: when the stored identity differs from the token's,
            // the cached identity, count and code are removed and the spinner stays up until the
            // server answers.
            if(!UserManager2.getAccessToken2().getIdentity().equals(UserManager2.getIdentityUsedForCredits()))
            {
                UserManager2.removeIdentityUsedForCredits();
                UserManager2.removeCurrentStandardCreditCount();
                UserManager2.removeReferralCode();
                textView1.setText("");
                spinner.setVisibility(View.VISIBLE);
            }
            else
            {
                String referralCode = UserManager2.getReferralCode();
                // A null or empty cached code keeps the spinner visible until getReferralCode
                // answers.
                if(referralCode != null && !referralCode.equals(""))
                {
                    code = referralCode;
                    textView1.setText(referralCode);
                    spinner.setVisibility(View.GONE);
                }
                else
                {
                    textView1.setText("");
                    spinner.setVisibility(View.VISIBLE);
                }

                float count = UserManager2.getCurrentStandardCreditCount();
                int roundCount = (int) count;

                String creditText;
                // The int cast truncates, so any fractional count differs from it: 2.5 prints "2.5
                // credits", 1.0 prints "1 credit" and 3.0 prints "3 credits"; String.format uses
                // the default locale's decimal separator.
                if(count != ((float) (roundCount)))
                    creditText = String.format("%.1f credits", count);
                else if(count == 1.0)
                    creditText = roundCount + " credit";
                else
                    creditText = roundCount + " credits";

                creditText = "Use your credits to get free perks" + "\n" + "You have " + creditText + " in your account";

                creditView.setText(creditText);
            }
        }

        // Both requests are sent on every signed-in visit, even with a valid cache, so cached
        // values get refreshed.
        Api.getService().getReferralCode(new TAction<JsonObject>()
        {
            @Override
            public void execute(JsonObject t)
            {
                spinner.setVisibility(View.GONE);

                // Expects a referralCode string; it caches the code and current identity, then
                // updateUI redraws the code and rebinds the share tap.
                code = t.get("referralCode").getAsString();
                UserManager2.setReferralCode(code);
                UserManager2.setIdentityUsedForCredits(UserManager2.getAccessToken2().getIdentity());

                updateUI();
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                // On failure only the spinner is hidden; the code view keeps its text, which is
                // empty if the cache was cleared.
                spinner.setVisibility(View.GONE);
            }
        });

        Api.getService().getCredits(new TAction<JsonObject>()
        {
            @Override
            public void execute(JsonObject t)
            {
                // A response without a standard field counts as 0 and shows "0 credits".
                float count = 0;
                if(t.has("standard"))
                    count = t.get("standard").getAsFloat();
                int roundCount = (int) count;

                String creditText;
                if(count != ((float) (roundCount)))
                    creditText = String.format("%.1f credits", count);
                else if(count == 1.0)
                    creditText = roundCount + " credit";
                else
                    creditText = roundCount + " credits";

                creditText = "Use your credits to get free perks" + "\n" + "You have " + creditText + " in your account";

                creditView.setText(creditText);

                // Storing the count with the identity lets the next visit show this balance before
                // the request returns.
                UserManager2.setCurrentStandardCreditCount(count);
                UserManager2.setIdentityUsedForCredits(UserManager2.getAccessToken2().getIdentity());
            }
        }, new Action()
        {
            @Override
            public void execute()
            {
                // Failure blanks the credit text, including any cached balance shown earlier.
                creditView.setText("");
            }
        });
    }

    /**
     * Called from a click on the UI thread, so new Handler() posts the re-enable to that thread's
     * looper after 400 ms.
     */
    protected void preventDoubleClicksAfterClick(final View view)
    {
        view.setClickable(false);
        view.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                view.setClickable(true);
                view.setEnabled(true);
            }
        }, 400);
    }

    /**
     * finish, then overridePendingTransition, so this close slides out to the bottom.
     */
    private void dismiss()
    {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }
}
