/*
 * Supplies ViewPager pages, each one an ImageView loading one URL from the list. instantiateItem
 * builds and adds a new page, with rounded corners when the public flag is on, and destroyItem
 * takes it out again. The ImageView is also the key object the pager uses to match pages.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;

import java.util.List;

public class ImagePageAdapter extends PagerAdapter
{
    protected Context context;
    protected List<String> items;
    /**
     * Read only in instantiateItem, so it must be set before pages are built; a later change
     * affects only pages built after it.
     */
    public boolean showRoundedCornersForPoolSection = false;

    public ImagePageAdapter(Context context, List<String> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        // A null list gives zero pages instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o)
    {
        // The key from instantiateItem is the ImageView itself, so a page matches its key only by
        // identity.
        return view == (ImageView)o;
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if(showRoundedCornersForPoolSection)
        {
            imageView.setBackgroundResource(R.drawable.pool_images_background_rounded_corners);

            // setClipToOutline needs API 21; below that only the rounded background is drawn and
            // the image is not clipped to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                imageView.setClipToOutline(true);
            }
        }

        String imageUrl = items.get(position);
        ImageLoaderUtils.loadPicture(imageUrl, imageView);

        ((ViewPager)container).addView(imageView, 0);

        // Returned as the page key that isViewFromObject and destroyItem receive.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ((ViewPager)container).removeView((ImageView) object);
    }
}
