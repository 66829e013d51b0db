/*
 * Binds QuickBite items to RecyclerView rows. Each row loads the item's wide thumbnail, sets its
 * container to the configured pixel width and passes taps to an optional listener. One isDisabled
 * flag is shared by all rows: each accepted tap sets it, and a Handler clears it 1200 ms later, so
 * every tap in that window is dropped.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.models.QuickBite;

import java.util.List;

public class QuickBitesRecyclerViewAdapter extends RecyclerView.Adapter<QuickBitesRecyclerViewAdapter.CustomViewHolder> {

    private Context mContext;
    private List<QuickBite> items;
    QuickBitesRecyclerViewAdapterListener mListener;

    /**
     * Width in pixels given to each item container at bind time. A new value from
     * setItemPixelWidth reaches only rows bound after the call.
     */
    private int itemPixelWidth = 400;
    /**
     * Shared by every row, so a tap on one item also blocks taps on all other items until the
     * delay ends.
     */
    private boolean isDisabled = false;

    public QuickBitesRecyclerViewAdapter(Context c, List<QuickBite> items) {
        this.items = items;
        mContext = c;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.quick_bite_item,
                        null);

        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder,
                                 int i) {

        // Captured as final so the click listener reports the item bound to this holder at this
        // moment.
        final QuickBite item = items.get(i);

        ImageLoaderUtils.loadPicture(item.getThumbnailWideUrl(), customViewHolder.image);

        // width
        ViewGroup.LayoutParams layoutParams = customViewHolder.container.getLayoutParams();
        // Overwritten on every bind, so a recycled holder always takes the current width rather
        // than one from its previous use.
        layoutParams.width = itemPixelWidth;
        customViewHolder.container.setLayoutParams(layoutParams);

        // setClipToOutline exists only from API 21, so on older versions the container is not
        // clipped to its outline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            customViewHolder.container.setClipToOutline(true);
        }

        // Each bind installs a new listener in place of the old one, so a recycled holder reports
        // only its current item.
        customViewHolder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // make sure adapater is enabled
                if (isDisabled) {
                    return;
                }

                // disable for a short period
                disableAdapterForShortPeriod();

                if (mListener != null) {
                    mListener.quickBiteClicked(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return (null != items ? items.size() : 0);
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ViewGroup container;
        protected ViewGroup imageContainer;
        protected ImageView image;

        public CustomViewHolder(View view) {
            super(view);
            this.container = (ViewGroup) view.findViewById(R.id.quick_bite_item_container);
            this.imageContainer = (ViewGroup) view.findViewById(R.id.quick_bite_item_image_container);
            this.image = (ImageView) view.findViewById(R.id.quick_bite_item_image);
        }
    }

    public interface QuickBitesRecyclerViewAdapterListener {
        void quickBiteClicked(QuickBite item);
    }

    // setters

    public void setItemPixelWidth(int itemPixelWidth) {
        this.itemPixelWidth = itemPixelWidth;
    }

    public void setListener(QuickBitesRecyclerViewAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Handler() with no Looper uses the calling thread's looper, and this runs from onClick, so
     * the reset also runs on the UI thread. For example, a tap at t=0 blocks every tap until
     * t=1200 ms.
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
}
