/*
 * Explains why location access is wanted before the system permission dialog appears. Both buttons
 * record the current time through UserManager2; "Not now" just closes, and the other button
 * requests coarse and fine location. onRequestPermissionsResult starts location updates, tells the
 * server and sets RESULT_OK only when the first requested permission is granted. Otherwise the
 * screen closes with no result set. On Lollipop and later the status bar takes the main_dark
 * color, unless the theme is one of two Holo fullscreen themes.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;

import java.lang.reflect.Method;
import java.util.Date;

public class PermissionLocationActivity extends FragmentActivity {

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the request made below.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 20485;

    public static final int PERMISSION_LOCATION_REQUEST_CODE = 20481;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        setContentView(R.layout.activity_permission_location);

        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // getThemeId is called once for each comparison. When the lookup fails it returns 0,
            // which matches neither Holo theme, so the status bar is still coloured.
            if (getThemeId() != android.R.style.Theme_Holo_NoActionBar_Fullscreen && getThemeId() != android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.main_dark));
            }
        }

        findViewById(R.id.activity_permission_location_button_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timestamp is recorded before closing, as it is for the other button.
                UserManager2.setPermissionLocationActivityShownTimestamp(new Date());
                dismiss();
            }
        });

        findViewById(R.id.activity_permission_location_button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManager2.setPermissionLocationActivityShownTimestamp(new Date());
                // Results come back in the order listed, so grantResults[0] is the answer for
                // coarse location.
                ActivityCompat.requestPermissions(PermissionLocationActivity.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}
                        , LOCATION_PERMISSION_REQUEST_CODE);
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only grantResults[0], the coarse location answer, is checked. A grant starts
            // location updates, reports the acceptance to the server and sets RESULT_OK before
            // closing.
            case LOCATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission Granted
                    SmarterVGApplication.startUpdatingLocation();
                    Api.getService().locationPromptAccepted(null, null);

                    setResult(RESULT_OK);

                    dismiss();
                } else {
                    // Permission Denied
                    dismiss();
                }
                // Other request codes fall through the switch and do nothing.
                return;
            }
        }
    }

    /**
     * finish is called first, then the transition override supplies the slide-down exit.
     */
    private void dismiss() {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

    /**
     * Reads the theme resource id by reflection through Context's getThemeResId. Any exception is
     * printed and 0 is returned.
     */
    int getThemeId() {
        try {
            Method m = Context.class.getMethod("getThemeResId");
            m.setAccessible(true);
            return (Integer) m.invoke(this);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

}
