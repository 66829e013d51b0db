package com.norrador.smartervegas_android.ui.activities;

import android.os.Bundle;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.google.gson.JsonObject;

/**
 * Shown instead of the app while the server reports maintenance mode (remote config); the user
 * can only leave it.
 */
public class MaintenanceActivity extends BaseSVGActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        // Logged each time the activity is created, so recreation after a configuration change
        // logs the view again.
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", "Maintenance");
        Logger.defaultInstance().logEvent("view", metadata);
    }
}
