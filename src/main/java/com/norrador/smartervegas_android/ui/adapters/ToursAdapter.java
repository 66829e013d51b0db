/*
 * Lists tour offers held as Coupon objects, one row each. A row shows the title, expiry and
 * buy-before dates, the minimum price, an HTML description rendered in a WebView and a refundable
 * marker. getView reuses rows through a holder in the view tag and binds the Coupon at that
 * position. Its Book button opens the coupon's purchase URL through an ACTION_VIEW intent. A
 * shared isDisabled flag is set on each tap and cleared 1200 ms later by a Handler. Taps on any
 * row's button during that window do nothing.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.Show;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ToursAdapter extends BaseAdapter {

    private final Context context;
    /**
     * May be null; getCount then reports 0 rows.
     */
    private final List<Coupon> tours;
    private boolean isDisabled = false;
    /**
     * Default font size applied to every row's WebView description.
     */
    int fontSize = 12;

    /**
     * Create tours adapter.
     * @param context The current context.
     * @param tours The list data.
     */
    public ToursAdapter(Context context, List<Coupon> tours) {
        this.context = context;
        this.tours = tours;
    }

    @Override
    public int getCount() {
        if (this.tours != null) {
            return this.tours.size();
        } else {
            return 0;
        }
    }

    @Override
    public Coupon getItem(int position) {
        return tours.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Cell content (eliminate children findViewById() calls)
    public static class BaseViewHolder {
        TextView title;
        TextView expireDate;
        TextView buyBeforeDate;
        Button bookNowBtn;
        TextView price;
        TextView isRefundable;
        WebView webView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        BaseViewHolder holder = new BaseViewHolder();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row already carries its holder in the tag, so child lookups happen only for
        // newly inflated rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_tours_tour_item, root, false);

            holder.title = convertView.findViewById(R.id.tour_item_title);
            holder.expireDate = convertView.findViewById(R.id.tour_item_expire_date);
            holder.buyBeforeDate = convertView.findViewById(R.id.tour_item_buy_before_date);
            holder.bookNowBtn = convertView.findViewById(R.id.tour_item_book_btn);
            holder.price = convertView.findViewById(R.id.tour_item_price);
            holder.webView = convertView.findViewById(R.id.tour_item_web_view);
            holder.isRefundable = convertView.findViewById(R.id.tour_item_is_refundable);

            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder)convertView.getTag();
        }

        final Coupon curTourItem = getItem(position);

        holder.title.setText(curTourItem.getTitle());
        holder.expireDate.setText(getTimeFromDateObj(curTourItem.getExpiration()));
        holder.buyBeforeDate.setText(getTimeFromDateObj(curTourItem.getBuyBefore()));
        // The value from getMinPrice() is appended after "$ " with no currency formatting.
        holder.price.setText("$ " + curTourItem.getMinPrice());

        holder.webView.getSettings().setJavaScriptEnabled(true);

        // stopLoading halts any description still loading from the item this recycled row showed
        // before. The new description is then loaded as HTML with an empty base URL.
        holder.webView.stopLoading();
        holder.webView.loadDataWithBaseURL("",curTourItem.getDescription(), "text/html", "UTF-8", "");

        // Both branches set visibility, so a recycled row never keeps the previous item's state.
        if(!curTourItem.isRefundable()) {
            holder.isRefundable.setVisibility(View.GONE);
        } else {
            holder.isRefundable.setVisibility(View.VISIBLE);
        }

        holder.webView.getSettings().setDefaultFontSize(fontSize);

        holder.bookNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isDisabled is shared by the whole adapter, so one tap blocks the Book button of
                // every row until the delayed reset runs.
                if (isDisabled)
                    return;

                disableAdapterForShortPeriod();
                String url = curTourItem.getPurchaseUrl();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(browserIntent);
            }
        });

        return convertView;
    }

    private String getTimeFromDateObj(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        // Uses the pattern MMM dd, yyyy with English month names, in the device's default time
        // zone.
        return sdf.format(date);
    }

    private String getDistance(final Show offer) {
        offer.getLatitude();
        offer.getLongitude();
        return "";
    }

    private void disableAdapterForShortPeriod() {
        isDisabled = true;

        // Handler() binds to the calling thread's Looper, here the thread that delivered the
        // click, so the reset runs there after 1200 ms.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                isDisabled = false;
            }
        }, 1200);
    }
}
