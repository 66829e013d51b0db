/*
 * Fills a list with a single fixed row from the empty_coupons_info_item layout. No data is bound:
 * getView only inflates the row, or reuses it, and stores a holder for its title and logo views in
 * the row's tag.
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

public class EmptyCouponsAdapter extends BaseAdapter
{
    private final Context context;
    int fontSize = 12;
    private boolean isDisabled = false;

    public EmptyCouponsAdapter(Context context){
        this.context = context;
    }

    @Override
    public Object getItem(int position) {
        // No real data backs this adapter; each call returns a fresh placeholder object.
        return new Object();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class BaseViewHolder
    {
        ImageView imageView;
        TextView title;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        BaseViewHolder holder = new BaseViewHolder();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.empty_coupons_info_item, parent, false);

            holder.title = convertView.findViewById(R.id.attractions_item_title);
            holder.imageView = convertView.findViewById(R.id.attractions_item_logo);

            // The holder goes in the tag so a recycled row can get its view references back
            // without searching again.
            convertView.setTag(holder);
        }
        else
        {
            holder = (BaseViewHolder) convertView.getTag();
        }

        getItem(position);

        return convertView;
    }

    @Override
    public int getCount() {
        // Always exactly one row, whatever the data.
        return 1;
    }
}
