/*
 * Plain rate-the-app screen: opening it stamps the prompt date and clears the launch count through
 * AppRater; yes closes with RESULT_OK, while not now closes without setting a result, so the
 * caller receives RESULT_CANCELED.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.AppRater;

import java.util.Date;

public class RateUsActivity extends FragmentActivity
{
    /**
     * Same value as RateUs2Activity's constant.
     */
    public static final int RATE_US_REQUEST_CODE = 28802;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_us);

        AppRater.setDateOfRatingPrompt(new Date());
        AppRater.removeNumberOfLaunchesSincePrompt();

        findViewById(R.id.rate_us_button_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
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
     * finish followed at once by overridePendingTransition gives the slide-out-to-bottom exit.
     */
    private void dismiss()
    {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }
}
