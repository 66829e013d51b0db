/*
 * Binds a list of CategoryItem records to rows of a sticky-header list, picks one of seven row
 * layouts for each item, and fills it with name, thumbnail, distance, offer counts, prices,
 * opening hours and venue text. getItemViewType classifies each item. getView then inflates or
 * recycles the matching layout, stores a view-holder subclass as the view's tag, and dispatches on
 * the holder's class to a populateCell* method, each of which first calls populateCell for the
 * shared fields and click routing. When headersEnabled is set, getHeaderView and getHeaderId group
 * rows by venue. Click handlers open CategoryItemActivity or a MainActivity sub-section, guarded
 * by an adapter-wide 1.2 second lockout.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.ParameterManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Arena;
import com.norrador.smartervegas_android.framework.models.Attraction;
import com.norrador.smartervegas_android.framework.models.Bowling;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Club;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.models.MovieTheater;
import com.norrador.smartervegas_android.framework.models.QuickBite;
import com.norrador.smartervegas_android.framework.models.Restaurant;
import com.norrador.smartervegas_android.framework.models.Shopping;
import com.norrador.smartervegas_android.framework.models.Show;
import com.norrador.smartervegas_android.framework.models.Showroom;
import com.norrador.smartervegas_android.framework.models.Stadium;
import com.norrador.smartervegas_android.framework.models.Theater;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.ui.activities.CategoryItemActivity;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.custom_views.HotelsRatingBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Acts as a BaseAdapter for the rows and as a StickyListHeadersAdapter for the section headers;
 * both roles read the same items list with the same position indices.
 */
public class CategoryItemAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * getItemViewType returns these category constants, while getView switches on the
     * TYPE_A1..TYPE_C2 values below. They share values, so hotels (0) get the A1 layout, shows (1)
     * A2, restaurants and quick bites (2) B1, clubs and similar venues (3) C1, attractions (4) C1
     * large and museums (5) C2.
     */
    private static final int TYPE_HOTEL = 0;
    private static final int TYPE_SHOW = 1;
    private static final int TYPE_RESTAURANT = 2;
    private static final int TYPE_CLUB = 3;
    /**
     * Layout-side names for the same 0..5 range; changing one of these without its category twin
     * changes which layout a category receives.
     */
    private static final int TYPE_A1 = 0;
    private static final int TYPE_A2 = 1;
    private static final int TYPE_B1 = 2;
    private static final int TYPE_C1 = 3;
    private static final int TYPE_C1_LARGE = 4;
    private static final int TYPE_C2 = 5;
    /**
     * Attraction and museum reuse values 4 and 5, so they land on the C1 large and C2 layouts
     * respectively.
     */
    private static final int TYPE_ATTRACTION = 4;
    private static final int TYPE_MUSEUM = 5;

    /**
     * Header rows use value 6, kept distinct from 0..5 so they never receive a recycled venue row.
     */
    private static final int TYPE_CATEGORY_HEADER = 6;

    /**
     * The list requires every value returned by getItemViewType to be below getViewTypeCount;
     * types run from 0 to 6, so the count is 7.
     */
    private static final int TYPE_MAX_COUNT = TYPE_CATEGORY_HEADER + 1;
    /**
     * Read when an A2 row is inflated, in attachBaseHolderA2ToView, and on every bind. True
     * selects the a2_1 layout with price fields and the Featured show threshold; false selects the
     * a2_2 layout with wide thumbnails and the All threshold. Recycled rows keep the layout they
     * were inflated with, so a change made after rows exist affects only newly inflated rows.
     */
    public boolean isShowTypeCellDefault = true;
    /**
     * Chooses the coupon promotion threshold for dining: true uses the "All" dining minimum and
     * false the "Featured" one. The same choice applies to the B1 offer count and to the click
     * routing in populateCell.
     */
    public boolean isDiningTypeCellDefault = true;
    private Context context;
    /**
     * Held by reference, not copied: addItem appends to the caller's list, and refreshList swaps
     * in a different list.
     */
    private List<CategoryItem> items;
    private LayoutInflater inflater;

    /**
     * Set by disableAdapterForShortPeriod and checked first in every click listener, so one tap
     * blocks taps on all rows until the delayed reset runs.
     */
    private boolean isDisabled = false;

    /**
     * Filled by the adapter's owner and keyed by category id. populateCellB1 treats a missing key
     * as false, so an item absent from openClosed shows "Closed" and one absent from open247 omits
     * "(24/7)".
     */
    public Map<Integer, Boolean> openClosed = new HashMap<>();
    public Map<Integer, Boolean> open247 = new HashMap<>();

    /**
     * When false, getHeaderView returns an empty View and getHeaderId returns -1 for every row, so
     * all rows fall into one unlabeled group.
     */
    public boolean headersEnabled = false;

    /**
     * Looks up the LayoutInflater once. The same context is later used for resources, image
     * loading, offer queries and starting activities; sub-section routing happens only when it is
     * a MainActivity.
     */
    public CategoryItemAdapter(Context context, List<CategoryItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends to the shared list and triggers a rebind; the list must be mutable, otherwise add
     * throws UnsupportedOperationException.
     */
    public void addItem(CategoryItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * The order of the checks decides the type of an item that matches several predicates. The
     * -1234 category id marks a header row and wins over everything, followed by hotel, show,
     * restaurant or quick bite, attraction, the eight club-like kinds, and museum. Items that
     * match none get TYPE_HOTEL.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).getCategoryId() == -1234)
            return TYPE_CATEGORY_HEADER;
        if (items.get(position).isHotel())
            return TYPE_HOTEL;
        if (items.get(position).isShow())
            return TYPE_SHOW;
        if (items.get(position).isRestaurant() || items.get(position).isQuickBite())
            return TYPE_RESTAURANT;
        if (items.get(position).isAttraction())
            return TYPE_ATTRACTION;
        // Clubs, bowling, movie theaters, shopping, arenas, showrooms, stadiums and theaters share
        // the C1 layout; populateCellC1 tells them apart with a badge.
        if (
                items.get(position).isClub() ||
                        items.get(position).isBowling() ||
                        items.get(position).isMovieTheater() ||
                        items.get(position).isShopping() ||
                        items.get(position).isArena() ||
                        items.get(position).isShowroom() ||
                        items.get(position).isStadium() ||
                        items.get(position).isTheater()
        )
            return TYPE_CLUB;
        if (items.get(position).isMuseum())
            return TYPE_MUSEUM;
        return TYPE_HOTEL;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CategoryItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Uses the position as the id, so an item's id changes when items are inserted before it or
     * the list is replaced.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Standard holder pattern: a view is inflated only when no recycled convertView is passed, and
     * its holder is stored as the tag; on reuse the tag is read back. Because getViewTypeCount
     * keeps the types apart, a recycled view always comes from the same type as the position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        System.out.println("getView " + position + " " + convertView + " type = " + type);
        BaseViewHolder holder;

        // Inflating with a null parent means the root's XML layout parameters are not applied by
        // the inflater; the list supplies its own.
        if (convertView == null) {
            holder = null;
            switch (type) {
                case TYPE_A1:
                    convertView = inflater.inflate(R.layout.category_item_cell_a1_1, null);
                    holder = attachBaseHolderA1_1ToView(convertView);
                    break;
                case TYPE_A2:
                    // The flag is read here at inflation, and again in attachBaseHolderA2ToView;
                    // the chosen XML decides whether the price views exist in this row.
                    if (isShowTypeCellDefault) {
                        convertView = inflater.inflate(R.layout.category_item_cell_a2_1, null);
                    } else {
                        convertView = inflater.inflate(R.layout.category_item_cell_a2_2, null);
                    }
                    holder = attachBaseHolderA2ToView(convertView);
                    break;
                case TYPE_B1:
                    convertView = inflater.inflate(R.layout.category_item_cell_b1, null);
                    holder = attachBaseHolderB1ToView(convertView);
                    break;
                case TYPE_C1:
                    convertView = inflater.inflate(R.layout.category_item_cell_c1, null);
                    holder = attachBaseHolderC1ToView(convertView);
                    break;
                case TYPE_C1_LARGE:
                    convertView = inflater.inflate(R.layout.category_item_cell_c1_large, null);
                    holder = attachBaseHolderC1LargeToView(convertView);
                    break;
                case TYPE_C2:
                    convertView = inflater.inflate(R.layout.category_item_cell_c2, null);
                    holder = attachBaseHolderC2ToView(convertView);
                    break;
                case TYPE_CATEGORY_HEADER:
                    convertView = inflater.inflate(R.layout.category_item_header_cell2, null);
                    holder = attachBaseHolderCategoryHeaderToView(convertView);
                    break;
                default:
                    break;
            }
            // The tag lets the else branch recover the holder without repeating findViewById on
            // every scroll.
            convertView.setTag(holder);

        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }

        final CategoryItem categoryItem = getItem(position);

        // Dispatch uses the holder's runtime class rather than the type constant, so each view is
        // populated by the method that matches how it was built.
        if (holder instanceof BaseViewHolderA1_1)
            populateCellA1_1((BaseViewHolderA1_1) holder, categoryItem);
        else if (holder instanceof BaseViewHolderA2)
            populateCellA2((BaseViewHolderA2) holder, categoryItem);
        else if (holder instanceof BaseViewHolderB1)
            populateCellB1((BaseViewHolderB1) holder, categoryItem);
        else if (holder instanceof BaseViewHolderC1)
            populateCellC1((BaseViewHolderC1) holder, categoryItem);
        else if (holder instanceof BaseViewHolderC1Large)
            populateCellC1Large((BaseViewHolderC1Large) holder, categoryItem);
        else if (holder instanceof BaseViewHolderC2)
            populateCellC2((BaseViewHolderC2) holder, categoryItem);
        else if (holder instanceof BaseViewHolderCategoryHeader)
            populateCellCategoryHeader((BaseViewHolderCategoryHeader) holder, categoryItem);

        return convertView;
    }

    /**
     * Returns the sticky header for the group that a position belongs to. The title is the venue
     * name for a Club, Restaurant or QuickBite that has a venue, and "Strip" otherwise. For
     * example, a Restaurant whose getVenue() is null is also titled "Strip".
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // With headers off, a blank view is returned on each call instead of inflating the header
        // layout.
        if (headersEnabled == false) return new View(context);

        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            // Inflated against the parent with attachToRoot false, so the header keeps its XML
            // layout parameters without being added to the parent.
            convertView = inflater.inflate(R.layout.category_item_header_cell, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        CategoryItem item = getItem(position);

        // Only these three classes supply a venue here; if an item matched more than one check,
        // the later check would overwrite the earlier one.
        Hotel venue = null;

        if (item instanceof Club)
            venue = ((Club) item).getVenue();

        if (item instanceof Restaurant)
            venue = ((Restaurant) item).getVenue();

        if (item instanceof QuickBite)
            venue = ((QuickBite) item).getVenue();

        // Default title for rows without a venue; these rows all have the id -1 from getHeaderId.
        String name = "Strip";
        if (venue != null)
            name = venue.getName();
        if (holder != null) {
            if (holder.title != null) {
                holder.title.setText(name);
            }

        }


        return convertView;
    }

    /**
     * The library gives consecutive rows with equal ids one shared header, so items with the same
     * venue id sit under one heading. Rows without a venue return -1 and form their own group,
     * which getHeaderView labels "Strip".
     */
    @Override
    public long getHeaderId(int position) {
        if (headersEnabled == false) return -1;

        CategoryItem item = getItem(position);
        Hotel venue = null;

        if (item instanceof Club)
            venue = ((Club) item).getVenue();

        if (item instanceof Restaurant)
            venue = ((Restaurant) item).getVenue();

        if (item instanceof QuickBite)
            venue = ((QuickBite) item).getVenue();

        // The venue object serves only as a presence check; the returned id comes from
        // item.getVenueId().
        if (venue != null)
            return item.getVenueId();

        return -1;
    }

    /**
     * Caches the A1 (hotel) row's views. Each button is given the rounded_corners background and
     * then tinted. The cast requires that drawable to be a GradientDrawable, otherwise it throws
     * ClassCastException.
     */
    private BaseViewHolderA1_1 attachBaseHolderA1_1ToView(View convertView) {

        BaseViewHolderA1_1 holder = new BaseViewHolderA1_1();
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.locationContainer = convertView.findViewById(R.id.location_container);
        holder.rating = (HotelsRatingBar) convertView.findViewById(R.id.rating);
        holder.distance = (TextView) convertView.findViewById(R.id.distance);
        holder.locationIcon = (ImageView) convertView.findViewById(R.id.location_icon);

        holder.category_region = (TextView) convertView.findViewById(R.id.category_region);

        holder.price = (TextView) convertView.findViewById(R.id.price);
        holder.pricePrefix = (TextView) convertView.findViewById(R.id.price_prefix);
        holder.priceSuffix = (TextView) convertView.findViewById(R.id.price_suffix);

        holder.infoBtn = (TextView) convertView.findViewById(R.id.info_btn);
        holder.dealBtn = (TextView) convertView.findViewById(R.id.deal_btn);
        holder.noDealsBtn = (TextView) convertView.findViewById(R.id.no_deals_btn);

        holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);

        // setBackgroundResource must run before the cast, so that getBackground() returns the
        // rounded shape rather than the layout's own background.
        holder.dealBtn.setBackgroundResource(R.drawable.rounded_corners);
        ((GradientDrawable) holder.dealBtn.getBackground()).setColor(context.getResources().getColor(R.color.main));
        holder.infoBtn.setBackgroundResource(R.drawable.rounded_corners);
        ((GradientDrawable) holder.infoBtn.getBackground()).setColor(context.getResources().getColor(R.color.black_10_alpha));
        holder.noDealsBtn.setBackgroundResource(R.drawable.rounded_corners);
        ((GradientDrawable) holder.noDealsBtn.getBackground()).setColor(context.getResources().getColor(R.color.white_95));

        return holder;
    }

    /**
     * Caches the A2 (show) row's views. The price, prefix, savings and padding views are looked up
     * only when isShowTypeCellDefault is true and stay null otherwise; populateCellA2 touches them
     * only under the same flag.
     */
    private BaseViewHolderA2 attachBaseHolderA2ToView(View convertView) {

        BaseViewHolderA2 holder = new BaseViewHolderA2();
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.locationContainer = convertView.findViewById(R.id.location_container);

        holder.location = (TextView) convertView.findViewById(R.id.location);
        // Bold is applied in code on every inflation, whichever of the two A2 layouts was used.
        holder.location.setTypeface(null, Typeface.BOLD);

        holder.distance = (TextView) convertView.findViewById(R.id.distance);
        holder.locationIcon = (ImageView) convertView.findViewById(R.id.location_icon);
        holder.infoBtn = (TextView) convertView.findViewById(R.id.info_btn);
        holder.dealBtn = (TextView) convertView.findViewById(R.id.deal_btn);
        holder.noDealsBtn = (TextView) convertView.findViewById(R.id.no_deals_btn);

        holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);

        if (isShowTypeCellDefault) {
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.pricePrefix = (TextView) convertView.findViewById(R.id.price_prefix);
            holder.amountPercentSaved = (TextView) convertView.findViewById(R.id.amount_percent_saved);
            holder.bestDiscountTopPaddingView = convertView.findViewById(R.id.best_discount_top_padding_view);
        }

        holder.dealBtn.setBackgroundResource(R.drawable.rounded_corners);
        ((GradientDrawable) holder.dealBtn.getBackground()).setColor(context.getResources().getColor(R.color.main));
        holder.infoBtn.setBackgroundResource(R.drawable.rounded_corners);
        ((GradientDrawable) holder.infoBtn.getBackground()).setColor(context.getResources().getColor(R.color.black_10_alpha));
        holder.noDealsBtn.setBackgroundResource(R.drawable.rounded_corners);
        ((GradientDrawable) holder.noDealsBtn.getBackground()).setColor(context.getResources().getColor(R.color.white_95));

        return holder;
    }

    /**
     * Caches the B1 (restaurant and quick bite) row's views. The background of openingHoursIcon
     * must be a GradientDrawable, because populateCellB1 casts it and recolors it.
     */
    private BaseViewHolderB1 attachBaseHolderB1ToView(View convertView) {

        BaseViewHolderB1 holder = new BaseViewHolderB1();
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        holder.name = (TextView) convertView.findViewById(R.id.name);

        holder.locationContainer = convertView.findViewById(R.id.location_container);

        holder.locatedAtContainer = convertView.findViewById(R.id.located_at_container);
        holder.location = (TextView) convertView.findViewById(R.id.location);
        holder.locationIcon = (ImageView) convertView.findViewById(R.id.location_icon);

        holder.distance = (TextView) convertView.findViewById(R.id.distance);

        holder.openingHoursIcon = (ImageView) convertView.findViewById(R.id.opening_hours_icon);
        holder.openingHoursLabel = (TextView) convertView.findViewById(R.id.opening_hours_label);

        holder.cuisinesLabel = (TextView) convertView.findViewById(R.id.cuisines_label);

        holder.offerCount = (TextView) convertView.findViewById(R.id.offer_count);

        holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);

        //--------------------------------
        // Padding fields
        //--------------------------------

        holder.openingHoursContainerTopPaddingView = convertView.findViewById(R.id.opening_hours_top_padding_view);
        // populateCellB1 toggles these two containers as a pair: one shows the open/closed status,
        // and the other replaces it when an item has no opening hours.
        holder.openingHoursContainer = convertView.findViewById(R.id.opening_hours_container);
        holder.openingHoursTemporarilyClosedContainer = convertView.findViewById(R.id.opening_hours_temporarily_closed_container);

        return holder;
    }

    /**
     * Caches the C1 row's views, including locationPaddingTopView and the five badge icons that
     * populateCellC1 switches between by venue kind.
     */
    private BaseViewHolderC1 attachBaseHolderC1ToView(View convertView) {

        BaseViewHolderC1 holder = new BaseViewHolderC1();
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.locationPaddingTopView = convertView.findViewById(R.id.location_padding_top_view);
        holder.locationContainer = convertView.findViewById(R.id.location_container);
        holder.locationIcon = (ImageView) convertView.findViewById(R.id.location_icon);
        holder.distance = (TextView) convertView.findViewById(R.id.distance);
        holder.location = (TextView) convertView.findViewById(R.id.location);
        holder.offerCount = (TextView) convertView.findViewById(R.id.offer_count);

        //
        // Club type modifications
        //

        holder.clubTypeContainer = convertView.findViewById(R.id.club_type_container);
        holder.clubTypeLabel = (TextView) convertView.findViewById(R.id.club_type_label);
        holder.clubTypeIconBar = convertView.findViewById(R.id.club_type_icon_bar);
        holder.clubTypeIconPoolclub = convertView.findViewById(R.id.club_type_icon_poolclub);
        holder.clubTypeIconNightclub = convertView.findViewById(R.id.club_type_icon_nightclub);
        holder.clubTypeIconArenaStadium = convertView.findViewById(R.id.club_type_icon_arena_stadium);
        holder.clubTypeIconShowroomTheater = convertView.findViewById(R.id.club_type_icon_showroom_theater);

        holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);

        return holder;
    }

    /**
     * Same lookups as the C1 holder, run against the large layout, so every id must exist in both
     * XML files.
     */
    private BaseViewHolderC1Large attachBaseHolderC1LargeToView(View convertView) {

        BaseViewHolderC1Large holder = new BaseViewHolderC1Large();
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.locationPaddingTopView = convertView.findViewById(R.id.location_padding_top_view);
        holder.locationContainer = convertView.findViewById(R.id.location_container);
        holder.locationIcon = (ImageView) convertView.findViewById(R.id.location_icon);
        holder.distance = (TextView) convertView.findViewById(R.id.distance);
        holder.location = (TextView) convertView.findViewById(R.id.location);
        holder.offerCount = (TextView) convertView.findViewById(R.id.offer_count);

        //
        // Club type modifications
        //

        holder.clubTypeContainer = convertView.findViewById(R.id.club_type_container);
        holder.clubTypeLabel = (TextView) convertView.findViewById(R.id.club_type_label);
        holder.clubTypeIconBar = convertView.findViewById(R.id.club_type_icon_bar);
        holder.clubTypeIconPoolclub = convertView.findViewById(R.id.club_type_icon_poolclub);
        holder.clubTypeIconNightclub = convertView.findViewById(R.id.club_type_icon_nightclub);
        holder.clubTypeIconArenaStadium = convertView.findViewById(R.id.club_type_icon_arena_stadium);
        holder.clubTypeIconShowroomTheater = convertView.findViewById(R.id.club_type_icon_showroom_theater);

        holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);

        return holder;
    }

    /**
     * Caches the C2 (museum) row's views. The layout params of description are later cast to
     * LinearLayout.LayoutParams, so its parent in the XML must be a LinearLayout.
     */
    private BaseViewHolderC2 attachBaseHolderC2ToView(View convertView) {
        BaseViewHolderC2 holder = new BaseViewHolderC2();
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        holder.name = (TextView) convertView.findViewById(R.id.name);
        holder.locationContainer = convertView.findViewById(R.id.location_container);
        holder.locationIcon = (ImageView) convertView.findViewById(R.id.location_icon);
        holder.distance = (TextView) convertView.findViewById(R.id.distance);
        holder.description = (TextView) convertView.findViewById(R.id.description);
        holder.offerCount = (TextView) convertView.findViewById(R.id.offer_count);
        holder.mainLayout = (LinearLayout) convertView.findViewById(R.id.main_layout);

        return holder;
    }

    /**
     * Header rows need only their title; the inherited fields stay null, which is why getView
     * never sends header holders through populateCell.
     */
    private BaseViewHolderCategoryHeader attachBaseHolderCategoryHeaderToView(View convertView) {
        BaseViewHolderCategoryHeader holder = new BaseViewHolderCategoryHeader();
        holder.title = (TextView) convertView.findViewById(R.id.title);

        return holder;
    }

    /**
     * Fills the fields shared by every venue row and installs the row click handler. It must run
     * before the type-specific populate method, because those read the visibility of
     * locationContainer and may overwrite the distance text set here. Hotels and shows always open
     * CategoryItemActivity with 1 as the third argument. Other items either open a MainActivity
     * sub-section or pass 1, 2 or 0, depending on which offers exist.
     */
    private void populateCell(final BaseViewHolder holder, final CategoryItem categoryItem, boolean wideImage) {
        holder.name.setText(categoryItem.getName());

        // Wide thumbnails are used for C1 rows (wideImage true) and for shows when the a2_2 layout
        // is in use; every other row uses the regular thumbnail URL.
        if (wideImage || (categoryItem.isShow() && !isShowTypeCellDefault)) {
            ImageLoaderUtils.loadPicture(categoryItem.getThumbnailWideUrl(), holder.thumbnail);
        } else {
            ImageLoaderUtils.loadPicture(categoryItem.getThumbnailUrl(), holder.thumbnail);
        }

        String distanceBold = Utils.getDistanceHtmlBold(categoryItem);

        // The location strip is hidden when location permission is missing or no distance could be
        // computed. The C1, C1 large and C2 populate methods read this visibility afterwards to
        // adjust spacing.
        if (LocManager2.hasLocationPermission() == false || distanceBold.isEmpty()) {
            holder.locationContainer.setVisibility(View.GONE);
            holder.locationIcon.setVisibility(View.GONE);
            holder.distance.setVisibility(View.GONE);
        } else {
            holder.locationContainer.setVisibility(View.VISIBLE);
            holder.locationIcon.setVisibility(View.VISIBLE);
            holder.distance.setVisibility(View.VISIBLE);
            // The distance string carries bold HTML markup, so it is parsed rather than set as
            // plain text.
            holder.distance.setText(Html.fromHtml(distanceBold));
        }

        // The listener is reassigned on every bind, so a recycled row never keeps the handler of
        // the item it showed before.
        if (categoryItem.isHotel()) {
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isDisabled) return;

                    // The lockout starts before the launch, so a second tap within 1200 ms is
                    // ignored instead of opening a second activity.
                    disableAdapterForShortPeriod();
                    CategoryItemActivity.startWithCategoryItem(
                            context,
                            categoryItem,
                            1,
                            null
                    );
                }
            });
        } else if (categoryItem.isShow()) {
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isDisabled) return;

                    disableAdapterForShortPeriod();
                    CategoryItemActivity.startWithCategoryItem(
                            context,
                            categoryItem,
                            1,
                            null
                    );
                }
            });
        } else {
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isDisabled) return;

                    // Only items flagged to open child items, and only inside MainActivity, take
                    // this branch. Three category ids switch to a sub-section; any other id in
                    // this branch does nothing. This path does not start the lockout.
                    if (categoryItem.shouldOpenChildCategoryItems() && context instanceof MainActivity) {


                        MainActivity activity = (MainActivity) context;

                        // These are the same ids that populateCellC1Large pairs with Bowling,
                        // MovieTheater and Shopping totals.
                        if (categoryItem.getCategoryId() == 3158) {
                            activity.loadSubSectionFragment(3158);
                            return;
                        }

                        if (categoryItem.getCategoryId() == 3167) {
                            activity.loadSubSectionFragment(3167);
                            return;
                        }

                        if (categoryItem.getCategoryId() == 620) {
                            activity.loadSubSectionFragment(620);
                            return;
                        }

                    } else {
                        disableAdapterForShortPeriod();

                        List<Voucher> vouchers = categoryItem.getVouchers(context);
                        List<Coupon> coupons = categoryItem.getCoupons(context);

                        // A coupon is kept when no dining threshold is configured (null) or when
                        // its promotion level is at least the threshold. With a threshold of 2,
                        // coupons at levels 1, 2 and 3 leave two. The dining threshold applies to
                        // every kind of item that reaches this branch, not only restaurants.
                        List<Coupon> filteredCoupons = new ArrayList<>();
                        for (Coupon coupon : coupons) {
                            Integer minLevel;
                            if (isDiningTypeCellDefault) {
                                minLevel = ParameterManager.getInstance().getMinCouponPromotionLevelForDiningSectionAll();
                            } else {
                                minLevel = ParameterManager.getInstance().getMinCouponPromotionLevelForDiningSectionFeatured();
                            }

                            if (minLevel == null) {
                                filteredCoupons.add(coupon);
                            } else {
                                if (coupon.getPromotionLevel() >= minLevel)
                                    filteredCoupons.add(coupon);
                            }
                        }

                        // Precedence: any coupon that passes the filter opens with 1, otherwise
                        // any voucher opens with 2, otherwise 0. For example, no passing coupons
                        // and one voucher gives 2.
                        if (filteredCoupons.size() > 0) {

                            CategoryItemActivity.startWithCategoryItem(
                                    context,
                                    categoryItem,
                                    1,
                                    null
                            );

                        } else {


                            // getVouchers may return null, hence the null check before the size
                            // test.
                            if (vouchers != null && vouchers.size() > 0) {

                                CategoryItemActivity.startWithCategoryItem(
                                        context,
                                        categoryItem,
                                        2,
                                        null
                                );

                            } else {

                                CategoryItemActivity.startWithCategoryItem(
                                        context,
                                        categoryItem,
                                        0,
                                        null
                                );

                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * Hotel rows: star rating, region label, offer buttons and the best deal's price. The cast to
     * Hotel is a precondition, so only Hotel instances may reach this method.
     */
    private void populateCellA1_1(BaseViewHolderA1_1 holder, final CategoryItem categoryItem) {
        populateCell(holder, categoryItem, false);

        holder.rating.setStartNumber((float) categoryItem.getStarRating(), context);

        Hotel hotel = (Hotel) categoryItem;

        // The region text comes from a fixed set of location ids; any other id clears the label,
        // so a recycled row never shows the previous hotel's region.
        if (hotel.getLocationId() == 668) {
            holder.category_region.setText("Downtown");
        } else if (hotel.getLocationId() == 667) {
            holder.category_region.setText("Off-Strip");
        } else if (hotel.getLocationId() == 682) {
            holder.category_region.setText("The Strip");
        } else if (hotel.getLocationId() == 683) {
            holder.category_region.setText("Las Vegas");
        } else {
            holder.category_region.setText("");
        }

        // The info button opens the activity with 0 and the deal button with 1; both listeners are
        // reinstalled on every bind.
        holder.infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDisabled) return;

                disableAdapterForShortPeriod();
                CategoryItemActivity.startWithCategoryItem(
                        context,
                        (Hotel) categoryItem,
                        0,
                        null
                );
            }
        });

        // Hotel coupons are counted without a promotion threshold; a null or empty list shows the
        // no-deals button instead. Three coupons read "View 3 Offers", and one reads "View Offer".
        List<Coupon> coupons = categoryItem.getCoupons(context);
        if (coupons != null && coupons.size() > 0) {
            holder.noDealsBtn.setVisibility(View.GONE);
            holder.dealBtn.setVisibility(View.VISIBLE);
            String dealString;
            if (coupons.size() == 1) {
                dealString = "View Offer";
            } else {
                dealString = "View " + coupons.size() + " Offers";
            }
            holder.dealBtn.setText(dealString);

        } else {
            holder.noDealsBtn.setVisibility(View.VISIBLE);
            holder.dealBtn.setVisibility(View.GONE);
        }

        // Without a best coupon, all three price views are blanked, so recycled rows never keep
        // stale prices.
        Coupon bestCoupon = categoryItem.getBestCoupon();

        if (bestCoupon == null) {
            holder.pricePrefix.setText("");
            holder.price.setText("");
            holder.priceSuffix.setText("");
        } else {

            // A "Fixed" saving type is labelled "Only"; anything else, including null, is labelled
            // "From:", since equals is called on the literal. The price is "$" joined with
            // whatever getMinPrice returns, without formatting, followed by "/per person" or
            // "/nt".
            if ("Fixed".equals(bestCoupon.getSavingType())) {
                String pricePrefix = "Only";
                holder.pricePrefix.setText(pricePrefix);
            } else {
                String pricePrefix = "From:";
                holder.pricePrefix.setText(pricePrefix);
            }

            String price = "$" + bestCoupon.getMinPrice();
            holder.price.setText(price);

            if (bestCoupon.isPerPerson()) {
                holder.priceSuffix.setText("/per person");
            } else {
                holder.priceSuffix.setText("/nt");
            }

        }

        holder.dealBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDisabled) return;
                disableAdapterForShortPeriod();
                CategoryItemActivity.startWithCategoryItem(
                        context,
                        categoryItem,
                        1,
                        null
                );
            }
        });

    }

    /**
     * Show rows: the venue the show plays at, a deal count, and, in the default layout, the best
     * price and saving.
     */
    private void populateCellA2(BaseViewHolderA2 holder, final CategoryItem categoryItem) {

        populateCell(holder, categoryItem, false);

        // Cast precondition: only Show items may reach the A2 layout.
        Show show = (Show) categoryItem;
        if (show.getPlaysAt() != null) {
            holder.location.setText(show.getPlaysAt().getName());
        } else {
            holder.location.setText("");
        }

        // Replaces the bold distance set by populateCell with the plain form from
        // Utils.getDistance when permission is reported; the visibility stays as populateCell set
        // it.
        String distance = Utils.getDistance(categoryItem);

        if (UserManager2.hasLocationPermission() && !distance.isEmpty())
            holder.distance.setText(distance);

        holder.infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isDisabled) return;

                disableAdapterForShortPeriod();
                CategoryItemActivity.startWithCategoryItem(
                        context,
                        categoryItem,
                        0,
                        null
                );
            }
        });

        // A coupon passes when no show threshold is set or its level meets the threshold.
        // isShowTypeCellDefault true uses the Featured threshold, and false the All threshold.
        List<Coupon> coupons = categoryItem.getCoupons(context);

        List<Coupon> filteredCoupons = new ArrayList<>();
        for (Coupon coupon : coupons) {
            Integer minLevel;
            if (isShowTypeCellDefault) {
                minLevel = ParameterManager.getInstance().getMinCouponPromotionLevelForShowSectionFeatured();
            } else {
                minLevel = ParameterManager.getInstance().getMinCouponPromotionLevelForShowSectionAll();
            }

            if (minLevel == null) {
                filteredCoupons.add(coupon);
            } else {
                if (coupon.getPromotionLevel() >= minLevel)
                    filteredCoupons.add(coupon);
            }
        }


        List<Voucher> vouchers = categoryItem.getVouchers(context);


        // The button counts the filtered coupons plus all vouchers; 2 passing coupons and 1
        // voucher give "View 3 Offers".
        int dealCount = 0;

        if (filteredCoupons.size() > 0) {
            dealCount += filteredCoupons.size();
        }


        if (vouchers != null && vouchers.size() > 0) {
            dealCount += vouchers.size();
        }

        if (dealCount > 0) {
            holder.noDealsBtn.setVisibility(View.GONE);
            holder.dealBtn.setVisibility(View.VISIBLE);
            String dealString;
            if (dealCount == 1) {
                dealString = "View Offer";
            } else {
                dealString = "View " + dealCount + " Offers";
            }
            holder.dealBtn.setText(dealString);

        } else {
            holder.noDealsBtn.setVisibility(View.VISIBLE);
            holder.dealBtn.setVisibility(View.GONE);
        }

        // Only the a2_1 layout has these views, matching the lookups in attachBaseHolderA2ToView.
        // The best coupon comes from getBestCoupon, independent of the promotion filter above.
        if (isShowTypeCellDefault) {

            Coupon bestCoupon = categoryItem.getBestCoupon();

            if (bestCoupon == null) {
                holder.pricePrefix.setText("");
                holder.price.setText("");
                holder.amountPercentSaved.setVisibility(View.GONE);
            } else {


                // The padding above the discount badge uses the same condition as the distance
                // text above, so it appears only when a distance is shown.
                if (UserManager2.hasLocationPermission() && !distance.isEmpty()) {
                    holder.bestDiscountTopPaddingView.setVisibility(View.VISIBLE);
                } else {
                    holder.bestDiscountTopPaddingView.setVisibility(View.GONE);
                }

                if ("Fixed".equals(bestCoupon.getSavingType())) {
                    String pricePrefix = "Only";
                    holder.pricePrefix.setText(pricePrefix);
                } else {
                    String pricePrefix = "From:";
                    holder.pricePrefix.setText(pricePrefix);
                }

                String price = "$" + bestCoupon.getMinPrice();
                holder.price.setText(price);


                // Badge precedence: a positive amount wins (20 reads "$20 OFF"), then a positive
                // percent (15 reads "15% OFF"), else "Full Price"; the badge is visible in all
                // three cases.
                if (bestCoupon.getAmountSaved() > 0) {
                    holder.amountPercentSaved.setVisibility(View.VISIBLE);
                    String percent = "$" + bestCoupon.getAmountSaved() + " OFF";
                    holder.amountPercentSaved.setText(percent);
                } else if (bestCoupon.getPercentSaved() > 0) {
                    holder.amountPercentSaved.setVisibility(View.VISIBLE);
                    String percent = bestCoupon.getPercentSaved() + "% OFF";
                    holder.amountPercentSaved.setText(percent);
                } else {
                    holder.amountPercentSaved.setVisibility(View.VISIBLE);
                    String percent = "Full Price";
                    holder.amountPercentSaved.setText(percent);
                }

            }

        }

        holder.dealBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDisabled) return;
                disableAdapterForShortPeriod();
                CategoryItemActivity.startWithCategoryItem(
                        context,
                        categoryItem,
                        1,
                        null
                );
            }
        });
    }

    /**
     * Restaurant and quick-bite rows: offer count, open status, cuisines and venue.
     */
    private void populateCellB1(BaseViewHolderB1 holder, final CategoryItem categoryItem) {

        populateCell(holder, categoryItem, false);

        // Vouchers are counted for this item's own category id only; the filtered coupons are
        // added to the same total.
        List<Integer> ids = Arrays.asList(categoryItem.getCategoryId());
        long offerCount = Voucher.getValidAndActiveVoucherCountForCategoryIds(context, ids);

        List<Coupon> coupons = categoryItem.getCoupons(context);

        List<Coupon> filteredCoupons = new ArrayList<>();
        for (Coupon coupon : coupons) {
            Integer minLevel;
            if (isDiningTypeCellDefault) {
                minLevel = ParameterManager.getInstance().getMinCouponPromotionLevelForDiningSectionAll();
            } else {
                minLevel = ParameterManager.getInstance().getMinCouponPromotionLevelForDiningSectionFeatured();
            }

            if (minLevel == null) {
                filteredCoupons.add(coupon);
            } else {
                if (coupon.getPromotionLevel() >= minLevel)
                    filteredCoupons.add(coupon);
            }
        }

        // For example, 2 active vouchers plus 1 passing coupon give "3 Offers"; a total of zero
        // clears the label and hides it.
        if (filteredCoupons.size() > 0)
            offerCount += filteredCoupons.size();

        if (offerCount > 0) {
            String title;
            if (offerCount == 1) {
                title = "1 Offer";
            } else {
                title = offerCount + " Offers";
            }
            holder.offerCount.setText(title);
            holder.offerCount.setVisibility(View.VISIBLE);
        } else {
            holder.offerCount.setText("");
            holder.offerCount.setVisibility(View.GONE);
        }

        // The icon's background drawable is recolored in place: green when open, white_90 when
        // closed.
        GradientDrawable colorDrawable = (GradientDrawable) holder.openingHoursIcon.getBackground();

        Boolean openClosed = this.openClosed.get(categoryItem.getCategoryId());
        Boolean open24_7 = this.open247.get(categoryItem.getCategoryId());

        // A null opening-hours value swaps in the temporarily-closed container, whatever the two
        // maps say.
        Boolean hasOpeningHours = !(categoryItem.getOpeningHours() == null);

        if (openClosed == null) openClosed = false;
        if (open24_7 == null) open24_7 = false;

        if (hasOpeningHours) {

            holder.openingHoursContainer.setVisibility(View.VISIBLE);
            holder.openingHoursTemporarilyClosedContainer.setVisibility(View.GONE);

            if (openClosed) {

                if (open24_7) {
                    holder.openingHoursLabel.setText("Open Now (24/7)");
                } else {
                    holder.openingHoursLabel.setText("Open Now");
                }

                // getColor(int, Theme) exists from API 23; older devices use the single-argument
                // form.
                if (Build.VERSION.SDK_INT >= 23) {
                    colorDrawable.setColor(context.getResources().getColor(R.color.greenColor, null));
                } else {
                    colorDrawable.setColor(context.getResources().getColor(R.color.greenColor));
                }
            } else {
                holder.openingHoursLabel.setText("Closed");

                if (Build.VERSION.SDK_INT >= 23) {
                    colorDrawable.setColor(context.getResources().getColor(R.color.white_90, null));
                } else {
                    colorDrawable.setColor(context.getResources().getColor(R.color.white_90));
                }
            }

        } else {
            holder.openingHoursContainer.setVisibility(View.GONE);
            holder.openingHoursTemporarilyClosedContainer.setVisibility(View.VISIBLE);
        }

        // For example, ["Thai", "Sushi"] becomes "Thai, Sushi"; null or empty clears the text.
        List<String> cuisines = categoryItem.getCuisines();

        if (cuisines == null || cuisines.size() == 0) {
            holder.cuisinesLabel.setText("");
        } else {
            holder.cuisinesLabel.setText(TextUtils.join(", ", cuisines));
        }

        // Any non-restaurant here is cast to QuickBite, matching getItemViewType, which sends only
        // those two kinds to this layout.
        Hotel location;
        if (categoryItem.isRestaurant()) {
            location = ((Restaurant) categoryItem).getVenue();
        } else {
            location = ((QuickBite) categoryItem).getVenue();
        }

        // Without a named venue, the "located at" block is hidden and the top padding view is
        // shown, keeping the opening-hours line spaced; with a venue it is the reverse. Venue
        // names are parsed as HTML so that entities render.
        if (location == null || location.getName() == null) {
            holder.locatedAtContainer.setVisibility(View.GONE);
            holder.location.setVisibility(View.GONE);

            holder.openingHoursContainerTopPaddingView.setVisibility(View.VISIBLE);

        } else {
            holder.locatedAtContainer.setVisibility(View.VISIBLE);
            holder.location.setVisibility(View.VISIBLE);
            holder.location.setText(Html.fromHtml(location.getName()));

            holder.openingHoursContainerTopPaddingView.setVisibility(View.GONE);
        }
    }

    /**
     * C1 rows for clubs and similar venues: wide thumbnail, offer label, location line and a kind
     * badge. populateCell must run first, because its locationContainer visibility decides the
     * padding view; the coupon step below may then rewrite the voucher-only label.
     */
    private void populateCellC1(BaseViewHolderC1 holder, final CategoryItem categoryItem) {
        populateCell(holder, categoryItem, true);

        List<Integer> ids = Arrays.asList(categoryItem.getCategoryId());
        long offerCount = Voucher.getValidAndActiveVoucherCountForCategoryIds(context, ids);

        if (offerCount > 0) {
            String title;
            if (offerCount == 1) {
                title = "1 Offer";
            } else {
                title = offerCount + " Offers";
            }
            holder.offerCount.setText(title);
            holder.offerCount.setVisibility(View.VISIBLE);
        } else {
            holder.offerCount.setText("");
            holder.offerCount.setVisibility(View.GONE);
        }

        // Only Club, Attraction, Bowling and MovieTheater supply a venue here; other kinds start
        // with none and use the location-id fallback.
        Hotel location = null;

        Boolean isClub = categoryItem instanceof Club;

        if (isClub) {
            location = ((Club) categoryItem).getVenue();
        }

        if (categoryItem instanceof Attraction) {
            location = ((Attraction) categoryItem).getVenue();
        }

        if (categoryItem instanceof Bowling) {
            location = ((Bowling) categoryItem).getVenue();
        }

        if (categoryItem instanceof MovieTheater) {
            location = ((MovieTheater) categoryItem).getVenue();
        }

        // Fallback when there is no named venue: only items with a positive venue id get a region
        // line, chosen from four location ids. For example, venue id 12 with location id 682 shows
        // "Located at The Strip" with The Strip in bold. Any other case hides the line.
        if (location == null || location.getName() == null) {

            if (categoryItem.getVenueId() > 0) {
                if (categoryItem.getLocationId() == 668) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(Html.fromHtml("Located at <b>Downtown</b>"));
                } else if (categoryItem.getLocationId() == 667) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(Html.fromHtml("Located at <b>Off-Strip</b>"));
                } else if (categoryItem.getLocationId() == 682) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(Html.fromHtml("Located at <b>The Strip</b>"));
                } else if (categoryItem.getLocationId() == 683) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(Html.fromHtml("Located at <b>Las Vegas</b>"));
                } else {
                    holder.location.setVisibility(View.GONE);
                }
            } else {
                holder.location.setVisibility(View.GONE);

            }


        } else {
            holder.location.setVisibility(View.VISIBLE);
            // The venue name is concatenated into the HTML string, so any markup in it is
            // interpreted.
            holder.location.setText(Html.fromHtml("Located at <b>" + location.getName() + "</b>"));
        }

        // The padding view fills the gap left when populateCell hid the distance strip.
        if (holder.locationContainer.getVisibility() == View.GONE) {
            holder.locationPaddingTopView.setVisibility(View.VISIBLE);
        } else {
            holder.locationPaddingTopView.setVisibility(View.GONE);
        }

        // For bowling, movie theaters and shopping, every coupon is added to the voucher count
        // with no promotion threshold, and the label is rewritten; 1 voucher plus 2 coupons gives
        // "3 Offers".
        if (categoryItem.isBowling() || categoryItem.isMovieTheater() || categoryItem.isShopping()) {

            List<Coupon> coupons = categoryItem.getCoupons(context);

            List<Coupon> filteredCoupons = new ArrayList<>();
            for (Coupon coupon : coupons) {
                filteredCoupons.add(coupon);
            }

            if (filteredCoupons.size() > 0)
                offerCount += filteredCoupons.size();

            if (offerCount > 0) {
                String title;
                if (offerCount == 1) {
                    title = "1 Offer";
                } else {
                    title = offerCount + " Offers";
                }
                holder.offerCount.setText(title);
                holder.offerCount.setVisibility(View.VISIBLE);
            } else {
                holder.offerCount.setText("");
                holder.offerCount.setVisibility(View.GONE);
            }
        }

        // Clubs use their item type string ("Bars", "Poolclubs" or "Nightclubs") to pick the label
        // and icon. Arenas and stadiums share one icon, as do showrooms and theaters. Every other
        // kind hides the badge.
        if (isClub) {

            Club club = (Club) categoryItem;

            if (club.getItemType() != null) {
                if (club.getItemType().equals("Bars")) {
                    holder.clubTypeContainer.setVisibility(View.VISIBLE);
                    holder.clubTypeLabel.setText("Bar");
                    holder.clubTypeIconBar.setVisibility(View.VISIBLE);
                    holder.clubTypeIconPoolclub.setVisibility(View.GONE);
                    holder.clubTypeIconNightclub.setVisibility(View.GONE);
                } else if (club.getItemType().equals("Poolclubs")) {
                    holder.clubTypeContainer.setVisibility(View.VISIBLE);
                    holder.clubTypeLabel.setText("Poolclub");
                    holder.clubTypeIconBar.setVisibility(View.GONE);
                    holder.clubTypeIconPoolclub.setVisibility(View.VISIBLE);
                    holder.clubTypeIconNightclub.setVisibility(View.GONE);
                } else if (club.getItemType().equals("Nightclubs")) {
                    holder.clubTypeContainer.setVisibility(View.VISIBLE);
                    holder.clubTypeLabel.setText("Nightclub");
                    holder.clubTypeIconBar.setVisibility(View.GONE);
                    holder.clubTypeIconPoolclub.setVisibility(View.GONE);
                    holder.clubTypeIconNightclub.setVisibility(View.VISIBLE);
                } else {
                    holder.clubTypeContainer.setVisibility(View.GONE);

                }
            } else {
                // A null item type hides the badge entirely.
                holder.clubTypeContainer.setVisibility(View.GONE);
            }


        } else if (categoryItem instanceof Arena) {

            // The other icons are hidden explicitly, because a recycled row may still show a club
            // icon.
            holder.clubTypeLabel.setText("Arena");
            holder.clubTypeContainer.setVisibility(View.VISIBLE);

            holder.clubTypeIconBar.setVisibility(View.GONE);
            holder.clubTypeIconPoolclub.setVisibility(View.GONE);
            holder.clubTypeIconNightclub.setVisibility(View.GONE);
            holder.clubTypeIconArenaStadium.setVisibility(View.VISIBLE);
            holder.clubTypeIconShowroomTheater.setVisibility(View.GONE);

        } else if (categoryItem instanceof Showroom) {

            holder.clubTypeLabel.setText("Showroom");
            holder.clubTypeContainer.setVisibility(View.VISIBLE);

            holder.clubTypeIconBar.setVisibility(View.GONE);
            holder.clubTypeIconPoolclub.setVisibility(View.GONE);
            holder.clubTypeIconNightclub.setVisibility(View.GONE);
            holder.clubTypeIconArenaStadium.setVisibility(View.GONE);
            holder.clubTypeIconShowroomTheater.setVisibility(View.VISIBLE);

        } else if (categoryItem instanceof Stadium) {

            holder.clubTypeLabel.setText("Stadium");
            holder.clubTypeContainer.setVisibility(View.VISIBLE);

            holder.clubTypeIconBar.setVisibility(View.GONE);
            holder.clubTypeIconPoolclub.setVisibility(View.GONE);
            holder.clubTypeIconNightclub.setVisibility(View.GONE);
            holder.clubTypeIconArenaStadium.setVisibility(View.VISIBLE);
            holder.clubTypeIconShowroomTheater.setVisibility(View.GONE);

        } else if (categoryItem instanceof Theater) {

            holder.clubTypeLabel.setText("Theater");
            holder.clubTypeContainer.setVisibility(View.VISIBLE);

            holder.clubTypeIconBar.setVisibility(View.GONE);
            holder.clubTypeIconPoolclub.setVisibility(View.GONE);
            holder.clubTypeIconNightclub.setVisibility(View.GONE);
            holder.clubTypeIconArenaStadium.setVisibility(View.GONE);
            holder.clubTypeIconShowroomTheater.setVisibility(View.VISIBLE);

        } else {
            holder.clubTypeContainer.setVisibility(View.GONE);

        }
    }

    /**
     * Same location and badge logic as populateCellC1, but with the regular thumbnail (wideImage
     * false). It adds category-wide offer totals for three specific category ids.
     */
    private void populateCellC1Large(BaseViewHolderC1Large holder, final CategoryItem categoryItem) {
        populateCell(holder, categoryItem, false);

        List<Integer> ids = Arrays.asList(categoryItem.getCategoryId());
        long offerCount = Voucher.getValidAndActiveVoucherCountForCategoryIds(context, ids);

        if (offerCount > 0) {
            String title;
            if (offerCount == 1) {
                title = "1 Offer";
            } else {
                title = offerCount + " Offers";
            }
            holder.offerCount.setText(title);
            holder.offerCount.setVisibility(View.VISIBLE);
        } else {
            holder.offerCount.setText("");
            holder.offerCount.setVisibility(View.GONE);
        }

        // For these ids, the voucher-based label is replaced by the sum of coupons over every item
        // of one class: 620 with Shopping, 3167 with MovieTheater, 3158 with Bowling. Three
        // Shopping items with 2, 0 and 1 coupons give "3 Offers"; null coupon lists count as zero.
        if (categoryItem.getCategoryId() == 620) {

            List<? extends CategoryItem> items = CategoryItem.getAllWithType(context, Shopping.class);

            long offerCount2 = 0;

            for (CategoryItem categoryItem1 : items) {
                List<Coupon> coupons1 = categoryItem1.getCoupons(context);

                if (coupons1 != null && coupons1.size() > 0)
                    offerCount2 += coupons1.size();
            }

            if (offerCount2 > 0) {
                String title;
                if (offerCount2 == 1) {
                    title = "1 Offer";
                } else {
                    title = offerCount2 + " Offers";
                }
                holder.offerCount.setText(title);
                holder.offerCount.setVisibility(View.VISIBLE);
            } else {
                holder.offerCount.setText("");
                holder.offerCount.setVisibility(View.GONE);
            }

        } else if (categoryItem.getCategoryId() == 3167) {

            List<? extends CategoryItem> items = CategoryItem.getAllWithType(context, MovieTheater.class);

            long offerCount2 = 0;

            for (CategoryItem categoryItem1 : items) {
                List<Coupon> coupons1 = categoryItem1.getCoupons(context);

                if (coupons1 != null && coupons1.size() > 0)
                    offerCount2 += coupons1.size();
            }

            if (offerCount2 > 0) {
                String title;
                if (offerCount2 == 1) {
                    title = "1 Offer";
                } else {
                    title = offerCount2 + " Offers";
                }
                holder.offerCount.setText(title);
                holder.offerCount.setVisibility(View.VISIBLE);
            } else {
                holder.offerCount.setText("");
                holder.offerCount.setVisibility(View.GONE);
            }

        } else if (categoryItem.getCategoryId() == 3158) {

            List<? extends CategoryItem> items = CategoryItem.getAllWithType(context, Bowling.class);

            long offerCount2 = 0;

            for (CategoryItem categoryItem1 : items) {
                List<Coupon> coupons1 = categoryItem1.getCoupons(context);

                if (coupons1 != null && coupons1.size() > 0)
                    offerCount2 += coupons1.size();
            }

            if (offerCount2 > 0) {
                String title;
                if (offerCount2 == 1) {
                    title = "1 Offer";
                } else {
                    title = offerCount2 + " Offers";
                }
                holder.offerCount.setText(title);
                holder.offerCount.setVisibility(View.VISIBLE);
            } else {
                holder.offerCount.setText("");
                holder.offerCount.setVisibility(View.GONE);
            }

        }

        // Venue resolution identical to populateCellC1.
        Hotel location = null;

        Boolean isClub = categoryItem instanceof Club;

        if (isClub) {
            location = ((Club) categoryItem).getVenue();
        }

        if (categoryItem instanceof Attraction) {
            location = ((Attraction) categoryItem).getVenue();
        }

        if (categoryItem instanceof Bowling) {
            location = ((Bowling) categoryItem).getVenue();
        }

        if (categoryItem instanceof MovieTheater) {
            location = ((MovieTheater) categoryItem).getVenue();
        }

        if (location == null || location.getName() == null) {

            if (categoryItem.getVenueId() > 0) {
                if (categoryItem.getLocationId() == 668) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(Html.fromHtml("Located at <b>Downtown</b>"));
                } else if (categoryItem.getLocationId() == 667) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(Html.fromHtml("Located at <b>Off-Strip</b>"));
                } else if (categoryItem.getLocationId() == 682) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(Html.fromHtml("Located at <b>The Strip</b>"));
                } else if (categoryItem.getLocationId() == 683) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(Html.fromHtml("Located at <b>Las Vegas</b>"));
                } else {
                    holder.location.setVisibility(View.GONE);
                }
            } else {
                holder.location.setVisibility(View.GONE);

            }

        } else {
            holder.location.setVisibility(View.VISIBLE);
            holder.location.setText(Html.fromHtml("Located at <b>" + location.getName() + "</b>"));
        }

        // Same padding rule as the regular C1 cell.
        if (holder.locationContainer.getVisibility() == View.GONE) {
            holder.locationPaddingTopView.setVisibility(View.VISIBLE);
        } else {
            holder.locationPaddingTopView.setVisibility(View.GONE);

        }

        // The arena/stadium and showroom/theater icons are cleared before a club icon is chosen,
        // so a recycled row shows only one icon.
        if (isClub) {

            Club club = (Club) categoryItem;

            holder.clubTypeIconArenaStadium.setVisibility(View.GONE);
            holder.clubTypeIconShowroomTheater.setVisibility(View.GONE);
            if (club.getItemType() != null) {

                if (club.getItemType().equals("Bars")) {
                    holder.clubTypeContainer.setVisibility(View.VISIBLE);
                    holder.clubTypeLabel.setText("Bar");
                    holder.clubTypeIconBar.setVisibility(View.VISIBLE);
                    holder.clubTypeIconPoolclub.setVisibility(View.GONE);
                    holder.clubTypeIconNightclub.setVisibility(View.GONE);
                } else if (club.getItemType().equals("Poolclubs")) {
                    holder.clubTypeContainer.setVisibility(View.VISIBLE);
                    holder.clubTypeLabel.setText("Poolclub");
                    holder.clubTypeIconBar.setVisibility(View.GONE);
                    holder.clubTypeIconPoolclub.setVisibility(View.VISIBLE);
                    holder.clubTypeIconNightclub.setVisibility(View.GONE);
                } else if (club.getItemType().equals("Nightclubs")) {
                    holder.clubTypeContainer.setVisibility(View.VISIBLE);
                    holder.clubTypeLabel.setText("Nightclub");
                    holder.clubTypeIconBar.setVisibility(View.GONE);
                    holder.clubTypeIconPoolclub.setVisibility(View.GONE);
                    holder.clubTypeIconNightclub.setVisibility(View.VISIBLE);
                } else {
                    holder.clubTypeContainer.setVisibility(View.GONE);

                }
            } else {
                holder.clubTypeContainer.setVisibility(View.GONE);
            }


        } else if (categoryItem instanceof Arena) {

            holder.clubTypeLabel.setText("Arena");
            holder.clubTypeContainer.setVisibility(View.VISIBLE);

            holder.clubTypeIconBar.setVisibility(View.GONE);
            holder.clubTypeIconPoolclub.setVisibility(View.GONE);
            holder.clubTypeIconNightclub.setVisibility(View.GONE);
            holder.clubTypeIconArenaStadium.setVisibility(View.VISIBLE);
            holder.clubTypeIconShowroomTheater.setVisibility(View.GONE);

        } else if (categoryItem instanceof Showroom) {

            holder.clubTypeLabel.setText("Showroom");
            holder.clubTypeContainer.setVisibility(View.VISIBLE);

            holder.clubTypeIconBar.setVisibility(View.GONE);
            holder.clubTypeIconPoolclub.setVisibility(View.GONE);
            holder.clubTypeIconNightclub.setVisibility(View.GONE);
            holder.clubTypeIconArenaStadium.setVisibility(View.GONE);
            holder.clubTypeIconShowroomTheater.setVisibility(View.VISIBLE);

        } else if (categoryItem instanceof Stadium) {

            holder.clubTypeLabel.setText("Stadium");
            holder.clubTypeContainer.setVisibility(View.VISIBLE);

            holder.clubTypeIconBar.setVisibility(View.GONE);
            holder.clubTypeIconPoolclub.setVisibility(View.GONE);
            holder.clubTypeIconNightclub.setVisibility(View.GONE);
            holder.clubTypeIconArenaStadium.setVisibility(View.VISIBLE);
            holder.clubTypeIconShowroomTheater.setVisibility(View.GONE);

        } else if (categoryItem instanceof Theater) {

            holder.clubTypeLabel.setText("Theater");
            holder.clubTypeContainer.setVisibility(View.VISIBLE);

            holder.clubTypeIconBar.setVisibility(View.GONE);
            holder.clubTypeIconPoolclub.setVisibility(View.GONE);
            holder.clubTypeIconNightclub.setVisibility(View.GONE);
            holder.clubTypeIconArenaStadium.setVisibility(View.GONE);
            holder.clubTypeIconShowroomTheater.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Museum rows: description and voucher offers. The description spacing depends on the location
     * strip that populateCell just set. When the strip is hidden, the description gets a 5.5 dp
     * top margin, 3 lines and 3 dp extra line spacing; when it is shown, 6 dp, 2 lines and a 1.15
     * multiplier.
     */
    private void populateCellC2(BaseViewHolderC2 holder, CategoryItem categoryItem) {

        populateCell(holder, categoryItem, false);

        holder.description.setText(categoryItem.getDescription());

        if (holder.locationContainer.getVisibility() == View.GONE) {

            LinearLayout.LayoutParams descLayoutParams = (LinearLayout.LayoutParams) holder.description.getLayoutParams();
            descLayoutParams.topMargin = (int) Utils.DpUtils.getPixelsFromDP(5.5f);
            holder.description.setLayoutParams(descLayoutParams);
            holder.description.setLines(3);
            holder.description.setLineSpacing(Utils.DpUtils.getPixelsFromDP(3.0f), 1);

        } else {
            LinearLayout.LayoutParams descLayoutParams = (LinearLayout.LayoutParams) holder.description.getLayoutParams();
            descLayoutParams.topMargin = Utils.DpUtils.getPixelsFromDP(6);
            holder.description.setLayoutParams(descLayoutParams);
            holder.description.setLines(2);
            holder.description.setLineSpacing(0, 1.15f);
        }

        // Museum rows count vouchers only; coupons are not considered.
        List<Integer> ids = Arrays.asList(categoryItem.getCategoryId());
        long offerCount = Voucher.getValidAndActiveVoucherCountForCategoryIds(context, ids);
        if (offerCount > 0) {
            String title;
            if (offerCount == 1) {
                title = "1 Offer";
            } else {
                title = offerCount + " Offers";
            }
            holder.offerCount.setText(title);
            holder.offerCount.setVisibility(View.VISIBLE);
        } else {
            holder.offerCount.setText("");
            holder.offerCount.setVisibility(View.GONE);
        }

    }

    /**
     * Header rows display only the item's name; no click handler is installed.
     */
    private void populateCellCategoryHeader(BaseViewHolderCategoryHeader holder, CategoryItem categoryItem) {
        holder.title.setText(categoryItem.getName());
    }

    /**
     * Sets the flag and clears it 1200 ms later through a Handler on the calling thread's Looper;
     * the callers are click listeners, so that is the UI thread. The flag is adapter-wide, so a
     * tap on any row blocks all rows for that interval, and each call posts its own reset.
     */
    private void disableAdapterForShortPeriod() {
        isDisabled = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                isDisabled = false;
            }
        }, 1200);

    }

    /**
     * Replaces the list reference without copying, so later changes the caller makes to that list
     * appear on the next rebind.
     */
    public void refreshList(List<CategoryItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * Fields shared by every venue holder. populateCell relies on name, thumbnail,
     * locationContainer, locationIcon, distance and mainLayout being set; locationPaddingTopView
     * is set only by the two C1 holders.
     */
    public static class BaseViewHolder {
        ImageView thumbnail;
        TextView name;
        View locationPaddingTopView;
        View locationContainer;
        ImageView locationIcon;
        TextView distance;
        LinearLayout mainLayout;
    }

    /**
     * Hotel row views; populateCellA1_1 always shows exactly one of dealBtn and noDealsBtn.
     */
    public static class BaseViewHolderA1_1 extends BaseViewHolder {
        HotelsRatingBar rating;

        TextView category_region;

        TextView price;
        TextView pricePrefix;
        TextView priceSuffix;
        TextView infoBtn;
        TextView dealBtn;
        TextView noDealsBtn;
    }

    /**
     * Show row views; price, pricePrefix, amountPercentSaved and bestDiscountTopPaddingView stay
     * null when the a2_2 layout was inflated.
     */
    public static class BaseViewHolderA2 extends BaseViewHolder {

        TextView location;

        TextView price;
        TextView pricePrefix;
        TextView amountPercentSaved;
        View bestDiscountTopPaddingView;
        TextView infoBtn;
        TextView dealBtn;
        TextView noDealsBtn;
    }

    /**
     * Restaurant and quick-bite row views, including the two opening-hours containers toggled as a
     * pair.
     */
    public static class BaseViewHolderB1 extends BaseViewHolder {
        View openingHoursContainerTopPaddingView;

        View locatedAtContainer;

        TextView location;
        ImageView openingHoursIcon;
        TextView openingHoursLabel;

        TextView cuisinesLabel;

        TextView offerCount;

        View openingHoursContainer;
        View openingHoursTemporarilyClosedContainer;
    }

    /**
     * C1 row views; the icon fields are plain Views because only their visibility changes.
     */
    public static class BaseViewHolderC1 extends BaseViewHolder {
        TextView location;
        TextView offerCount;
        View clubTypeContainer;
        TextView clubTypeLabel;
        View clubTypeIconBar;
        View clubTypeIconPoolclub;
        View clubTypeIconNightclub;
        View clubTypeIconArenaStadium;
        View clubTypeIconShowroomTheater;
    }

    /**
     * Same fields as C1, kept as a separate class so the instanceof dispatch in getView sends the
     * large layout to populateCellC1Large.
     */
    public static class BaseViewHolderC1Large extends BaseViewHolder {
        TextView location;
        TextView offerCount;
        View clubTypeContainer;
        TextView clubTypeLabel;
        View clubTypeIconBar;
        View clubTypeIconPoolclub;
        View clubTypeIconNightclub;
        View clubTypeIconArenaStadium;
        View clubTypeIconShowroomTheater;
    }

    /**
     * Museum row views.
     */
    public static class BaseViewHolderC2 extends BaseViewHolder {
        TextView description;
        TextView offerCount;
    }

    /**
     * Extends the base holder so getView can store it in its BaseViewHolder variable; the
     * inherited fields stay null.
     */
    public static class BaseViewHolderCategoryHeader extends BaseViewHolder {
        TextView title;
    }

    /**
     * Holder for the sticky section headers built by getHeaderView, separate from the in-list
     * category header rows.
     */
    public static class HeaderViewHolder {
        TextView title;
    }
}
