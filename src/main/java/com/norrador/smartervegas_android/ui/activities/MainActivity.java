package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.google.gson.JsonObject;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.AppRater;
import com.norrador.smartervegas_android.common.RateAppDialog;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.FacebookCallbackActivity;
import com.norrador.smartervegas_android.common.interfaces.LoginCallbackActivity;
import com.norrador.smartervegas_android.framework.managers.GeoRegionsForegroundManager;
import com.norrador.smartervegas_android.framework.managers.GeofenceManager;
import com.norrador.smartervegas_android.framework.managers.GoogleManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Guide;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.adapters.ContactsAdapter;
import com.norrador.smartervegas_android.ui.adapters.GuidesAdapter;
import com.norrador.smartervegas_android.ui.custom_views.FilterTabView;
import com.norrador.smartervegas_android.ui.custom_views.FilterTabViewNoTitle;
import com.norrador.smartervegas_android.ui.fragments.CategoryListFragment;
import com.norrador.smartervegas_android.ui.fragments.HomeFragment;
import com.norrador.smartervegas_android.ui.fragments.MapFragment;
import com.norrador.smartervegas_android.ui.fragments.ResortFeesFragment;
import com.norrador.smartervegas_android.ui.fragments.ToursFragment;

import org.apache.commons.validator.routines.EmailValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Main screen. Hosts the menu fragments (home, category lists, tours, resort fees, friends and coins maps), the side
 * menu whose entries HomeFragment clicks, the filter bar that CategoryListFragment fills through the static helpers,
 * the hotels e-mail coupons bubble and dialog, the friends drawer and the voucher-unlock monitor. Notification extras
 * are handed to HomeFragment, which routes them.
 */
public class MainActivity extends BaseSVGActivity implements LoginCallbackActivity, FacebookCallbackActivity, MapFragment.MapFragmentListener {

    /**
     * HOME is also the fragment's tag; searchResult finds the home fragment by it.
     */
    public static final String HOME = "homeFrag";
    private static final String KEY_CURRENT_FRAGMENT = "currentFragmentKey";

    // Fragment keys, their header titles and, for category lists, their section ids. The first MENU_IDS.length keys
    // have a side menu entry; the last three are the sub-sections of loadSubSectionFragment.
    private static final String[] KEYS = {HOME, "hotelsFrag", "showsFrag", "toursFrag", "diningFrag", "attractionsFrag",
            "museumsFrag", "nightlifeFrag", "friendsMapFrag", "coinsMapFrag", "wishlistFrag", "resortFeesFrag",
            "bowlingFrag", "movieTheatersFrag", "shoppingFrag"};
    /**
     * TITLES and SECTIONS are read at the same index as KEYS, so all three must stay the same
     * length (15) and in the same order.
     */
    private static final String[] TITLES = {"Home", "Hotels", "Shows", "Tours", "Dining", "Attractions", "Museums",
            "Nightlife", "Friends", "Coins", "Wishlist", "Resort Fees", "Bowling", "Movie Theaters", "Shopping"};
    private static final int[] SECTIONS = {CategoryListFragment.SECTION_NONE, CategoryListFragment.SECTION_HOTELS,
            CategoryListFragment.SECTION_SHOWS, CategoryListFragment.SECTION_NONE, CategoryListFragment.SECTION_DINING,
            CategoryListFragment.SECTION_ATTRACTIONS, CategoryListFragment.SECTION_MUSEUMS,
            CategoryListFragment.SECTION_NIGHTLIFE, CategoryListFragment.SECTION_NONE, CategoryListFragment.SECTION_NONE,
            CategoryListFragment.SECTION_WISHLIST, CategoryListFragment.SECTION_NONE, CategoryListFragment.SECTION_BOWLING,
            CategoryListFragment.SECTION_MOVIETHEATERS, CategoryListFragment.SECTION_SHOPPING};
    /**
     * The entry at index i opens KEYS[i]. Its 12 entries match the first 12 keys, so inserting a
     * key before "resortFeesFrag" shifts every later menu entry.
     */
    private static final int[] MENU_IDS = {R.id.home_btn, R.id.hotels_btn, R.id.shows_btn, R.id.tours_btn,
            R.id.dining_btn, R.id.attractions_btn, R.id.museums_btn, R.id.nightlife_btn, R.id.friends_map_btn,
            R.id.coins_map_btn, R.id.wishlist_btn, R.id.resort_fees_btn};

    /** Set once a MainActivity has opened in this process, i.e. once SplashActivity's start-up work has run. */
    private static boolean isSessionStarted = false;
    // The region and sort tabs the static helpers without an activity argument fill and read.
    private static FilterTabView filterTab1;
    /**
     * The static tabs hold the views of the most recently created MainActivity and are replaced on
     * each onCreate. They stay null before the first one.
     */
    private static FilterTabView filterTab2;

    private DrawerLayout drawerLayout;
    private ContactsAdapter contactsAdapter;
    private CallbackManager callbackManager;
    private Action loginStarted;
    private Action loginFinished;
    /**
     * Written to the saved state, so a recreated screen reopens the same fragment.
     */
    private String currentKey = HOME;
    /**
     * Keeps register and unregister paired when start or stop is called twice.
     */
    private boolean isMonitoringVoucherUnlocks = false;

    private final BroadcastReceiver voucherUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showUnlockedVouchers();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No saved fragments are restored: a category list comes back without its section, so the fragment named in
        // the saved state is loaded afresh below.
        super.onCreate(null);
        // Reported only on first creation, so recreating the screen does not report the same tap
        // again.
        if (savedInstanceState == null) postNotificationClick(getIntent());

        // A notification tap (FLAG_ACTIVITY_CLEAR_TOP) opens this screen directly. In a fresh process it goes through
        // SplashActivity first, which logs in, loads the catalogue and opens this screen again with the extras.
        if (!isSessionStarted && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // putExtras carries the notification extras through SplashActivity and back here.
            startActivity(new Intent(this, SplashActivity.class).putExtras(getIntent()));
            finish();
            return;
        }
        // Set only after the redirect check, so a redirected instance never marks the session
        // started.
        isSessionStarted = true;

        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.main_act_drawer_layout);
        filterTab1 = findViewById(R.id.main_act_filter_tab_1);
        filterTab2 = findViewById(R.id.main_act_filter_tab_2);

        // Starts with no contacts; contactsUpdated fills it.
        contactsAdapter = new ContactsAdapter(this, null);
        ((ListView) findViewById(R.id.main_act_contacts_list)).setAdapter(contactsAdapter);

        setClickListeners();

        if (savedInstanceState != null) {
            // A restored screen skips notification handling and the start-up duties below; these
            // run only on a fresh start.
            loadMenuFragment(savedInstanceState.getString(KEY_CURRENT_FRAGMENT, HOME), 0, false);
            return;
        }
        handleNotificationIntent(getIntent());

        // Start-up duties nothing else does: launch counting for the rating prompt, geofencing, and the location
        // pre-prompt while the permission is missing and the prompt was never answered (else the rating prompt).
        AppRater.monitor();
        GeofenceManager.getInstance().initGeofencing(null);
        // The pre-prompt shows only while no shown timestamp is stored. After it has been answered
        // once, the rating prompt runs instead.
        if (!UserManager2.hasLocationPermission() && UserManager2.getPermissionLocationActivityShownTimestamp() == null) {
            UserManager2.showPermissionLocationActivity(this);
        } else {
            AppRater.promptForRatingIfNeeded(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see this notification, not the one the screen was created with.
        setIntent(intent);
        postNotificationClick(intent);
        // An intent without an action leaves the shown fragment as it is.
        if (intent.getStringExtra("notificationAction") != null) {
            handleNotificationIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, since an easter-egg search can switch coins on while another
        // screen is in front.
        findViewById(R.id.coins_map_btn).setVisibility(HomeFragment.isCoinEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CURRENT_FRAGMENT, currentKey);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity is torn down so the receiver does not outlive it.
        stopMonitoringForVoucherUnlocks();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost layer first: drawers, then the coupons dialog, then guides, then
        // a return to home. Only home leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
        } else if (findViewById(R.id.email_coupons_container).getVisibility() == View.VISIBLE) {
            hideEmailCouponsDialog(true);
        } else if (findViewById(R.id.main_act_guides_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.main_act_guides_container).setVisibility(View.GONE);
        } else if (!HOME.equals(currentKey)) {
            loadMenuFragment(HOME, 0, true);
        } else {
            super.onBackPressed();
        }
    }

    private void setClickListeners() {
        // Menu index i doubles as the KEYS index, so key is captured per iteration for the
        // listener.
        for (int i = 0; i < MENU_IDS.length; i++) {
            final String key = KEYS[i];
            findViewById(MENU_IDS[i]).setOnClickListener(v -> loadMenuFragment(key, 0, true));
        }
        // 21093, 11154 and 11155 must match the cases in onActivityResult.
        startFromMenu(R.id.search_btn, SearchActivity.class, 21093, null);
        startFromMenu(R.id.my_vouchers_btn, MyVouchersActivity2.class, -1, null);
        startFromMenu(R.id.all_vouchers_btn, AllVouchersActivity.class, -1, null);
        startFromMenu(R.id.invite_btn, ReferralActivity.class, 11154, null);
        startFromMenu(R.id.redeem_code_btn, ReferralRedeemActivity.class, 11155, null);
        // My Account and Settings open the same screen; the first passes "isMyAccountView" set to
        // true.
        startFromMenu(R.id.my_account_btn, SettingsActivity.class, -1, "isMyAccountView");
        startFromMenu(R.id.settings_btn, SettingsActivity.class, -1, null);
        startFromMenu(R.id.sign_in_btn, LoginActivity.class, LoginActivity.REQUEST_CODE, null);
        startFromMenu(R.id.contact_us_btn, ContactUsActivity.class, -1, null);
        findViewById(R.id.guides_btn).setOnClickListener(v -> showGuides());
        findViewById(R.id.rate_app_btn).setOnClickListener(v -> {
            drawerLayout.closeDrawers();
            AppRater.promptForRating(this);
        });

        findViewById(R.id.main_act_menu_btn).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        findViewById(R.id.main_act_friends_btn).setOnClickListener(v -> openRightDrawer());
        findViewById(R.id.main_act_guides_close_btn).setOnClickListener(v -> findViewById(R.id.main_act_guides_container).setVisibility(View.GONE));
        findViewById(R.id.main_act_filter_btn).setOnClickListener(v -> {
            View filterView = findViewById(R.id.filter_tab_views_layout);
            filterView.setVisibility(filterView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        findViewById(R.id.main_act_email_btn).setOnClickListener(v -> showEmailCouponsDialog());
        findViewById(R.id.main_act_email_bubble).setOnClickListener(v -> showEmailCouponsDialog());
    }

    /** A menu entry that opens another screen; a request code of -1 asks for no result. */
    private void startFromMenu(int menuId, final Class<?> screen, final int requestCode, final String booleanExtra) {
        findViewById(menuId).setOnClickListener(v -> {
            drawerLayout.closeDrawers();
            Intent intent = new Intent(this, screen);
            if (booleanExtra != null) intent.putExtra(booleanExtra, true);
            // A negative request code starts the screen without asking for a result.
            startActivityForResult(intent, requestCode);
        });
    }

    // MARK: - Fragments

    /**
     * Shows the fragment of a key (KEYS; an unknown key shows home) and returns it, so the caller can hand it a
     * notification. The transaction is committed, not executed, so the fragment resumes after the caller returns.
     * The callers' id (280 museums, 281 friends map, 282 the other lists) is not used here.
     */
    public Fragment loadMenuFragment(String key, int id, boolean animated) {
        // indexOf returns -1 for an unknown key, which is clamped to 0, so "fooFrag" shows home.
        int index = Math.max(0, Arrays.asList(KEYS).indexOf(key));
        key = KEYS[index];

        Fragment fragment;
        MapFragment friendsMap = null;
        // Checked first: every key with a section, wishlist included, gets a CategoryListFragment.
        if (SECTIONS[index] != CategoryListFragment.SECTION_NONE) {
            CategoryListFragment list = new CategoryListFragment();
            list.setSectionId(SECTIONS[index]);
            fragment = list;
        } else if (key.equals("toursFrag")) {
            fragment = new ToursFragment();
        } else if (key.equals("resortFeesFrag")) {
            fragment = new ResortFeesFragment();
        } else if (key.endsWith("MapFrag")) {
            MapFragment map = new MapFragment();
            // Only the friends map listens for contacts; the coin map gets no listener.
            map.coinMode = key.equals("coinsMapFrag");
            if (!map.coinMode) {
                friendsMap = map;
                map.addListener(this);
            }
            fragment = map;
        } else {
            fragment = new HomeFragment();
        }

        // The friends drawer belongs to the friends map: relationship changes go to that map's markers.
        contactsAdapter.setListener(friendsMap);
        // The right drawer can be opened only while the friends map is shown. Elsewhere it is
        // locked closed.
        drawerLayout.setDrawerLockMode(friendsMap != null ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        findViewById(R.id.main_act_friends_btn).setVisibility(friendsMap != null ? View.VISIBLE : View.GONE);
        // The lists, tours and resort fees show or hide these again when they resume.
        findViewById(R.id.main_act_filter_btn).setVisibility(View.GONE);
        findViewById(R.id.main_act_email_btn).setVisibility(View.GONE);
        findViewById(R.id.main_act_guides_container).setVisibility(View.GONE);
        collapseFilterView(null);
        ((TextView) findViewById(R.id.main_act_title)).setText(TITLES[index]);
        // Sub-section keys (index 12 and up) have no menu entry, so no entry is selected for them.
        for (int i = 0; i < MENU_IDS.length; i++) {
            findViewById(MENU_IDS[i]).setSelected(i == index);
        }
        drawerLayout.closeDrawers();
        currentKey = key;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animated) transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        // commitAllowingStateLoss lets this run from onActivityResult or after onSaveInstanceState
        // without throwing. currentKey is saved separately.
        transaction.replace(R.id.main_act_fragment_container, fragment, key).commitAllowingStateLoss();
        return fragment;
    }

    /** Parent items 3158 (bowling), 3167 (movie theaters) and 620 (shopping) open the list of their section. */
    public void loadSubSectionFragment(int sectionId) {
        for (int i = 0; i < KEYS.length; i++) {
            // Loads every key whose SECTIONS entry equals sectionId.
            if (SECTIONS[i] == sectionId) loadMenuFragment(KEYS[i], sectionId, true);
        }
    }

    /**
     * Action, target and voucher id are lowercased as SplashActivity does (a notification tap delivers them in their
     * original case); the home fragment then routes the notification. Without an action it just shows home.
     */
    private void handleNotificationIntent(Intent intent) {
        // Stays null without an action, so HomeFragment only shows and routes nothing.
        Intent notification = null;
        if (intent != null && intent.getStringExtra("notificationAction") != null) {
            // A copy, so the activity's own intent keeps its original case.
            notification = new Intent(intent);
            for (String extra : new String[]{"notificationAction", "notificationTarget", "notificationVoucherId"}) {
                // Only extras that are present are replaced; absent ones stay absent.
                if (intent.getStringExtra(extra) != null) notification.putExtra(extra, intent.getStringExtra(extra).toLowerCase());
            }
        }
        ((HomeFragment) loadMenuFragment(HOME, 0, false)).notificationIntent = notification;
    }

    /** A tapped push notification is reported to the server (E-72) by the id its data carried. */
    private static void postNotificationClick(Intent intent) {
        String notificationId = intent.getStringExtra("notificationId");
        // Posted only when the notification carried an id.
        if (notificationId != null) Api.getService().postNotificationClick(notificationId, null, null);
    }

    private void showGuides() {
        drawerLayout.closeDrawers();
        findViewById(R.id.main_act_guides_container).setVisibility(View.VISIBLE);
        final ListView listView = findViewById(R.id.main_act_guides_list);
        // The list is read from the database once loading is done, on the UI thread. A null list
        // shows as empty.
        DataLoader.getInstance().loadFullGuides(count -> runOnUiThread(() -> {
            List<Guide> guides = Guide.getAll(this);
            listView.setAdapter(new GuidesAdapter(this, guides != null ? guides : new ArrayList<Guide>()));
        }));
    }

    // MARK: - Filter bar (filled by CategoryListFragment)

    private static FilterTabView filterTab(Activity activity, int tab) {
        // Any tab other than 1 means tab 2.
        return activity.findViewById(tab == 1 ? R.id.main_act_filter_tab_1 : R.id.main_act_filter_tab_2);
    }

    /** The selected tab of the default bar's tab 1 or 2; "" when none is selected or the tab was never filled. */
    public static String getCurrentTab(int tab) {
        FilterTabView tabView = tab == 1 ? filterTab1 : filterTab2;
        // A tab with no children was never filled and reads as "".
        return tabView == null || tabView.getChildCount() == 0 ? "" : tabView.getCurrentTab();
    }

    public static void clearFilterTab(Activity activity, int tab) {
        filterTab(activity, tab).clean(activity);
    }

    public static void showFilterTab(Activity activity, int tab) {
        filterTab(activity, tab).setVisibility(View.VISIBLE);
    }

    public static void hideFilterTab(Activity activity, int tab) {
        filterTab(activity, tab).setVisibility(View.GONE);
    }

    public static void initFilterTab(String title, List<String> tabs, boolean multiSelect, FilterTabView.OnFilterTabViewListener listener, int tab, String selectedTab) {
        // Uses the static views from the last onCreate; tab values other than 1 mean tab 2.
        initFilterTab2(tab == 1 ? filterTab1 : filterTab2, title, tabs, multiSelect, listener, selectedTab);
    }

    public static void clearFilterTab2(Activity activity, FilterTabView tabView) {
        tabView.clean(activity);
    }

    public static void showFilterTab2(Activity activity, FilterTabView tabView) {
        tabView.setVisibility(View.VISIBLE);
    }

    public static void initFilterTab2(FilterTabView tabView, String title, List<String> tabs, boolean multiSelect, FilterTabView.OnFilterTabViewListener listener, String selectedTab) {
        tabView.init(tabView.getContext(), title, tabs, multiSelect, listener, selectedTab);
    }

    public static void clearFilterTabNoTitle2(Activity activity, FilterTabViewNoTitle tabView) {
        tabView.clean(activity);
    }

    public static void showFilterTabNoTitle2(Activity activity, FilterTabViewNoTitle tabView) {
        tabView.setVisibility(View.VISIBLE);
    }

    public static void initFilterTabNoTitle2(FilterTabViewNoTitle tabView, List<String> tabs, boolean multiSelect, FilterTabViewNoTitle.OnFilterTabViewListener listener, String selectedTab, boolean centered) {
        tabView.init(tabView.getContext(), tabs, multiSelect, listener, selectedTab, centered);
    }

    /** Folds the filter bar away (the list scrolled down, or another fragment shows); the filter button opens it. */
    public void collapseFilterView(Action onAnimationEnd) {
        // Not animated: the bar disappears at once and onAnimationEnd runs synchronously.
        findViewById(R.id.filter_tab_views_layout).setVisibility(View.GONE);
        if (onAnimationEnd != null) onAnimationEnd.execute();
    }

    /** After a list refilled the bar: it is laid out for the new tabs and starts folded. */
    public void resetFilterViewLayout(Action onAnimationEnd) {
        findViewById(R.id.filter_tab_views_layout).requestLayout();
        collapseFilterView(onAnimationEnd);
    }

    // MARK: - Hotels e-mail coupons

    /** Shown once ever, when the hotels list has loaded. */
    public void showEmailCouponsBubble() {
        // The flag is stored before the bubble shows, so it appears at most once even if the
        // screen goes away.
        if (UserManager2.getHasShownEmailCouponsBubble()) return;
        UserManager2.setHasShownEmailCouponsBubble(true);
        findViewById(R.id.main_act_email_bubble).setVisibility(View.VISIBLE);
    }

    public void hideEmailCouponsBubble() {
        findViewById(R.id.main_act_email_bubble).setVisibility(View.GONE);
    }

    /** E-mails the hotel coupons of the region chosen in the hotels filter (all regions for "All"). */
    private void showEmailCouponsDialog() {
        hideEmailCouponsBubble();
        final View container = findViewById(R.id.email_coupons_container);
        // Fades in from fully transparent over 250 ms.
        container.setAlpha(0);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1).setDuration(250);

        final String region = getCurrentTab(1);
        // Any tab other than the three regions, "All" or "" included, counts as all regions.
        final boolean allRegions = !region.equals("Strip") && !region.equals("Off Strip") && !region.equals("Downtown");
        ((TextView) findViewById(R.id.email_coupons_subtitle)).setText(allRegions ? "All hotels" : region + " hotels");

        final EditText emailEditText = findViewById(R.id.email_coupons_email_edit_text);
        Token2 token = UserManager2.getAccessToken2();
        if (token != null && "email".equals(token.getIdentityType())) {
            // The address is the second "::"-separated field of an e-mail identity.
            emailEditText.setText(token.getIdentity().split("::")[1]);
        }

        final View btnSubmit = findViewById(R.id.email_coupons_btn_submit);
        // Re-enabled on every open, since a closed dialog may have left it disabled.
        btnSubmit.setEnabled(true);
        findViewById(R.id.email_coupons_btn_cancel).setOnClickListener(v -> hideEmailCouponsDialog(true));
        btnSubmit.setOnClickListener(v -> {
            final String email = emailEditText.getText().toString();
            if (!EmailValidator.getInstance().isValid(email)) {
                new CustomDialog(this).setTitle("Invalid E-mail").setMessage("Please enter a valid email address")
                        .setIcon(R.drawable.warning_with_color).setLeftButton("OK", null).show();
                return;
            }
            // disabled while the request runs, so a second tap cannot send twice
            btnSubmit.setEnabled(false);
            // The flags go in the order Strip, Downtown, Off Strip, not the order of the region
            // names above. With "All" all three are true; with "Strip" only the first.
            Api.getService().sendCouponsListToEmail(email, allRegions || region.equals("Strip"),
                    allRegions || region.equals("Downtown"), allRegions || region.equals("Off Strip"), null, () -> {
                        logCouponListEmail("send", email);
                        new CustomDialog(this).setTitle("E-mail Sent")
                                .setMessage("If you can't find your email in your inbox\ntry checking your spam or junk folder")
                                .setIcon(R.drawable.email_sent).setLeftButton("OK", null).show();
                        hideEmailCouponsDialog(true);
                    }, () -> {
                        logCouponListEmail("error", null);
                        new CustomDialog(this).setTitle("Something went wrong")
                                .setMessage("Please make sure you typed your e-mail correctly and try again")
                                .setLeftButton("OK", null).show();
                        // Re-enabled after a failure so the user can correct the address and send
                        // again.
                        btnSubmit.setEnabled(true);
                    });
        });
    }

    public void hideEmailCouponsDialog(boolean animated) {
        final View container = findViewById(R.id.email_coupons_container);
        // A dialog that is already hidden logs nothing. Every other close logs "cancel", including
        // the one after a successful send.
        if (container.getVisibility() != View.VISIBLE) return;
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(container.getWindowToken(), 0);
        if (animated) {
            // GONE is set at the end of the fade so the fade stays visible.
            container.animate().alpha(0).setDuration(250).withEndAction(() -> container.setVisibility(View.GONE));
        } else {
            container.setVisibility(View.GONE);
        }
        logCouponListEmail("cancel", null);
    }

    private void logCouponListEmail(String action, String email) {
        JsonObject attr = new JsonObject();
        attr.addProperty("action", action);
        if (email != null) attr.addProperty("email", email);
        Logger.defaultInstance().logEvent("coupon list email", attr, true);
    }

    // MARK: - Voucher unlocks

    /** While a fragment is shown: unlocked voucher ids, stored or broadcast later, open the unlocked-vouchers overlay. */
    public void startMonitoringForVoucherUnlocks() {
        if (isMonitoringVoucherUnlocks) return;
        isMonitoringVoucherUnlocks = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(voucherUnlockReceiver,
                new IntentFilter(GeoRegionsForegroundManager.LOCAL_BROADCAST_INTENT_FILTER_VOUCHER_UNLOCK_IDS_ADDED));
        // Ids stored before the receiver was registered are shown at once.
        if (GeoRegionsForegroundManager.getInstance().hasUnlockedVoucherIds()) {
            showUnlockedVouchers();
        }
    }

    public void stopMonitoringForVoucherUnlocks() {
        if (!isMonitoringVoucherUnlocks) return;
        isMonitoringVoucherUnlocks = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(voucherUnlockReceiver);
    }

    private void showUnlockedVouchers() {
        ArrayList<String> ids = GeoRegionsForegroundManager.getInstance().popVoucherUnlockedIdsFromHashSet();
        // Opens nothing when the manager returns null.
        if (ids == null) return;
        Intent intent = new Intent(this, VoucherUnlockedNotificationActivity.class);
        intent.putStringArrayListExtra("unlockedVoucherIds", ids);
        startActivityForResult(intent, VoucherUnlockedNotificationActivity.REQUEST_CODE);
    }

    // MARK: - Friends drawer

    public void openRightDrawer() {
        drawerLayout.openDrawer(GravityCompat.END);
    }

    public void closeRightDrawer() {
        drawerLayout.closeDrawer(GravityCompat.END);
    }

    public ContactsAdapter getContactAdapter() {
        return contactsAdapter;
    }

    /** A list requested before the drawer's last local relationship change is older than what the drawer shows. */
    @Override
    public void contactsUpdated(final List<SVUser> users, Date requestStartDate) {
        Date overrideDate = contactsAdapter.getOverrideDate();
        // A request started at 10:00 is dropped if the drawer changed at 10:01. A null list is
        // ignored.
        if (users == null || (overrideDate != null && requestStartDate.before(overrideDate))) return;
        // May be called off the main thread; the adapter is only touched on it.
        runOnUiThread(() -> contactsAdapter.refreshAdapterList(users));
    }

    // MARK: - Login (the tours coupons sign in through this activity)

    @Override
    public Action getLoginFinishedCallback() {
        return loginFinished;
    }

    @Override
    public Action getLoginStartedCallback() {
        return loginStarted;
    }

    /**
     * ToursFragment, the only caller, passes the login-started action (spinner shown) first and the login-finished
     * action (list refreshed) second, though the interface names them the other way round; they are kept as it means
     * them.
     */
    @Override
    public void setLoginCallbacks(final Action loginStartedCallback, final Action loginFinishedCallback) {
        this.loginStarted = loginStartedCallback;
        this.loginFinished = loginFinishedCallback;
    }

    @Override
    public void setFacebookCallbackManager(CallbackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PhoneRegActivity.VERIFY_PHONE_REQUEST:
                // The same registration results as LoginActivity, for the tours coupons that sign
                // in through this screen.
                if (resultCode == RESULT_OK) relogin("Phone");
                break;
            case LoginActivity.EMAIL_REG_REQUEST_CODE:
                if (resultCode == RESULT_OK) relogin("Email");
                break;
            case GoogleManager.RC_SIGN_IN:
                // Only a signed-in Google account triggers relogin; resultCode is not checked.
                if (LoginActivity.getSignedInAccount(data) != null) relogin("Google");
                break;
            case 21093:
                if (resultCode == RESULT_OK && data != null) searchResult(data);
                break;
            case LoginActivity.REQUEST_CODE:
                // After signing in from the menu, the user is asked about transferring voucher
                // instances.
                if (resultCode == RESULT_OK) UserManager2.askForVoucherInstanceTransfer(this, null, null);
                break;
            case 11154:
            case 11155:
                // The referral screens ask for sign-in by returning "loginRequested".
                if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("loginRequested", false)) {
                    startActivityForResult(new Intent(this, LoginActivity.class), LoginActivity.REQUEST_CODE);
                }
                break;
            case RateUs2Activity.RATE_US_REQUEST_CODE:
                // "Rate Us" answers RESULT_OK: the store prompt, whose "Rate" posts the rating -1 and opens the rating link
                if (resultCode == RESULT_OK) new RateAppDialog(this, true).show();
                break;
            case VoucherUnlockedNotificationActivity.REQUEST_CODE:
                // "View" opens the vouchers
                if (resultCode == RESULT_OK) startActivity(new Intent(this, MyVouchersActivity2.class));
                break;
            case PermissionLocationActivity.PERMISSION_LOCATION_REQUEST_CODE:
                // Geofencing is started again once the permission screen reports success.
                if (resultCode == RESULT_OK) GeofenceManager.getInstance().initGeofencing(null);
                break;
            default:
                // Request codes not matched above go to Facebook's callback manager.
                if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /** As CategoryItemActivity does for its coupons: the new identity replaces the access token, then login2. */
    private void relogin(String type) {
        JsonObject attr = new JsonObject();
        attr.addProperty("type", type);
        attr.addProperty("source", "Coupon");
        Logger.defaultInstance().logEvent("login", attr, true);

        // Runs before the token is removed, so the spinner shows for the whole login.
        if (loginStarted != null) loginStarted.execute();
        UserManager2.removeAccessToken2();
        // The login2 callback may arrive off the main thread.
        UserManager2.login2(() -> runOnUiThread(() -> {
            if (loginFinished != null) loginFinished.execute();
        }));
    }

    /**
     * A picked item opens its page; an easter-egg term refreshes the home screen, where its game tile now shows, or
     * brings it unanimated (this runs before the screen resumes, where an entry animation would never end).
     */
    private void searchResult(Intent data) {
        if (data.hasExtra(SearchActivity.INTENT_DATA_EASTER_EGG_TERM)) {
            Fragment home = getSupportFragmentManager().findFragmentByTag(HOME);
            // Refreshed in place only when home is current and its tagged fragment is a
            // HomeFragment; otherwise home is loaded afresh.
            if (HOME.equals(currentKey) && home instanceof HomeFragment) ((HomeFragment) home).hideOrShowCoinMap();
            else loadMenuFragment(HOME, 0, false);
            return;
        }
        // A missing item id reads as 0, and an item that is not found opens nothing.
        CategoryItem item = CategoryItem.getForId(this, data.getIntExtra(SearchActivity.INTENT_DATA_CATEGORY_ITEM_ID, 0));
        if (item != null) {
            CategoryItemActivity.startWithCategoryItem(this, item, CategoryItemActivity.INFO_TAB, null);
        }
    }
}
