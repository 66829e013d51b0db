/*
 * Lists saved payment methods, each one a JsonObject with last four digits, card image URL, a
 * default flag and a token. getView reuses rows through a holder in the tag, and populateCell
 * rebinds each row. The default method shows a checkmark and ignores taps. Tapping any other row
 * swaps its checkmark for a spinner and passes its token to the optional listener. The spinner
 * stays until the row is bound again, for example after refreshList.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.google.gson.JsonObject;

import java.util.List;

public class PaymentMethodsAdapter extends BaseAdapter
{
    private Context context;
    private List<JsonObject> items;
    private LayoutInflater inflater;
    private String query = "";
    /**
     * Optional; with none set, a tap still shows the spinner but nothing is reported.
     */
    private PaymentMethodsAdapterListener listener;

    /**
     * Receives the token of a tapped non-default method.
     */
    public interface PaymentMethodsAdapterListener
    {
        void didSelectPaymentMethod(String token);
    }

    public PaymentMethodsAdapter(Context context, List<JsonObject> items)
    {
        this.context = context;
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public JsonObject getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public static class BaseViewHolder
    {
        ImageView thumbnail;
        TextView name;
        View checkmark;
        View spinner;
        ViewGroup mainLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BaseViewHolder holder;

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.payment_method_item_cell, null);

            holder = new BaseViewHolder();
            holder.thumbnail = convertView.findViewById(R.id.thumbnail);
            holder.name = convertView.findViewById(R.id.name);
            holder.checkmark = convertView.findViewById(R.id.checkmark);
            holder.spinner = convertView.findViewById(R.id.spinner);
            holder.mainLayout = convertView.findViewById(R.id.main_layout);

            convertView.setTag(holder);
        }
        else
        {
            holder = (BaseViewHolder) convertView.getTag();
        }

        populateCell(holder, getItem(position));

        return convertView;
    }

    private void populateCell(BaseViewHolder holder, final JsonObject item)
    {
        // Each item needs lastFour, imageUrl, isDefault and token; a missing key gives null from
        // get and the getAs call throws.
        String text = item.get("lastFour").getAsString();
        String imageUrl = item.get("imageUrl").getAsString();
        final Boolean isDefault = item.get("isDefault").getAsBoolean();
        final String token = item.get("token").getAsString();

        // Reset on each bind, since a recycled row may still show the spinner from an earlier tap.
        holder.spinner.setVisibility(View.GONE);

        // Shows a masked number, e.g. lastFour "1234" is shown as "••••  1234".
        holder.name.setText("••••  " + text);

        ImageLoaderUtils.loadPicture(imageUrl, holder.thumbnail);

        if(isDefault)
        {
            holder.checkmark.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.checkmark.setVisibility(View.GONE);
        }

        holder.mainLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tapped row's isDefault was captured when it was bound, so a rebind is needed
                // before a new default is honoured.
                if(isDefault)
                {
                    //do not do anything, can check only non-default payments
                    return;
                }

                // Hides the checkmark and shows the spinner while the change is pending.
                holder.checkmark.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.VISIBLE);

                if(listener != null)
                {
                    listener.didSelectPaymentMethod(token);
                }
            }
        });
    }

    /**
     * Replaces the list and notifies, so each row is rebound and loses any spinner.
     */
    public void refreshList(List<JsonObject> items)
    {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public void setListener(PaymentMethodsAdapterListener listener)
    {
        this.listener = listener;
    }
}
