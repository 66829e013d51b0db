/*
 * Lists a user's voucher instances, one row each. Each row is joined with its Voucher from
 * voucherSet and, when one is found, the CategoryItem for the voucher's category. A row shows an
 * image, the title, a top date line whose wording depends on the type passed at construction, a
 * status badge and optional savings text. Rows are recycled through a holder kept in the view tag.
 * Tapping a row opens VoucherActivity for that voucher and instance through
 * startActivityForResult. The tap is guarded by a shared isDisabled flag that a Handler clears
 * 1200 ms after each tap.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.ui.activities.VoucherActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class VoucherInstanceAdapter extends BaseAdapter {

    private final Context context;
    private final List<VoucherInstance> items;
    /**
     * Keyed by the voucher instance id, since getView looks entries up with
     * voucherInstance.getId(). Every shown instance is expected to have an entry.
     */
    private final Map<String, Voucher> voucherSet;
    /**
     * When this equals "used", the top line shows the redeemed date; any other value shows the
     * expiry. It must not be null, because equals is called on it.
     */
    private final String type;

    private boolean isDisabled = false;


    public VoucherInstanceAdapter(Context context, List<VoucherInstance> items, Map<String, Voucher> voucherSet, String type) {
        this.context = context;
        this.items = items;
        this.voucherSet = voucherSet;
        this.type = type;
    }


    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public VoucherInstance getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Cell content (eliminate children findViewById() calls)
    public static class BaseViewHolder {
        ViewGroup container;
        ImageView imageView;
        TextView title;
        TextView topDate;
        TextView status;
        View statusContainer;
        TextView savingsText;
        View savingsTextSeparator;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup root) {
        BaseViewHolder holder = new BaseViewHolder();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.voucher_instance_list_item, root, false);

            holder.container = convertView.findViewById(R.id.voucher_instance_list_item_container);
            holder.imageView = convertView.findViewById(R.id.voucher_instance_list_item_image);
            holder.title = convertView.findViewById(R.id.voucher_instance_list_item_title);
            holder.topDate = convertView.findViewById(R.id.voucher_instance_list_item_top_date);
            holder.status = convertView.findViewById(R.id.voucher_instance_list_item_status);
            holder.statusContainer = convertView.findViewById(R.id.voucher_instance_list_item_status_container);
            holder.savingsText = convertView.findViewById(R.id.voucher_instance_list_item_savings_text);
            holder.savingsTextSeparator = convertView.findViewById(R.id.voucher_instance_list_item_savings_text_separator);

            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder)convertView.getTag();
        }

        final VoucherInstance voucherInstance = getItem(position);

        // Get the voucher.
        final Voucher voucher = voucherSet.get(voucherInstance.getId());
        // getForId may return null; the image choice below checks for that.
        CategoryItem categoryItem = CategoryItem.getForId(context, voucher.getCategoryId());

        // Load image.
        String imgUrl = null;
        // Image sources are tried in order: the category thumbnail, then the voucher's first
        // image, then its banner. Empty strings count as missing, and with no source no load is
        // started.
        if (categoryItem != null && categoryItem.getThumbnailUrl() != null && !categoryItem.getThumbnailUrl().equals("")) {
            imgUrl = categoryItem.getThumbnailUrl();
        } else if (voucher.getImages() != null && voucher.getImages().size() > 0) {
            imgUrl = (String) voucher.getImages().get(0);
        } else if (voucher.getBanner() != null && !voucher.getBanner().isEmpty()) {
            imgUrl = voucher.getBanner();
        }

        if (imgUrl != null) {
            ImageLoaderUtils.loadPicture(imgUrl, holder.imageView);
        }

        holder.title.setText(voucher.getTitle());

        if (type.equals("used")) {
            String topInfo = "<strong>Redeemed</strong><br/>"
                    + getTimeFromDateObj(voucherInstance.getRedeemedAt());
            holder.topDate.setText(Html.fromHtml(topInfo));
        } else {
            String topInfo = "";
            // The wording here follows voucher.isExpired(), while the badge below compares the
            // expiration with the current time directly.
            if (voucher.isExpired()) {
                topInfo = "<strong>Expired</strong><br/>";
            } else {
                topInfo = "<strong>Expires</strong><br/>";
            }
            topInfo += getTimeFromDateObj(voucher.getExpiration());
            holder.topDate.setText(Html.fromHtml(topInfo));
        }

        if (voucherInstance.getStatus().equals("claimed")) {
            // Compares epoch milliseconds, so the device time zone plays no part. An expiration
            // equal to the current instant counts as unused.
            if (voucher.getExpiration().getTime() < (new Date()).getTime()) { // Is it expired?
                holder.status.setText("EXPIRED");
                holder.statusContainer.setBackgroundResource(R.drawable.rounded_corners_4_medium_gray);
            } else {
                holder.status.setText("UNUSED");
                holder.statusContainer.setBackgroundResource(R.drawable.rounded_corners_4_main_bg);
            }
        } else if (voucherInstance.getStatus().equals("redeemed")) {
            holder.status.setText("USED");
            holder.statusContainer.setBackgroundResource(R.drawable.rounded_corners_4_medium_gray);
        }

        // Both branches write the separator and the text, so a recycled row never shows another
        // voucher's savings.
        if (voucher.getSavingsTextShort() != null && !voucher.getSavingsTextShort().equals("")) {
            holder.savingsTextSeparator.setVisibility(View.VISIBLE);
            holder.savingsText.setText(voucher.getSavingsTextShort());
        } else {
            holder.savingsTextSeparator.setVisibility(View.GONE);
            holder.savingsText.setText(null);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isDisabled is shared by the whole adapter, so one tap blocks every row until the
                // delayed reset runs.
                if (isDisabled)
                    return;

                disableAdapterForShortPeriod();
                // context must be an Activity, because it is cast to call startActivityForResult.
                // The result returns to that activity under request code 36541, and the voucher
                // and instance ids go in as extras.
                Intent voucherActivity = new Intent(context, VoucherActivity.class);
                voucherActivity.putExtra("voucherId", voucher.getVoucherId());
                voucherActivity.putExtra("voucherInstanceId", voucherInstance.getId());
                ((Activity)context).startActivityForResult(voucherActivity, 36541);
            }
        });

        return convertView;
    }

    private String getTimeFromDateObj(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        // Dates are printed in the America/Los_Angeles zone, so the shown day is the same whatever
        // zone the device uses. A null date yields an empty string.
        sdf.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        return sdf.format(date);
    }

    private void disableAdapterForShortPeriod() {
        this.isDisabled = true;

        // Bound to the calling thread's Looper, which is the click thread, so the flag is reset on
        // that thread 1200 ms later.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                isDisabled = false;
            }
        }, 1200);
    }
}
