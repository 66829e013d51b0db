/*
 * Asks whether the user wants notifications, without requesting any system permission itself.
 * "Yes" sets RESULT_OK before closing, and "Not now" closes with no result set, so the caller
 * learns the answer only from the result code. Status bar colouring uses the same theme check as
 * the location screen, and closing always slides the screen down.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.norrador.smartervegas_android.R;

import java.lang.reflect.Method;

public class PermissionNotificationsActivity extends FragmentActivity {

    public static final int PERMISSION_NOTIFICATION_REQUEST_CODE = 27190;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_notifications);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // A failed theme lookup yields 0, which matches neither Holo theme, so in that case
            // the status bar is coloured too.
            if (getThemeId() != android.R.style.Theme_Holo_NoActionBar_Fullscreen && getThemeId() != android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.main_dark));
            }
        }

        findViewById(R.id.activity_permission_notifications_button_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.activity_permission_notifications_button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss so the result is in place when the screen finishes.
                setResult(RESULT_OK);
                dismiss();
            }
        });

    }

    private void dismiss() {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

    /**
     * Uses reflection on Context's getThemeResId. Any exception is printed and 0 is returned.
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
