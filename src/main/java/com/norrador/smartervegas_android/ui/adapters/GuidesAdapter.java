/*
 * Shows a list of Guide items, each with a thumbnail, name and description, and opens
 * GuideActivity when a row is tapped. getView reuses rows through a holder in the row's tag, and
 * populateCell binds text, image and click listener again on every call. A single adapter-wide
 * flag, set on a tap and cleared by a delayed Handler task, makes every row ignore taps for a
 * short time after one is handled.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.models.Guide;
import com.norrador.smartervegas_android.ui.activities.GuideActivity;

import java.util.List;

public class GuidesAdapter extends BaseAdapter
{
    private Context context;
    private List<Guide> items;
    private LayoutInflater inflater;
    /**
     * Shared by all rows, so one tap blocks taps on every row, not just the tapped one.
     */
    private boolean isDisabled = false;

    public GuidesAdapter(Context context, List<Guide> items) {
        this.context = context;
        this.items = items;

        // The inflater is fetched once here and reused for every new row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Guide getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public static class BaseViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView descriptionText;
        ViewGroup mainLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        BaseViewHolder holder;

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.guide_item_cell, null);

            holder = new BaseViewHolder();
            holder.thumbnail = convertView.findViewById(R.id.thumbnail);
            holder.name = convertView.findViewById(R.id.name);
            holder.descriptionText = convertView.findViewById(R.id.descriptionText);
            holder.mainLayout = convertView.findViewById(R.id.main_layout);

            convertView.setTag(holder);
        }
        else
        {
            holder = (BaseViewHolder) convertView.getTag();
        }

        // The click listener is set again on each bind, so a recycled row opens the guide now at
        // this position and not the one it showed before.
        populateCell(holder, getItem(position));

        return convertView;
    }

    private void populateCell(BaseViewHolder holder, final Guide item) {

        String name = item.getName();
        String descriptionText = item.getDescriptionText();

        holder.name.setText(name);
        holder.descriptionText.setText(descriptionText);

        // The thumbnail is loaded from the guide's URL into the row's image view on every bind.
        ImageLoaderUtils.loadPicture(item.getThumbnailUrl(), holder.thumbnail);

        holder.mainLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(isDisabled)
                {
                    //avoid multiple clicks while waiting for next screen to load
                    return;
                }

                //disable adapter for a period of time to avoid multiple clicks
                disableAdapterForShortPeriod();

                GuideActivity.startWithGuide(context, item);
            }
        });
    }

    /**
     * Sets the flag and posts its reset 1200 ms later. The Handler uses the looper of the thread
     * that builds it, the main thread in a click, so the flag is read and cleared on one thread. A
     * tap at 0 ms is followed by ignored taps until 1200 ms.
     */
    private void disableAdapterForShortPeriod()
    {
        isDisabled = true;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                isDisabled = false;
            }
        }, 1200);
    }

    /**
     * Replaces the list reference and notifies the list so rows are rebuilt from the new items.
     */
    public void refreshList(List<Guide> items)
    {
        this.items = items;

        this.notifyDataSetChanged();
    }
}
