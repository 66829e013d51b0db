/*
 * Shows one category section as a list, with an optional strip of voucher banners above it. The
 * activity's filter tabs drive filtering and sorting of that list. Once the base fragment reports
 * it is loaded, loadData asks DataLoader for the model types the section needs. Its callback fills
 * the banner strip and starts initListViewForSection, which builds categoryItems on a worker
 * thread and posts back to setUILoaded. setUILoaded does its work once, after the data flag is set
 * and the entry animation has ended; it creates the adapter, scroll handling, filter tabs and, for
 * dining, an A–Z sidebar. Later tab choices and the shows and dining toggle buttons rebuild the
 * lists and hand them to the adapter, and on resume a pending notification intent opens a voucher
 * or item screen.
 */
package com.norrador.smartervegas_android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.ParameterManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Attraction;
import com.norrador.smartervegas_android.framework.models.Bowling;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Club;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.models.MovieTheater;
import com.norrador.smartervegas_android.framework.models.Museum;
import com.norrador.smartervegas_android.framework.models.QuickBite;
import com.norrador.smartervegas_android.framework.models.Restaurant;
import com.norrador.smartervegas_android.framework.models.Shopping;
import com.norrador.smartervegas_android.framework.models.Show;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.activities.CategoryItemActivity;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.activities.VoucherActivity;
import com.norrador.smartervegas_android.ui.adapters.BannerRecyclerViewAdapter;
import com.norrador.smartervegas_android.ui.adapters.BannerRecyclerViewMargin;
import com.norrador.smartervegas_android.ui.adapters.CategoryItemAdapter;
import com.norrador.smartervegas_android.ui.custom_views.FilterTabView;
import com.norrador.smartervegas_android.ui.custom_views.FilterTabViewNoTitle;
import com.norrador.smartervegas_android.ui.fragments.abs.BaseSmarterVGFragment;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements both filter tab listener interfaces, so titled and untitled tab views report to the
 * same handlers, and the banner adapter listener, so banner taps arrive at bannerClicked.
 */
public class CategoryListFragment extends BaseSmarterVGFragment
        implements FilterTabView.OnFilterTabViewListener,
        FilterTabViewNoTitle.OnFilterTabViewListener,
        BannerRecyclerViewAdapter.BannerRecyclerViewAdapterListener {
    /**
     * The four filter codes are inputs to filterList and sit at 10 to 13, apart from the sort
     * codes 0 to 3 used by sortList. An unknown filter code makes filterList return an empty list,
     * and an unknown sort code makes sortList return its copy unsorted.
     */
    private static final int ALL_FILTER = 10;
    private static final int STRIP_FILTER = 11;
    private static final int OFF_STRIP_FILTER = 12;
    private static final int DOWNTOWN_FILTER = 13;
    private static final int NAME_SORT = 0;
    private static final int RATING_SORT = 1;
    private static final int PRICE_SORT = 2;
    private static final int DISTANCE_SORT = 3;

    /**
     * c is built once with the fragment in the America/Los_Angeles zone and is not reset anywhere
     * in this class, so isOpen reads the day and time it held when the fragment was constructed.
     */
    TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
    Calendar c = Calendar.getInstance(tz);

    /**
     * Set from outside before the fragment resumes. handleNotificationIntent copies it and clears
     * the field, so one intent is acted on at most once.
     */
    public Intent notificationIntent;

    /**
     * Must be set through setSectionId before onLoaded runs, because loadData, the filter tabs,
     * the banners and the list all switch on it. Left at SECTION_NONE, loadData requests no model
     * types and the list build adds nothing, so the list stays empty.
     */
    private int sectionId = SECTION_NONE;
    /**
     * Besides switching behaviour in this class, the section id is passed to
     * Voucher.getValidAndActiveBannerVouchersForSectionId to pick the banner vouchers. Bowling,
     * movie theaters and shopping have a list branch, but they have no model types in loadData and
     * no label in getSectionTypeString.
     */
    public static final int SECTION_NONE = -1;
    public static final int SECTION_WISHLIST = -110;
    public static final int SECTION_HOTELS = -10;
    public static final int SECTION_SHOWS = 97;
    public static final int SECTION_ATTRACTIONS = 98;
    public static final int SECTION_SHOPPING = 620;
    public static final int SECTION_BOWLING = 3158;
    public static final int SECTION_MOVIETHEATERS = 3167;
    public static final int SECTION_MUSEUMS = 577;
    public static final int SECTION_NIGHTLIFE = 108;
    public static final int SECTION_DINING = 107;
    /**
     * These two flags join the worker thread and the entry animation. isDataLoaded is set once
     * categoryItems is built, and isUILoaded once setUILoaded gets past its guards, so the list
     * setup runs a single time whichever of the two finishes last.
     */
    private boolean isDataLoaded = false;
    private boolean isUILoaded = false;

    /**
     * categoryItems is the full list for the section. filteredCategoryItems holds the latest
     * filter result, sorted in place for dining and nightlife, and sortedCategoryItems holds the
     * last hotel sort.
     */
    private List<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
    private List<CategoryItem> filteredCategoryItems;
    private List<CategoryItem> sortedCategoryItems;
    /**
     * Keyed by category id and handed to the adapter as openClosed and open247. They are filled
     * only for dining items and for wishlist restaurants, and stay null for other sections.
     */
    private Map<Integer, Boolean> itemsOpenClosed = null;
    private Map<Integer, Boolean> itemsOpen247 = null;

    private StickyListHeadersListView listView;
    private CategoryItemAdapter adapter;
    private List<Voucher> sectionVouchers;

    /**
     * These name the selected button of the shows toggle and the dining toggle.
     * currentShowSpecialOfferSectionSort remembers the sort tab last used under Special Offers, so
     * it can be restored when the user switches back to that toggle.
     */
    private String currentSelectedShowSection = "SpecialOffers";
    private String currentShowSpecialOfferSectionSort = "Default";
    private String currentSelectedDiningSection = "AllDining";

    /**
     * Updated by the list's scroll-state listener. mLastFirstVisibleItem holds the first visible
     * position seen at the previous state change.
     */
    private boolean mIsScrollingUp;
    private int mLastFirstVisibleItem;

    // Banner views
    private ViewGroup bannerContainer;
    /**
     * bannerContainer and bannerToggleContainer are found in onLoaded. bannerRecyclerView stays
     * null until vouchers first exist, and updateBannerSection uses that null check to wire the
     * strip only once.
     */
    private RecyclerView bannerRecyclerView;
    private ViewGroup bannerToggleContainer;

    /**
     * bannerExpanded starts true and is flipped by collapseBannerView and expandBannerView before
     * they check for vouchers. bannerHeight keeps the largest height the container has reported in
     * layout. bannerToggleHeight is 45 dp in pixels.
     */
    private boolean bannerExpanded = true;
    private int bannerHeight = 0;
    private int bannerToggleHeight = 0;

    // FilterViews for each section
    FilterTabView defaultFilterTab1;
    /**
     * These tab views belong to the activity layout and are shared with MainActivity's static
     * filter helpers. The untitled trio serves dining and the titled nightlife trio serves
     * nightlife.
     */
    FilterTabView defaultFilterTab2;

    FilterTabViewNoTitle diningTab1;
    FilterTabViewNoTitle diningTab2;
    FilterTabViewNoTitle diningTab3;

    FilterTabView nightlifeTab1;
    FilterTabView nightlifeTab2;
    FilterTabView nightlifeTab3;

    /**
     * Maps the upper-case first letter of a venue name to the index of the first list row under
     * it, for the dining sidebar. abcViews holds only the letter views left visible, in A to Z
     * order, and is used for touch hit testing.
     */
    private HashMap<String, Integer> itemsByLetters;
    private ArrayList<TextView> abcViews;

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public int getSectionId() {
        return this.sectionId;
    }

    /**
     * Finds the filter tab views in the activity rather than in the fragment's own view, so the
     * activity's layout must already hold these ids when the fragment is created. These lookups do
     * not depend on onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultFilterTab1 = (FilterTabView) getActivity().findViewById(R.id.main_act_filter_tab_1);
        defaultFilterTab2 = (FilterTabView) getActivity().findViewById(R.id.main_act_filter_tab_2);

        diningTab1 = (FilterTabViewNoTitle) getActivity().findViewById(R.id.main_act_filter_dining_tab_1);
        diningTab2 = (FilterTabViewNoTitle) getActivity().findViewById(R.id.main_act_filter_dining_tab_2);
        diningTab3 = (FilterTabViewNoTitle) getActivity().findViewById(R.id.main_act_filter_dining_tab_3);

        nightlifeTab1 = (FilterTabView) getActivity().findViewById(R.id.main_act_filter_nightlife_tab_1);
        nightlifeTab2 = (FilterTabView) getActivity().findViewById(R.id.main_act_filter_nightlife_tab_2);
        nightlifeTab3 = (FilterTabView) getActivity().findViewById(R.id.main_act_filter_nightlife_tab_3);
    }

    /**
     * Inflates the layout without attaching it. All wiring happens later, in onLoaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_list, container, false);
    }

    /**
     * Called by the base fragment. It sets up the banner views, their measuring and the button
     * listeners, and only then calls loadData, so the buttons and banner containers exist before
     * the data callback uses them.
     */
    @Override
    protected void onLoaded() {
        super.onLoaded();

        // init views
        this.bannerContainer = (ViewGroup)getView().findViewById(R.id.banner_container);
        this.bannerToggleContainer = (ViewGroup)getView().findViewById(R.id.banner_toggle_container);

        // get banner height
        this.bannerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int measuredHeight = bannerContainer.getHeight();
                bannerHeight = Math.max(bannerHeight, measuredHeight);
            }
        });

        // Converts 45 dp using the display density; the int cast truncates, so at a density of
        // 2.625 the value 118.125 becomes 118.
        this.bannerToggleHeight = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                45,
                getResources().getDisplayMetrics()
        );

        // add button clicks
        getView().findViewById(R.id.shows_section_button_all_shows).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSectionButtonClicked("AllShows");
            }
        });
        getView().findViewById(R.id.shows_section_button_special_offers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSectionButtonClicked("SpecialOffers");
            }
        });

        getView().findViewById(R.id.dining_section_button_all_dining).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               diningSectionButtonClicked("AllDining");
            }
        });

        getView().findViewById(R.id.dining_section_button_special_offers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               diningSectionButtonClicked("SpecialOffers");
            }
        });

        // Started last so the listeners above are in place when DataLoader's callback runs.
        loadData();
    }

    /**
     * Switches the shows list between all shows and special offers. It sets a fresh adapter over
     * the current categoryItems and styles the chosen button white with dark text and the other
     * with a green stroke. It then picks the sort from the tab in slot 1 and rebuilds the list
     * through showDefaultList or showListByName, both of which replace categoryItems. Example:
     * returning to Special Offers while slot 1 shows "Default" but "Show Name" was remembered
     * clicks "Show Name" on the tab and builds the name-sorted list.
     */
    private void showSectionButtonClicked(String buttonToClick) {
        // listView is null until setUILoaded has run, so taps that arrive before the list exists
        // are ignored, as is a tap on the already selected button.
        if(listView == null || currentSelectedShowSection.equals(buttonToClick))
        {
            return;
        }

        currentSelectedShowSection = buttonToClick;

        TextView allShows = getView().findViewById(R.id.shows_section_button_all_shows);
        TextView specialOffers = getView().findViewById(R.id.shows_section_button_special_offers);
        // showDefaultList and showListByName later refresh this new adapter with the rebuilt list.
        adapter = new CategoryItemAdapter(getActivity(),this.categoryItems);
        listView.setAdapter(adapter);

        String tab = MainActivity.getCurrentTab(1);

        if (buttonToClick.equals("AllShows"))
        {
            adapter.isShowTypeCellDefault = false;

            // For All Shows, the tab's button at index 1 is clicked and the tab is read again, so
            // the branch below follows whatever that button is named.
            defaultFilterTab1.performClickOnButton(1);
            tab = MainActivity.getCurrentTab(1);

            allShows.setBackgroundResource(R.drawable.shape_rect_white);
            allShows.setTextColor(ContextCompat.getColor(getContext(), R.color.main_dark));

            specialOffers.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
            specialOffers.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        else if (buttonToClick.equals("SpecialOffers"))
        {
            adapter.isShowTypeCellDefault = true;

            specialOffers.setBackgroundResource(R.drawable.shape_rect_white);
            specialOffers.setTextColor(ContextCompat.getColor(getContext(), R.color.main_dark));

            allShows.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
            allShows.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            // The tab is clicked only when it differs from the remembered sort. tab then takes the
            // remembered value, so the branch below follows it.
            if (!this.currentShowSpecialOfferSectionSort.equals(tab)) {
                defaultFilterTab1.performClickOnButton(this.currentShowSpecialOfferSectionSort);
                tab = this.currentShowSpecialOfferSectionSort;
            }
        }

        // Any tab name other than "Default", "Show Name" included, builds the name-sorted list.
        if (tab.equals("Default")) {
            showDefaultList();
        } else {
            showListByName();
        }

        // Jumps back to the first row after the list content changes.
        listView.setSelection(0);
    }

    /**
     * Switches dining between all restaurants and quick bites, and only those with offers. It
     * reloads both item types from storage. With no minimum promotion level set, every item is
     * kept; otherwise an item needs at least one offer as counted by
     * getOfferCountAbovePromotionLevel. categoryItems and the open maps are rebuilt through
     * initCategoryItemsForDining, then a fresh header-enabled adapter is set and filterDining
     * reapplies the dining tabs. The "no offers" container is shown only when the special-offers
     * result is empty.
     */
    private void diningSectionButtonClicked(String buttonToClick) {
        if(listView == null || currentSelectedDiningSection.equals(buttonToClick))
        {
            return;
        }

        currentSelectedDiningSection = buttonToClick;

        TextView allDining = getView().findViewById(R.id.dining_section_button_all_dining);
        TextView specialOffers = getView().findViewById(R.id.dining_section_button_special_offers);

        List<CategoryItem> allFilteredItems = new ArrayList<CategoryItem>();
        List<CategoryItem> allItems = CategoryItem.getAllWithType(getActivity(), Restaurant.class);
        allItems.addAll(CategoryItem.getAllWithType(getActivity(), QuickBite.class ));

        if (buttonToClick.equals("AllDining"))
        {
            allDining.setBackgroundResource(R.drawable.shape_rect_white);
            allDining.setTextColor(ContextCompat.getColor(getContext(), R.color.main_dark));

            specialOffers.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
            specialOffers.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            allFilteredItems = allItems;
            initCategoryItemsForDining(allFilteredItems);
            getView().findViewById(R.id.no_offers_found_container).setVisibility(View.GONE);
        }
        else if (buttonToClick.equals("SpecialOffers"))
        {
            specialOffers.setBackgroundResource(R.drawable.shape_rect_white);
            specialOffers.setTextColor(ContextCompat.getColor(getContext(), R.color.main_dark));

            allDining.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
            allDining.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            for (CategoryItem i : allItems) {

                // The minimum is read from ParameterManager once per item. A null value means no
                // threshold, so the item is kept.
                Integer minPromotionLevelForDiningSelection = ParameterManager.getInstance().getMinCouponPromotionLevelForDiningSectionFeatured();
                if(minPromotionLevelForDiningSelection == null) {
                    allFilteredItems.add(i);
                }
                else {
                    if(getOfferCountAbovePromotionLevel(i, minPromotionLevelForDiningSelection) > 0) {
                        allFilteredItems.add(i);
                    }
                }
            }

            initCategoryItemsForDining(allFilteredItems);

            if (allFilteredItems.size() == 0) {
                getView().findViewById(R.id.no_offers_found_container).setVisibility(View.VISIBLE);
            }
            else {
                getView().findViewById(R.id.no_offers_found_container).setVisibility(View.GONE);
            }
        }
        // The adapter receives the open maps just rebuilt by initCategoryItemsForDining, so its
        // open markers match the new list. filterDining then replaces its rows with the filtered,
        // sorted subset.
        adapter = new CategoryItemAdapter(getActivity(),this.categoryItems);
        adapter.headersEnabled = true;
        adapter.openClosed = this.itemsOpenClosed;
        adapter.open247 = this.itemsOpen247;
        listView.setAdapter(adapter);
        filterDining();
        listView.setSelection(0);
    }

    /**
     * Chooses which model types DataLoader must load for the section. Several sections also
     * request HOTEL, whose items the venue lookups later in this class return. Sections without a
     * case (bowling, movie theaters, shopping and SECTION_NONE) pass an empty list. The callback
     * ignores its Integer argument, refreshes the banners and starts the list build.
     */
    private void loadData() {
        List<AppConstants.kModelType> modelTypes = new ArrayList<>();
        switch (sectionId) {
            case SECTION_HOTELS:
                modelTypes.add(AppConstants.kModelType.HOTEL);
                modelTypes.add(AppConstants.kModelType.COUPON);
                break;
            case SECTION_SHOWS:
                modelTypes.add(AppConstants.kModelType.SHOW);
                modelTypes.add(AppConstants.kModelType.HOTEL);
                modelTypes.add(AppConstants.kModelType.COUPON);
                break;
            case SECTION_ATTRACTIONS:
                modelTypes.add(AppConstants.kModelType.ATTRACTION);
                modelTypes.add(AppConstants.kModelType.HOTEL);
                modelTypes.add(AppConstants.kModelType.VOUCHER);
                break;
            case SECTION_DINING:
                modelTypes.add(AppConstants.kModelType.DINING);
                modelTypes.add(AppConstants.kModelType.HOTEL);
                modelTypes.add(AppConstants.kModelType.VOUCHER);
                break;
            case SECTION_NIGHTLIFE:
                modelTypes.add(AppConstants.kModelType.CLUB);
                modelTypes.add(AppConstants.kModelType.HOTEL);
                modelTypes.add(AppConstants.kModelType.VOUCHER);
                break;
            case SECTION_MUSEUMS:
                modelTypes.add(AppConstants.kModelType.MUSEUM);
                modelTypes.add(AppConstants.kModelType.VOUCHER);
                break;
            case SECTION_WISHLIST:
                modelTypes.add(AppConstants.kModelType.HOTEL);
                modelTypes.add(AppConstants.kModelType.SHOW);
                modelTypes.add(AppConstants.kModelType.ATTRACTION);
                modelTypes.add(AppConstants.kModelType.CLUB);
                modelTypes.add(AppConstants.kModelType.MUSEUM);
                modelTypes.add(AppConstants.kModelType.DINING);
                break;
        }

        DataLoader.getInstance().loadPartials(modelTypes, new TAction<Integer>() {
            @Override
            public void execute(Integer obj) {

                // update the banner section
                updateBannerSection();

                initListViewForSection(sectionId);

                if (sectionId == SECTION_HOTELS) {
                    // show the email coupons bubble for hotels
                    ((MainActivity)getActivity()).showEmailCouponsBubble();
                }
            }
        });
    }

    /**
     * Each resume sets the activity's shared buttons for this section, since other sections use
     * the same views. The filter button shows except for museums, wishlist, bowling, movie
     * theaters and shopping. The email button shows only for hotels, and the shows and dining
     * toggles only in their own sections. It also handles any pending notification intent and
     * refreshes the banner strip.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).startMonitoringForVoucherUnlocks();

        handleNotificationIntent();

        // reset filtertab stuff
        if (getSectionId() != CategoryListFragment.SECTION_MUSEUMS &&
            getSectionId() != CategoryListFragment.SECTION_WISHLIST &&
            getSectionId() != CategoryListFragment.SECTION_BOWLING &&
            getSectionId() != CategoryListFragment.SECTION_MOVIETHEATERS &&
            getSectionId() != CategoryListFragment.SECTION_SHOPPING) {
            getActivity().findViewById(R.id.main_act_filter_btn).setVisibility(View.VISIBLE);

        }
        else {
            getActivity().findViewById(R.id.main_act_filter_btn).setVisibility(View.GONE);
        }

        if (getSectionId() == CategoryListFragment.SECTION_HOTELS) {
            getActivity().findViewById(R.id.main_act_email_btn).setVisibility(View.VISIBLE);
        }
        else {
            getActivity().findViewById(R.id.main_act_email_btn).setVisibility(View.GONE);
        }

        if (getSectionId() == CategoryListFragment.SECTION_SHOWS) {
            getActivity().findViewById(R.id.shows_section_buttons).setVisibility(View.VISIBLE);
        }
        else {
            getActivity().findViewById(R.id.shows_section_buttons).setVisibility(View.GONE);
        }

        if (getSectionId() == CategoryListFragment.SECTION_DINING) {
            getActivity().findViewById(R.id.dining_section_buttons).setVisibility(View.VISIBLE);
        }
        else {
            getActivity().findViewById(R.id.dining_section_buttons).setVisibility(View.GONE);
        }

        // When the data arrived during an earlier visit, the spinner is hidden here. Before that,
        // setUILoaded does it.
        if (isDataLoaded) {
            getView().findViewById(R.id.spinner).setVisibility(View.GONE);
            getView().findViewById(R.id.list_view).setVisibility(View.VISIBLE);
        }
        updateBannerSection();
    }

    /**
     * Pairs with onResume: stops the voucher-unlock monitoring started there and hides the email
     * coupons bubble and dialog.
     */
    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity)getActivity()).stopMonitoringForVoucherUnlocks();
        ((MainActivity)getActivity()).hideEmailCouponsBubble();
        ((MainActivity)getActivity()).hideEmailCouponsDialog(false);
    }

    /**
     * One of the two ways into setUILoaded. The other is the worker thread's post, taken when no
     * animation is running.
     */
    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();

        setUILoaded();
    }

    /**
     * Runs the one-time list setup after both the data and the entry animation are done. It
     * returns early until isDataLoaded is true, and after the first pass isUILoaded blocks any
     * repeat. The flag is set before the view check, so a call made with no view still uses up
     * that pass. It then shows the list or a no-data label and builds the adapter, with headers
     * for nightlife and dining. Finally it wires scrolling, builds the filter tabs, shows the A–Z
     * sidebar for dining and logs a view event.
     */
    private void setUILoaded() {

        if (!this.isDataLoaded) {
            return;
        }

        if (this.isUILoaded) {
            return;
        }

        this.isUILoaded = true;

        if (getView() == null) {
            return;
        }

        getView().findViewById(R.id.spinner).setVisibility(View.GONE);
        listView = (StickyListHeadersListView) getView().findViewById(R.id.list_view);
        listView.setVisibility(View.VISIBLE);

        if (sectionId == SECTION_SHOWS) {
            getActivity().findViewById(R.id.shows_section_buttons).setVisibility(View.VISIBLE);
        }
        if (sectionId == SECTION_DINING) {
            getActivity().findViewById(R.id.dining_section_buttons).setVisibility(View.VISIBLE);
        }

        // An empty category shows the no-data label. For the wishlist its text is replaced; other
        // sections keep the label text from the layout.
        if (this.categoryItems == null || this.categoryItems.size() == 0) {
            TextView noDataLabel = (TextView)getView().findViewById(R.id.no_data_label);
            noDataLabel.setVisibility(View.VISIBLE);

            if (sectionId == CategoryListFragment.SECTION_WISHLIST) {
                noDataLabel.setText("You haven't added anything to your wishlist yet");
            }
        }
        else {
            getView().findViewById(R.id.no_data_label).setVisibility(View.GONE);
        }

        adapter = new CategoryItemAdapter(getActivity(),this.categoryItems);

        if(sectionId == SECTION_NIGHTLIFE || sectionId == SECTION_DINING) {
            adapter.headersEnabled = true;
        }
        // The open maps may still be null here for sections that never fill them.
        adapter.openClosed = this.itemsOpenClosed;
        adapter.open247 = this.itemsOpen247;
        listView.setAdapter(adapter);

        // Only scroll-state changes are used. When the first visible row has moved down since the
        // last state change, the filter view and the banner collapse; moving up only records the
        // direction. Example: first visible 3 after 0 collapses both, while 1 after 3 does not.
        // mLastFirstVisibleItem is updated in either case.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                StickyListHeadersListView list = listView;
                // The id check keeps only events from the list wrapped inside
                // StickyListHeadersListView.
                if (view.getId() == list.getWrappedList().getId()) {

                    final int currentFirstVisibleItem = list.getFirstVisiblePosition();
                    if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                        mIsScrollingUp = false;
                        ((MainActivity)getActivity()).collapseFilterView(null);
                        collapseBannerView(null);
                    } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                        mIsScrollingUp = true;
                    }

                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The tabs are built after the adapter is set, and the tab views report to this fragment's
        // onTab methods.
        initFilterTabViewForSection(sectionId);
        ((MainActivity)getActivity()).resetFilterViewLayout(null);

        if (sectionId == SECTION_DINING) {
            getView().findViewById(R.id.abc_scroll_view_container).setVisibility(View.VISIBLE);
            initABCScrollView();
        }
        else {
            getView().findViewById(R.id.abc_scroll_view_container).setVisibility(View.GONE);
        }

        // The analytics event's categoryType is empty for sections without a label in
        // getSectionTypeString.
        JsonObject eventProps = new JsonObject();
        eventProps.addProperty("name", "Category List");
        eventProps.addProperty("categoryType", getSectionTypeString());
        Logger.defaultInstance().logEvent("view", eventProps);
    }

    /**
     * Rebuilds the section's filter tabs and resets the activity's filter layout, the same two
     * steps that end setUILoaded.
     */
    public void reInitFilterView() {
        initFilterTabViewForSection(sectionId);
        ((MainActivity)getActivity()).resetFilterViewLayout(null);
    }

    /**
     * Fills and shows the banner strip. The voucher list is rebuilt only while sectionVouchers is
     * null or empty, and the containers are shown or hidden by whether any vouchers remain. The
     * RecyclerView is wired only the first time, guarded by bannerRecyclerView being null, so
     * later calls only toggle visibility.
     */
    private void updateBannerSection() {

        // gather vouchers
        if (this.sectionVouchers == null || this.sectionVouchers.size() == 0) {
            // build list of vouchers for banners based on current section
            List<Voucher> tmpSectionVouchers = Voucher.getValidAndActiveBannerVouchersForSectionId(getContext(), getSectionId());

            // filter by region hidden
            CollectionUtils.filter(tmpSectionVouchers, new Predicate() {
                @Override
                public boolean evaluate(Object o) {
                    Voucher v = (Voucher)o;
                    if (v.isRegionHidden() && !v.hasBeenRegionUnlocked()) {
                        return false;
                    }
                    if (!v.isScheduledNow()) {
                        return false;
                    }
                    return true;
                }
            });

            // sort list by priority
            if (tmpSectionVouchers != null) {
                // Orders by descending banner priority, so a voucher with priority 5 comes before
                // one with 2.
                Collections.sort(tmpSectionVouchers, new Comparator<Voucher>() {
                    public int compare(Voucher v1, Voucher v2) {
                        return v1.getBannerPriority() >= v2.getBannerPriority() ? -1:1;
                    }
                });

                // stash in local list for the section, but make a copy so we can use it in the adapter
                this.sectionVouchers = new ArrayList<>(tmpSectionVouchers);
            }
        }

        if (this.sectionVouchers == null || this.sectionVouchers.size() == 0) {
            this.bannerContainer.setVisibility(View.GONE);
            this.bannerToggleContainer.setVisibility(View.GONE);
        }
        else {
            this.bannerContainer.setVisibility(View.VISIBLE);
            this.bannerToggleContainer.setVisibility(View.VISIBLE);
        }

        // display section vouchers in recyclerview
        if (this.sectionVouchers != null && this.sectionVouchers.size() > 0 && this.bannerRecyclerView == null) {
            // wire banner toggle button up
            this.bannerToggleContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    expandBannerView(null);
                }
            });

            // hardcoded paddings
            int borderPadding = Utils.DpUtils.getPixelsFromDP(10);
            int voucherPadding = Utils.DpUtils.getPixelsFromDP(10);
            // Banner width in pixels is the screen width, less 10 dp on each side and 5 dp more.
            // On a 1080-pixel screen where 10 dp is 30 pixels and 5 dp is 15, that is 1080 − 60 −
            // 15 = 1005.
            int bannerWidth = Utils.DpUtils.getScreenPixelWidth() - borderPadding * 2 - Utils.DpUtils.getPixelsFromDP(5);

            // with more than one banner, leave room to peek at the next one
            if (this.sectionVouchers.size() > 1) {
                // The compound assignment truncates the result, so 1005 becomes 753.
                bannerWidth *= 0.75;
            }

            // A voucher found in the weighted map gets a priority of 1,000,000 plus its weight, so
            // a weight of 7 gives 1,000,007. The list is then sorted again by banner priority.
            HashMap<String, Integer> bannerWeightedPriorities = ParameterManager.getInstance().getBannerWeightedPriorities();
            for(Voucher voucher : this.sectionVouchers) {
                if(bannerWeightedPriorities.containsKey(voucher.getVoucherId())) {
                    voucher.setBannerPriority(1000000 + bannerWeightedPriorities.get(voucher.getVoucherId()));
                }
            }

            this.sectionVouchers = Voucher.sortVoucherByBannerPriority(this.sectionVouchers);


            BannerRecyclerViewAdapter adapter = new BannerRecyclerViewAdapter(getContext(), this.sectionVouchers);
            // Condensed banners get a fixed width of the 10 dp border plus 110.04 dp. With 30 and
            // 330 pixels, that is 360, replacing the width computed above.
            if (shouldShowCondensedBanners()) {
                adapter.setCondensed(true);
                bannerWidth = borderPadding + (int)Utils.DpUtils.getPixelsFromDP(110.03999f);
                adapter.setVoucherPixelWidth(bannerWidth);
            }
            else {
                adapter.setVoucherPixelWidth(bannerWidth);
            }
            adapter.setListener(this);

            this.bannerRecyclerView = (RecyclerView)getView().findViewById(R.id.recycle_view);
            RecyclerView.LayoutManager bannerLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

            // The decoration receives the gap between vouchers (10 dp plus 1.5 dp), the outer
            // border padding and the voucher count.
            RecyclerView.ItemDecoration itemDecoration = new BannerRecyclerViewMargin(
                    voucherPadding + (int)Utils.DpUtils.getPixelsFromDP(1.5f),
                    borderPadding,
                    this.sectionVouchers.size());

            this.bannerRecyclerView.setLayoutManager(bannerLayoutManager);
            this.bannerRecyclerView.addItemDecoration(itemDecoration);
            this.bannerRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Decides whether banners use the condensed layout. A style is looked up by section name only
     * for attractions, dining, museums, nightlife and shows. With no style or an empty one, more
     * than three vouchers means condensed: 4 gives true, 3 gives false. The style "condensed"
     * forces it, and any other style keeps full banners. Hotels and the wishlist always fall back
     * to the count rule, and sectionVouchers must be non-null here.
     */
    private boolean shouldShowCondensedBanners() {

        boolean condensedBanner = false;
        String bannerStyle = null;
        if (this.sectionId == CategoryListFragment.SECTION_ATTRACTIONS) {
            bannerStyle = ParameterManager.getInstance().getBannerStyle("attractions");
        }
        else if (this.sectionId == CategoryListFragment.SECTION_DINING) {
            bannerStyle = ParameterManager.getInstance().getBannerStyle("dining");
        }
        else if (this.sectionId == CategoryListFragment.SECTION_MUSEUMS) {
            bannerStyle = ParameterManager.getInstance().getBannerStyle("museums");
        }
        else if (this.sectionId == CategoryListFragment.SECTION_NIGHTLIFE) {
            bannerStyle = ParameterManager.getInstance().getBannerStyle("nightlife");
        }
        else if (this.sectionId == CategoryListFragment.SECTION_SHOWS) {
            bannerStyle = ParameterManager.getInstance().getBannerStyle("shows");
        }

        if (bannerStyle == null || bannerStyle.equals("")) {

            if (this.sectionVouchers.size() > 3) {
                condensedBanner = true;
            }
        }
        else if (bannerStyle.equals("condensed")) {
            condensedBanner = true;
        }
        return condensedBanner;
    }

    /**
     * The single-select callbacks from both tab types route to onTabSelect with this section's id.
     * The multi-select callbacks pass an empty name. Only dining and nightlife react to an empty
     * name, because they read the tab views' state directly.
     */
    @Override
    public void onTabSelect(String tabName, FilterTabView tabView) {
        onTabSelect(tabName, this.sectionId);
    }

    @Override
    public void onTabsSelect(Set<String> tabNames, FilterTabView tabView) {
        // no multiple selections need to be parsed
        onTabSelect("", this.sectionId);

    }

    @Override
    public void onTabNoTitleSelect(String tabName, FilterTabViewNoTitle tabView) {
        onTabSelect(tabName, this.sectionId);

    }

    @Override
    public void onTabsNoTitleSelect(Set<String> tabNames, FilterTabViewNoTitle tabView) {
        // no multiple selections need to be parsed
        onTabSelect("", this.sectionId);

    }

    /**
     * Both overloads handle a distance sort picked without location permission by opening the
     * permission screen.
     */
    public void onTabSelectedDistanceWithoutPermission(FilterTabView tabView) {
        // send user to enable location permission
        UserManager2.showPermissionLocationActivity(getActivity());
    }

    public void onTabSelectedDistanceWithoutPermission(FilterTabViewNoTitle tabView) {
        // send user to enable location permission
        UserManager2.showPermissionLocationActivity(getActivity());
    }

    /**
     * Returns a new list of the items in one region, matched by location id: strip 682, off strip
     * 667, downtown 668, while ALL_FILTER copies everything. The order of categoryItems is kept.
     * An empty categoryItems or an unknown code gives an empty list.
     */
    public List<CategoryItem> filterList(int filterBy) {
        List<CategoryItem> result = new ArrayList<CategoryItem>();

        if (this.categoryItems.size() > 0) {

            switch (filterBy) {
                case ALL_FILTER:
                    result.addAll(this.categoryItems);
                    break;
                case STRIP_FILTER:
                    for (CategoryItem item : categoryItems) {
                        if (item.getLocationId() == 682) {
                            result.add(item);
                        }
                    }

                    break;
                case OFF_STRIP_FILTER:
                    for (CategoryItem item : categoryItems) {
                        if (item.getLocationId() == 667) {
                            result.add(item);
                        }
                    }

                    break;
                case DOWNTOWN_FILTER:
                    for (CategoryItem item : categoryItems) {
                        if (item.getLocationId() == 668) {
                            result.add(item);
                        }
                    }

                    break;
            }
        }
        return result;
    }

    /**
     * Returns a sorted copy, leaving listToSort and categoryItems in their own order. A null list
     * sorts categoryItems instead, which is what hotels get when a sort is picked before any
     * region filter has run. The name sort ignores case.
     */
    public List<CategoryItem> sortList(List<CategoryItem> listToSort, int sortBy) {


        List<CategoryItem> categoryItemList = new ArrayList<CategoryItem>();
        if (listToSort != null) {
            categoryItemList.addAll(listToSort);
        }
        else {
            categoryItemList.addAll(this.categoryItems);
        }

        if (categoryItemList.size() > 0) {

            switch (sortBy) {
                case NAME_SORT:
                    Collections.sort(categoryItemList, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            return i1.getName().compareToIgnoreCase(i2.getName());
                        }
                    });
                    break;
                case RATING_SORT:
                    // Higher star rating first; equal ratings fall back to name order. So 4 stars
                    // comes before 3, and two 4-star hotels appear by name.
                    Collections.sort(categoryItemList, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            int comparison = i1.getName().compareToIgnoreCase(i2.getName());
                            if (i1.getStarRating() > i2.getStarRating()) {
                                comparison = -1;
                            }
                            else if (i1.getStarRating() < i2.getStarRating()) {
                                comparison = 1;
                            }
                            return comparison;
                        }
                    });
                    break;
                case PRICE_SORT:
                    // Each price is the minimum price of the item's best coupon. Prices of 89 and
                    // 120 put 89 first, while 0 against 120 puts 120 first.
                    Collections.sort(categoryItemList, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            int comparison = i1.getName().compareToIgnoreCase(i2.getName());
                            Coupon coupon = i1.getBestCoupon();
                            int i1Price = 0;
                            if (coupon != null) {
                                i1Price = i1.getBestCoupon().getMinPrice();
                            }
                            coupon = i2.getBestCoupon();
                            int i2Price = 0;
                            if (coupon != null) {
                                i2Price = i2.getBestCoupon().getMinPrice();
                            }
                            // A price of 0 means no best coupon. Unpriced items sort last, by name
                            // among themselves.
                            if (i1Price == 0 || i2Price == 0) {
                                if (i1Price != i2Price) {
                                    comparison = (i1Price == 0) ? 1 : -1;
                                }
                            }
                            else if (i1Price < i2Price) {
                                comparison = -1;
                            }
                            else if (i1Price > i2Price) {
                                comparison = 1;
                            }
                           return comparison;
                        }
                    });
                    break;
                case DISTANCE_SORT:
                    Collections.sort(categoryItemList, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            // The name comparison is only a starting value: every branch below
                            // replaces it, so it never decides the distance order.
                            int comparison = i1.getName().compareToIgnoreCase(i2.getName());

                            String dist1 = Utils.getDistance(i1);
                            String dist2 = Utils.getDistance(i2);
                            if (dist1.isEmpty()) {
                                comparison = 1;
                            }
                            else if (dist2.isEmpty()) {
                                comparison = -1;
                            }
                            else {
                                // Distances are compared in metres from the last location, nearest
                                // first. Items with an empty distance sort last.
                                LocManager2.Loc here = LocManager2.getLastLocation();
                                comparison = Float.compare(LocManager2.distanceInMetersBetween(here.getLatitude(), here.getLongitude(), i1.getLatitude(), i1.getLongitude()),
                                        LocManager2.distanceInMetersBetween(here.getLatitude(), here.getLongitude(), i2.getLatitude(), i2.getLongitude()));
                            }
                            return comparison;
                        }
                    });
                    break;
            }
        }

        return categoryItemList;
    }

    /**
     * Builds the name-sorted shows list. For All Shows it sorts every show through
     * Show.sortListAlphabetically and adds venues and best offers. For Special Offers it takes the
     * cached shows list and keeps shows with an offer at or above the promotion threshold, or all
     * of them when there is no threshold. It sorts them by name and remembers "Show Name" as the
     * special-offers sort. Either way categoryItems is replaced and the adapter refreshed, so the
     * adapter must exist.
     */
    private void showListByName() {

        if (currentSelectedShowSection.equals("AllShows")) {
            List<CategoryItem> allItems = CategoryItem.getAllWithType(getContext(), Show.class);
            List<CategoryItem> allAvailableItems = new ArrayList<CategoryItem>();

            // Copies the loaded shows into a new list before it goes to the sort.
            for (CategoryItem i : allItems) {
                allAvailableItems.add(i);
            }
            List<CategoryItem> sortedList = Show.sortListAlphabetically(allAvailableItems);
            this.categoryItems = Show.populateItemsWithVenuesAndBestOffers(getContext(),sortedList);
            adapter.refreshList(this.categoryItems);
        }
        else {
            this.currentShowSpecialOfferSectionSort = "Show Name";

            List<CategoryItem> allItems = Show.getCachedItemsForList(getContext());
            List<CategoryItem> allAvailableItems = new ArrayList<CategoryItem>();

            for (CategoryItem i : allItems) {

                Integer minPromotionLevelForShowSelection = ParameterManager.getInstance().getMinCouponPromotionLevelForShowSectionFeatured();
                if(minPromotionLevelForShowSelection == null) {
                    allAvailableItems.add(i);
                }
                else {
                    if(getOfferCountAbovePromotionLevel(i, minPromotionLevelForShowSelection) > 0) {
                        allAvailableItems.add(i);
                    }
                }
            }
            List<CategoryItem> sortedList = Show.sortListAlphabetically(allAvailableItems);

            this.categoryItems = sortedList;
            adapter.refreshList(this.categoryItems);
        }
    }

    /**
     * Works like showListByName but orders through Show.sortListByDefault and remembers "Default"
     * for special offers. Only the All Shows branch adds venues and best offers.
     */
    private void showDefaultList() {
        if (currentSelectedShowSection.equals("AllShows")) {
            List<CategoryItem> allItems = CategoryItem.getAllWithType(getContext(), Show.class);
            List<CategoryItem> allAvailableItems = new ArrayList<CategoryItem>();

            for (CategoryItem i : allItems) {
                allAvailableItems.add(i);
            }
            List<CategoryItem> sortedList = Show.sortListByDefault(getContext(), allAvailableItems);
            this.categoryItems = Show.populateItemsWithVenuesAndBestOffers(getContext(),sortedList);

            adapter.refreshList(this.categoryItems);

        }
        else {
            this.currentShowSpecialOfferSectionSort = "Default";

            List<CategoryItem> allItems = Show.getCachedItemsForList(getContext());
            List<CategoryItem> allAvailableItems = new ArrayList<CategoryItem>();

            for (CategoryItem i : allItems) {
                Integer minPromotionLevelForShowSelection = ParameterManager.getInstance().getMinCouponPromotionLevelForShowSectionFeatured();
                if(minPromotionLevelForShowSelection == null) {
                    allAvailableItems.add(i);
                }
                else {
                    if(getOfferCountAbovePromotionLevel(i, minPromotionLevelForShowSelection) > 0) {
                        allAvailableItems.add(i);
                    }
                }
            }
            List<CategoryItem> sortedList = Show.sortListByDefault(getContext(), allAvailableItems);
            this.categoryItems = sortedList;
            adapter.refreshList(this.categoryItems);
        }
    }

    /**
     * Counts the coupons whose promotion level is at least the minimum, then adds every voucher
     * whatever its level. With coupon levels 1, 3 and 5, a minimum of 3 and one voucher, the count
     * is 2 + 1 = 3. The coupon list must be non-null, while a null voucher list counts as zero.
     */
    private int getOfferCountAbovePromotionLevel(CategoryItem categoryItem, int minPromotionLevel) {
        int offerCount = 0;
        List<Coupon> coupons = categoryItem.getCoupons(getContext());
        List<Coupon> couponsAbovePromotionLevel = new ArrayList<Coupon>();
        for(Coupon coupon : coupons) {
            if(coupon.getPromotionLevel() >= minPromotionLevel) {
                couponsAbovePromotionLevel.add(coupon);
            }
        }
        List<Voucher> vouchers = categoryItem.getVouchers(getContext());
        if (couponsAbovePromotionLevel.size() > 0) {
            offerCount += couponsAbovePromotionLevel.size();
        }
        if (vouchers != null && vouchers.size() > 0) {
            offerCount += vouchers.size();
        }
        return offerCount;
    }

    /**
     * Keeps the items whose isFree is true, in categoryItems order. The attractions "Free" tab
     * uses this.
     */
    public List<CategoryItem> filterListFree() {
        List<CategoryItem> categoryItemList = new ArrayList<CategoryItem>();
        for (CategoryItem i : this.categoryItems) {
            if (i.isFree()) {
                categoryItemList.add(i);
            }
        }
        return categoryItemList;
    }

    /**
     * Replaces categoryItems with a copy of the given restaurants and quick bites and prepares the
     * dining state. A name sort followed by a venue sort works because Collections.sort is stable:
     * items end up grouped by venue, with names in order inside each group, and items without a
     * venue group under "Strip". Every item must be a Restaurant or a QuickBite, because of the
     * venue casts. The open maps and itemsByLetters are rebuilt from scratch.
     */
    private void initCategoryItemsForDining(List<CategoryItem> items) {
        this.categoryItems = new ArrayList<CategoryItem>();
        this.categoryItems.addAll(items);

        // set venues for resturants and sort by name
        Restaurant.setVenues(getContext(), this.categoryItems);
        Collections.sort(this.categoryItems, new Comparator<CategoryItem>() {
            public int compare(CategoryItem i1, CategoryItem i2) {
                return i1.getName().compareToIgnoreCase(i2.getName());
            }
        });
        // then sort by venue
        Collections.sort(this.categoryItems, new Comparator<CategoryItem>() {
            public int compare(CategoryItem i1, CategoryItem i2) {
                Hotel v1 = (Hotel)(i1.isRestaurant() ? ((Restaurant)i1).getVenue() : ((QuickBite)i1).getVenue());
                Hotel v2 = (Hotel)(i2.isRestaurant() ? ((Restaurant)i2).getVenue() : ((QuickBite)i2).getVenue());
                String name1 = (v1 != null ? v1.getName() : "Strip");
                String name2 = (v2 != null ? v2.getName() : "Strip");
                return name1.compareToIgnoreCase(name2);
            }
        });

        itemsByLetters = new HashMap<String, Integer>();
        itemsOpenClosed = new HashMap<Integer, Boolean>();
        itemsOpen247 = new HashMap<Integer, Boolean>();

        // Stores each row's open state by category id, and checks the 24/7 state only when the
        // item is open. itemsByLetters records the first row of each new venue initial, with no
        // venue counting as "S". Venues Aria, Aria, Bellagio give A→0 and B→2.
        String lastLetter = "";
        for (int i=0; i < this.categoryItems.size(); i++) {

            CategoryItem categoryItem = this.categoryItems.get(i);
            boolean openClosed = isOpen(categoryItem);
            boolean open247 = false;
            if (openClosed) {
                open247 = isOpen247(categoryItem);
            }
            itemsOpenClosed.put(categoryItem.getCategoryId(), openClosed);
            itemsOpen247.put(categoryItem.getCategoryId(), open247);

            Hotel v1 = (Hotel)(categoryItem.isRestaurant() ? ((Restaurant)categoryItem).getVenue() : ((QuickBite)categoryItem).getVenue());
            String name = (v1 != null ? v1.getName().substring(0, 1).toUpperCase() : "S");
            if (!name.equals(lastLetter)) {
                itemsByLetters.put(name, i);
                lastLetter = name;
            }
        }
    }

    /**
     * Applies the dining tabs to categoryItems and shows the result. Tab 2 then picks the order,
     * the sidebar is rebuilt from filteredCategoryItems, and the adapter is refreshed. The adapter
     * and the three dining tab views must already exist.
     */
    private void filterDining() {

        this.filteredCategoryItems = new ArrayList<CategoryItem>();

        for (CategoryItem i : this.categoryItems) {
            boolean matchesTab1 = true;
            boolean matchesTab3 = true;

            // Closed items are dropped when tab 1 is anything other than All or empty. The map
            // lookup needs an entry for each item's id, which initCategoryItemsForDining provides.
            if (diningTab1.getCurrentTab() != null && !diningTab1.getCurrentTab().equals("All") && !diningTab1.getCurrentTab().equals("") &&
                    !this.itemsOpenClosed.get(i.getCategoryId())) {
                matchesTab1 = false;
            }

            // A null tab-3 selection means no cuisine filter. Otherwise an item passes when a
            // selected tab is "All" or equals one of its cuisines.
            if (diningTab3.getCurrentTabs() != null) {
                matchesTab3 = false;
                List<String> cuisineTypes = i.getCuisines();
                for (String cuisine : cuisineTypes) {
                    for (String tab : diningTab3.getCurrentTabs()) {
                        if (tab.equals("All") || tab.equals(cuisine)) {
                            matchesTab3 = true;
                            break;
                        }
                    }

                    if (matchesTab3) {
                        break;
                    }
                }

                // catch for quickbites:
                if (i.isQuickBite() && diningTab3.getCurrentTabs().contains("Quickbites")) {
                    matchesTab3 = true;
                }
            }

            if (matchesTab1 && matchesTab3) {
                this.filteredCategoryItems.add(i);
            }
        }

        // The Resort sort, or no choice yet, keeps the venue grouping; any other choice sorts by
        // distance.
        if (diningTab2.getCurrentTab().equals("Resort") || diningTab2.getCurrentTab().equals("")) {
            // Name first, then venue: the stable second sort keeps name order within each venue
            // group.
            Collections.sort(this.filteredCategoryItems, new Comparator<CategoryItem>() {
                public int compare(CategoryItem i1, CategoryItem i2) {
                    return i1.getName().compareToIgnoreCase(i2.getName());
                }
            });

            Collections.sort(this.filteredCategoryItems, new Comparator<CategoryItem>() {
                public int compare(CategoryItem i1, CategoryItem i2) {
                    Hotel v1 = (Hotel)(i1.isRestaurant() ? ((Restaurant)i1).getVenue() : ((QuickBite)i1).getVenue());
                    Hotel v2 = (Hotel)(i2.isRestaurant() ? ((Restaurant)i2).getVenue() : ((QuickBite)i2).getVenue());
                    String name1 = (v1 != null ? v1.getName() : "Strip");
                    String name2 = (v2 != null ? v2.getName() : "Strip");
                    return name1.compareToIgnoreCase(name2);
                }
            });
        }
        else {
            Collections.sort(this.filteredCategoryItems, new Comparator<CategoryItem>() {
                public int compare(CategoryItem i1, CategoryItem i2) {
                    int comparison = i1.getName().compareToIgnoreCase(i2.getName());
                    String dist1 = Utils.getDistance(i1);
                    String dist2 = Utils.getDistance(i2);
                    if (dist1.isEmpty()) {
                        comparison = 1;
                    }
                    else if (dist2.isEmpty()) {
                        comparison = -1;
                    }
                    else {
                        LocManager2.Loc here = LocManager2.getLastLocation();
                        comparison = Float.compare(LocManager2.distanceInMetersBetween(here.getLatitude(), here.getLongitude(), i1.getLatitude(), i1.getLongitude()),
                                LocManager2.distanceInMetersBetween(here.getLatitude(), here.getLongitude(), i2.getLatitude(), i2.getLongitude()));
                    }
                    return comparison;
                }
            });
        }

        // The sidebar is rebuilt before the refresh, so its letter indexes match the rows now
        // shown.
        initABCScrollView();
        adapter.refreshList(this.filteredCategoryItems);

    }

    /**
     * Applies the nightlife tabs to categoryItems, every one of which must be a Club because of
     * the cast. Tab 1 keeps items whose type string equals the chosen Bars, Poolclubs or
     * Nightclubs. Tab 2 keeps clubs whose venue has the region's location id (Strip 682, Off-Strip
     * 667, Downtown 668). An unknown name on either tab drops every item. Tab 3 then picks the
     * order, and a new adapter is set on the list.
     */
    private void filterNightlife() {
        this.filteredCategoryItems = new ArrayList<CategoryItem>();

        for (CategoryItem i : this.categoryItems) {
            boolean matchesTab1 = true;
            boolean matchesTab2 = true;

            if ((!nightlifeTab1.getCurrentTab().equals("All")) && (!nightlifeTab1.getCurrentTab().equals("")) && (nightlifeTab1.getCurrentTab() != null) ) {

                if (nightlifeTab1.getCurrentTab().equals("Bars")) {
                    if (!i.getItemType().equals("Bars")) {
                        matchesTab1 = false;
                    }
                }
                else if (nightlifeTab1.getCurrentTab().equals("Poolclubs")) {
                    if (!i.getItemType().equals("Poolclubs")) {
                        matchesTab1 = false;
                    }
                }
                else if (nightlifeTab1.getCurrentTab().equals("Nightclubs")) {
                    if (!i.getItemType().equals("Nightclubs")) {
                        matchesTab1 = false;
                    }
                }
                else {
                    matchesTab1 = false;
                }
            }

            Club club = (Club)i;
            // All, empty or no region lets every club through. A named region compares the venue's
            // location id, and a club without a venue fails.
            if ((nightlifeTab2.getCurrentTab().equals("All")) || nightlifeTab2.getCurrentTab().equals("") || (nightlifeTab2.getCurrentTab() == null)) {
                // Nothing. Passes.
            }
            else if (nightlifeTab2.getCurrentTab().equals("Strip")) {
                if ((club.getVenue() != null) && (club.getVenue().getLocationId() == 682)) {
                    // Passes
                }
                else {
                    matchesTab2 = false;
                }
            }
            else if (nightlifeTab2.getCurrentTab().equals("Off-Strip")) {
                if ((club.getVenue() != null) && (club.getVenue().getLocationId() == 667)) {
                    // Passes
                }
                else {
                    matchesTab2 = false;
                }
            }
            else if (nightlifeTab2.getCurrentTab().equals("Downtown")) {
                if ((club.getVenue() != null) && (club.getVenue().getLocationId() == 668)) {
                    // Passes
                }
                else {
                    matchesTab2 = false;
                }
            }
            else {
                matchesTab2 = false;
            }

            if (matchesTab1 && matchesTab2) {
                this.filteredCategoryItems.add(i);
            }
        }

        // The Location sort, and no sort chosen yet, give name order and then a stable venue sort;
        // clubs without a venue are grouped under "Strip".
        if (nightlifeTab3.getCurrentTab().equals("Location") || nightlifeTab3.getCurrentTab().equals("")) {
            // On sort by Location, show in sections
            adapter.headersEnabled = true;

            Collections.sort(this.filteredCategoryItems, new Comparator<CategoryItem>() {
                public int compare(CategoryItem i1, CategoryItem i2) {
                    return i1.getName().compareToIgnoreCase(i2.getName());
                }
            });

            Collections.sort(this.filteredCategoryItems, new Comparator<CategoryItem>() {
                public int compare(CategoryItem i1, CategoryItem i2) {
                    Hotel v1 = ((Club)i1).getVenue();
                    Hotel v2 = ((Club)i2).getVenue();
                    String name1 = (v1 != null ? v1.getName() : "Strip");
                    String name2 = (v2 != null ? v2.getName() : "Strip");
                    return name1.compareToIgnoreCase(name2);
                }
            });
        }
        else if (nightlifeTab3.getCurrentTab().equals("Name")) {
            adapter.headersEnabled = false;
            Collections.sort(this.filteredCategoryItems, new Comparator<CategoryItem>() {
                public int compare(CategoryItem i1, CategoryItem i2) {
                    return i1.getName().compareToIgnoreCase(i2.getName());
                }
            });
        }
        else {
            adapter.headersEnabled = true;
            Collections.sort(this.filteredCategoryItems, new Comparator<CategoryItem>() {
                public int compare(CategoryItem i1, CategoryItem i2) {
                    int comparison = i1.getName().compareToIgnoreCase(i2.getName());
                    String dist1 = Utils.getDistance(i1);
                    String dist2 = Utils.getDistance(i2);
                    if (dist1.isEmpty()) {
                        comparison = 1;
                    }
                    else if (dist2.isEmpty()) {
                        comparison = -1;
                    }
                    else {
                        LocManager2.Loc here = LocManager2.getLastLocation();
                        comparison = Float.compare(LocManager2.distanceInMetersBetween(here.getLatitude(), here.getLongitude(), i1.getLatitude(), i1.getLongitude()),
                                LocManager2.distanceInMetersBetween(here.getLatitude(), here.getLongitude(), i2.getLatitude(), i2.getLongitude()));
                    }
                    return comparison;
                }
            });
        }
        // A new adapter is built over the filtered list, with headers off only for the Name sort,
        // and receives the open maps as they stand.
        adapter = new CategoryItemAdapter(getActivity(), this.filteredCategoryItems);
        if (nightlifeTab3.getCurrentTab().equals("Name")) {
            adapter.headersEnabled = false;
        }
        else {
            adapter.headersEnabled = true;
        }
        adapter.openClosed = this.itemsOpenClosed;
        adapter.open247 = this.itemsOpen247;
        listView.setAdapter(adapter);
    }

    /**
     * Builds categoryItems for the section on a single-thread executor, then posts back through a
     * Handler. Hotels keep only the visible cached hotels, shows take the cached list, and dining
     * goes through initCategoryItemsForDining. Most other sections append their loaded items and
     * sort by name, with nightlife also grouped by venue. The wishlist loads items by saved id and
     * prepares best coupons, venues and opening states for each type.
     */
    private void initListViewForSection(final int sectionId) {

        // new Handler() binds to the looper of the thread calling this method, so the runnable
        // posted at the end runs on that thread.
        final Handler handler = new Handler();
        Executors.newSingleThreadExecutor().execute(new Runnable() {

            // Filled by the switch below for sections that load by type or by id. It stays null
            // for hotels and shows, which read cached lists instead.
            List<CategoryItem> otherList = null;

            @Override
            public void run() {
                // need to set the other list for sections with dedicated pages
                switch (sectionId) {
                    case SECTION_ATTRACTIONS:
                        this.otherList = CategoryItem.getAllWithType(getActivity(), Attraction.class);
                        break;
                    case SECTION_DINING:
                        this.otherList = CategoryItem.getAllWithType(getActivity(), Restaurant.class);
                        this.otherList.addAll(CategoryItem.getAllWithType(getActivity(), QuickBite.class));
                        break;
                    case SECTION_MUSEUMS:
                        this.otherList = CategoryItem.getAllWithType(getActivity(), Museum.class);
                        break;
                    case SECTION_NIGHTLIFE:
                        this.otherList = CategoryItem.getAllWithType(getActivity(), Club.class);
                        break;
                    case SECTION_WISHLIST:
                        // Each wishlist entry goes through Integer.parseInt, so each must be a
                        // decimal integer string, or a NumberFormatException is thrown on this
                        // worker thread.
                        Set<String> wishlistIds = UserManager2.getUserWishlist();
                        List<Integer> catIds = new ArrayList<Integer>();
                        Iterator<String> iter = wishlistIds.iterator();
                        while (iter.hasNext()) {
                            String wishlistItem = iter.next();
                            catIds.add(Integer.parseInt(wishlistItem));
                        }
                        this.otherList = CategoryItem.getForIds(getActivity(), catIds);
                        break;
                    case SECTION_BOWLING:
                        this.otherList = CategoryItem.getAllWithType(getActivity(), Bowling.class);
                        break;
                    case SECTION_MOVIETHEATERS:
                        this.otherList = CategoryItem.getAllWithType(getActivity(), MovieTheater.class);
                        break;
                    case SECTION_SHOPPING:
                        this.otherList = CategoryItem.getAllWithType(getActivity(), Shopping.class);
                        break;
                }

                if (sectionId == SECTION_HOTELS) {
                    // get all hotels and remove those not visible
                    List<CategoryItem> allHotels = Hotel.getCachedItemsForList(getContext());
                    List<CategoryItem> visibleHotels = new ArrayList<>();
                    for(CategoryItem hotel : allHotels) {
                        if(hotel.isVisible()) {
                            visibleHotels.add(hotel);
                        }
                    }
                    // Hotels, shows and dining replace the list object. The other listed sections
                    // append to the list already held.
                    categoryItems = visibleHotels;
                }
                else if (sectionId == SECTION_SHOWS) {
                    // get all shows from cache
                    categoryItems = Show.getCachedItemsForList(getContext());
                }
                else if (sectionId == SECTION_ATTRACTIONS) {

                    categoryItems.addAll(this.otherList);

                    // set the venues for attractions, and sort by name
                    Attraction.setVenues(getContext(), categoryItems);
                    Collections.sort(categoryItems, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            return i1.getName().compareToIgnoreCase(i2.getName());
                        }
                    });

                }
                else if (sectionId == SECTION_BOWLING) {

                    categoryItems.addAll(this.otherList);

                    // set the venues for bowling, and sort by name
                    Bowling.setVenues(getContext(), categoryItems);
                    Collections.sort(categoryItems, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            return i1.getName().compareToIgnoreCase(i2.getName());
                        }
                    });

                }
                else if (sectionId == SECTION_MOVIETHEATERS) {

                    categoryItems.addAll(this.otherList);

                    // set the venues for movietheaters, and sort by name
                    MovieTheater.setVenues(getContext(), categoryItems);
                    Collections.sort(categoryItems, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            return i1.getName().compareToIgnoreCase(i2.getName());
                        }
                    });

                }
                else if (sectionId == SECTION_SHOPPING) {

                    categoryItems.addAll(this.otherList);

                    // no venue for shopping, so sort by name
                    Collections.sort(categoryItems, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            return i1.getName().compareToIgnoreCase(i2.getName());
                        }
                    });

                }
                else if (sectionId == SECTION_NIGHTLIFE) {
                    categoryItems.addAll(this.otherList);

                    // set the venues for nightlife, and sort by name
                    Club.setVenues(getContext(), categoryItems);
                    Collections.sort(categoryItems, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            return i1.getName().compareToIgnoreCase(i2.getName());
                        }
                    });
                    // then sort by venue
                    Collections.sort(categoryItems, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            Hotel v1 = ((Club)i1).getVenue();
                            Hotel v2 = ((Club)i2).getVenue();
                            String name1 = (v1 != null ? v1.getName() : "Strip");
                            String name2 = (v2 != null ? v2.getName() : "Strip");
                            return name1.compareToIgnoreCase(name2);
                        }
                    });
                }
                else if (sectionId == SECTION_MUSEUMS) {
                    categoryItems.addAll(this.otherList);

                    // no venue for museums, so just sort by name
                    Collections.sort(categoryItems, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            return i1.getName().compareToIgnoreCase(i2.getName());
                        }
                    });
                }
                else if (sectionId == SECTION_DINING) {
                    initCategoryItemsForDining(this.otherList);
                }
                else if (sectionId == SECTION_WISHLIST) {

                    if (this.otherList != null) {
                        categoryItems.addAll(this.otherList);
                    }

                    // sort by name
                    Collections.sort(categoryItems, new Comparator<CategoryItem>() {
                        public int compare(CategoryItem i1, CategoryItem i2) {
                            return i1.getName().compareToIgnoreCase(i2.getName());
                        }
                    });

                    // For the wishlist, the open maps cover only restaurants; other item types get
                    // no entry.
                    itemsOpenClosed = new HashMap<Integer, Boolean>();
                    itemsOpen247 = new HashMap<Integer, Boolean>();

                    for (CategoryItem categoryItem : categoryItems) {
                        // Hotels and shows get a best coupon when they have coupons. Attractions,
                        // clubs and restaurants get their venue, and museums need nothing.
                        // Restaurants also get their open and 24/7 states.
                        if (categoryItem instanceof Hotel) {
                            // set the best coupon for wishlisted Hotels
                            List<Coupon> allCoupons = categoryItem.getCoupons(getContext());
                            if (allCoupons != null && allCoupons.size() > 0) {
                                categoryItem.setBestCoupon(CategoryItem.getBestCoupon(allCoupons));
                            }
                        }
                        else if (categoryItem instanceof Show) {
                            // set the best coupon for wishlisted Shows
                            List<Coupon> allCoupons = categoryItem.getCoupons(getContext());
                            categoryItem.getVouchers(getContext());
                            if (allCoupons != null && allCoupons.size() > 0) {
                                categoryItem.setBestCoupon(CategoryItem.getBestCoupon(allCoupons));
                            }

                        }
                        else if (categoryItem instanceof Attraction) {
                            Attraction.setVenue(getContext(), categoryItem);
                        }
                        else if (categoryItem instanceof Club) {
                            Club.setVenue(getContext(), categoryItem);
                        }
                        else if (categoryItem instanceof Museum) {
                            // nothing
                        }
                        else if (categoryItem instanceof Restaurant) {

                            Restaurant.setVenue(getContext(), categoryItem);

                            boolean openClosed = isOpen(categoryItem);
                            boolean open247 = false;
                            if (openClosed) {
                                open247 = isOpen247(categoryItem);
                            }
                            itemsOpenClosed.put(categoryItem.getCategoryId(), openClosed);
                            itemsOpen247.put(categoryItem.getCategoryId(), open247);
                        }
                    }
                }

                // set the data to loaded, then make sure the ui animation has stopped
                isDataLoaded = true;

                // The flag is set before this post, so setUILoaded sees the data as loaded whether
                // it is called from here or from onAnimationEnded.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // While the entry animation is still running, nothing happens here, and
                        // onAnimationEnded calls setUILoaded later.
                        if (!isAnimating()) {
                            setUILoaded();
                        }
                    }
                });
            }
        });


    }

    /**
     * Rebuilds the activity's filter tabs for the section. Each call starts with the default
     * container shown, the dining and nightlife containers hidden, and 6 dp of vertical padding.
     * The switch then fills the tabs: hotels get region and sort, shows get a sort tab with only 5
     * dp of top padding, and attractions get a price tab. Dining gets three untitled tabs and
     * nightlife three titled ones. Museums show both default tabs without filling them, and any
     * other section hides both.
     */
    private void initFilterTabViewForSection(int sectionIdLoad) {

        getActivity().findViewById(R.id.filter_default_container).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.filter_dining_container).setVisibility(View.GONE);
        getActivity().findViewById(R.id.filter_nightlife_container).setVisibility(View.GONE);

        int verticalPadding = Utils.DpUtils.getPixelsFromDP(6);
        getActivity().findViewById(R.id.filter_tab_views_layout).setPadding(0, verticalPadding, 0, verticalPadding);

        switch (sectionIdLoad) {
            case SECTION_HOTELS:
                MainActivity.clearFilterTab(getActivity(), 1);
                MainActivity.clearFilterTab(getActivity(), 2);
                MainActivity.showFilterTab(getActivity(), 1);
                MainActivity.showFilterTab(getActivity(), 2);
                List<String> regions = new ArrayList<String>();
                regions.add("All");
                regions.add("Strip");
                regions.add("Off Strip");
                regions.add("Downtown");
                MainActivity.initFilterTab("Region", regions, false, this, 1, "All");
                List<String> sort = new ArrayList<String>();
                sort.add("Hotel Name");
                sort.add("Star Ranking");
                sort.add("Price");
                sort.add("Distance");
                MainActivity.initFilterTab("Sort By", sort, false, this, 2, "Hotel Name");
                break;
            case SECTION_SHOWS:
                getActivity().findViewById(R.id.filter_tab_views_layout).setPadding(0, Utils.DpUtils.getPixelsFromDP(5), 0, 0);

                MainActivity.clearFilterTab(getActivity(), 1);
                MainActivity.clearFilterTab(getActivity(), 2);
                MainActivity.showFilterTab(getActivity(), 1);
                MainActivity.hideFilterTab(getActivity(), 2);
                List<String> showSortTypeList = new ArrayList<String>();
                showSortTypeList.add("Default");
                showSortTypeList.add("Show Name");
                MainActivity.initFilterTab("Sort By", showSortTypeList, false, this, 1, "Default");
                break;
            case SECTION_ATTRACTIONS:
                MainActivity.clearFilterTab(getActivity(), 1);
                MainActivity.clearFilterTab(getActivity(), 2);
                MainActivity.showFilterTab(getActivity(), 1);
                MainActivity.hideFilterTab(getActivity(), 2);
                List<String> priceTypeList = new ArrayList<String>();
                priceTypeList.add("All");
                priceTypeList.add("Free");
                MainActivity.initFilterTab("Price", priceTypeList, false, this, 1, "All");
                break;
            case SECTION_MUSEUMS:
                MainActivity.clearFilterTab(getActivity(), 1);
                MainActivity.clearFilterTab(getActivity(), 2);
                MainActivity.showFilterTab(getActivity(), 1);
                MainActivity.showFilterTab(getActivity(), 2);
                break;
            case SECTION_DINING:
                getActivity().findViewById(R.id.filter_default_container).setVisibility(View.GONE);
                getActivity().findViewById(R.id.filter_dining_container).setVisibility(View.VISIBLE);

                List<String> diningTabCuisineList = new ArrayList<String>();
                diningTabCuisineList.add("All");
                diningTabCuisineList.add("American");
                diningTabCuisineList.add("Asian");
                diningTabCuisineList.add("British");
                diningTabCuisineList.add("Buffet");
                diningTabCuisineList.add("Cafe");
                diningTabCuisineList.add("Chinese");
                diningTabCuisineList.add("Desserts");
                diningTabCuisineList.add("French");
                diningTabCuisineList.add("Indian");
                diningTabCuisineList.add("Italian");
                diningTabCuisineList.add("Japanese");
                diningTabCuisineList.add("Mediterranean");
                diningTabCuisineList.add("Mexican");
                diningTabCuisineList.add("Pizza");
                diningTabCuisineList.add("Quickbites");
                diningTabCuisineList.add("Seafood");
                diningTabCuisineList.add("Spanish");
                diningTabCuisineList.add("Steak");
                diningTabCuisineList.add("Sushi");
                diningTabCuisineList.add("Tapas");
                diningTabCuisineList.add("Thai");
                diningTabCuisineList.add("Variety");

                List<String> diningTabLocationList = new ArrayList<String>();
                diningTabLocationList.add("Resort");
                diningTabLocationList.add("Distance");

                List<String> diningTabOpenList = new ArrayList<String>();
                diningTabOpenList.add("All");
                diningTabOpenList.add("Open");

                MainActivity.clearFilterTabNoTitle2(getActivity(), diningTab1);
                MainActivity.clearFilterTabNoTitle2(getActivity(), diningTab2);
                MainActivity.clearFilterTabNoTitle2(getActivity(), diningTab3);
                MainActivity.showFilterTabNoTitle2(getActivity(), diningTab1);
                MainActivity.showFilterTabNoTitle2(getActivity(), diningTab2);
                MainActivity.showFilterTabNoTitle2(getActivity(), diningTab3);
                // The dining tabs are the open state (default All), the order (default Resort) and
                // the cuisine; filterDining reads the cuisine tab as a set of selections.
                MainActivity.initFilterTabNoTitle2(diningTab1, diningTabOpenList, false, this, "All", false);
                MainActivity.initFilterTabNoTitle2(diningTab2, diningTabLocationList, false, this, "Resort", false);
                MainActivity.initFilterTabNoTitle2(diningTab3, diningTabCuisineList, true, this, "All", true);
                break;
            case SECTION_NIGHTLIFE:
                getActivity().findViewById(R.id.filter_default_container).setVisibility(View.GONE);
                getActivity().findViewById(R.id.filter_nightlife_container).setVisibility(View.VISIBLE);

                List<String> nightlifeTabTypeList = new ArrayList<String>();
                nightlifeTabTypeList.add("All");
                nightlifeTabTypeList.add("Bars");
                nightlifeTabTypeList.add("Poolclubs");
                nightlifeTabTypeList.add("Nightclubs");

                List<String> nightlifeTabSortList = new ArrayList<String>();
                nightlifeTabSortList.add("Location");
                nightlifeTabSortList.add("Name");
                nightlifeTabSortList.add("Distance");

                List<String> nightlifeTabRegionList = new ArrayList<String>();
                nightlifeTabRegionList.add("All");
                nightlifeTabRegionList.add("Strip");
                nightlifeTabRegionList.add("Off-Strip");
                nightlifeTabRegionList.add("Downtown");

                MainActivity.clearFilterTab2(getActivity(), nightlifeTab1);
                MainActivity.clearFilterTab2(getActivity(), nightlifeTab2);
                MainActivity.clearFilterTab2(getActivity(), nightlifeTab3);
                MainActivity.showFilterTab2(getActivity(), nightlifeTab1);
                MainActivity.showFilterTab2(getActivity(), nightlifeTab2);
                MainActivity.showFilterTab2(getActivity(), nightlifeTab3);
                MainActivity.initFilterTab2(nightlifeTab1, "Type", nightlifeTabTypeList, false, this, "All");
                MainActivity.initFilterTab2(nightlifeTab2, "Region", nightlifeTabRegionList, false, this, "All");
                MainActivity.initFilterTab2(nightlifeTab3, "Sort By", nightlifeTabSortList, false, this, "Location");

                break;
            default:
                MainActivity.clearFilterTab(getActivity(), 1);
                MainActivity.clearFilterTab(getActivity(), 2);
                MainActivity.hideFilterTab(getActivity(), 1);
                MainActivity.hideFilterTab(getActivity(), 2);
                break;
        }
    }

    /**
     * Dispatches a tab choice by section. Attractions swap between all items and free items.
     * Dining and nightlife rerun their filters, which read the tab views themselves, and shows
     * choose the default or name list. For hotels, a region choice rebuilds filteredCategoryItems
     * and reapplies the sort in tab slot 2, while a sort choice sorts filteredCategoryItems into
     * sortedCategoryItems. Example: picking "Strip" while "Price" is in slot 2 shows the strip
     * hotels by price.
     */
    private void onTabSelect(String tabName, int sectionId) {
        switch (sectionId) {
            case SECTION_ATTRACTIONS:
                switch (tabName) {
                    case "All":
                        // all tab selected, reset to original list
                        this.filteredCategoryItems = new ArrayList<CategoryItem>(this.categoryItems);
                        adapter.refreshList(this.filteredCategoryItems);

                        break;
                    case "Free":
                        // free tab selected, reset to only free items
                        this.filteredCategoryItems = filterListFree();
                        adapter.refreshList(this.filteredCategoryItems);
                        break;
                }
                break;
            case SECTION_DINING:

                this.filterDining();
                break;
            case SECTION_HOTELS:
                switch (tabName) {
                    // filter tabs have been selected
                    case "All":
                        this.filteredCategoryItems = new ArrayList<CategoryItem>();
                        this.filteredCategoryItems.addAll(this.categoryItems);

                        // reapply the current sort
                        onTabSelect(MainActivity.getCurrentTab(2), null);
                        break;
                    case "Strip":
                        this.filteredCategoryItems = filterList(STRIP_FILTER);

                        // reapply the current sort
                        onTabSelect(MainActivity.getCurrentTab(2), null);
                        break;
                    case "Off Strip":
                        this.filteredCategoryItems = filterList(OFF_STRIP_FILTER);

                        // reapply the current sort
                        onTabSelect(MainActivity.getCurrentTab(2), null);
                        break;
                    case "Downtown":
                        this.filteredCategoryItems = filterList(DOWNTOWN_FILTER);

                        // reapply the current sort
                        onTabSelect(MainActivity.getCurrentTab(2), null);
                        break;

                    // sort tabs have been selected
                    case "Hotel Name":
                        this.sortedCategoryItems = sortList(this.filteredCategoryItems, NAME_SORT);
                        adapter.refreshList(this.sortedCategoryItems);
                        break;
                    case "Star Ranking":
                        this.sortedCategoryItems = sortList(this.filteredCategoryItems, RATING_SORT);
                        adapter.refreshList(this.sortedCategoryItems);
                        break;
                    case "Price":
                        this.sortedCategoryItems = sortList(this.filteredCategoryItems, PRICE_SORT);
                        adapter.refreshList(this.sortedCategoryItems);
                        break;
                    case "Distance":
                        this.sortedCategoryItems = sortList(this.filteredCategoryItems, DISTANCE_SORT);
                        adapter.refreshList(this.sortedCategoryItems);
                        break;
                }
                break;
            case SECTION_NIGHTLIFE:
                this.filterNightlife();
                break;
            case SECTION_SHOWS:
                switch (tabName) {
                    case "Default":
                        showDefaultList();
                        break;
                    case "Show Name":
                        showListByName();
                        break;
                }
                break;
        }
    }

    /**
     * Checks the opening hours against the time held in c, written as hours times 100 plus
     * minutes, so 9:35 pm is 2135. Each entry holds an opening and a closing time, inclusive at
     * both ends. An entry applies when its key equals Calendar's day of week (1 for Sunday to 7
     * for Saturday) or is 0. With key 0 and hours 1100 to 2300, 2135 counts as open. Null hours
     * count as closed.
     */
    private boolean isOpen(CategoryItem item) {
        int day = c.get(Calendar.DAY_OF_WEEK);
        int time = (c.get(Calendar.HOUR_OF_DAY) * 100) + c.get(Calendar.MINUTE);

        Map<Integer, List<List<Integer>>> hours = item.getOpeningHours();

        if(hours == null) {
            return false;
        }

        int dayHours;
        int timeHours;
        List<List<Integer>> localArray;
        for (Integer itemKey : hours.keySet()) {
            localArray = hours.get(itemKey);
            for (List<Integer> hoursArray : localArray) {
                dayHours = hoursArray.get(0);
                timeHours =  hoursArray.get(1);
                if (itemKey == day || itemKey == 0) {
                    if ((time >= dayHours) && (time <= timeHours)) {
                        // is open
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Counts as open around the clock only when a key-0 entry runs from 0 to 2400; a day-specific
     * 0 to 2400 entry does not count. Both callers check this only after isOpen returns true.
     */
    private boolean isOpen247(CategoryItem item) {
          Map<Integer, List<List<Integer>>> hours = item.getOpeningHours();

          if (hours == null) {
              return false;
          }

          List<List<Integer>> localArray;
          int dayHours;
          int timeHours;
          for (Integer itemKey : hours.keySet()) {
              localArray = hours.get(itemKey);
              for (List<Integer> hoursArray : localArray) {
                  dayHours = hoursArray.get(0);
                  timeHours =  hoursArray.get(1);
                  if (itemKey == 0) {
                      if ((dayHours == 0) && (timeHours == 2400)) {
                          // is open 247
                          return true;
                      }
                  }
              }
          }
          return false;
    }

    /**
     * Rebuilds the dining A–Z sidebar from filteredCategoryItems, so both itemsByLetters and
     * filteredCategoryItems must be non-null here. It maps the 26 letter views by lower-case
     * letter and recomputes itemsByLetters from the venue initials of the filtered rows. It then
     * hides every letter, shows those present in itemsByLetters, and trims abcViews to the visible
     * letters in alphabet order. An initial that is not a letter A to Z gets an index but no view.
     */
    private void initABCScrollView() {
        HashMap<String, TextView> abcTextViews = new HashMap<String, TextView>();
        this.abcViews = new ArrayList<>();

        // The listener consumes every touch event and remembers the last letter tag, so sliding
        // within one letter jumps only once. Each rebuild installs a new listener, which resets
        // that memory.
        getView().findViewById(R.id.abc_scroll_view).setOnTouchListener(new View.OnTouchListener()
        {
            String otherTouchedTag;

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                View v = getTouchedView(view, event);
                if (v != null) {

                    if (otherTouchedTag != null && otherTouchedTag.equals(v.getTag())) {
                        return true;
                    }

                    otherTouchedTag = (String)v.getTag();
                    performTextViewClick(v);
                }
                return true;
            }

        });

        TextView textView = (TextView)getView().findViewById(R.id.A);
        abcTextViews.put("a", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.B);
        abcTextViews.put("b", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.C);
        abcTextViews.put("c", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.D);
        abcTextViews.put("d", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.E);
        abcTextViews.put("e", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.F);
        abcTextViews.put("f", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.G);
        abcTextViews.put("g", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.H);
        abcTextViews.put("h", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.I);
        abcTextViews.put("i", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.J);
        abcTextViews.put("j", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.K);
        abcTextViews.put("k", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.L);
        abcTextViews.put("l", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.M);
        abcTextViews.put("m", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.N);
        abcTextViews.put("n", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.O);
        abcTextViews.put("o", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.P);
        abcTextViews.put("p", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.Q);
        abcTextViews.put("q", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.R);
        abcTextViews.put("r", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.S);
        abcTextViews.put("s", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.T);
        abcTextViews.put("t", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.U);
        abcTextViews.put("u", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.V);
        abcTextViews.put("v", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.W);
        abcTextViews.put("w", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.X);
        abcTextViews.put("x", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.Y);
        abcTextViews.put("y", textView);
        this.abcViews.add(textView);

        textView = (TextView)getView().findViewById(R.id.Z);
        abcTextViews.put("z", textView);
        this.abcViews.add(textView);

        // itemsByLetters was first filled from categoryItems; clearing it here makes the indexes
        // follow the filtered rows. If the filter leaves a Bellagio venue in the first row, the
        // map starts with B→0.
        itemsByLetters.clear();

        CategoryItem item;
        String name;
        String lastLetter = "";
        for (int i=0; i < filteredCategoryItems.size(); i++) {

            item = this.filteredCategoryItems.get(i);
            Hotel v1 = (Hotel)(item.isRestaurant() ? ((Restaurant)item).getVenue() : ((QuickBite)item).getVenue());
            name = (v1 != null ? v1.getName().substring(0, 1).toUpperCase() : "S");
            if (!name.equals(lastLetter)) {
                itemsByLetters.put(name, i);
                lastLetter = name;
            }
        }


        for (TextView v: abcTextViews.values()) {
            v.setVisibility(View.GONE);
        }


        Set<String> keys = itemsByLetters.keySet();
        Iterator<String> i = keys.iterator();

        String key = "";
        while (i.hasNext()) {
            key = i.next();
            if (itemsByLetters.get(key) != null) {
                if (abcTextViews.get(key.toLowerCase()) != null) {
                    abcTextViews.get(key.toLowerCase()).setVisibility(View.VISIBLE);
                }
            }
        }

        // remove TextViews from the list that have no data
        int idx = 0;
        // The index does not advance after a removal, so runs of hidden views are all dropped.
        // With A visible, B and C hidden and D visible, only A and D remain.
        while(idx < abcViews.size()) {
            if(abcViews.get(idx).getVisibility() != View.VISIBLE) {
                abcViews.remove(idx);
            }
            else {
                idx++;
            }
        }
    }

    /**
     * Finds the visible letter under the finger. The raw screen Y, minus the summed top offset of
     * the A view, gives a Y position inside the letter column. That position is tested against
     * each visible letter's top and bottom; no match returns null.
     */
    private View getTouchedView(View v, MotionEvent evt) {

        View l = getView().findViewById(R.id.A);
        int relativeLeft = getRelativeTop(l);
        int touchY = (int)(evt.getRawY() - relativeLeft);

        for (TextView txt: abcViews) {
            if (touchY >= txt.getTop() && touchY <= txt.getBottom()) {
                return txt;
            }
        }
        return null;
    }

    /**
     * Sums getTop up the parent chain until the parent is the root view, so tops of 0, 120 and 80
     * give 200. Each ancestor must be a View for the cast.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * The view's tag is used as the key, so it must match an itemsByLetters key, which is an
     * upper-case initial. A letter with no rows does nothing; otherwise the list jumps so that row
     * sits at the top.
     */
    public void performTextViewClick(View tv) {
        String abcStr = (String)tv.getTag();
        if (itemsByLetters.get(abcStr) != null) {
            int position = itemsByLetters.get(abcStr);
            listView.setSelectionFromTop(position, 0);
        }
    }

    /**
     * Slides the banner strip up over 300 ms by animating negative margins. The banner's top
     * margin moves toward −(bannerHeight − toggle height) and the toggle's bottom margin toward
     * −toggle height. With 400 and 135 pixels, halfway gives −132 and −67, and the end gives −265
     * and −135, after which the container turns invisible. The callback runs at once when the
     * strip is already collapsed or has no vouchers; otherwise it runs on the last frame.
     */
    public void collapseBannerView(final Action onAnimationEnd) {
        if(!this.bannerExpanded)
        {
            if(onAnimationEnd != null)
            {
                onAnimationEnd.execute();
            }
            return;
        }

        // The flag changes even when there are no vouchers, so later collapse and expand calls see
        // the new state.
        this.bannerExpanded = false;

        if (this.sectionVouchers == null || this.sectionVouchers.size() == 0) {
            if(onAnimationEnd != null)
            {
                onAnimationEnd.execute();
            }
            return;
        }

        final int bannerViewHeight = this.bannerHeight;
        final int toggleViewHeight = this.bannerToggleHeight;

        final ViewGroup.MarginLayoutParams bannerParams = (ViewGroup.MarginLayoutParams)this.bannerContainer.getLayoutParams();
        final ViewGroup.MarginLayoutParams toggleParams = (ViewGroup.MarginLayoutParams)this.bannerToggleContainer.getLayoutParams();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At exactly 1 the final margins are written and the callback runs from this
                // frame.
                if(interpolatedTime == 1)
                {
                    bannerParams.topMargin = -(bannerViewHeight - toggleViewHeight);
                    toggleParams.bottomMargin = -toggleViewHeight;

                    bannerContainer.setVisibility(View.INVISIBLE);

                    if(onAnimationEnd != null)
                    {
                        onAnimationEnd.execute();
                    }
                }
                else
                {
                    bannerParams.topMargin = -(int)((bannerViewHeight - toggleViewHeight) * interpolatedTime);
                    toggleParams.bottomMargin = -(int)(toggleViewHeight * interpolatedTime);
                }

                bannerContainer.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        this.bannerContainer.startAnimation(animation);
    }

    /**
     * Mirrors the collapse. The container is made visible first, then both margins run from their
     * collapsed values back to 0 over 300 ms. With 400 and 135 pixels, a quarter of the way in
     * gives −198 and −101.
     */
    public void expandBannerView(final Action onAnimationEnd) {

        if(this.bannerExpanded)
        {
            if(onAnimationEnd != null)
            {
                onAnimationEnd.execute();
            }
            return;
        }

        this.bannerExpanded = true;

        if (this.sectionVouchers == null || this.sectionVouchers.size() == 0) {
            if(onAnimationEnd != null)
            {
                onAnimationEnd.execute();
            }
            return;
        }

        final int bannerViewHeight = this.bannerHeight;
        final int toggleViewHeight = this.bannerToggleHeight;

        final ViewGroup.MarginLayoutParams bannerParams = (ViewGroup.MarginLayoutParams)this.bannerContainer.getLayoutParams();
        final ViewGroup.MarginLayoutParams toggleParams = (ViewGroup.MarginLayoutParams)this.bannerToggleContainer.getLayoutParams();

        this.bannerContainer.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1) {
                    bannerParams.topMargin = 0;
                    toggleParams.bottomMargin = 0;

                    if(onAnimationEnd != null)
                    {
                        onAnimationEnd.execute();
                    }
                }
                else {
                    bannerParams.topMargin = -(int)((bannerViewHeight - toggleViewHeight) * (1 - interpolatedTime));
                    toggleParams.bottomMargin = -(int)(toggleViewHeight * (1 - interpolatedTime));
                }

                bannerContainer.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        this.bannerContainer.startAnimation(animation);
    }

    /**
     * Handles a stored notification intent once: it copies the intent, clears the field, then acts
     * on the notificationAction extra. "open-voucher" opens the voucher's linked item as a
     * Restaurant at tab 2 when one is found, and otherwise starts VoucherActivity with the voucher
     * id. "open-category-item" opens the item with the given id at tab 0, when the id is positive
     * and the item is found as a Restaurant. Item pages receive the intent and open with no
     * transition animation, and other actions are ignored.
     */
    protected void handleNotificationIntent() {
        if(this.notificationIntent == null) {
            // there is no intent to handle
            return;
        }

        Intent notificationIntent = new Intent(this.notificationIntent);
        this.notificationIntent = null;

        String action = notificationIntent.getStringExtra("notificationAction");
        if(action != null) {
            if (action.equals("open-voucher"))
            {
                String voucherId = notificationIntent.getStringExtra("notificationVoucherId");
                if (voucherId != null) {
                    CategoryItem categoryItem = null;
                    String targetPage = notificationIntent.getStringExtra("notificationTarget");
                    Voucher voucher = Voucher.getForId(getActivity(), voucherId);

                    // Only a positive category id is looked up. A zero id or a missing voucher
                    // falls through to VoucherActivity.
                    if (voucher != null && voucher.getCategoryId() > 0) {
                        categoryItem = CategoryItem.getForIdWithType(getActivity(), voucher.getCategoryId(), Restaurant.class);
                    }

                    if (categoryItem != null) {
                        // open the venue's page
                        CategoryItemActivity.startWithCategoryItem(getActivity(), categoryItem, 2, notificationIntent);
                        getActivity().overridePendingTransition(R.anim.null_animation,R.anim.null_animation);
                    }
                    else {
                        // open the voucher!
                        Intent voucherIntent = new Intent(getActivity(), VoucherActivity.class);
                        voucherIntent.putExtra("voucherId", voucherId);
                        startActivity(voucherIntent);
                    }
                }
            }
            else if (action.equals("open-category-item")){
                // open the category item
                Integer categoryId = notificationIntent.getIntExtra("notificationCategoryId", 0);
                if (categoryId > 0) {
                    CategoryItem categoryItem = CategoryItem.getForIdWithType(getActivity(), categoryId, Restaurant.class);
                    if (categoryItem != null) {
                        // open the category item
                        CategoryItemActivity.startWithCategoryItem(getActivity(), categoryItem, 0, notificationIntent);
                        getActivity().overridePendingTransition(R.anim.null_animation,R.anim.null_animation);
                    }
                }
            }
        }
    }

    /**
     * Logs a banner click with whatever voucher and item details are found, then routes it. An
     * action starting with "categoryItem" opens the voucher's item: "categoryItem::coupons" splits
     * into two parts and opens tab 1, while "categoryItem" alone or any other second part opens
     * tab 2. Anything else, including an unknown voucher, starts VoucherActivity with the id.
     */
    public void bannerClicked(String bannerVoucherId) {

        Voucher bannerVoucher = Voucher.getForId(getContext(), bannerVoucherId);

        JsonObject eventProps = new JsonObject();
        if (bannerVoucher != null) {
            eventProps.addProperty("voucherId", bannerVoucher.getVoucherId());
            eventProps.addProperty("voucherTitle", bannerVoucher.getTitle());
            eventProps.addProperty("merchantName", bannerVoucher.getMerchantName());

            CategoryItem banAttWith = bannerVoucher.getCategoryItem();
            if (banAttWith != null) {
                eventProps.addProperty("categoryType", banAttWith.getCategoryItemTypeString());
                eventProps.addProperty("categoryName", banAttWith.getName());
                eventProps.addProperty("categoryId", banAttWith.getCategoryId());
            }
        }
        Logger.defaultInstance().logEvent("banner click", eventProps);

        if (bannerVoucher != null && bannerVoucher.getBannerAction() != null && bannerVoucher.getBannerAction().startsWith("categoryItem")) {
            String[] actionSplit = bannerVoucher.getBannerAction().split("::");
            int categoryItemTab = 2;
            if (actionSplit.length > 1 && actionSplit[1].equals("coupons")) {
                categoryItemTab = 1;
            }

            // open the attached category item
            CategoryItem categoryItem = CategoryItem.getForId(getActivity(), bannerVoucher.getCategoryId());

            CategoryItemActivity.startWithCategoryItem(getActivity(), categoryItem, categoryItemTab, null);
        }
        else {
            Intent intent = new Intent(getActivity(), VoucherActivity.class);
            intent.putExtra("voucherId", bannerVoucherId);
            startActivity(intent);
        }
    }

    /**
     * Gives the section's analytics label. Bowling, movie theaters, shopping and SECTION_NONE
     * return an empty string.
     */
    private String getSectionTypeString() {
        switch (this.sectionId) {
            case SECTION_HOTELS:
                return "Hotel";
            case SECTION_SHOWS:
                return "Show";
            case SECTION_ATTRACTIONS:
                return "Attraction";
            case SECTION_DINING:
                return "Dining";
            case SECTION_NIGHTLIFE:
                return "Nightlife";
            case SECTION_MUSEUMS:
                return "Museum";
            case SECTION_WISHLIST:
                return "Wishlist";
        }
        return "";
    }
}
