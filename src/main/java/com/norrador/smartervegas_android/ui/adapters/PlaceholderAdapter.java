/*
 * Fills a list with one fixed row from the placeholder_adapter_item layout, with nothing bound to
 * it. A PoolAdapter.BaseViewHolder with no fields set is stored in the row's tag, and a recycled
 * row reads it back as that type.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.viewpager.widget.ViewPager;

import com.norrador.smartervegas_android.R;

public class PlaceholderAdapter extends BaseAdapter
{
    private final Context context;


    public PlaceholderAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public Object getItem(int position)
    {
        // Nothing backs the row; each call returns a fresh placeholder object.
        return new Object();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public static class BaseViewHolder
    {
        ViewPager viewPager;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        PoolAdapter.BaseViewHolder holder = new PoolAdapter.BaseViewHolder();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.placeholder_adapter_item, parent, false);

            convertView.setTag(holder);
        }
        else
        {
            // The tag must be a PoolAdapter.BaseViewHolder, since that is what new rows store.
            holder = (PoolAdapter.BaseViewHolder) convertView.getTag();
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Always exactly one row.
        return 1;
    }
}
