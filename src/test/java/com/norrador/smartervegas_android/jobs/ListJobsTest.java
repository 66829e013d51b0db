/*
 * Robolectric tests that drive MainActivity, SearchActivity and GuideActivity against the stub
 * server and check what their lists show after menu taps, filter and sort taps, dialogs and
 * returned results. Most tests go through section(), which runs session() (login plus a partial
 * catalogue load) before building a fresh MainActivity and opening one side-menu entry with
 * menu(). The helpers read the screen rather than app state: names() lists the item names of the
 * main list's adapter, and text() finds a visible TextView by exact text. Taps are followed by
 * short idleUntil waits so that posted work settles. Static manager state is reset after each
 * test, and server config that a test changes is put back in a finally block.
 */
package com.norrador.smartervegas_android.jobs;

import static com.norrador.smartervegas_android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.TestUtil;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.ParameterManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.activities.CategoryItemActivity;
import com.norrador.smartervegas_android.ui.activities.GuideActivity;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.activities.PermissionLocationActivity;
import com.norrador.smartervegas_android.ui.activities.SearchActivity;
import com.norrador.smartervegas_android.ui.adapters.CategoryItemAdapter;
import com.norrador.smartervegas_android.ui.adapters.SearchAdapter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** J08–J13: category lists with filters and sorts, e-mailed coupon list, tours, resort fees, guides, search. */
@RunWith(ServerTestRunner.class)
public class ListJobsTest {

    /**
     * The runner supplies this stub server; the tests read the requests it has received and, in
     * one test, change its remote config.
     */
    private final StubServer server = ServerTestRunner.server();

    /**
     * Runs after every test so that state the tests set through static managers (login, wishlist,
     * location, coin parameters) goes through TestUtil's reset before the next test.
     */
    @After
    public void tearDown() {
        TestUtil.resetStatics();
    }

    /** J08: the hotels list shows the server's hotels with a coupon; the region filter and the price sort change it. */
    @Test
    public void hotelsListFollowsRegionFilterAndPriceSort() {
        // Logs in, loads the catalogue, opens the hotels section and, if the filter button is
        // visible, opens the filter bar, so the "Strip", "All" and "Price" labels can be tapped.
        MainActivity main = section(R.id.hotels_btn);
        // The order here is the adapter's row order, so this also fixes the default sort.
        assertEquals(List.of("Desert Palms Resort", "Neon Canyon Hotel"), names(main));   // Silver Mesa Inn: no coupon
        // tap() fails if no visible TextView reads exactly "Strip", then waits 300 ms for the list
        // to refilter.
        tap(main, "Strip");
        assertEquals(List.of("Desert Palms Resort"), names(main));
        // Clears the region filter first, so the price sort is checked over both couponed hotels.
        tap(main, "All");
        tap(main, "Price");
        assertEquals(List.of("Neon Canyon Hotel", "Desert Palms Resort"), names(main));
        main.findViewById(R.id.main_act_filter_btn).performClick();   // folds the filter bar
        // text() skips views that are not VISIBLE, so both prices being found means the rows show
        // them once the bar is folded; this polls for up to 2 s.
        assertTrue(idleUntil(() -> text(main, "$89") != null && text(main, "$69") != null, 2000));
        StickyListHeadersListView list = main.findViewById(R.id.list_view);
        // Binding position 1 with a recycled row checks that rebinding leaves exactly 5 children
        // in the rating group.
        View row = list.getAdapter().getView(1, null, list);
        row = list.getAdapter().getView(1, row, list);   // the row bound again, as after a sort or a scroll
        assertEquals(5, ((ViewGroup) row.findViewById(R.id.rating)).getChildCount());
        // Both coupons keep their default priority and only one gets a minimum price, so
        // assertSame requires the instance with 89 back, not an equal copy.
        Coupon priced = new Coupon(), unpriced = new Coupon();   // the same priority: a coupon with price 0 is passed over
        priced.setMinPrice(89);
        assertSame(priced, CategoryItem.getBestCoupon(List.of(priced, unpriced)));
    }

    /** J08 rules: open-now and type filters, banners, a parent row opens its sub-section, the wishlist, distance without permission. */
    @Test
    public void listFiltersSubSectionsWishlistAndDistanceSort() {
        MainActivity main = section(R.id.dining_btn);
        assertTrue(names(main).containsAll(List.of("Slice Stop Pizza", "Taco Cart 24", "Ember Steakhouse")));   // with quick bites
        tap(main, "Steak");
        assertEquals(List.of("Ember Steakhouse"), names(main));
        menu(main, R.id.dining_btn);   // the filters start afresh
        tap(main, "Open");
        assertTrue(names(main).contains("Taco Cart 24"));   // open 0-2400 every day
        assertFalse(names(main).contains("Slice Stop Pizza"));   // no opening hours

        menu(main, R.id.shows_btn);   // the banner of the show's active banner voucher opens that voucher
        RecyclerView banners = main.findViewById(R.id.recycle_view);
        assertEquals(1, banners.getAdapter().getItemCount());
        // ORing a size with MeasureSpec.EXACTLY builds an exact spec (480 by 800). The measure and
        // layout are what create view holders, so findViewHolderForAdapterPosition(0) has a row to
        // return.
        banners.measure(480 | View.MeasureSpec.EXACTLY, 800 | View.MeasureSpec.EXACTLY);
        banners.layout(0, 0, 480, 800);
        // Drains every activity start queued so far, so the next getNextStartedActivity() is the
        // one the banner tap causes.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // clickable() walks the banner's view tree depth-first and returns the first view that has
        // a click listener.
        clickable(banners.findViewHolderForAdapterPosition(0).itemView).performClick();
        assertEquals("v-free-show", shadowOf(main).getNextStartedActivity().getStringExtra("voucherId"));

        menu(main, R.id.nightlife_btn);
        tap(main, "Bars");
        assertEquals(List.of("Copper Still Bar"), names(main));

        menu(main, R.id.attractions_btn);
        // The attractions list is polled for up to 15 s before the "Bowling" row index is taken
        // from it.
        assertTrue(idleUntil(() -> names(main).contains("Skyline Wheel"), 15000));
        // The index comes from names(), so the row clicked is whatever position "Bowling" holds in
        // the adapter.
        clickRow(main.findViewById(R.id.list_view), names(main).indexOf("Bowling"));
        assertTrue(idleUntil(() -> names(main).equals(List.of("Strike Lanes")), 15000));
        assertEquals("Bowling", ((TextView) main.findViewById(R.id.main_act_title)).getText().toString());

        // The wishlist then shows exactly "Skyline Wheel", which ties id 301 to that item in the
        // stub catalogue.
        UserManager2.addToUserWishlist(301);
        menu(main, R.id.wishlist_btn);
        assertEquals(List.of("Skyline Wheel"), names(main));

        menu(main, R.id.hotels_btn);
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // Without location permission, the distance sort starts PermissionLocationActivity instead
        // of sorting.
        tap(main, "Distance");
        assertEquals(PermissionLocationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Both a granted permission and a recent fix are set before the second tap, which then
        // sorts by distance from that fix.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocManager2.setLastLocationAndTime(TestUtil.gpsFix(36.0256, -115.1767), new Date());   // 6.0 and 10.2 miles away
        tap(main, "Distance");
        assertEquals(List.of("Desert Palms Resort", "Neon Canyon Hotel"), names(main));
    }

    /** J09: the hotels e-mail dialog refuses an empty or malformed address; a good one reaches the server for the region. */
    @Test
    public void emailCouponsListRefusesBadAddressesAndSendsAGoodOne() {
        MainActivity main = section(R.id.hotels_btn);
        tap(main, "Strip");
        main.findViewById(R.id.main_act_email_btn).performClick();
        EditText field = main.findViewById(R.id.email_coupons_email_edit_text);
        // The server's received list may already hold requests, so the check compares against this
        // count rather than an absolute size.
        int before = server.received("email-coupons-list").size();
        // An empty address, one with nothing after the @, and one with no @ must each raise an
        // "Invalid E-mail" dialog, which is dismissed before the next try.
        for (String bad : new String[]{"", "me@", "me.example.com"}) {
            field.setText(bad);
            main.findViewById(R.id.email_coupons_btn_submit).performClick();
            assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Invalid E-mail"));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // System.nanoTime() makes the address unique, so it can be matched in the request.
        String good = "list" + System.nanoTime() + "@example.com";
        field.setText(good);
        main.findViewById(R.id.email_coupons_btn_submit).performClick();
        assertTrue(idleUntil(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "E-mail Sent") != null, 10000));
        List<JsonObject> sent = server.received("email-coupons-list");
        assertEquals(before + 1, sent.size());
        JsonObject request = sent.get(sent.size() - 1);
        assertEquals(good, request.get("email").getAsString());
        // Only "Strip" was tapped, so the request must flag the strip region and neither of the
        // other two.
        assertTrue(request.get("strip").getAsBoolean());
        assertFalse(request.get("downtown").getAsBoolean() || request.get("offstrip").getAsBoolean());
    }

    /** J10: tours show the coupons of each tour category (E-30) by tab. */
    @Test
    public void toursShowTheCouponsOfEachTab() {
        MainActivity main = section(R.id.tours_btn);
        // Waits up to 15 s for the first tab's coupon title and then checks its price.
        assertTrue(idleUntil(() -> text(main, "Grand Canyon flight, save $50") != null, 15000));
        assertNotNull(text(main, "$299"));
        // After the bus tab is tapped, the flight coupon must no longer be visible anywhere in the
        // window.
        main.findViewById(R.id.tours_frag_bus_tab).performClick();
        assertTrue(idleUntil(() -> text(main, "Night bus tour 2 for 1") != null, 5000));
        assertNull(text(main, "Grand Canyon flight, save $50"));
    }

    /** J11: resort fees list the hotels with a fee by region; a row expands to its fee text. */
    @Test
    public void resortFeesListByRegionAndExpand() {
        MainActivity main = section(R.id.resort_fees_btn);
        assertTrue(idleUntil(() -> text(main, "Desert Palms Resort") != null, 15000));
        assertNotNull(text(main, "$39"));
        assertNull(text(main, "Neon Canyon Hotel"));   // no fee, and downtown
        // findViewById returns the first row with this id, which is the one hotel listed for the
        // default region.
        View row = main.findViewById(R.id.resort_fee_list_item_layout);
        TextView feeText = row.findViewById(R.id.resort_fee_list_item_fee_text);
        // The fee text starts GONE and a row tap toggles it to VISIBLE.
        assertEquals(View.GONE, feeText.getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, feeText.getVisibility());
        assertEquals("Resort fee per night, plus tax", feeText.getText().toString());

        main.findViewById(R.id.fragment_resort_fees_btn_offstrip).performClick();
        // The condition never holds, so this is a plain 300 ms wait for the off-strip list to
        // load.
        idleUntil(() -> false, 300);
        assertNotNull(text(main, "Silver Mesa Inn"));
        assertNotNull(text(main, "$25"));
        assertNull(text(main, "Desert Palms Resort"));
    }

    /** J12: the Guides menu entry lists the server's guides (E-28); a guide opens with its name. */
    @Test
    public void guideOpensFromTheGuidesList() {
        // Unlike section(), this test builds the activity itself after session() and opens the
        // guides entry directly.
        session();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.guides_btn).performClick();
        ListView guides = main.findViewById(R.id.main_act_guides_list);
        // Polls until the guides adapter exists and holds the server's 2 guides.
        assertTrue(idleUntil(() -> guides.getAdapter() != null && guides.getAdapter().getCount() == 2, 15000));
        while (shadowOf(main).getNextStartedActivity() != null) { }
        clickRow(guides, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        // Building GuideActivity from the captured intent checks that the intent alone carries
        // enough for the guide's name to show.
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        assertEquals("First time on the Strip", ((TextView) guide.findViewById(R.id.activity_guide_name)).getText().toString());
    }

    /** J13: search from the menu finds an item by name; picking it opens its page from the main screen. */
    @Test
    public void searchFindsAnItemAndOpensIt() {
        // No session() runs here; search loads its own data and the test waits for its adapter.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(R.id.search_btn).performClick();
        // This intent is kept so that SearchActivity's result can be delivered back to the main
        // screen against it.
        Intent request = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request).setup().get();
        ListView list = search.findViewById(R.id.activity_search_list_view);
        assertTrue(idleUntil(() -> list.getAdapter() != null, 15000));
        ((EditText) search.findViewById(R.id.activity_search_query)).setText("aqua");
        // The count is asserted straight after setText, so the filtering it triggers takes effect
        // without an idle wait.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Aqua Dreams", ((SearchAdapter) list.getAdapter()).getItem(0).getName());
        clickRow(list, 0);
        assertTrue(search.isFinishing());
        // Picking a row finishes the search screen and returns the item's id, 201, under
        // INTENT_DATA_CATEGORY_ITEM_ID.
        assertEquals(201, shadowOf(search).getResultIntent().getIntExtra(SearchActivity.INTENT_DATA_CATEGORY_ITEM_ID, 0));

        // Feeding that result to the main screen makes it start the item's page with the same id
        // under "categoryId".
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals(201, shadowOf(main).getNextStartedActivity().getIntExtra("categoryId", 0));
    }

    /** J13 rules: soundex finds a misspelt name; an easter-egg term counts only inside its date window; a found one refreshes
     *  the main screen, whose tiles keep working. */
    @Test
    public void searchSoundexAndEasterEggDateWindow() {
        JsonObject params = server.config().getAsJsonObject("remoteParams");
        JsonArray eggs = params.getAsJsonArray("easterEggSearches");
        try {
            // A deep copy is changed, so the original array stays intact for the restore in the
            // finally block.
            JsonArray withOld = eggs.deepCopy();
            // Adds a term whose date window has already closed.
            withOld.add(JsonParser.parseString("{\"term\":\"bygone\",\"startDate\":\"2020-01-01T00:00:00Z\",\"endDate\":\"2021-01-01T00:00:00Z\"}"));
            params.add("easterEggSearches", withOld);
            boolean[] loaded = {false};
            // versionCheck fetches the changed remote parameters; the callback sets the flag the
            // wait polls for up to 10 s.
            Api.getService().versionCheck(() -> loaded[0] = true, null, null);
            assertTrue(idleUntil(() -> loaded[0], 10000));

            SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
            ListView list = search.findViewById(R.id.activity_search_list_view);
            assertTrue(idleUntil(() -> list.getAdapter() != null, 15000));
            EditText query = search.findViewById(R.id.activity_search_query);
            // Matches by sound, not spelling: "akwa drims" must put "Aqua Dreams" first.
            query.setText("akwa drims");
            assertEquals("Aqua Dreams", ((SearchAdapter) list.getAdapter()).getItem(0).getName());

            View found = search.findViewById(R.id.easter_egg_found_view_container);
            // The out-of-window term neither shows the found view nor enters the user's easter-egg
            // set.
            query.setText("bygone");
            assertEquals(View.GONE, found.getVisibility());
            assertFalse(UserManager2.getEasterEggSet().contains("bygone"));
            // "jackpot" comes from the stub's own easter-egg list and is inside its window.
            query.setText("jackpot");
            assertEquals(View.VISIBLE, found.getVisibility());
            search.findViewById(R.id.easter_egg_found_dismiss_button).performClick();
            // Dismissing sets the result intent that carries the term; the user's set records it
            // too.
            assertEquals("jackpot", shadowOf(search).getResultIntent().getStringExtra(SearchActivity.INTENT_DATA_EASTER_EGG_TERM));
            assertTrue(UserManager2.getEasterEggSet().contains("jackpot"));

            ParameterManager.getInstance().setCoinsEnabled(false);   // the egg alone brings the game back, on home and menu
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            main.findViewById(R.id.search_btn).performClick();
            Intent request = shadowOf(main).getNextStartedActivity();
            while (!SearchActivity.class.getName().equals(request.getComponent().getClassName())) request = shadowOf(main).getNextStartedActivity();
            // The result is delivered between stop and restart, the lifecycle a real return from
            // SearchActivity goes through.
            controller.pause().stop();
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
            controller.restart().resume();
            for (int frame = 0; frame < 3; frame++) {   // frames drawn from the resume on, as on a device
                main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
                idleUntil(() -> false, 200);
            }
            assertEquals(View.VISIBLE, main.findViewById(R.id.coins_home_btn).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.coins_map_btn).getVisibility());
            main.findViewById(R.id.hotels_home_btn).performClick();   // the home tiles respond
            assertEquals("Hotels", ((TextView) main.findViewById(R.id.main_act_title)).getText().toString());
        } finally {
            // Always restores the original array, even when an assertion above fails.
            params.add("easterEggSearches", eggs);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** What the splash and its background preload leave: a login, block hashes, the partial catalogue. */
    private static void session() {
        // One flag per async step: login, then the partial load.
        boolean[] done = {false, false};
        UserManager2.login2(() -> done[0] = true);
        assertTrue(idleUntil(() -> done[0], 15000));
        // values() indexes 1 to 15 give 15 types, skipping the enum's first constant, to which
        // COUPON and VOUCHER are then added.
        List<AppConstants.kModelType> types = new ArrayList<>(List.of(AppConstants.kModelType.values()).subList(1, 16));   // HOTEL..THEATER
        types.addAll(List.of(AppConstants.kModelType.COUPON, AppConstants.kModelType.VOUCHER));
        // The callback's argument is ignored; only the completion flag matters.
        DataLoader.getInstance().loadPartials(types, n -> done[1] = true);
        assertTrue(idleUntil(() -> done[1], 15000));
    }

    /** A fresh main screen showing the section of a side-menu entry, once its list has loaded. */
    private static MainActivity section(int menuId) {
        session();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, menuId);
        return main;
    }

    /**
     * Opens the side menu, taps the entry, waits 300 ms, then polls up to 15 s until the list has
     * rows or the section has no list view at all.
     */
    private static void menu(MainActivity main, int menuId) {
        main.findViewById(R.id.main_act_menu_btn).performClick();
        main.findViewById(menuId).performClick();
        idleUntil(() -> false, 300);
        // A section whose list stays empty still returns after 15 s without failing, because
        // idleUntil's result is ignored here.
        idleUntil(() -> !names(main).isEmpty() || main.findViewById(R.id.list_view) == null, 15000);
        // Opening the filter bar lets later tap() calls find the filter labels, which text()
        // cannot see while they are hidden.
        if (main.findViewById(R.id.main_act_filter_btn).getVisibility() == View.VISIBLE) {
            main.findViewById(R.id.main_act_filter_btn).performClick();   // opens the filter bar
        }
    }

    /**
     * Returns an empty list when the section has no list view or the list has no adapter yet. A
     * non-null adapter is cast to CategoryItemAdapter.
     */
    private static List<String> names(Activity main) {
        List<String> names = new ArrayList<>();
        StickyListHeadersListView list = main.findViewById(R.id.list_view);
        CategoryItemAdapter adapter = list == null ? null : (CategoryItemAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) names.add(adapter.getItem(i).getName());
        return names;
    }

    /**
     * The label is the failure message, so a missing button names itself.
     */
    private static void tap(Activity activity, String label) {
        View v = text(activity, label);
        assertNotNull(label, v);
        v.performClick();
        idleUntil(() -> false, 300);
    }

    /** Taps row n of a list: the row's own click listener, or the list's item click. */
    private static void clickRow(View list, int n) {
        // A StickyListHeadersListView is unwrapped to its inner list, because the AdapterView
        // calls below need a real AdapterView.
        AdapterView<?> adapterView = (AdapterView<?>) (list instanceof StickyListHeadersListView
                ? ((StickyListHeadersListView) list).getWrappedList() : list);
        // The row is built fresh with no convertView; it is not attached to the list.
        View row = adapterView.getAdapter().getView(n, null, adapterView);
        // A click listener inside the row takes precedence; otherwise the list's item click fires
        // with position n and id n.
        if (clickable(row) != null) clickable(row).performClick();
        else adapterView.performItemClick(row, n, n);
        idleUntil(() -> false, 300);
    }

    /**
     * Depth-first and parent first: the view itself is returned if it has a listener, otherwise
     * the first match among its children in order, or null.
     */
    private static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = clickable(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    /**
     * A view that is GONE or INVISIBLE hides its whole subtree from the search. The text must
     * equal the label exactly, not merely contain it.
     */
    private static View text(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = text(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
