/*
 * Turns a list of Voucher objects into list rows: getView inflates or reuses a row, caches its
 * child views in a BaseViewHolder stored as the row's tag, then rebinds every view from the
 * voucher at that position. Each bind sets the text or visibility of the views in both branches of
 * its checks, so a recycled row does not show data from the voucher it held before. The click
 * listeners are attached again on every bind so they hold the voucher now shown. Taps open voucher
 * screens through the context, which must be an Activity, and the isDisabled flag shared by all
 * rows debounces those taps.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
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
import com.norrador.smartervegas_android.ui.activities.VoucherActivity;
import com.norrador.smartervegas_android.ui.activities.VoucherRegionsActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VouchersAdapter extends BaseAdapter {

	private final Context context;
	private final List<Voucher> items;
	/**
	 * When true, rows hide price, savings, sold-out text and the left separator, and row taps do
	 * nothing; it is read on every bind and tap, so the list must redraw for a change to show.
	 */
	public boolean isVoucherUnlockNotificationMode = false;

	/**
	 * Raised for 1200 ms after a row tap; one flag serves all rows, so a tap on any row blocks
	 * taps on every row until it clears.
	 */
	private boolean isDisabled = false;

	/**
	 * The list is kept by reference, so changes made to it show once the adapter is told the data
	 * changed.
	 */
	public VouchersAdapter(Context context, List<Voucher> aList) {
		this.context = context;
		this.items = aList;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so no row is requested from getView.
		return items != null ? items.size() : 0;
	}

	@Override
	public Voucher getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever the list order changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = null;
		// Only used for a freshly inflated row; a recycled row replaces it with the holder kept in
		// its tag.
		BaseViewHolder holder = new BaseViewHolder();
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(convertView == null){
						rowView = inflater.inflate(R.layout.voucher_list_item, parent, false);

						holder.container = rowView.findViewById(R.id.voucher_list_item_container);
						holder.regionContainer = rowView.findViewById(R.id.voucher_list_region_container);
						holder.regionContainerLocked = rowView.findViewById(R.id.voucher_list_region_container_locked);
						holder.regionContainerUnlocked = rowView.findViewById(R.id.voucher_list_region_container_unlocked);
						holder.regionLocationsBtn = rowView.findViewById(R.id.voucher_list_region_locations_btn);
						holder.imageView = rowView.findViewById(R.id.voucher_list_item_image);
						holder.title = rowView.findViewById(R.id.voucher_list_item_title);
						holder.topDate = rowView.findViewById(R.id.voucher_list_item_top_date);
						holder.bottomDate = rowView.findViewById(R.id.voucher_list_item_bottom_date);
						holder.price = rowView.findViewById(R.id.voucher_list_item_price);
						holder.priceFreeText = rowView.findViewById(R.id.voucher_list_item_price_free_text);
						holder.creditIcon = rowView.findViewById(R.id.voucher_list_item_credit_icon);
						holder.savingsText = rowView.findViewById(R.id.voucher_list_item_savings_text);
						holder.soldOutText = rowView.findViewById(R.id.voucher_list_item_sold_out_text);
						holder.leftSeparator = rowView.findViewById(R.id.voucher_list_item_left_separator);
						holder.savingsTextSeparator = rowView.findViewById(R.id.voucher_list_item_savings_text_separator);

						rowView.setTag(holder);
		} else {
						rowView = convertView;
						holder = (BaseViewHolder) rowView.getTag();
		}

		final Voucher voucher = items.get(position);

		// Picture order: a non-empty category thumbnail wins, else the voucher's first image, else
		// no picture at all.
		CategoryItem category = CategoryItem.getForId(context, voucher.getCategoryId());
		String pictureUrl;
		if (category != null && category.getThumbnailUrl() != null && !category.getThumbnailUrl().equals("")) {
			//Prefer the category thumbnail when there is one
			pictureUrl = category.getThumbnailUrl();
		} else if (!voucher.getImages().isEmpty()) {
			// Falls back to the first voucher image when there is one.
			pictureUrl = (String) voucher.getImages().get(0);
		} else {
			pictureUrl = null;
		}
		if (pictureUrl != null) {
			ImageLoaderUtils.loadPicture(pictureUrl, holder.imageView);
		} else {
			// Clearing the drawable stops a recycled row from still showing the previous voucher's
			// picture.
			holder.imageView.setImageDrawable(null);
		}
		holder.title.setText(voucher.getTitle());

		// Region-locked vouchers show the region block with exactly one of its locked or unlocked
		// parts; other vouchers hide the whole block.
		if(voucher.isRegionLocked()){

						holder.regionContainer.setVisibility(View.VISIBLE);

						if(voucher.hasBeenRegionUnlocked()) {
										holder.regionContainerLocked.setVisibility(View.GONE);
										holder.regionContainerUnlocked.setVisibility(View.VISIBLE);
						} else {
										holder.regionContainerLocked.setVisibility(View.VISIBLE);
										holder.regionContainerUnlocked.setVisibility(View.GONE);
						}

		} else {
						holder.regionContainer.setVisibility(View.GONE);
		}

		// Set on every bind, locked or not, so the listener always carries the voucher this row
		// now shows.
		holder.regionLocationsBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent intent = new Intent(context, VoucherRegionsActivity.class);
							intent.putExtra("voucherId", voucher.getVoucherId());
							((Activity) context).startActivity(intent);

						}
		});

		if (voucher.getExpiration() != null) {
			holder.topDate.setText(Html.fromHtml("<strong>Expires:</strong> "+getTimeFromDateObj(voucher.getExpiration())));
		} else {
			holder.topDate.setText(null);
		}
		if (voucher.getBuyBefore() != null) { 
			holder.bottomDate.setText(Html.fromHtml("<strong>Buy Before:</strong> "+getTimeFromDateObj(voucher.getBuyBefore())));
		} else {
			// A missing buy-before date still fills the line with None, while a missing expiry
			// leaves the top line blank.
			holder.bottomDate.setText(Html.fromHtml("<strong>Buy Before:</strong> None"));
		}
		String type = voucher.getPriceCreditType();
		double credit = voucher.getPriceCredit();
		double price = voucher.getPrice();
		// Three cases: a standard credit above zero shows the credit amount with the credit icon,
		// else a positive price shows dollars, else free text takes the price's place.
		if (type != null && type.equals("standard") && credit > 0) {
			holder.price.setVisibility(View.VISIBLE);
			holder.priceFreeText.setVisibility(View.GONE);
			holder.creditIcon.setVisibility(View.VISIBLE);
			// Whole amounts drop decimals: a credit of 3.0 shows 3, while 2.5 shows 2.5.
			if (Math.floor(credit) == credit) {
				holder.price.setText(String.format("%d", (int)credit));
			} else {
				holder.price.setText(String.format("%.1f", credit));
			}
		} else if (price > 0) {
			holder.price.setVisibility(View.VISIBLE);
			holder.priceFreeText.setVisibility(View.GONE);
			holder.creditIcon.setVisibility(View.GONE);
			// A price of 20.0 shows $20, while 19.5 shows $19.50.
			if (Math.floor(price) == price) {
				holder.price.setText(String.format("$%d", (int)price));
			} else {
				holder.price.setText(String.format("$%.2f", price));
			}
		} else {
			holder.price.setVisibility(View.GONE);
			holder.priceFreeText.setVisibility(View.VISIBLE);
			holder.creditIcon.setVisibility(View.GONE);
			// Without free text the cell falls back to a two-line pay-at-box-office label.
			if(voucher.getFreeText() != null){
				holder.priceFreeText.setText(voucher.getFreeText());
			} else {
				holder.priceFreeText.setText("Pay-at\nBoxoffice");
			}
		}

		//Set the savings and sold out
		if (voucher.getSavingsTextShort() != null && !voucher.getSavingsTextShort().equals("")) {
			holder.savingsTextSeparator.setVisibility(View.VISIBLE);
			// The size is chosen from the savings text's own line lengths before that text is set.
			setFontSizeForLongestWord(voucher.getSavingsTextShort(), holder.savingsText);
			holder.savingsText.setText(voucher.getSavingsTextShort());
		} else {
			holder.savingsTextSeparator.setVisibility(View.GONE);
			holder.savingsText.setText(null);
		}

		// Runs after the savings step so sold out wins: the separator stays visible, the savings
		// text is cleared and the sold-out label shows.
		if (voucher.isSoldOut()) {
			holder.savingsTextSeparator.setVisibility(View.VISIBLE);
			holder.soldOutText.setVisibility(View.VISIBLE);
			holder.savingsText.setText(null);
		} else {
			holder.soldOutText.setVisibility(View.GONE);
		}

		//Change the UI if we are in the special voucher unlock mode
		if (isVoucherUnlockNotificationMode) {

			// Runs last so it overrides every price, savings and sold-out setting made above.
			holder.savingsTextSeparator.setVisibility(View.GONE);
			holder.savingsText.setText(null);
			holder.soldOutText.setVisibility(View.GONE);
			holder.price.setVisibility(View.GONE);
			holder.priceFreeText.setVisibility(View.GONE);
			holder.creditIcon.setVisibility(View.GONE);

			holder.leftSeparator.setVisibility(View.GONE);
		}



		holder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Rows still get a listener in unlock mode, but it returns at once.
				if (isVoucherUnlockNotificationMode) {
					return;
				}

				//Avoid rapid taps opening multiple activities
				if (!isDisabled) {
					// The flag goes up before the activity starts, so a second tap within 1200 ms
					// is ignored.
					disableAdapterForShortPeriod();
					Intent intent = new Intent(context, VoucherActivity.class);
					// The result returns to the hosting Activity's onActivityResult with request
					// code 36541.
					intent.putExtra("voucherId", voucher.getVoucherId());

					((Activity)context).startActivityForResult(intent, 36541);
				}
			}
		});
		return rowView;
	}

	/**
	 * Sizes by the longest line, not the longest word: up to 9 characters gives 12 sp, 10 gives 8,
	 * 11 to 13 give 7, and 14 or more give 6. Text with two or more lines is capped at 10, which
	 * only changes the 12 case; for example "Save\n40%" has a longest line of 4 and two lines, so
	 * it gets 10.
	 */
	private void setFontSizeForLongestWord(String aString, TextView aTextView) {
		String[] lines = aString.split("\\n");
		int maxLength = 0;
		for (String l : lines) {
			if (l.length() > maxLength) {
				maxLength = l.length();
			}
		}
		int fontSize = 12;
		if (maxLength > 9) {
			fontSize = 8;
		}
		if (maxLength > 10) {
			fontSize = 7;
		}
		if (maxLength > 13) {
			fontSize = 6;
		}
		//Cap the size at 10 when there are 2+ lines of text
		if (lines.length > 1 && fontSize > 10) {
			fontSize = 10;
		}

		aTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
	}

	/**
	 * Filled once per inflated row; the fields are package-private so getView assigns them
	 * directly.
	 */
	public static class BaseViewHolder {
		ViewGroup container;
		ImageView imageView;
		TextView title;
		TextView topDate;
		TextView bottomDate;
		TextView price;
		TextView priceFreeText;
		ImageView creditIcon;
		TextView savingsText;
		TextView soldOutText;
		View leftSeparator;
		View savingsTextSeparator;

		ViewGroup regionContainer;
		ViewGroup regionContainerLocked;
		ViewGroup regionContainerUnlocked;
		ViewGroup regionLocationsBtn;
	}

	/**
	 * Formats as a short English month name, two-digit day and four-digit year, read in the Los
	 * Angeles time zone so each device shows the same calendar day; null gives an empty string.
	 */
	private String getTimeFromDateObj(Date aDate) {
		String timeStr = "";
		if (aDate == null) {
			return timeStr;
		}
		DateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
		df.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		timeStr = df.format(aDate);

		return timeStr;
	}

	/**
	 * Raises isDisabled and clears it 1200 ms later on the calling thread's looper, which is the
	 * UI thread when called from a click.
	 */
	private void disableAdapterForShortPeriod() {
		isDisabled = true;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				isDisabled = false;
			}
		}, 1200);
	}
}
