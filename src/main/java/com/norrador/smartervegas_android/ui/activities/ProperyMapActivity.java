/*
 * Shows a hotel's property map as a zoomable image. The hotel is looked up from local data by the
 * "categoryId" extra. If the extra is missing or not positive, nothing is loaded and the screen
 * stays as laid out. loadUI sets the title and fetches the map through Universal Image Loader; on
 * success it hides the spinner and shows the bitmap. Every close, by arrow or by back, slides the
 * screen down.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.ui.custom_views.TouchImageView;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ProperyMapActivity extends BaseSVGActivity {

    private final String TAG = "ProperyMapActivity";
    private Hotel hotel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        setContentView(R.layout.activity_propery_map);

        JsonObject eventAttrs = new JsonObject();
        eventAttrs.addProperty("name", "Property Map");
        Logger.defaultInstance().logEvent("view", eventAttrs);

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing, which the check below treats as no hotel.
        int categoryId = intent.getIntExtra("categoryId", 0);

        if (categoryId > 0) {
            // The stored item is cast to Hotel, so the id must belong to a hotel.
            hotel = (Hotel) CategoryItem.getForIdWithType(this, categoryId, Hotel.class);
            loadUI();
        }

    }

    @Override
    public void onBackPressed() {
        // super runs first, then dismiss calls finish again and applies the slide-down transition.
        super.onBackPressed();
        dismiss();
    }

    protected void loadUI() {
        TextView titleTextView = ((TextView) findViewById(R.id.activity_propery_map_title));
        titleTextView.setText(hotel.getName());


        final TouchImageView imageView = (TouchImageView) findViewById(R.id.property_map_image_view);

        // The image is loaded without a target view, so the listener places the bitmap itself.
        // Failure and cancellation do nothing, which leaves the spinner showing.
        ImageLoader.getInstance().loadImage(hotel.getPropertyMapUrl(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                findViewById(R.id.spinner).setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }

    private void dismiss() {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

}
