/*
 * Backs a country picker list, one row per Country showing its name, dialing code and flag.
 * refreshList swaps the whole list, and setSelectedCountryIsoCode picks the row drawn highlighted.
 * getView reuses rows through a view holder kept in the row's tag. Flags load through Universal
 * Image Loader, and a tag on the flag view ties each finished load to the row it was started for.
 * Every bind sets the text, flag, background and font again, so a recycled row never keeps the
 * look of its last country.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.framework.models.Country;
import com.norrador.smartervegas_android.ui.fontable_views.FontableTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class CountryCodeAdapter extends BaseAdapter
{
	/**
	 * Compared with each item's ISO code in getView. Null highlights no row. Setting it does not
	 * redraw rows; the new choice shows once getView runs again.
	 */
	private String selectedCountryIsoCode;
	private final Context context;
	private List<Country> items;
	
	public CountryCodeAdapter(Context context, List<Country> items)
	{
		this.context = context;
		this.items = items;
	}
	
	/**
	 * Replaces the list reference rather than copying it, then notifies so the list calls getCount
	 * and getView again.
	 */
	public void refreshList(List<Country> items)
	{
		this.items = items;
		this.notifyDataSetChanged();
	}

	public String getSelectedCountryIsoCode()
	{
		return selectedCountryIsoCode;
	}

	public void setSelectedCountryIsoCode(String selectedCountryIsoCode)
	{
		this.selectedCountryIsoCode = selectedCountryIsoCode;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids shift when refreshList changes the order.
		return position;
	}

	public static class BaseViewHolder 
	{
		ViewGroup container;
		FontableTextView name;
		TextView countryCode;
		ImageView flagImage;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final BaseViewHolder viewHolder; //captured by the asynchronous loading listener
		
		BaseViewHolder holder = new BaseViewHolder();
	    
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	    // Inflate and look up child views only for a new row; recycled rows get the same holder
	    // back from their tag.
	    if(convertView == null)
	    {
	    	convertView = inflater.inflate(R.layout.country_code_list_item, parent, false);
	    	
	    	holder.container = (ViewGroup)convertView.findViewById(R.id.country_code_item_layout);
	    	holder.name = (FontableTextView)convertView.findViewById(R.id.country_code_list_item_name);
	    	holder.countryCode = (TextView)convertView.findViewById(R.id.country_code_list_item_code);
	    	holder.flagImage = (ImageView)convertView.findViewById(R.id.country_code_list_item_flag_image);
	    	
	    	convertView.setTag(holder);
	    }
	    else
	    {
	    	holder = (BaseViewHolder) convertView.getTag();
	    }
	    
	    Country item = items.get(position);
	    holder.name.setText(item.getName());
	    holder.countryCode.setText(item.getCountryCode());
	    
	    //load flag asynchronously
	    if(item.getFlagResourceId() != 0)
	    {
			// Clear the recycled row's old flag first, so it does not show the last country's flag
			// while the new one loads.
			holder.flagImage.setImageBitmap(null);

			viewHolder = holder;
			final String flagUri = "drawable://" + item.getFlagResourceId();
			holder.flagImage.setTag(flagUri);

			// The listener only sets the flag if the row still shows the country it was loaded for,
			// so a load that finishes late on a recycled row is ignored.
			ImageLoader.getInstance().loadImage(flagUri, new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					if(flagUri.equals(viewHolder.flagImage.getTag()))
						viewHolder.flagImage.setImageBitmap(loadedImage);
				}
			});
	    }
	    else
	    {
	    	// Clearing the tag makes any load still pending for this view fail its equals check,
	    	// so a late flag cannot appear on a row that has none.
	    	holder.flagImage.setTag(null);
	    	holder.flagImage.setImageBitmap(null);
	    }
	    
	    // The item's ISO code must not be null, since equals is called on it; a null selection
	    // just compares false.
	    if(item.getCountryIsoCode().equals(getSelectedCountryIsoCode()))
	    {		
	    	// Both branches set background and font, so a recycled row that was highlighted goes
	    	// back to white and normal weight.
	    	holder.container.setBackgroundColor(ContextCompat.getColor(context,R.color.lighter3Gray));
	    	holder.name.setFontBold();
		}
		else
		{
			holder.container.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
			holder.name.setFontNormal();
		};
		
		return convertView;
	}
}
