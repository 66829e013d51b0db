/*
 * Binds a list of vouchers to banner cards in either a full or a condensed layout, chosen by the
 * isCondensed flag. That flag decides which layout is inflated, which child views the holder looks
 * up, and which image and label fields of the voucher are shown. Full cards also show a title, a
 * struck-through original price, a price and an optional coin-credit amount. A tap on a card sends
 * its voucher id to an optional listener, and a shared 1200 ms lockout ignores further taps on any
 * card. setCondensed must be called before holders are created, since a condensed holder lacks the
 * full layout's views.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Voucher;

import java.util.List;

public class BannerRecyclerViewAdapter
        extends RecyclerView.Adapter<BannerRecyclerViewAdapter.CustomViewHolder> {
    private Context mContext;
    private List<Voucher> items;
    /**
     * Width in pixels forced onto each card's container when it is bound. It is 400 until
     * setVoucherPixelWidth changes it, and only cards bound after the change pick up the new
     * value.
     */
    private int voucherPixelWidth = 400;
    /**
     * Shared by every card, so once any card accepts a tap, taps on all cards are ignored until
     * the delayed reset runs.
     */
    private boolean isDisabled = false;
    /**
     * Read both when holders are created and when they are bound, so its value must not change
     * while holders of the other kind are still in use.
     */
    private boolean isCondensed = false;

    public BannerRecyclerViewAdapter(Context context, List<Voucher> items) {
        super();
        this.items = items;
        this.mContext = context;
    }

    public void setCondensed(boolean condensed) {
        this.isCondensed = condensed;
    }

    /**
     * Caches the card's child views. The five full-banner fields stay null when the holder is
     * built for the condensed layout.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {
        protected ViewGroup container;
        protected ViewGroup imageContainer;
        protected ImageView image;
        protected ViewGroup savingsTextContainer;
        protected TextView savingsText;
        // For full banner
        protected TextView title;
        protected View titleContainer;
        protected TextView price;
        protected TextView origPrice;
        protected ImageView coinCreditIcon;

        public CustomViewHolder(View view, boolean condensed) {
            super(view);
            this.container = view.findViewById(R.id.banner_container);
            this.imageContainer = view.findViewById(R.id.banner_image_container);
            this.image = view.findViewById(R.id.banner_image);
            this.savingsTextContainer = view.findViewById(R.id.banner_savings_text_container);
            this.savingsText = view.findViewById(R.id.banner_savings_text);
            if (!condensed) {
                this.title = view.findViewById(R.id.banner_title);
                this.titleContainer = view.findViewById(R.id.banner_title_container);
                this.price = view.findViewById(R.id.banner_price);
                this.origPrice = view.findViewById(R.id.banner_orig_price);
                this.coinCreditIcon = view.findViewById(R.id.banner_price_coin_credit_icon);
            }
        }
    }

    /**
     * Inflates with a null root, so the root view's own layout attributes from XML are not applied
     * at inflate time. The container width is set explicitly on bind instead.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        int layout_id;
        if (this.isCondensed) {
            layout_id = R.layout.banner_condensed_item;
        } else {
            layout_id = R.layout.banner_item;
        }
        view = LayoutInflater.from(viewGroup.getContext()).inflate(layout_id, null);
        CustomViewHolder viewHolder = new CustomViewHolder(view, this.isCondensed);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, int i) {
        final Voucher item = items.get(i);

        // The image starts as the full banner URL. In condensed mode a non-empty condensed banner
        // replaces it. Failing that, the category's wide thumbnail is used, if the category is
        // found. For example, a voucher with an empty condensed banner and a known category shows
        // that category's wide thumbnail. With an unknown category it keeps the full banner.
        String banner = item.getBanner();
        if (this.isCondensed) {
            if (item.getBannerCondensed() != null && !item.getBannerCondensed().equals("")) {
                banner = item.getBannerCondensed();
            } else {
                CategoryItem cat = CategoryItem.getForId(mContext, item.getCategoryId());
                if (cat != null)
                    banner = cat.getThumbnailWideUrl();
            }
        }

        ImageLoaderUtils.loadPicture(banner, customViewHolder.image);
        if (this.isCondensed) {
            String savingsText = item.getBannerCondensedLabel();
            // Show savings text if not N/A
            if (savingsText != null && !savingsText.isEmpty()) {
                customViewHolder.savingsText.setText(savingsText);
            } else {
                // The label is always overwritten, with a single space when missing, so a recycled
                // holder never keeps the previous voucher's text.
                customViewHolder.savingsText.setText(" ");
            }
        } else {
            String savingsText = item.getBannerLabel();
            // Show savings text if not N/A
            if (savingsText != null && !savingsText.isEmpty()) {
                customViewHolder.savingsText.setText(savingsText);
            } else {
                customViewHolder.savingsText.setText(" ");
            }
        }
        // Applied on every bind so recycled containers also take the current voucherPixelWidth.
        ViewGroup.LayoutParams params = customViewHolder.container.getLayoutParams();
        params.width = voucherPixelWidth;
        customViewHolder.container.setLayoutParams(params);
        // Outline clipping is only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            customViewHolder.container.setClipToOutline(true);
        }

        // A new listener is set on each bind so that it captures the voucher at this position
        // rather than one from an earlier binding of the holder.
        customViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDisabled) return;
                disableAdapterForShortPeriod();
                if (mListener != null) {
                    mListener.bannerClicked(item.getVoucherId());
                }
            }
        });

        // Condensed holders have null title and price views, so binding must stop here for them.
        if (this.isCondensed) return;

        // Full size banner only below this point
        customViewHolder.titleContainer.setVisibility(View.GONE);
        customViewHolder.title.setText(item.getTitle());
        // Prices are floored to whole dollars: 49.99 becomes "$49". An original price below 1
        // floors to 0, which hides the struck-through field.
        int priceInt = (int) Math.floor(item.getPrice());
        int origPriceInt = (int) Math.floor(item.getOrigPrice());
        double priceCredit = item.getPriceCredit();
        String priceCreditType = item.getPriceCreditType();

        if (origPriceInt != 0) {
            customViewHolder.origPrice.setText(String.format("$%d", origPriceInt));
            customViewHolder.origPrice.setPaintFlags(customViewHolder.origPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            customViewHolder.origPrice.setVisibility(View.VISIBLE);
        } else {
            customViewHolder.origPrice.setVisibility(View.GONE);
        }
        // A nonzero whole-dollar price is shown first. If the credit type is "standard" and the
        // credit is positive, the same view's text is replaced by the credit amount, shown next to
        // the coin icon. This happens even when the dollar price was 0 and the view had been
        // hidden.
        if (item.getShowsBannerPrice()) {
            if (priceInt != 0) {
                customViewHolder.price.setText(String.format("$%d", priceInt));
                customViewHolder.price.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.price.setVisibility(View.GONE);
            }
            if (priceCreditType != null && priceCreditType.equals("standard") && priceCredit > 0) {
                // A whole credit prints without decimals: 5.0 shows "5", while 2.5 shows "2.50".
                if (Math.floor(priceCredit) == priceCredit) {
                    customViewHolder.price.setText(String.format("%d", (int) priceCredit));
                } else {
                    customViewHolder.price.setText(String.format("%.2f", priceCredit));
                }
                customViewHolder.price.setVisibility(View.VISIBLE);
                customViewHolder.coinCreditIcon.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.coinCreditIcon.setVisibility(View.GONE);
            }
        } else {
            customViewHolder.price.setVisibility(View.GONE);
            customViewHolder.coinCreditIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (null != items ? items.size() : 0);
    }

    public void setVoucherPixelWidth(int voucherPixelWidth) {
        this.voucherPixelWidth = voucherPixelWidth;
    }

    /**
     * Receives the voucher id of a tapped card. If no listener is set, taps are silently dropped,
     * apart from the lockout.
     */
    public interface BannerRecyclerViewAdapterListener {
        void bannerClicked(String voucherId);
    }
    BannerRecyclerViewAdapterListener mListener;

    public void setListener(BannerRecyclerViewAdapterListener listener) {
        mListener = listener;
    }

    /**
     * The Handler is bound to the looper of the thread that runs the click, which is the main
     * thread. The flag is therefore reset on that thread 1200 ms later.
     */
    private void disableAdapterForShortPeriod() {
        // Only allow a click once per second or so
        this.isDisabled = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isDisabled = false;
            }
        }, 1200);
    }
}
