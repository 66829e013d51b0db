/*
 * Screen for a single guide. startWithGuide puts only the guide's id into the intent, and onCreate
 * looks the guide up again through SmarterVegasDbHelper before logging a view event and filling
 * the name, picture and web view.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.models.Guide;
import com.google.gson.JsonObject;

/**
 * Shows one guide: picture, name and HTML body. Only the guide id travels in the intent; the guide
 * is read back from the database.
 */
public class GuideActivity extends BaseSVGActivity {

    /**
     * The extra key shared by startWithGuide and onCreate; the two must stay in step.
     */
    private static final String EXTRA_GUIDE_ID = "guideId";

    public static void startWithGuide(Context context, Guide guide) {
        Intent intent = new Intent(context, GuideActivity.class);
        // The caller must pass a non-null guide, since its id is read here.
        intent.putExtra(EXTRA_GUIDE_ID, guide.getId());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        findViewById(R.id.activity_guide_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A guide removed from the database since the list was shown closes the screen.
        Guide guide = SmarterVegasDbHelper.getInstance(this).getGuideWithId(getIntent().getIntExtra(EXTRA_GUIDE_ID, 0));
        // A missing extra is read as id 0, and that lookup ends here as well when it finds
        // nothing.
        if (guide == null) {
            finish();
            return;
        }

        // Logged only once a guide was found, so a screen that closes at once records no view.
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", "Guide");
        metadata.addProperty("guideId", guide.getId());
        Logger.defaultInstance().logEvent("view", metadata);

        ((TextView) findViewById(R.id.activity_guide_name)).setText(guide.getName());
        ImageLoaderUtils.loadPicture(guide.getThumbnailUrl(), (ImageView) findViewById(R.id.activity_guide_image));
        ((WebView) findViewById(R.id.activity_guide_body)).loadDataWithBaseURL(null,
                guide.getBodyHtml() != null ? guide.getBodyHtml() : "", "text/html", "UTF-8", null);
    }
}
