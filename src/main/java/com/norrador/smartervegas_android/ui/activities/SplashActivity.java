/*
 * Startup screen that reads notification extras from its intent, logs a click event for them, and
 * then runs a chain of asynchronous steps: version check, login, loading partial data for coupons,
 * vouchers, hotels and shows, filling the hotel and show caches, starting a background preload,
 * and finally launching MainActivity with the notification extras passed on. The version check can
 * instead show an upgrade dialog that opens the URL it received, or switch to MaintenanceActivity.
 * The location prompt is reached only through a permission result: requestPermissions is issued
 * from the grant button, a granted result calls startApp, and a denied result reveals the prompt
 * with buttons to ask again or exit. The notification fields are written in onCreate and read
 * later when MainActivity is launched.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.models.Show;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends FragmentActivity {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 10;

    private String notificationAction = null;
    private String notificationVoucherId = null;
    private String notificationTarget = null;
    /**
     * -1 means no category. The event log accepts any value above -1, but only ids above 0 are
     * passed to MainActivity, so a 0 is logged and not forwarded.
     */
    private Integer notificationCategoryId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_splash);


        UserManager2.removeModelBlocks();
        // hide location permission prompt
        findViewById(R.id.location_permission_container).setAlpha(0);
        // Finishes the splash without launching the main screen.
        findViewById(R.id.activity_splash_btn_exit_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.activity_splash_btn_grant_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermission();
            }
        });


        // Create Logger
        Logger logger = Logger.defaultInstance();

        // check for notification
        Intent intent = getIntent();
        if (intent != null)
        {
            // Each string extra is lowercased when present, for example "Voucher" becomes
            // "voucher"; a missing extra stays null.
            String action = intent.getStringExtra("notificationAction");
            if (action != null)
            {
                action = action.toLowerCase();
            }
            notificationAction = action;

            String voucherId = intent.getStringExtra("notificationVoucherId");
            if (voucherId != null)
            {
                voucherId = voucherId.toLowerCase();
            }
            notificationVoucherId = voucherId;

            String target = intent.getStringExtra("notificationTarget");
            if (target != null)
            {
                target = target.toLowerCase();
            }
            notificationTarget = target;

            notificationCategoryId = intent.getIntExtra("notificationCategoryId", -1);


            // The click event is logged only when an action is present; voucher, category and
            // target are added only when set.
            if (notificationAction != null)
            {
                // Create properties
                JsonObject eventProperties = new JsonObject();
                eventProperties.addProperty("action", notificationAction);
                if (notificationVoucherId != null)
                    eventProperties.addProperty("voucherId", notificationVoucherId);
                if (notificationCategoryId > -1)
                    eventProperties.addProperty("categoryId", notificationCategoryId);
                if (notificationTarget != null)
                    eventProperties.addProperty("target", notificationTarget);

                // Log event
                logger.logEvent("notification clicked", eventProperties);
            }
        }



        // Count stored coupons
        SmarterVegasDbHelper.getInstance(this).getCouponCount();


         // The first callback runs the login chain, the second gets a URL string and asks the user
         // to upgrade, and the third opens the maintenance screen.
         Api.getService().versionCheck(new Action() {
             @Override
             public void execute() {
                 UserManager2.login2(new Action() {
                     @Override
                     public void execute() {
                         // The has-loaded flag is set right after login, before the partial data
                         // has loaded.
                         UserManager2.setHasLoadedBefore(true);
                         List<AppConstants.kModelType> partialModelTypes = new ArrayList<>();
                         partialModelTypes.add(AppConstants.kModelType.COUPON);
                         partialModelTypes.add(AppConstants.kModelType.VOUCHER);
                         partialModelTypes.add(AppConstants.kModelType.HOTEL);
                         partialModelTypes.add(AppConstants.kModelType.SHOW);


                         // Load partials if not done so already
                         DataLoader.getInstance().loadPartials(partialModelTypes, new TAction<Integer>() {
                             @Override
                             public void execute(Integer param) {


                                 // initialize cached items
                                 Hotel.populateCachedItemsForList(SmarterVGApplication.getContext());
                                 Show.populateCachedItemsForList(SmarterVGApplication.getContext());

                                 // preload data in background
                                 DataLoader.getInstance().preloadDataInBackground();
                                 askForPermissions(SplashActivity.this);
                             }
                         });
                     }
                 });
             }
         }, new TAction<String>() {
            @Override
            public void execute(final String param) {

                JsonObject eventProperties = new JsonObject();
                eventProperties.addProperty("name","Update");
                Logger.defaultInstance().logEvent("view", eventProperties, true);
                // The dialog works with views, so it is built on the main looper, whatever thread
                // the callback runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new CustomDialog(SplashActivity.this)
                                .setTitle("Please Upgrade")
                                .setMessage("Please upgrade to the new version of SmarterVegas in order to continue.")
                                .setLeftButton("Upgrade", new CustomDialog.OnClickListener() {
                                    @Override
                                    public void onClick(View dialog, String tag) {
                                        // The received string is opened as a URI with ACTION_VIEW,
                                        // and the splash then finishes, so the app cannot continue
                                        // without the upgrade.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .show();
                    }
                });
            }
        }, new Action() {
            @Override
            public void execute() {
                startActivity(new Intent(SplashActivity.this, MaintenanceActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // notify location prompted
                    Api.getService().locationPromptAccepted(null, null);

                    startApp();

                } else {
                    showPermissionDialog();
                }
                return;
            }
        }
    }

    /**
     * Goes straight to startApp without asking for any permission; the context argument is not
     * used.
     */
    private void askForPermissions(Activity context)
    {
        startApp();
    }

    private void startApp()
    {
        // The launch is reported to the server before the spinner is hidden and navigation is
        // queued.
        Api.getService().appLaunch(null, null);

        findViewById(R.id.spinner_container).setVisibility(View.GONE);


        // Posting to the main looper makes the MainActivity launch happen on the UI thread after
        // the current work, even when startApp is reached from a network or loader callback.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                SmarterVGApplication.startUpdatingLocation();
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                if (notificationAction != null) {
                    mainIntent.putExtra("notificationAction", notificationAction);
                }
                if (notificationTarget != null) {
                    mainIntent.putExtra("notificationTarget", notificationTarget);
                }
                if (notificationVoucherId != null) {
                    mainIntent.putExtra("notificationVoucherId", notificationVoucherId);
                }
                // Only positive category ids are forwarded, matching the positive check that
                // ShareActivity applies to its own categoryId extra.
                if (notificationCategoryId > 0) {
                    mainIntent.putExtra("notificationCategoryId", notificationCategoryId);
                }
                startActivity(mainIntent);
                // Finishing removes the splash from the back stack, so pressing back in
                // MainActivity does not return here.
                finish();
            }
        };

        mainHandler.post(myRunnable);
    }

    private void showPermissionDialog() {
        // Notify prompt shown
        Api.getService().locationPromptShown(null, null);
        // Show permission prompt
        findViewById(R.id.spinner_container).setVisibility(View.GONE);
        // The logo moves up 80 dp over 1500 ms. The prompt starts fading in at 1200 ms and takes
        // 500 ms, so it is fully visible at 1700 ms, just after the logo stops.
        ViewPropertyAnimatorCompat animate = ViewCompat.animate(findViewById(R.id.logo));
        animate.setInterpolator(new FastOutSlowInInterpolator())
                .setDuration(1500)
                .translationYBy(-Utils.DpUtils.getPixelsFromDP(this, 80));
        animate = ViewCompat.animate(findViewById(R.id.location_permission_container));
        animate.setInterpolator(new FastOutSlowInInterpolator())
                .setStartDelay(1200)
                .setDuration(500)
                .alpha(1.0f);
    }

    private void requestPermission() {
        // Coarse and fine location are requested together; the result comes back to
        // onRequestPermissionsResult with code 10.
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }

}
