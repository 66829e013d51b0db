/*
 * Builds ListView rows for hotel rooms: the name, the size with bed type, a swipeable image pager
 * with page dots, up to three feature labels, and an HTML special-features line. Rows are recycled
 * between rooms, so getView sets the content and visibility of each shown view on every call
 * rather than relying on what the row showed before. Feature labels fill three slots in order:
 * living room or seating area, then dining area, then kitchen or wet bar, each in the first free
 * slot. spannableTextWithTitle builds each label and applies the bold typeface, loaded once in the
 * constructor, to the title only.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.framework.models.Room;
import com.norrador.smartervegas_android.ui.fontable_views.abs.CustomTypefaceSpan;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoomAdapter extends BaseAdapter {

    private final Context context;
    private List<Room> items;

    /**
     * Loaded once per adapter and reused for every label's title span.
     */
    private Typeface fontOpenSansBold;

    public RoomAdapter(Context context, List<Room> items) {
        this.context = context;
        this.items = items;

        fontOpenSansBold = ResourcesCompat.getFont(context, R.font.open_sans_bold);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Room getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is created on each call, but the cached tag replaces it when convertView is
        // reused.
        BaseViewHolder holder = new BaseViewHolder();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.room_adapter_item, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.room_adapter_item_name);
            holder.sqft = (TextView) convertView.findViewById(R.id.room_adapter_item_sqft);
            holder.viewPager = (ViewPager) convertView.findViewById(R.id.room_adapter_item_view_pager);
            holder.circlePageIndicator = (CirclePageIndicator) convertView.findViewById(R.id.room_adapter_item_page_indicator);
            holder.booleanContainer = convertView.findViewById(R.id.room_adapter_item_boolean_container);
            holder.boolean1TextView = (TextView) convertView.findViewById(R.id.room_adapter_item_boolean_1);
            holder.boolean2TextView = (TextView) convertView.findViewById(R.id.room_adapter_item_boolean_2);
            holder.boolean3TextView = (TextView) convertView.findViewById(R.id.room_adapter_item_boolean_3);
            holder.boolean2Separator = convertView.findViewById(R.id.room_adapter_item_boolean_2_separator);
            holder.boolean3Separator = convertView.findViewById(R.id.room_adapter_item_boolean_3_separator);
            holder.specialFeatures = (TextView) convertView.findViewById(R.id.room_adapter_item_special_features);
            holder.specialFeaturesContainer = convertView.findViewById(R.id.room_adapter_item_special_features_container);
            convertView.setTag(holder);
        } else
            holder = (BaseViewHolder) convertView.getTag();

        final Room item = getItem(position);

        holder.name.setText(item.getName());

        String sqftText = null;
        // With from 300 and to 450 the text is "300 - 450 sqft", and a bed type adds " • " and the
        // type after it. If only one bound is positive, the single sqft value is used instead.
        if (item.getFromSqft() > 0 && item.getToSqft() > 0) { // show a range of sqft if both bounds are set
            sqftText = item.getFromSqft() + " - " + item.getToSqft() + " sqft";
        } else {
            if (item.getSqft() > 0) { // otherwise show the single sqft value if set
                sqftText = item.getSqft() + " sqft";
            }
        }
        // With no size the text is cleared, so a recycled row never keeps the previous room's
        // size text.
        if (sqftText != null) {
            // add bed type if exists
            if (item.getBedType() != null) {
                sqftText += "  \u2022  " + item.getBedType();
            }
            holder.sqft.setText(sqftText);
        } else {
            holder.sqft.setText("");
        }

        // sort so that floor plan images are last
        List<String> sortedImageList = new ArrayList<>();
        // Copies the images into a new list, so the sort below does not reorder the room's own
        // list.
        sortedImageList.addAll(item.getImages());

        // Names without "floor-plan" compare as equal, and Collections.sort is stable, so they
        // keep their original order. Floor-plan names go last in alphabetical order. For example,
        // [b-floor-plan, photo1, a-floor-plan, photo2] becomes [photo1, photo2, a-floor-plan,
        // b-floor-plan].
        Collections.sort(sortedImageList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {

                if (!lhs.contains("floor-plan") && rhs.contains("floor-plan")) {
                    return -1;
                } else if (lhs.contains("floor-plan") && !rhs.contains("floor-plan")) {
                    return 1;
                } else if (lhs.contains("floor-plan") && rhs.contains("floor-plan")) {
                    return lhs.compareTo(rhs);
                } else {
                    return 0;
                }
            }
        });

        // image view pager
        ImagePageAdapter adapter = new ImagePageAdapter(context, sortedImageList);
        // A new pager adapter is made per bind, so a recycled row shows only this room's images.
        holder.viewPager.setAdapter(adapter);

        // Page dots appear only for two or more images. With one image or none, the indicator is
        // hidden.
        if (sortedImageList.size() > 1) {
            holder.circlePageIndicator.setVisibility(View.VISIBLE);
            holder.circlePageIndicator.setViewPager(holder.viewPager);
            holder.circlePageIndicator.setRadius(14);
            holder.circlePageIndicator.setStrokeWidth(1);
            // getColor(int, Theme) exists from API 23, so older versions use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.circlePageIndicator.setPageColor(context.getResources().getColor(R.color.mediumGray, null));
                holder.circlePageIndicator.setStrokeColor(context.getResources().getColor(R.color.mediumGray, null));
                holder.circlePageIndicator.setFillColor(context.getResources().getColor(R.color.white, null));
            } else {
                holder.circlePageIndicator.setPageColor(context.getResources().getColor(R.color.mediumGray));
                holder.circlePageIndicator.setStrokeColor(context.getResources().getColor(R.color.mediumGray));
                holder.circlePageIndicator.setFillColor(context.getResources().getColor(R.color.white));
            }
        } else {
            holder.circlePageIndicator.setVisibility(View.GONE);
        }

        // Every slot and separator is reset to GONE first, because the checks below use visibility
        // to find the first free slot. Without the reset, a recycled row would keep the previous
        // room's labels.
        holder.booleanContainer.setVisibility(View.GONE);
        holder.boolean1TextView.setVisibility(View.GONE);
        holder.boolean2TextView.setVisibility(View.GONE);
        holder.boolean3TextView.setVisibility(View.GONE);
        holder.boolean2Separator.setVisibility(View.GONE);
        holder.boolean3Separator.setVisibility(View.GONE);
        // Living room takes precedence over seating area, so at most one of them fills slot 1.
        if (item.hasLivingRoom()) {
            holder.booleanContainer.setVisibility(View.VISIBLE);
            holder.boolean1TextView.setVisibility(View.VISIBLE);
            holder.boolean1TextView.setText(spannableTextWithTitleForBool("Living Room:", true, fontOpenSansBold));
        } else if (item.hasSeatingArea()) {
            holder.booleanContainer.setVisibility(View.VISIBLE);
            holder.boolean1TextView.setVisibility(View.VISIBLE);
            holder.boolean1TextView.setText(spannableTextWithTitleForBool("Seating Area:", true, fontOpenSansBold));
        }

        // Dining area takes slot 1 if it is free. Otherwise it takes slot 2, together with its
        // separator.
        if (item.hasDiningArea()) {
            holder.booleanContainer.setVisibility(View.VISIBLE);
            if (holder.boolean1TextView.getVisibility() == View.GONE) {
                holder.boolean1TextView.setVisibility(View.VISIBLE);
                holder.boolean1TextView.setText(spannableTextWithTitleForBool("Dining Area:", true, fontOpenSansBold));
            } else {
                holder.boolean2TextView.setVisibility(View.VISIBLE);
                holder.boolean2Separator.setVisibility(View.VISIBLE);
                holder.boolean2TextView.setText(spannableTextWithTitleForBool("Dining Area:", true, fontOpenSansBold));
            }
        }

        // Kitchen takes precedence over wet bar, and either takes the first free slot. Slot 3 is
        // reached only when slots 1 and 2 are filled. For example, living room plus dining area
        // plus kitchen gives Living Room, then Dining Area, then Kitchen.
        if (item.hasKitchen()) {
            holder.booleanContainer.setVisibility(View.VISIBLE);
            if (holder.boolean1TextView.getVisibility() == View.GONE) {
                holder.boolean1TextView.setVisibility(View.VISIBLE);
                holder.boolean1TextView.setText(spannableTextWithTitleForBool("Kitchen:", true, fontOpenSansBold));
            } else if (holder.boolean2TextView.getVisibility() == View.GONE) {
                holder.boolean2TextView.setVisibility(View.VISIBLE);
                holder.boolean2Separator.setVisibility(View.VISIBLE);
                holder.boolean2TextView.setText(spannableTextWithTitleForBool("Kitchen:", true, fontOpenSansBold));
            } else {
                holder.boolean3TextView.setVisibility(View.VISIBLE);
                holder.boolean3Separator.setVisibility(View.VISIBLE);
                holder.boolean3TextView.setText(spannableTextWithTitleForBool("Kitchen:", true, fontOpenSansBold));
            }
        } else if (item.hasWetBar()) {
            holder.booleanContainer.setVisibility(View.VISIBLE);
            if (holder.boolean1TextView.getVisibility() == View.GONE) {
                holder.boolean1TextView.setVisibility(View.VISIBLE);
                holder.boolean1TextView.setText(spannableTextWithTitleForBool("Wet Bar:", true, fontOpenSansBold));
            } else if (holder.boolean2TextView.getVisibility() == View.GONE) {
                holder.boolean2TextView.setVisibility(View.VISIBLE);
                holder.boolean2Separator.setVisibility(View.VISIBLE);
                holder.boolean2TextView.setText(spannableTextWithTitleForBool("Wet Bar:", true, fontOpenSansBold));
            } else {
                holder.boolean3TextView.setVisibility(View.VISIBLE);
                holder.boolean3Separator.setVisibility(View.VISIBLE);
                holder.boolean3TextView.setText(spannableTextWithTitleForBool("Wet Bar:", true, fontOpenSansBold));
            }
        }

        // A null or empty special-features value hides the whole container.
        if (item.getSpecialFeatures() != null && !item.getSpecialFeatures().isEmpty()) {
            holder.specialFeaturesContainer.setVisibility(View.VISIBLE);
            holder.specialFeatures.setText(spannableTextWithTitle("Features:", item.getSpecialFeatures(), fontOpenSansBold));
        } else {
            holder.specialFeaturesContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Every call in this adapter passes true, so each label reads as its title followed by "Yes".
     */
    private SpannableStringBuilder spannableTextWithTitleForBool(String title, boolean value, Typeface typeface) {
        String stringValue;
        if (value) {
            stringValue = "Yes";
        } else {
            stringValue = "No";
        }
        return spannableTextWithTitle(title, stringValue, typeface);
    }

    /**
     * The value goes through Html.fromHtml and is joined by string concatenation, so only its text
     * is kept. The only styling is the title span added below.
     */
    private SpannableStringBuilder spannableTextWithTitle(String title, String value, Typeface typeface) {

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(title + " " + Html.fromHtml(value));

        // bold title
        CustomTypefaceSpan monoSpan = new CustomTypefaceSpan("", typeface);
        // The span covers indices 0 up to title.length(), exclusive, so only the title is bold.
        // For "Kitchen:", characters 0 to 7 get the typeface, and the space and value keep the
        // default font.
        stringBuilder.setSpan(monoSpan, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return stringBuilder;
    }

    /**
     * Caches the row's child views once per inflated row and is stored as the row's tag for reuse.
     */
    public static class BaseViewHolder {
        TextView name;
        TextView sqft;
        ViewPager viewPager;
        CirclePageIndicator circlePageIndicator;
        View booleanContainer;
        TextView boolean1TextView;
        TextView boolean2TextView;
        TextView boolean3TextView;
        View boolean2Separator;
        View boolean3Separator;
        TextView specialFeatures;
        View specialFeaturesContainer;
    }
}
