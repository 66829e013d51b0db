/*
 * Drives the item detail screen, CategoryItemActivity, through Robolectric against the stub
 * server: session logs in and loads the partial catalogue, fromList reaches an item through the
 * main menu, and open starts the screen directly on a chosen tab. The expected values are read
 * from the server's own JSON through get, and the screens are checked by the text they show and
 * the intents they start. View lookups go through shown, a depth-first search for a visible
 * TextView whose text matches exactly, and waitShown, which polls shown. The map test counts
 * markers by reading private fields of the map and its markers through TestUtil.field.
 */
package com.norrador.smartervegas_android.jobs;

import static com.norrador.smartervegas_android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.TestUtil;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.activities.CategoryItemActivity;
import com.norrador.smartervegas_android.ui.activities.FullMapActivity;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.activities.PhoneRegActivity;
import com.norrador.smartervegas_android.ui.activities.ProperyMapActivity;
import com.norrador.smartervegas_android.ui.activities.ShareActivity;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** J14–J18: the item screen and its tabs, opened from the lists; its maps; sharing an item. */
@RunWith(ServerTestRunner.class)
public class ItemDetailJobsTest {

    /**
     * JUnit creates a new instance for each test, so the server is looked up again for every test.
     */
    private final StubServer server = ServerTestRunner.server();

    @After
    public void tearDown() {
        TestUtil.resetStatics();
    }

    /** J14: a hotel opened by its list row's Info button, held in partial form, is loaded in full (E-24) and shows the
     *  server's item; its tabs show the hotel's fees, venues and offers and open its website. */
    @Test
    public void hotelOpensFromItsListWithTheServersData() throws Exception {
        // The hotel's JSON is fetched straight from the server, so every expected value comes from
        // the same data the app loads.
        JsonObject hotel = get("v2/hotels/101").getAsJsonObject("data");
        // The hotel's row is tapped on its Info button, which is how the screen is reached from
        // the hotels list.
        Activity item = fromList(R.id.hotels_btn, hotel.get("name").getAsString(), R.id.info_btn);
        assertNotNull(waitShown(item, hotel.get("cDescription").getAsString()));
        assertEquals(hotel.get("name").getAsString(), ((TextView) item.findViewById(R.id.attraction_act_header_name)).getText().toString());
        // Finding cText in the local database shows that the full item was fetched and stored over
        // its partial row.
        assertEquals(hotel.get("cText").getAsString(), CategoryItem.getForId(item, 101).getText());   // not in the partials
        tab(item, R.id.attraction_act_fees_tab, hotel.get("feeText").getAsString());
        tab(item, R.id.attraction_act_shows_tab, "Aqua Dreams");               // venueId 101
        tab(item, R.id.attraction_act_nightlife_tab, "Palms Showroom");
        tab(item, R.id.attraction_act_attractions_tab, "Strike Lanes");
        tab(item, R.id.attraction_act_tickets_tab, "15% off your stay");
        item.findViewById(R.id.attraction_act_website_tab).performClick();
        // The website tab's intent must carry the hotel's officialWebsiteUrl unchanged.
        assertEquals(hotel.get("officialWebsiteUrl").getAsString(), shadowOf(item).getNextStartedActivity().getDataString());
    }

    /** J14 rule: the wishlist heart adds the item to (and removes it from) the menu's wishlist list. */
    @Test
    public void wishlistToggleShowsTheItemInTheWishlist() {
        session();
        // Item 401 is opened directly on its info tab, without going through a list.
        Activity item = open(401, CategoryItemActivity.INFO_TAB);
        View heart = item.findViewById(R.id.attraction_act_header_wishlist_btn);
        heart.performClick();
        // A visible heart background marks the item as being in the wishlist.
        assertEquals(View.VISIBLE, item.findViewById(R.id.attraction_act_header_wishlist_btn_background).getVisibility());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_act_menu_btn).performClick();
        main.findViewById(R.id.wishlist_btn).performClick();
        // Item 401 is expected to be listed by name in the menu's wishlist.
        assertNotNull(waitShown(main, "Ember Steakhouse"));
        // A second tap on the same heart removes the item from the wishlist and hides the
        // background again.
        heart.performClick();
        assertFalse(UserManager2.existsInUserWishlist(401));
        assertEquals(View.GONE, item.findViewById(R.id.attraction_act_header_wishlist_btn_background).getVisibility());
    }

    /** J15: a show's and a restaurant's offers (E-29), vouchers (E-31) and links, opened from their lists. */
    @Test
    public void showAndRestaurantOffersOpenFromTheirLists() {
        Activity show = fromList(R.id.shows_btn, "Aqua Dreams", R.id.deal_btn);
        assertNotNull(waitShown(show, "AQUA20"));
        shown(show, "BOOK NOW").performClick();
        // The booking link is expected to carry android=true and the logged-in user's puid.
        assertEquals("https://www.example.com/exit.aspx?c=9003&android=true&puid=" + UserManager2.getAccessToken2().getPuid(),
                shadowOf(show).getNextStartedActivity().getDataString());
        tab(show, R.id.attraction_act_vouchers_tab, "Free upgrade at Aqua Dreams");

        // A button of 0 makes fromList tap the row itself rather than a button inside it.
        Activity restaurant = fromList(R.id.dining_btn, "Ember Steakhouse", 0);
        assertNotNull(waitShown(restaurant, "EMBER"));
        shown(restaurant, "MORE INFO").performClick();
        assertEquals("https://www.example.com/exit.aspx?c=9004&android=true&puid=" + UserManager2.getAccessToken2().getPuid(),
                shadowOf(restaurant).getNextStartedActivity().getDataString());
        tab(restaurant, R.id.attraction_act_vouchers_tab, "Free appetizer");
        restaurant.findViewById(R.id.attraction_act_book_table_tab).performClick();
        // The book-table link is expected to carry android=true.
        assertEquals("https://www.example.com/book/ember&android=true", shadowOf(restaurant).getNextStartedActivity().getDataString());
    }

    /** J15 gate: a private (sign-up) coupon hides its offer behind sign-in buttons until a phone sign-in. */
    @Test
    public void privateCouponStaysBehindTheSignInWallUntilSignIn() {
        session();
        // Item 102 is opened directly on its deal tab, where the private coupon should be hidden.
        Activity item = open(102, CategoryItemActivity.DEAL_TAB);
        assertNotNull(waitShown(item, "Sign in to see this offer"));
        assertNull(shown(item, "BOOK NOW"));

        shown(item, "Phone").performClick();
        // The Phone button starts PhoneRegActivity for a result, and the test takes that request
        // to build the sign-in screen from the same intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(item).getNextStartedActivityForResult();
        assertEquals(PhoneRegActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity phone = Robolectric.buildActivity(PhoneRegActivity.class, request.intent).setup().get();
        ((EditText) phone.findViewById(R.id.frag_phone_reg_register_phone_number)).setText("7025550123");
        phone.findViewById(R.id.frag_phone_reg_register_send_verification_sms_button).performClick();
        // The wait lasts until the server has issued a code for the number and the code field
        // exists.
        assertTrue(idleUntil(() -> server.lastCode("+17025550123") != null && phone.findViewById(R.id.edit_text) != null, 10000));
        ((EditText) phone.findViewById(R.id.edit_text)).setText(server.lastCode("+17025550123"));
        assertTrue(idleUntil(phone::isFinishing, 10000));
        // receiveResult hands the sign-in screen's result code and data back to the item screen,
        // as the system would after the sign-in finishes.
        shadowOf(item).receiveResult(request.intent, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());

        assertNotNull(waitShown(item, "BOOK NOW"));
        assertNull(shown(item, "Sign in to see this offer"));
        // After the result, the identity in use is the phone identity for the number that was
        // entered.
        assertEquals("phone::+17025550123", UserManager2.getAccessToken2().getIdentity());
    }

    /** J16: the hotel's rooms (E-25), pool (E-26) and spa (E-27) tabs show the server's amenities. */
    @Test
    public void hotelAmenityTabsShowRoomsPoolAndSpa() throws Exception {
        session();
        Activity item = open(101, CategoryItemActivity.INFO_TAB);
        JsonObject pool = get("v2/hotels/101/pools").getAsJsonArray("data").get(0).getAsJsonObject();
        // The pool tab's expected text is built from the first pool in the server's data.
        tab(item, R.id.attraction_act_pool_tab, "Number Of Pools: " + pool.get("numOfPools").getAsString());
        shown(item, "Cabanas").performClick();
        assertEquals(pool.get("cabanasBookingLink").getAsString(), shadowOf(item).getNextStartedActivity().getDataString());
        tab(item, R.id.attraction_act_spa_tab, "Spa Name: " + get("v2/hotels/101/spas").getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
        tab(item, R.id.attraction_act_rooms_tab, "Deluxe King");
        AdapterView<?> list = item.findViewById(R.id.attraction_act_list_view);
        // The rooms list must have exactly one row per room in the server's rooms array.
        assertEquals(get("v2/hotels/101/rooms").getAsJsonArray("data").size(), list.getAdapter().getCount());
    }

    /** J17: the map tab opens the full map on the item (a Downtown hotel one level closer) with the GeoJSON hotel
     *  labels (E-33), shown when zoomed in; the property-map tab opens the property map image. */
    @Test
    public void mapsOpenWithTheirMarkers() throws Exception {
        session();
        Activity item = open(101, CategoryItemActivity.INFO_TAB);
        item.findViewById(R.id.attraction_act_map_tab).performClick();
        assertNotNull(waitShown(item, "Full map"));
        ((View) shown(item, "Full map").getParent()).performClick();
        Intent intent = shadowOf(item).getNextStartedActivity();
        assertEquals(FullMapActivity.class.getName(), intent.getComponent().getClassName());
        FullMapActivity full = Robolectric.buildActivity(FullMapActivity.class, intent).setup().get();
        // TestUtil.field reads the private field "map" of the fragment tagged "map".
        GoogleMap map = (GoogleMap) TestUtil.field(full.getSupportFragmentManager().findFragmentByTag("map"), "map");
        // The number of labels is the size of the server's GeoJSON feature array.
        int labels = JsonParser.parseReader(new InputStreamReader(new URL(server.getBaseUrl() + "/layers/geojson/features").openStream())).getAsJsonArray().size();
        // One marker for the item plus one per GeoJSON label must be on the map, whether shown or
        // not.
        assertTrue(idleUntil(() -> markers(map, false) == 1 + labels, 10000));
        assertEquals(36.1126, map.getCameraPosition().target.latitude, 1e-9);
        // The camera opens at zoom 15 on the item's latitude, so only the item's marker is shown.
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        assertEquals(1, markers(map, true));                   // labels show above zoom 15
        full.findViewById(R.id.zoom_level1).performClick();
        // zoom_level1 moves the camera to zoom 17, which is above 15, so every label marker
        // becomes visible.
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        assertEquals(1 + labels, markers(map, true));
        full.findViewById(R.id.layers).performClick();
        // The layers button hides the labels again, leaving only the item's marker visible.
        assertEquals(1, markers(map, true));
        Intent downtown = new Intent(item, FullMapActivity.class).putExtra("categoryId", 102).putExtra("lat", 36.1705).putExtra("lng", -115.143);
        FullMapActivity closer = Robolectric.buildActivity(FullMapActivity.class, downtown).setup().get();   // locationId 668
        // The Downtown hotel, 102, is expected to open at zoom 16, one level closer than the 15
        // used for hotel 101.
        assertTrue(idleUntil(() -> ((GoogleMap) TestUtil.field(closer.getSupportFragmentManager().findFragmentByTag("map"), "map")).getCameraPosition().zoom == 16f, 5000));

        item.findViewById(R.id.attraction_act_property_map_tab).performClick();
        // findViewById returns null until the property-map tab has inflated its image container,
        // so the wait checks for null first.
        assertTrue(idleUntil(() -> item.findViewById(R.id.activity_attraction_property_map_item_image_view_container) != null
                && item.findViewById(R.id.activity_attraction_property_map_item_image_view_container).isShown(), 10000));
        item.findViewById(R.id.activity_attraction_property_map_item_image_view_container).performClick();
        Intent property = shadowOf(item).getNextStartedActivity();
        // The property map is started with the item's categoryId of 101.
        assertEquals(101, property.getIntExtra("categoryId", 0));
        ProperyMapActivity propertyMap = Robolectric.buildActivity(ProperyMapActivity.class, property).setup().get();
        assertTrue(idleUntil(() -> propertyMap.findViewById(R.id.property_map_image_view).isShown(), 10000));
    }

    /** J18: an item with a shareUrl (and coupons) has a share button; its share sheet builds the SMS intent with the
     *  URL (e-mail and Twitter: BackgroundJobsTest N12); an item without a shareUrl has none. */
    @Test
    public void shareBuildsItsIntents() throws Exception {
        session();
        String url = get("v2/hotels/101").getAsJsonObject("data").get("shareUrl").getAsString();
        Activity item = open(101, CategoryItemActivity.INFO_TAB);
        item.findViewById(R.id.attraction_act_header_share_btn).performClick();
        Intent intent = shadowOf(item).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        Activity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();

        share.findViewById(R.id.share_activity_btn_sms).performClick();
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        // The SMS text must end with the hotel's name and the share URL, separated by a blank
        // line.
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).endsWith("Desert Palms Resort at SmarterVegas:\n\n" + url));

        Activity noShare = open(102, CategoryItemActivity.INFO_TAB);
        // Item 102 has no shareUrl, so its share button must be gone.
        assertEquals(View.GONE, noShare.findViewById(R.id.attraction_act_header_share_btn).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** What the splash leaves behind: a login and the partial catalogue. */
    private static void session() {
        // There is one flag for each step: the login and the loading of the partials.
        boolean[] done = {false, false};
        UserManager2.login2(() -> done[0] = true);
        assertTrue(idleUntil(() -> done[0], 15000));
        // subList(1, 16) takes the model types at ordinals 1 through 15, fifteen in all, and skips
        // the first; COUPON and VOUCHER are then appended.
        List<AppConstants.kModelType> types = new ArrayList<>(List.of(AppConstants.kModelType.values()).subList(1, 16));
        types.addAll(List.of(AppConstants.kModelType.COUPON, AppConstants.kModelType.VOUCHER));
        DataLoader.getInstance().loadPartials(types, n -> done[1] = true);
        assertTrue(idleUntil(() -> done[1], 15000));
    }

    /** Opens a menu section and taps the named row (its button, or the row itself when button is 0). */
    private static Activity fromList(int menuId, String name, int button) {
        session();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_act_menu_btn).performClick();
        main.findViewById(menuId).performClick();
        View row = waitShown(main, name);
        assertNotNull(name, row);
        while (row.getId() != R.id.main_layout) row = (View) row.getParent();
        (button == 0 ? row : row.findViewById(button)).performClick();
        Intent intent = null;
        // Started intents are read in order until one targets CategoryItemActivity, skipping any
        // others, and the loop stops when the list runs out.
        for (Intent i; intent == null && (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(CategoryItemActivity.class.getName())) intent = i;
        }
        assertNotNull(intent);
        return Robolectric.buildActivity(CategoryItemActivity.class, intent).setup().get();
    }

    private static Activity open(int categoryId, int tab) {
        return Robolectric.buildActivity(CategoryItemActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CategoryItemActivity.class).putExtra("categoryId", categoryId).putExtra("tab", tab)).setup().get();
    }

    private static void tab(Activity item, int tabId, String expected) {
        // The tab must already be visible before it is clicked.
        assertEquals(View.VISIBLE, item.findViewById(tabId).getVisibility());
        item.findViewById(tabId).performClick();
        assertNotNull(expected, waitShown(item, expected));
    }

    private static View waitShown(Activity a, String text) {
        // The result of idleUntil is ignored here: on a timeout the method returns null, and
        // callers assert on that.
        idleUntil(() -> shown(a, text) != null, 10000);
        return shown(a, text);
    }

    private static View shown(Activity a, String text) {
        return shown(a.getWindow().getDecorView(), text);
    }

    /** A visible TextView with this text. */
    private static View shown(View v, String text) {
        // A hidden view prunes its whole subtree, since none of its children can be shown.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The whole text must match exactly; a view that only contains the text does not count.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // The loop condition checks for ViewGroup on every pass, so a view that is not a group
        // runs no passes.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The map stand-in's markers: all of them, or the visible ones. */
    private static int markers(GoogleMap map, boolean visibleOnly) {
        int n = 0;
        // The map's private "shapes" list is scanned, and only Marker entries are counted,
        // optionally only those whose private "visible" field is true.
        for (Object o : (List<?>) TestUtil.field(map, "shapes")) {
            if (o instanceof com.google.android.gms.maps.model.Marker && (!visibleOnly || (Boolean) TestUtil.field(o, "visible"))) n++;
        }
        return n;
    }

    private JsonObject get(String path) throws Exception {
        // try-with-resources closes the reader after parsing, and the response body must be a JSON
        // object.
        try (InputStreamReader in = new InputStreamReader(new URL(server.getBaseUrl() + "/" + path).openStream())) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
