package com.norrador.smartervegas_android.jobs;

import static com.norrador.smartervegas_android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.TestUtil;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.framework.services.LocationService;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.adapters.ContactsAdapter;
import com.norrador.smartervegas_android.ui.fragments.MapFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** J37 friends map and drawer, J38 coins game: MapFragment in MainActivity against the replacement server. */
@RunWith(ServerTestRunner.class)
public class MapJobsTest {

    private final StubServer server = ServerTestRunner.server();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void sounds() {   // the device's media player: the win and pop sounds have some length
        // Gives every sound a length of 300 ms with no preparation delay, so the win and pop
        // sounds can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        TestUtil.resetStatics();
    }

    /** J37: a friend's request shows in the drawer; accepting it makes her a friend on the server, her position from the
     *  server is drawn and follows her moves; a tap on her in the drawer centres the map and puts her in the recent strip. */
    @Test
    public void friendsMapShowsAcceptedFriendWhereTheServerSaysSheIs() {
        String me = login();
        // Ann's device sends me a friend request, which is why she first shows as pending.
        String annPhone = phone(), ann = TestUtil.friendDevice(server, "Ann", annPhone, 36.1126, -115.171, me);
        MainActivity main = open(R.id.friends_map_btn);
        assertTrue(idleUntil(() -> "pending".equals(status(main, "Ann")), 10000));
        row(main, "Ann").findViewById(R.id.item_contact_friend_request_accept).performClick();
        // Contacts are identified on the server as "phone::" followed by the phone number.
        String annId = "phone::" + annPhone, myToken = UserManager2.getAccessToken2().getValue();
        assertTrue(idleUntil(() -> "active".equals(serverStatus(myToken, annId)), 10000));

        assertTrue(idleUntil(() -> markers(main, "contactMarker").size() == 1, 15000));
        // The marker title carries the friend as JSON, so this checks for her name inside it.
        assertTrue(markers(main, "contactMarker").get(0).getTitle().contains("\"name\":\"Ann\""));
        TestUtil.call(server, ann, "location", "{\"lat\":36.1171,\"lng\":-115.1728}");
        // The marker moves to Ann's new position after her device reports it to the server.
        assertTrue(idleUntil(() -> Math.abs(markers(main, "contactMarker").get(0).getPosition().latitude - 36.1171) < 1e-6, 20000));

        row(main, "Ann").findViewById(R.id.main_user_layout).performClick();
        assertEquals(36.1171, map(main).getCameraPosition().target.latitude, 1e-6);
        main.findViewById(R.id.recents).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.recent_friends_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.user1).getVisibility());

        // with no fix yet the rotate button leaves the camera; the zoom button cycles in and back out to the far step
        main.findViewById(R.id.rotate).performClick();
        assertEquals(36.1171, map(main).getCameraPosition().target.latitude, 1e-6);
        for (int i = 0; i < 4; i++) main.findViewById(R.id.zoom_level1).performClick();
        assertEquals(13.2f, map(main).getCameraPosition().zoom, 1e-3);
    }

    /** J37 drawer: decline, add, cancel, block, unblock and remove each change the relationship on the server. */
    @Test
    public void drawerActionsChangeTheRelationshipOnTheServer() {
        String me = login(), myToken = UserManager2.getAccessToken2().getValue();
        String bobPhone = phone(), bobId = "phone::" + bobPhone;
        // With a null target Bob sends no request, so he starts with the status "none".
        String bob = TestUtil.friendDevice(server, "Bob", bobPhone, 36.17, -115.14, null);
        String carl = TestUtil.friendDevice(server, "Carl", phone(), 36.16, -115.15, me);
        MainActivity main = open(R.id.friends_map_btn);
        assertTrue(idleUntil(() -> "none".equals(status(main, "Bob")) && "pending".equals(status(main, "Carl")), 10000));

        row(main, "Carl").findViewById(R.id.item_contact_friend_request_deny).performClick();
        assertTrue(idleUntil(() -> "none".equals(serverStatus(carl, me)), 10000));

        row(main, "Bob").findViewById(R.id.item_contact_non_friend_add).performClick();
        assertTrue(idleUntil(() -> "pending".equals(serverStatus(bob, me)) && "waiting".equals(status(main, "Bob")), 10000));
        View sent = row(main, "Bob").findViewById(R.id.item_contact_friend_request_sent_status);
        // Walks up the ancestors, so "sent" is really on screen and not hidden by a parent.
        for (View v = sent; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) assertEquals(View.VISIBLE, v.getVisibility());
        // While a request is waiting, the same add button cancels it.
        row(main, "Bob").findViewById(R.id.item_contact_non_friend_add).performClick();   // the x: cancel
        assertTrue(idleUntil(() -> "none".equals(serverStatus(bob, me)) && "none".equals(status(main, "Bob")), 10000));

        row(main, "Bob").findViewById(R.id.item_contact_non_friend_add).performClick();
        assertTrue(idleUntil(() -> "pending".equals(serverStatus(bob, me)), 10000));
        TestUtil.call(server, bob, "contacts/approve", "{\"contactIdentity\":\"" + me + "\"}");
        assertTrue(idleUntil(() -> "active".equals(status(main, "Bob")), 15000));
        // The hide button blocks Bob here; pressed again below, it makes him active again.
        row(main, "Bob").findViewById(R.id.item_contact_friend_hide_btn).performClick();
        assertTrue(idleUntil(() -> "blocked".equals(serverStatus(myToken, bobId)) && "blocked".equals(status(main, "Bob")), 10000));
        row(main, "Bob").findViewById(R.id.item_contact_friend_hide_btn).performClick();
        assertTrue(idleUntil(() -> "active".equals(serverStatus(myToken, bobId)), 10000));

        ListView list = main.findViewById(R.id.main_act_contacts_list);
        // Row 0 is the "My Friends" header; its Edit button shows the delete buttons on the
        // friends' rows.
        list.getAdapter().getView(0, null, list).findViewById(R.id.edit_btn).performClick();   // "My Friends": Edit
        row(main, "Bob").findViewById(R.id.delete_button).performClick();
        TextView yes = ShadowDialog.getLatestDialog().findViewById(R.id.button1);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();
        assertTrue(idleUntil(() -> "none".equals(serverStatus(bob, me)), 10000));
    }

    /** J38: after the rules, the mission's coins come from the server; a fix at a coin lets the user pick it up;
     *  the next coin, out of pickup range, is refused on the device; the last coin brings the mission's credits. */
    @Test
    public void coinsMapPicksUpANearCoinAndItsCreditsReachTheAccount() {
        String me = login();
        MainActivity main = coins(36.1147, -115.1728);   // at coin c-hunt-1
        assertTrue(((TextView) main.findViewById(R.id.rules_schedule_text)).getText().toString().endsWith(" through Dec. 31st, 4:00 PM"));
        main.findViewById(R.id.rules_dismiss_button).performClick();
        assertTrue(UserManager2.getCoinsRulesWereShown());

        TextView coinsLeft = main.findViewById(R.id.mission_coins_left);
        // The count reads as coins picked up over coins in the mission.
        assertTrue(idleUntil(() -> "0 / 2".equals(coinsLeft.getText().toString()), 15000));
        assertTrue(idleUntil(() -> markers(main, "coinMarker").size() == 3, 10000));   // they pop in one by one
        main.findViewById(R.id.mission_pickup_button).performClick();   // a single-prize mission's coin wins nothing alone
        assertTrue(idleUntil(() -> "1 / 2".equals(coinsLeft.getText().toString()), 15000));
        // Gives any win or game-over view time to appear before asserting it did not.
        idleUntil(() -> false, 2000);
        assertEquals(View.GONE, main.findViewById(R.id.win_coin_view_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.game_over_view_container).getVisibility());
        assertEquals(0.0, server.credits(me), 0.001);

        main.findViewById(R.id.mission_pickup_button).performClick();   // the nearest coin left is some 230 m away
        assertEquals(View.VISIBLE, main.findViewById(R.id.coin_too_far_view_container).getVisibility());
        main.findViewById(R.id.coin_too_far_dismiss_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));   // the map's GPS interval
        fix(36.1162, -115.1745);   // at coin c-hunt-2: the last coin brings the mission's prize
        main.findViewById(R.id.mission_pickup_button).performClick();
        assertTrue(idleUntil(() -> main.findViewById(R.id.win_coin_view_container).getVisibility() == View.VISIBLE, 15000));
        assertEquals("5 Credits", ((TextView) main.findViewById(R.id.win_coin_view_win_text)).getText().toString());
        assertEquals(5.0, server.credits(me), 0.001);
    }

    /** J38 prizes: a battle-royale coin wins its voucher, which the server gives to the account. */
    @Test
    public void battleRoyaleCoinWinsItsVoucher() {
        JsonObject royale = server.mission("m-royale");
        try {
            // Raised so this mission is the one the coins map plays; it is set back to 1 in the
            // finally block because the server's mission is shared.
            royale.addProperty("priority", 5);
            String me = login();
            boolean[] loaded = {false};   // the won voucher must be stored, as the splash's partials store it
            DataLoader.getInstance().loadPartials(List.of(AppConstants.kModelType.VOUCHER), n -> loaded[0] = true);
            assertTrue(idleUntil(() -> loaded[0], 10000));
            MainActivity main = coins(36.1699, -115.1398);   // at coin c-royale-1
            main.findViewById(R.id.rules_dismiss_button).performClick();
            TextView prizesLeft = main.findViewById(R.id.mission_prizes_left);
            assertTrue(idleUntil(() -> "1 / 1".equals(prizesLeft.getText().toString()), 15000));
            main.findViewById(R.id.mission_pickup_button).performClick();
            assertTrue(idleUntil(() -> main.findViewById(R.id.win_voucher_view_container).getVisibility() == View.VISIBLE, 15000));
            assertEquals("Coin hunt prize: free cocktail", ((TextView) main.findViewById(R.id.win_voucher_view_win_text)).getText().toString());
            assertEquals("v-mission-prize", server.voucherInstances(me).get(0).get("voucherId").getAsString());
        } finally {
            royale.addProperty("priority", 1);
        }
    }

    /** J38 gates: a paused mission shows the paused view; a newer game version shows only the update banner. */
    @Test
    public void pausedMissionAndNewerGameVersionStopThePlay() {
        JsonObject hunt = server.mission("m-hunt");
        try {
            hunt.addProperty("status", "paused");
            login();
            UserManager2.setCoinsRulesWereShown(true);
            MainActivity main = open(R.id.coins_map_btn);
            assertTrue(idleUntil(() -> "Game Paused".equals(((TextView) main.findViewById(R.id.game_over_view_title)).getText().toString()), 15000));
            assertEquals(View.VISIBLE, main.findViewById(R.id.game_over_view_container).getVisibility());
        } finally {
            hunt.addProperty("status", "active");
        }

        JsonObject params = server.config().getAsJsonObject("remoteParams");
        try {
            // A minimum game version the app does not meet, so only the update banner shows; it is
            // set back to 4 in the finally block.
            params.addProperty("minGameVersion", 5);
            // The new minimum only takes effect after another version check.
            configure();
            MainActivity main = open(R.id.coins_map_btn);
            assertEquals(View.VISIBLE, main.findViewById(R.id.game_version_update_view_container).getVisibility());
            // Waits 4 s to show that no mission loads behind the banner: no count and no coin
            // markers.
            idleUntil(() -> false, 4000);
            assertEquals("", ((TextView) main.findViewById(R.id.mission_coins_left)).getText().toString());
            assertTrue(markers(main, "coinMarker").isEmpty());
            main.findViewById(R.id.game_version_update_view_update_button).performClick();
            Intent browser = shadowOf(main).getNextStartedActivity();
            while (!Intent.ACTION_VIEW.equals(browser.getAction())) browser = shadowOf(main).getNextStartedActivity();
            assertEquals(server.config().get("downloadUrl").getAsString(), browser.getDataString());
        } finally {
            params.addProperty("minGameVersion", 4);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The splash's version check (E-01), which applies the server's config (minGameVersion, downloadUrl). */
    private static void configure() {
        boolean[] ok = {false};
        // Only success is of interest here; the other two outcomes are ignored.
        Api.getService().versionCheck(() -> ok[0] = true, url -> { }, () -> { });
        assertTrue(idleUntil(() -> ok[0], 10000));
    }

    private static String login() {
        configure();
        TestUtil.login();
        return UserManager2.getAccessToken2().getIdentity();
    }

    /** MainActivity with the map of this menu button shown. */
    private MainActivity open(int menuButton) {
        // Granted before the activity is built, so the map starts with location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(menuButton).performClick();
        assertTrue(idleUntil(() -> map(main) != null, 5000));
        return main;
    }

    /** The coins map with its rules up (shown once, on the first visit) and a fix at this place. */
    private MainActivity coins(double lat, double lng) {
        MainActivity main = open(R.id.coins_map_btn);
        TextView schedule = main.findViewById(R.id.rules_schedule_text);
        // A non-empty schedule text shows the mission has arrived from the server.
        assertTrue(idleUntil(() -> schedule.getText().length() > 0, 10000));   // the mission is known
        assertEquals(View.VISIBLE, main.findViewById(R.id.rules_view_container).getVisibility());
        fix(lat, lng);
        return main;
    }

    /** A fix from the GPS, through the LocationService the map started. */
    private void fix(double lat, double lng) {
        // Robolectric only records started services, so each LocationService request is run here
        // by hand, with create and then startCommand.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && LocationService.class.getName().equals(i.getComponent().getClassName())) {
                Robolectric.buildService(LocationService.class, i).create().startCommand(0, 1);
            }
        }
        // The fix reaches the app through the shadow location manager, as a GPS fix would on a
        // device.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(TestUtil.gpsFix(lat, lng));
        idleUntil(() -> false, 300);
    }

    private static String phone() {
        // Appends up to 7 digits of the nano time, e.g. 123456789012 gives "15556789012". This
        // keeps each test's friends distinct on the shared server. There is no zero padding, so
        // the number can be shorter.
        return "1555" + (System.nanoTime() % 10_000_000);
    }

    /** The relationship to identity as the server answers it to the holder of token (E-54). */
    private String serverStatus(String token, String identity) {
        JsonArray a = TestUtil.call(server, token, "contacts", "{\"contactIdentities\":[\"" + identity + "\"]}").getAsJsonArray();
        // An empty answer means no relationship, which is returned as null.
        return a.size() == 0 ? null : a.get(0).getAsJsonObject().get("status").getAsString();
    }

    /** The drawer's position of this friend, or -1. */
    private static int position(MainActivity main, String name) {
        ContactsAdapter adapter = main.getContactAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows without a user, such as headers, are skipped.
            if (adapter.getItem(i).user != null && name.equals(adapter.getItem(i).user.getName())) return i;
        }
        return -1;
    }

    private static String status(MainActivity main, String name) {
        int i = position(main, name);
        return i < 0 ? null : main.getContactAdapter().getItem(i).user.getStatus();
    }

    /** The drawer's row of this friend, as the list binds it. */
    private static View row(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.main_act_contacts_list);
        return list.getAdapter().getView(position(main, name), null, list);
    }

    private static GoogleMap map(MainActivity main) {
        Object f = main.getSupportFragmentManager().findFragmentById(R.id.main_act_fragment_container);
        // The map is read from the fragment's private field and is null until a MapFragment fills
        // the container.
        return f instanceof MapFragment ? (GoogleMap) TestUtil.field(f, "mMap") : null;
    }

    /** The map's visible markers with this tag (the map stand-in draws nothing; it keeps its shapes). */
    private static List<Marker> markers(MainActivity main, String tag) {
        List<Marker> found = new ArrayList<>();
        for (Object o : (List<?>) TestUtil.field(map(main), "shapes")) {
            // Hidden markers are left out, so the count grows as the coins pop in.
            if (o instanceof Marker && tag.equals(((Marker) o).getTag()) && (Boolean) TestUtil.field(o, "visible")) found.add((Marker) o);
        }
        return found;
    }

}
