/*
 * Shows one row holding the item's property map image, loaded with Universal Image Loader. Only
 * the completion callback acts: it sets the bitmap, hides the spinner, shows the image container
 * and makes it clickable. A tap opens ProperyMapActivity with the item's category id, and further
 * taps are ignored for 1200 ms.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.ui.activities.ProperyMapActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class AttractionPropertyMapAdapter extends BaseAdapter {

    private final Context context;
    private boolean isDisabled = false;
    private CategoryItem item;

    public AttractionPropertyMapAdapter(Context context, CategoryItem item) {
        super();

        this.context = context;
        this.item = item;
    }

    @Override
    public Object getItem(int i) {
        return item;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View finalView = inflater.inflate(R.layout.activity_attraction_property_map_item, parent, false);

        ImageView imageView = finalView.findViewById(R.id.activity_attraction_property_map_item_image_view);
        // The listener captures finalView, so the loaded bitmap goes to the row inflated in this
        // call. On failure or cancel, this code changes nothing in the row.
        ImageLoader.getInstance().loadImage(item.getPropertyMapUrl(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);

                finalView.findViewById(R.id.spinner).setVisibility(View.GONE);
                finalView.findViewById(R.id.activity_attraction_property_map_item_image_view_container).setVisibility(View.VISIBLE);
                finalView.findViewById(R.id.activity_attraction_property_map_item_image_view_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isDisabled is an adapter field, so one tap blocks taps on every row this
                        // adapter created until the delay ends.
                        if (isDisabled)
                            return;

                        disableAdapterForShortPeriod();

                        Intent intent = new Intent(context, ProperyMapActivity.class);
                        intent.putExtra("categoryId", item.getCategoryId());
                        context.startActivity(intent);
                    }
                });
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });



        return finalView;
    }

    /**
     * new Handler() binds to the calling thread's looper, here the one delivering the click, and
     * the flag is cleared there 1200 ms later.
     */
    private void disableAdapterForShortPeriod() {
        isDisabled = true;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isDisabled = false;
            }
        }, 1200);
    }

    @Override
    public int getCount() {
        // The adapter always has exactly one row, whatever its item holds.
        return 1;
    }
}
