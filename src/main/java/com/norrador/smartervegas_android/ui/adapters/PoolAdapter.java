/*
 * Binds a list of pools to scrolling rows, each with an image pager, a column of labelled detail
 * lines and up to four link buttons. getView inflates or recycles a row and caches its views in a
 * BaseViewHolder stored as the row's tag. It then sets every part of the row again from the Pool,
 * because a recycled row still shows the previous pool's state. Detail lines go through
 * spannableTextWithTitle, which draws the label in a bold font before the plain text. All link
 * buttons share one isDisabled flag, so a tap on any row blocks taps on every row until
 * disableAdapterForShortPeriod clears it 1200 ms later.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Pool;
import com.norrador.smartervegas_android.ui.fontable_views.abs.CustomTypefaceSpan;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows a list of pools with their details and booking links
 */
public class PoolAdapter extends BaseAdapter {

    // ------------------------------------------------------------------------
    // Private declarations

    private final Context context;
    /**
     * The caller's list is stored as given, not copied, so later changes to that list show up here
     * the next time the framework asks for rows; a null list counts as empty in getCount.
     */
    private List<Pool> items;
    /**
     * One flag for the whole adapter, not one per row: while it is true, every link button's click
     * handler returns at once, whichever row it belongs to.
     */
    private boolean isDisabled = false;
    /**
     * Loaded once here and reused by every spannableTextWithTitle call, so getView does not load
     * the font for each row it binds.
     */
    private Typeface fontOpenSansBold;

    // ------------------------------------------------------------------------
    // Constructors

    public PoolAdapter(Context context, List<Pool> items) {
        super();

        this.context = context;
        this.items = items;

        // The font is fetched through ResourcesCompat, which looks up a font resource on every API
        // level; the result is kept in a field for the adapter's lifetime.
        fontOpenSansBold = ResourcesCompat.getFont(context, R.font.open_sans_bold);
    }

    // ------------------------------------------------------------------------
    // Overridden methods

    @Override
    public int getCount() {
        // A null list reports zero rows instead of throwing, so the list simply shows nothing
        // until a real list is supplied.
        return items != null ? items.size() : 0;
    }

    /**
     * Reads straight from the list with no bounds or null check; the position must lie between 0
     * and getCount() - 1.
     */
    @Override
    public Pool getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is the row's position, so ids are not stable: after an insert or removal the same
     * pool gets a different id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the row for one position, either by inflating a new layout or by rebinding a
     * recycled one. Every visible part of the row is set again on each call, including hiding what
     * the current pool lacks, because a recycled row arrives still showing another pool.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // When the row is recycled, this empty holder is replaced by the one stored in the view's
        // tag.
        BaseViewHolder baseViewHolder = new BaseViewHolder();

        // The inflater comes from the adapter's own context, not from the parent, so the row is
        // themed by that context.
        LayoutInflater viewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null convertView means no row is free for reuse: the layout is inflated and each child
        // view is looked up once. The lookups are then cached in the holder so later rebinds skip
        // findViewById.
        if (convertView == null) {
            convertView = viewInflater.inflate(R.layout.pool_adapter_item, parent, false);

            baseViewHolder.viewPager = convertView.findViewById(R.id.pool_adapter_item_view_pager);
            baseViewHolder.circlePageIndicator = convertView.findViewById(R.id.pool_adapter_item_page_indicator);

            baseViewHolder.poolButtonsContainer = convertView.findViewById(R.id.pool_adapter_item_pool_buttons_container);
            baseViewHolder.btnPoolWebsite = convertView.findViewById(R.id.pool_adapter_item_btn_pool_website);
            baseViewHolder.btnCabanasMenu = convertView.findViewById(R.id.pool_adapter_item_btn_cabanas_menu);
            // Saves the cabanas button's label from the layout before any pool changes it. The
            // rebind restores this text when the combined "Cabanas & Daybeds" label no longer
            // applies.
            baseViewHolder.cabanasMenuDefaultText = baseViewHolder.btnCabanasMenu.getText();
            baseViewHolder.btnDaybedsMenu = convertView.findViewById(R.id.pool_adapter_item_btn_daybeds_menu);
            baseViewHolder.btnEventsMenu = convertView.findViewById(R.id.pool_adapter_item_btn_events_menu);

            baseViewHolder.numOfPools = convertView.findViewById(R.id.pool_adapter_item_num_of_pools);
            baseViewHolder.numOfJacuzzis = convertView.findViewById(R.id.pool_adapter_item_num_of_jacuzzis);
            baseViewHolder.indoorOutdoor = convertView.findViewById(R.id.pool_adapter_item_indoor_outdoor);
            baseViewHolder.sizeOfPoolArea = convertView.findViewById(R.id.pool_adapter_item_size_of_pool_area);
            baseViewHolder.heated = convertView.findViewById(R.id.pool_adapter_item_heated);
            baseViewHolder.towelService = convertView.findViewById(R.id.pool_adapter_item_towel_service);
            baseViewHolder.poolsideWifi = convertView.findViewById(R.id.pool_adapter_item_poolside_wifi);
            baseViewHolder.access = convertView.findViewById(R.id.pool_adapter_item_access);
            baseViewHolder.landscape = convertView.findViewById(R.id.pool_adapter_item_landscape);
            baseViewHolder.vibeEnergyCrowd = convertView.findViewById(R.id.pool_adapter_item_vibe_energy_crowd);
            baseViewHolder.waterFeatures = convertView.findViewById(R.id.pool_adapter_item_water_features);
            baseViewHolder.adultOnlyArea = convertView.findViewById(R.id.pool_adapter_item_adult_only_area);
            baseViewHolder.chairAndChaises = convertView.findViewById(R.id.pool_adapter_item_chair_and_chaises);
            baseViewHolder.familyFriendly = convertView.findViewById(R.id.pool_adapter_item_family_friendly);
            baseViewHolder.foodServices = convertView.findViewById(R.id.pool_adapter_item_food_services);
            baseViewHolder.amenities = convertView.findViewById(R.id.pool_adapter_item_amenities);
            baseViewHolder.poolClub = convertView.findViewById(R.id.pool_adapter_item_pool_club);
            baseViewHolder.poolClubAdmission = convertView.findViewById(R.id.pool_adapter_item_pool_club_admission);
            baseViewHolder.poolHours = convertView.findViewById(R.id.pool_adapter_item_pool_hours);
            baseViewHolder.phone = convertView.findViewById(R.id.pool_adapter_item_phone);
            baseViewHolder.cabanas = convertView.findViewById(R.id.pool_adapter_item_cabanas);
            baseViewHolder.review = convertView.findViewById(R.id.pool_adapter_item_review);

            baseViewHolder.numOfPoolsContainer = convertView.findViewById(R.id.pool_adapter_item_num_of_pools_container);
            baseViewHolder.numOfJacuzzisContainer = convertView.findViewById(R.id.pool_adapter_item_num_of_jacuzzis_container);
            baseViewHolder.indoorOutdoorContainer = convertView.findViewById(R.id.pool_adapter_item_indoor_outdoor_container);
            baseViewHolder.sizeOfPoolAreaContainer = convertView.findViewById(R.id.pool_adapter_item_size_of_pool_area_container);
            baseViewHolder.heatedContainer = convertView.findViewById(R.id.pool_adapter_item_heated_container);
            baseViewHolder.towelServiceContainer = convertView.findViewById(R.id.pool_adapter_item_towel_service_container);
            baseViewHolder.poolsideWifiContainer = convertView.findViewById(R.id.pool_adapter_item_poolside_wifi_container);
            baseViewHolder.accessContainer = convertView.findViewById(R.id.pool_adapter_item_access_container);
            baseViewHolder.landscapeContainer = convertView.findViewById(R.id.pool_adapter_item_landscape_container);
            baseViewHolder.vibeEnergyCrowdContainer = convertView.findViewById(R.id.pool_adapter_item_vibe_energy_crowd_container);
            baseViewHolder.waterFeaturesContainer = convertView.findViewById(R.id.pool_adapter_item_water_features_container);
            baseViewHolder.adultOnlyAreaContainer = convertView.findViewById(R.id.pool_adapter_item_adult_only_area_container);
            baseViewHolder.chairAndChaisesContainer = convertView.findViewById(R.id.pool_adapter_item_chair_and_chaises_container);
            baseViewHolder.familyFriendlyContainer = convertView.findViewById(R.id.pool_adapter_item_family_friendly_container);
            baseViewHolder.foodServicesContainer = convertView.findViewById(R.id.pool_adapter_item_food_services_container);
            baseViewHolder.amenitiesContainer = convertView.findViewById(R.id.pool_adapter_item_amenities_container);
            baseViewHolder.poolClubContainer = convertView.findViewById(R.id.pool_adapter_item_pool_club_container);
            baseViewHolder.poolClubAdmissionContainer = convertView.findViewById(R.id.pool_adapter_item_pool_club_admission_container);
            baseViewHolder.poolHoursContainer = convertView.findViewById(R.id.pool_adapter_item_pool_hours_container);
            baseViewHolder.phoneContainer = convertView.findViewById(R.id.pool_adapter_item_phone_container);
            baseViewHolder.cabanasContainer = convertView.findViewById(R.id.pool_adapter_item_cabanas_container);
            baseViewHolder.reviewContainer = convertView.findViewById(R.id.pool_adapter_item_review_container);

            // Storing the holder as the tag is what lets the else branch below pick up the cached
            // views when this row is recycled.
            convertView.setTag(baseViewHolder);

        } else {
            // A recycled row carries the holder set when it was inflated; the cast only holds
            // because this adapter is the only thing that tags its rows.
            baseViewHolder = (BaseViewHolder) convertView.getTag();
        }

        // The pool bound to this position; its fields decide which detail lines and buttons are
        // shown below.
        Pool item = getItem(position);

        // The images are copied into a new list before the pager gets them, so the pager's list is
        // separate from the Pool's own list. ArrayList.addAll throws on a null collection, so
        // getImages() must not return null.
        List<String> poolImages = new ArrayList<>();
        poolImages.addAll(item.getImages());
        // A new pager adapter is built on every bind, so a recycled row never shows images from
        // the pool it held before.
        ImagePageAdapter imagePageAdapter = new ImagePageAdapter(context, poolImages);
        imagePageAdapter.showRoundedCornersForPoolSection = true;
        baseViewHolder.viewPager.setAdapter(imagePageAdapter);

        // The dot indicator appears only for two or more images. With zero or one image it is
        // hidden, since a single dot would add nothing.
        if (poolImages.size() > 1) {
            baseViewHolder.circlePageIndicator.setVisibility(View.VISIBLE);
            baseViewHolder.circlePageIndicator.setViewPager(baseViewHolder.viewPager);
            // Radius and stroke width are passed as plain numbers; they are not converted from dp
            // here.
            baseViewHolder.circlePageIndicator.setRadius(14);
            baseViewHolder.circlePageIndicator.setStrokeWidth(1);
            // Resources.getColor(int, Theme) exists only from API 23; older devices use the
            // one-argument form. Both branches set the same colours: a medium grey for the page
            // dots and outline, and white for the filled dot.
            if (Build.VERSION.SDK_INT >= 23) {
                baseViewHolder.circlePageIndicator.setPageColor(context.getResources().getColor(R.color.mediumGray, null));
                baseViewHolder.circlePageIndicator.setStrokeColor(context.getResources().getColor(R.color.mediumGray, null));
                baseViewHolder.circlePageIndicator.setFillColor(context.getResources().getColor(R.color.white, null));
            } else {
                baseViewHolder.circlePageIndicator.setPageColor(context.getResources().getColor(R.color.mediumGray));
                baseViewHolder.circlePageIndicator.setStrokeColor(context.getResources().getColor(R.color.mediumGray));
                baseViewHolder.circlePageIndicator.setFillColor(context.getResources().getColor(R.color.white));
            }
        } else {
            // Hidden explicitly, not just left alone, because a recycled row may have shown the
            // indicator for a pool that had several images.
            baseViewHolder.circlePageIndicator.setVisibility(View.GONE);
        }

        // Each detail line follows the same pattern: show the container with "Title: value" when
        // the field is non-null and non-empty, or hide the whole container otherwise. For example,
        // a pool whose number of pools is "3" gets "Number Of Pools: 3", with only the label in
        // bold.
        if (item.getNumOfPools() != null && !item.getNumOfPools().isEmpty()) {
            baseViewHolder.numOfPoolsContainer.setVisibility(View.VISIBLE);
            baseViewHolder.numOfPools.setText(spannableTextWithTitle("Number Of Pools:", item.getNumOfPools()));
        } else {
            // The GONE branch matters as much as the VISIBLE one: without it, a recycled row would
            // keep the previous pool's line when this pool has no value.
            baseViewHolder.numOfPoolsContainer.setVisibility(View.GONE);
        }

        if (item.getNumOfJacuzzis() != null && !item.getNumOfJacuzzis().isEmpty()) {
            baseViewHolder.numOfJacuzzisContainer.setVisibility(View.VISIBLE);
            baseViewHolder.numOfJacuzzis.setText(spannableTextWithTitle("Jacuzzi:", item.getNumOfJacuzzis()));
        } else {
            baseViewHolder.numOfJacuzzisContainer.setVisibility(View.GONE);
        }

        if (item.getIndoorOutdoor() != null && !item.getIndoorOutdoor().isEmpty()) {
            baseViewHolder.indoorOutdoorContainer.setVisibility(View.VISIBLE);
            baseViewHolder.indoorOutdoor.setText(spannableTextWithTitle("Indoors/Outdoors:", item.getIndoorOutdoor()));
        } else {
            baseViewHolder.indoorOutdoorContainer.setVisibility(View.GONE);
        }

        if (item.getSizeOfPoolArea() != null && !item.getSizeOfPoolArea().isEmpty()) {
            baseViewHolder.sizeOfPoolAreaContainer.setVisibility(View.VISIBLE);
            baseViewHolder.sizeOfPoolArea.setText(spannableTextWithTitle("Size of Pool Area:", item.getSizeOfPoolArea()));
        } else {
            baseViewHolder.sizeOfPoolAreaContainer.setVisibility(View.GONE);
        }

        if (item.getHeated() != null && !item.getHeated().isEmpty()) {
            baseViewHolder.heatedContainer.setVisibility(View.VISIBLE);
            baseViewHolder.heated.setText(spannableTextWithTitle("Heated:", item.getHeated()));
        } else {
            baseViewHolder.heatedContainer.setVisibility(View.GONE);
        }

        if (item.getTowelService() != null && !item.getTowelService().isEmpty()) {
            baseViewHolder.towelServiceContainer.setVisibility(View.VISIBLE);
            baseViewHolder.towelService.setText(spannableTextWithTitle("Towel Service:", item.getTowelService()));
        } else {
            baseViewHolder.towelServiceContainer.setVisibility(View.GONE);
        }

        if (item.getPoolsideWifi() != null && !item.getPoolsideWifi().isEmpty()) {
            baseViewHolder.poolsideWifiContainer.setVisibility(View.VISIBLE);
            baseViewHolder.poolsideWifi.setText(spannableTextWithTitle("Poolside WiFi:", item.getPoolsideWifi()));
        } else {
            baseViewHolder.poolsideWifiContainer.setVisibility(View.GONE);
        }

        if (item.getAccess() != null && !item.getAccess().isEmpty()) {
            baseViewHolder.accessContainer.setVisibility(View.VISIBLE);
            // The label shown differs from the field name: the access field is labelled "Entry
            // Rules:".
            baseViewHolder.access.setText(spannableTextWithTitle("Entry Rules:", item.getAccess()));
        } else {
            baseViewHolder.accessContainer.setVisibility(View.GONE);
        }

        if (item.getLandscape() != null && !item.getLandscape().isEmpty()) {
            baseViewHolder.landscapeContainer.setVisibility(View.VISIBLE);
            baseViewHolder.landscape.setText(spannableTextWithTitle("Pool Landscape:", item.getLandscape()));
        } else {
            baseViewHolder.landscapeContainer.setVisibility(View.GONE);
        }

        if (item.getVibeEnergyCrowd() != null && !item.getVibeEnergyCrowd().isEmpty()) {
            baseViewHolder.vibeEnergyCrowdContainer.setVisibility(View.VISIBLE);
            // Only "Vibe, Energy:" is shown as the label, even though the field holds the vibe,
            // energy and crowd value.
            baseViewHolder.vibeEnergyCrowd.setText(spannableTextWithTitle("Vibe, Energy:", item.getVibeEnergyCrowd()));
        } else {
            baseViewHolder.vibeEnergyCrowdContainer.setVisibility(View.GONE);
        }

        if (item.getWaterFeatures() != null && !item.getWaterFeatures().isEmpty()) {
            baseViewHolder.waterFeaturesContainer.setVisibility(View.VISIBLE);
            baseViewHolder.waterFeatures.setText(spannableTextWithTitle("Water Features:", item.getWaterFeatures()));
        } else {
            baseViewHolder.waterFeaturesContainer.setVisibility(View.GONE);
        }

        if (item.getAdultOnlyArea() != null && !item.getAdultOnlyArea().isEmpty()) {
            baseViewHolder.adultOnlyAreaContainer.setVisibility(View.VISIBLE);
            baseViewHolder.adultOnlyArea.setText(spannableTextWithTitle("Adult Only 21+ Area:", item.getAdultOnlyArea()));
        } else {
            baseViewHolder.adultOnlyAreaContainer.setVisibility(View.GONE);
        }

        if (item.getChairAndChaises() != null && !item.getChairAndChaises().isEmpty()) {
            baseViewHolder.chairAndChaisesContainer.setVisibility(View.VISIBLE);
            baseViewHolder.chairAndChaises.setText(spannableTextWithTitle("Chairs & Chaises:", item.getChairAndChaises()));
        } else {
            baseViewHolder.chairAndChaisesContainer.setVisibility(View.GONE);
        }

        if (item.getFamilyFriendly() != null && !item.getFamilyFriendly().isEmpty()) {
            baseViewHolder.familyFriendlyContainer.setVisibility(View.VISIBLE);
            baseViewHolder.familyFriendly.setText(spannableTextWithTitle("Family Friendly:", item.getFamilyFriendly()));
        } else {
            baseViewHolder.familyFriendlyContainer.setVisibility(View.GONE);
        }

        if (item.getFoodServices() != null && !item.getFoodServices().isEmpty()) {
            baseViewHolder.foodServicesContainer.setVisibility(View.VISIBLE);
            baseViewHolder.foodServices.setText(spannableTextWithTitle("Food & Drink Service:", item.getFoodServices()));
        } else {
            baseViewHolder.foodServicesContainer.setVisibility(View.GONE);
        }

        if (item.getAmenities() != null && !item.getAmenities().isEmpty()) {
            baseViewHolder.amenitiesContainer.setVisibility(View.VISIBLE);
            baseViewHolder.amenities.setText(spannableTextWithTitle("Amenities:", item.getAmenities()));
        } else {
            baseViewHolder.amenitiesContainer.setVisibility(View.GONE);
        }

        if (item.getPoolClub() != null && !item.getPoolClub().isEmpty()) {
            baseViewHolder.poolClubContainer.setVisibility(View.VISIBLE);
            baseViewHolder.poolClub.setText(spannableTextWithTitle("Pool Club:", item.getPoolClub()));
        } else {
            baseViewHolder.poolClubContainer.setVisibility(View.GONE);
        }

        if (item.getPoolClubAdmission() != null && !item.getPoolClubAdmission().isEmpty()) {
            baseViewHolder.poolClubAdmissionContainer.setVisibility(View.VISIBLE);
            baseViewHolder.poolClubAdmission.setText(spannableTextWithTitle("Pool Club Admission:", item.getPoolClubAdmission()));
        } else {
            baseViewHolder.poolClubAdmissionContainer.setVisibility(View.GONE);
        }

        if (item.getPoolHours() != null && !item.getPoolHours().isEmpty()) {
            baseViewHolder.poolHoursContainer.setVisibility(View.VISIBLE);
            baseViewHolder.poolHours.setText(spannableTextWithTitle("Pool Hours:", item.getPoolHours()));
        } else {
            baseViewHolder.poolHoursContainer.setVisibility(View.GONE);
        }

        if (item.getPhone() != null && !item.getPhone().isEmpty()) {
            baseViewHolder.phoneContainer.setVisibility(View.VISIBLE);
            baseViewHolder.phone.setText(spannableTextWithTitle("Phone:", item.getPhone()));
        } else {
            baseViewHolder.phoneContainer.setVisibility(View.GONE);
        }

        if (item.getCabanas() != null && !item.getCabanas().isEmpty()) {
            baseViewHolder.cabanasContainer.setVisibility(View.VISIBLE);
            // The cabanas field covers both cabanas and daybeds in its label. It is separate from
            // the booking links handled further down.
            baseViewHolder.cabanas.setText(spannableTextWithTitle("Cabanas & Daybeds:", item.getCabanas()));
        } else {
            baseViewHolder.cabanasContainer.setVisibility(View.GONE);
        }

        // The review line is the only detail line whose label depends on other data: the pool's
        // category id.
        if (item.getReview() != null && !item.getReview().isEmpty()) {
            // The lookup can return null, for example when no category matches the id. In that
            // case the prefix stays empty and the label is just "Pool Review:".
            CategoryItem categoryItem = CategoryItem.getForId(context, item.getCategoryId());
            String reviewPrefix = "";
            if (categoryItem != null) {
                // With a category named "Downtown", the label becomes "Downtown Pool Review:"; the
                // space added here separates the name from "Pool Review:".
                reviewPrefix = categoryItem.getName() + " ";
            }
            baseViewHolder.reviewContainer.setVisibility(View.VISIBLE);
            baseViewHolder.review.setText(spannableTextWithTitle(reviewPrefix + "Pool Review:", item.getReview()));
        } else {
            baseViewHolder.reviewContainer.setVisibility(View.GONE);
        }

        // The button strip is shown only when at least one of the four links is non-empty.
        // Otherwise the whole container is hidden and none of the buttons below are touched.
        if (shouldShowLinksView(item)) {
            baseViewHolder.poolButtonsContainer.setVisibility(View.VISIBLE);

            // These are final locals because the anonymous click listeners below capture them;
            // each listener opens the URL of the pool bound at the time it was set.
            final String poolWebsiteUrl = item.getPoolOfficialWebsite();
            final String cabanasUrl = item.getCabanasBookingLink();
            final String daybedsUrl = item.getDaybedsBookingLink();
            final String eventsUrl = item.getEventsBookingLink();

            // Same non-null, non-empty test as shouldShowLinksView, repeated here so each button
            // can be decided on its own.
            boolean hasPoolWebsite = (poolWebsiteUrl != null && poolWebsiteUrl.length() > 0);
            boolean hasCabanasLink = (cabanasUrl != null && cabanasUrl.length() > 0);
            boolean hasDaybedsLink = (daybedsUrl != null && daybedsUrl.length() > 0);
            boolean hasEventsLink = (eventsUrl != null && eventsUrl.length() > 0);

            // All four buttons are hidden first, then only the ones with links are shown again.
            // This clears buttons left visible by whatever pool the recycled row showed before.
            baseViewHolder.btnPoolWebsite.setVisibility(View.GONE);
            baseViewHolder.btnCabanasMenu.setVisibility(View.GONE);
            baseViewHolder.btnDaybedsMenu.setVisibility(View.GONE);
            baseViewHolder.btnEventsMenu.setVisibility(View.GONE);

            // Each click handler follows the same steps: return if the adapter-wide flag is set,
            // set the flag for a short time, then send an ACTION_VIEW intent for the URL.
            if (hasPoolWebsite) {
                baseViewHolder.btnPoolWebsite.setVisibility(View.VISIBLE);
                baseViewHolder.btnPoolWebsite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This guard, together with the next call, means two quick taps start only
                        // one activity.
                        if (isDisabled) return;
                        disableAdapterForShortPeriod();

                        // Uri.parse does not check the string, so the intent gets whatever text
                        // the pool holds. Which app opens it depends on what the system resolves
                        // for that URI.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(poolWebsiteUrl));
                        context.startActivity(intent);
                    }
                });
            }

            // Same link for cabanas and daybeds: show a single combined button
            if (hasCabanasLink && hasDaybedsLink && cabanasUrl.equals(daybedsUrl)) {
                // Only the cabanas button is used for the combined link; the daybeds button stays
                // hidden from the reset above. Example: both links equal "x", so one button
                // labelled "Book Cabanas & Daybeds" opens "x".
                baseViewHolder.btnCabanasMenu.setVisibility(View.VISIBLE);
                baseViewHolder.btnCabanasMenu.setText("Book Cabanas & Daybeds");
                baseViewHolder.btnCabanasMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isDisabled) return;
                        disableAdapterForShortPeriod();

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cabanasUrl));
                        context.startActivity(intent);
                    }
                });
            } else {
                // The links differ or only one exists, so cabanas and daybeds get separate
                // buttons, each shown only when its own link is present.
                if (hasCabanasLink) {
                    baseViewHolder.btnCabanasMenu.setVisibility(View.VISIBLE);
                    // The label from the layout is put back, because this recycled button may
                    // still show the combined label from an earlier pool.
                    baseViewHolder.btnCabanasMenu.setText(baseViewHolder.cabanasMenuDefaultText);
                    baseViewHolder.btnCabanasMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isDisabled) return;
                            disableAdapterForShortPeriod();

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cabanasUrl));
                            context.startActivity(intent);
                        }
                    });
                }
                // The daybeds button's label is never changed anywhere in this adapter, so it
                // always shows its layout text.
                if (hasDaybedsLink) {
                    baseViewHolder.btnDaybedsMenu.setVisibility(View.VISIBLE);
                    baseViewHolder.btnDaybedsMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isDisabled) return;
                            disableAdapterForShortPeriod();

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(daybedsUrl));
                            context.startActivity(intent);
                        }
                    });
                }
            }

            // The events button does not depend on the cabanas or daybeds case and is shown
            // whenever its link is present.
            if (hasEventsLink) {
                baseViewHolder.btnEventsMenu.setVisibility(View.VISIBLE);
                baseViewHolder.btnEventsMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isDisabled) return;
                        disableAdapterForShortPeriod();

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(eventsUrl));
                        context.startActivity(intent);
                    }
                });
            }

            // All four buttons visible: shrink text so they fit
            if (hasPoolWebsite && hasCabanasLink && hasDaybedsLink && hasEventsLink) {
                // The size is set in scaled pixels, so it still follows the user's font-size
                // setting. The check uses the four link flags, not the number of visible buttons.
                // When cabanas and daybeds share one URL, the text therefore shrinks even though
                // only three buttons are visible.
                baseViewHolder.btnPoolWebsite.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                baseViewHolder.btnCabanasMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                baseViewHolder.btnDaybedsMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                baseViewHolder.btnEventsMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }

        } else {
            // Hiding the container hides all four buttons together; their own visibility and
            // listeners are left as they were.
            baseViewHolder.poolButtonsContainer.setVisibility(View.GONE);
        }

        return convertView;
    }

    // ------------------------------------------------------------------------
    // Private methods

    private boolean shouldShowLinksView(Pool item) {
        // Each link counts only when it is non-null and has at least one character; an empty
        // string counts the same as null.
        boolean hasPoolWebsite = (item.getPoolOfficialWebsite() != null && item.getPoolOfficialWebsite().length() > 0);
        boolean hasCabanasLink = (item.getCabanasBookingLink() != null && item.getCabanasBookingLink().length() > 0);
        boolean hasDaybedsLink = (item.getDaybedsBookingLink() != null && item.getDaybedsBookingLink().length() > 0);
        boolean hasEventsLink = (item.getEventsBookingLink() != null && item.getEventsBookingLink().length() > 0);

        // True when any single link is usable. This is the same result as OR-ing the four flags
        // computed inside getView.
        return hasPoolWebsite || hasCabanasLink || hasDaybedsLink || hasEventsLink;
    }

    /**
     * Returns SpannableStringBuilder with the bold title followed by "Yes" or "No"
     *
     * @param title   title shown in bold
     * @param bool    value shown as "Yes" or "No"
     * @return SpannableStringBuilder
     */
    private SpannableStringBuilder spannableTextWithTitleForBool(String title, boolean bool) {
        // Turns the boolean into the word "Yes" or "No", then hands it to spannableTextWithTitle,
        // so the label is bold in the same way. Example: title "Heated:" and true give "Heated:
        // Yes".
        String isYes = bool ? "Yes" : "No";
        return spannableTextWithTitle(title, isYes);
    }

    /**
     * Builds "title value" where the value is first read as HTML. Only the title characters get
     * the bold span.
     */
    private SpannableStringBuilder spannableTextWithTitle(String title, String text) {
        // Joining with + turns the Spanned result of Html.fromHtml into a plain String, so HTML
        // tags and entities are decoded but any styling they carried is dropped. For example,
        // title "Heated:" and text "<b>Yes</b>" give "Heated: Yes" with no bold on "Yes".
        SpannableStringBuilder ssb = new SpannableStringBuilder(title + " " + Html.fromHtml(text));

        // The span covers characters 0 up to title.length(), not including the space. For
        // "Heated:" (7 characters) that is indices 0 to 6. EXCLUSIVE_EXCLUSIVE means text inserted
        // at either edge would not take the bold font.
        ssb.setSpan(
                new CustomTypefaceSpan("", fontOpenSansBold),
                0,
                title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    /**
     * Disable adapter for some time
     */
    private void disableAdapterForShortPeriod() {
        // Sets the shared flag at once, before the intent is sent, so a second tap handled before
        // the new activity appears is ignored.
        this.isDisabled = true;

        // A Handler built without arguments is bound to the calling thread's Looper. Here that is
        // the main thread, since this method is only called from click handlers, so the flag is
        // reset on the same thread that reads it.
        Handler handler = new Handler();
        // Posts the reset 1200 ms after the tap. Because clicks are ignored while the flag is set,
        // there is normally only one reset waiting at a time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isDisabled = false;
            }
        }, 1200);
    }

    // ------------------------------------------------------------------------
    // Inner classes

    public static class BaseViewHolder {
        /**
         * Holds the view references found once at inflate time and reused on every later bind of
         * the same row; one holder belongs to exactly one row view.
         */
        ViewPager viewPager;
        TextView btnCabanasMenu, btnDaybedsMenu, btnEventsMenu;
        /**
         * The cabanas button's label as read from the layout, kept so the non-combined case can
         * restore it after a combined label was shown.
         */
        CharSequence cabanasMenuDefaultText;

        CirclePageIndicator circlePageIndicator;

        View poolButtonsContainer;
        TextView btnPoolWebsite;

        /**
         * One text view per detail line, each filled by spannableTextWithTitle when the matching
         * Pool field has a value.
         */
        TextView numOfPools,
                numOfJacuzzis,
                indoorOutdoor,
                sizeOfPoolArea,
                heated,
                towelService,
                poolsideWifi,
                access,
                landscape,
                vibeEnergyCrowd,
                waterFeatures,
                adultOnlyArea,
                chairAndChaises,
                familyFriendly,
                foodServices,
                amenities,
                poolClub,
                poolClubAdmission,
                poolHours,
                phone,
                cabanas,
                review;

        /**
         * Each detail line's container is paired with the text view of the same name. The
         * container, not the text view, is what gets hidden, so the whole line, including anything
         * else in the container, disappears when the field is empty.
         */
        View numOfPoolsContainer,
                numOfJacuzzisContainer,
                indoorOutdoorContainer,
                sizeOfPoolAreaContainer,
                heatedContainer,
                towelServiceContainer,
                poolsideWifiContainer,
                accessContainer,
                landscapeContainer,
                vibeEnergyCrowdContainer,
                waterFeaturesContainer,
                adultOnlyAreaContainer,
                chairAndChaisesContainer,
                familyFriendlyContainer,
                foodServicesContainer,
                amenitiesContainer,
                poolClubContainer,
                poolClubAdmissionContainer,
                poolHoursContainer,
                phoneContainer,
                cabanasContainer,
                reviewContainer;
    }
}
