/*
 * Builds ListView rows for hotels, each showing the name, the resort fee and a fee description
 * that can be expanded. Whether a row is expanded is stored in openHotels, keyed by the hotel's
 * category id, so it survives view recycling. getView reads that state to set the description's
 * visibility and the chevron, and the row's click listener flips it. After each flip the listener
 * scrolls the ListView passed to setListView, so that setter must be called before any fee row is
 * tapped. Rows whose fee is not positive show the no-fee text and ignore taps.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.animation.LayoutTransition;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.framework.models.Hotel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResortFeesAdapter extends BaseAdapter {

    private final Context context;
    private List<Hotel> items;
    /**
     * Maps a category id to whether that row is expanded. An id is added as false the first time
     * its row is bound. Hotels with the same category id share one state.
     */
    private Map<Integer, Boolean> openHotels;
    /**
     * Used only to scroll the list after a row is toggled. It stays null until setListView is
     * called.
     */
    private ListView listView;

    public static final int INFO_TAB = 0;

    public ResortFeesAdapter(Context context, List<Hotel> items) {
        this.context = context;
        this.items = items;
        this.openHotels = new HashMap<>();
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new holder is created on each call, but it is replaced by the cached tag whenever
        // convertView is reused.
        BaseViewHolder holder = new BaseViewHolder();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with the parent and false gives the row the ListView's layout params without
        // attaching it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.resort_fee_list_item, parent, false);
            holder.wrapper = (LinearLayout) convertView.findViewById(R.id.resort_fee_list_item_layout);
            holder.name = (TextView) convertView.findViewById(R.id.resort_fee_list_item_name);
            holder.fee = (TextView) convertView.findViewById(R.id.resort_fee_list_item_fee_price);
            holder.feeWrapper = (LinearLayout) convertView.findViewById(R.id.resort_fee_list_item_fee_price_wrapper);
            holder.feeText = (TextView) convertView.findViewById(R.id.resort_fee_list_item_fee_text);
            holder.noFeeText = (TextView) convertView.findViewById(R.id.resort_fee_list_item_no_fee_text);
            holder.btn = (ImageView) convertView.findViewById(R.id.resort_fee_list_item_btn);
            convertView.setTag(holder);

        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }

        final Hotel item = items.get(position);

        final boolean isOpen;
        if (openHotels.containsKey(item.getCategoryId())) {
            isOpen = openHotels.get(item.getCategoryId());
        } else {
            openHotels.put(item.getCategoryId(), false);
            isOpen = false;
        }

        holder.name.setText(item.getName());

        // A null or empty description becomes a single space, so a recycled row never keeps the
        // previous hotel's text.
        if (item.getFeeText() != null && !item.getFeeText().isEmpty()) {
            holder.feeText.setText(Html.fromHtml(item.getFeeText()));
        } else {
            holder.feeText.setText(Html.fromHtml(" "));
        }

        // remove decimal places if no cents
        double feeValue = item.getFee();
        // A fee of 25.0 equals its floor and shows as "$25". A fee of 25.5 does not and shows as
        // "$25.50".
        if (feeValue == Math.floor(feeValue)) {
            holder.fee.setText(String.format("$%d", (int) item.getFee()));
        } else {
            holder.fee.setText(String.format("$%.2f", item.getFee()));
        }

        // A fee of zero or less hides the price block and shows the no-fee text instead.
        if (item.getFee() > 0) {
            holder.feeWrapper.setVisibility(View.VISIBLE);
            holder.noFeeText.setVisibility(View.GONE);
        } else {
            holder.feeWrapper.setVisibility(View.GONE);
            holder.noFeeText.setVisibility(View.VISIBLE);
        }

        if (isOpen) {
            holder.feeText.setVisibility(View.VISIBLE);
            holder.btn.setImageResource(R.drawable.chevron_up);
        } else {
            holder.feeText.setVisibility(View.GONE);
            holder.btn.setImageResource(R.drawable.chevron_down);
        }

        final Integer hotelCategoryId = item.getCategoryId();
        // The layout transition is set on the row's outer layout, which holds the description
        // whose visibility changes.
        final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.resort_fee_list_item_layout);
        if (item.getFee() > 0) {
            final BaseViewHolder finalBaseViewHolder = holder;
            holder.wrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The next state comes from the description's current visibility, not from the
                    // map. The result is then written back under the captured category id, so the
                    // next getView for this hotel restores it.
                    if (finalBaseViewHolder.feeText.getVisibility() == View.VISIBLE) {
                        LayoutTransition transition = new LayoutTransition();
                        // On collapse, the change animation on the other children is turned off,
                        // so they move without animating when the description disappears.
                        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                        layout.setLayoutTransition(transition);
                        finalBaseViewHolder.feeText.setVisibility(View.GONE);
                        finalBaseViewHolder.btn.setImageResource(R.drawable.chevron_down);
                        openHotels.put(hotelCategoryId, false);

                    } else {
                        LayoutTransition transition = new LayoutTransition();
                        // On expand, the appear animation is turned off, so the description shows
                        // at once while other layout changes still animate.
                        transition.disableTransitionType(LayoutTransition.APPEARING);
                        layout.setLayoutTransition(transition);
                        finalBaseViewHolder.feeText.setVisibility(View.VISIBLE);
                        finalBaseViewHolder.btn.setImageResource(R.drawable.chevron_up);
                        openHotels.put(hotelCategoryId, true);
                    }

                    // Scrolls the list by one pixel over one millisecond after the row's height
                    // changes. listView must have been set by this point.
                    listView.smoothScrollBy(1, 1);
                }
            });
        } else {
            // Removes any listener left by a previous hotel, so a recycled row with no fee cannot
            // be toggled.
            holder.wrapper.setOnClickListener(null);
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id follows the slot, not the hotel.
        return position;
    }

    public static class BaseViewHolder {
        LinearLayout wrapper;
        TextView name;
        TextView fee;
        LinearLayout feeWrapper;
        TextView feeText;
        TextView noFeeText;
        ImageView btn;
    }
}
