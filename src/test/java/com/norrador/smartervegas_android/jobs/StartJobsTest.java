/*
 * Runs the app's start-up in Robolectric against the StubServer that ServerTestRunner started for
 * the whole JVM. Each test builds activities or calls app singletons, waits with idleUntil for
 * answers that arrive asynchronously, and then compares app state with what the server serves or
 * has recorded: tokens in UserManager2, stored rows counted per block hash, ParameterManager
 * values and views. Expected values are read live, through the get helper or server.config(), so
 * the assertions follow whatever data the server holds. App statics carry over from test to test,
 * so tearDown resets them, and tests that edit the shared config restore it in a finally block.
 */
package com.norrador.smartervegas_android.jobs;

import static com.norrador.smartervegas_android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.TestUtil;
import com.norrador.smartervegas_android.common.AppRater;
import com.norrador.smartervegas_android.framework.managers.ParameterManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.Token2;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.services.SmartervegasFirebaseMessagingService;
import com.norrador.smartervegas_android.ui.activities.CategoryItemActivity;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.activities.MaintenanceActivity;
import com.norrador.smartervegas_android.ui.activities.SearchActivity;
import com.norrador.smartervegas_android.ui.activities.SplashActivity;
import com.norrador.smartervegas_android.ui.activities.VoucherActivity;
import com.norrador.smartervegas_android.ui.fragments.CategoryListFragment;
import com.norrador.smartervegas_android.ui.fragments.HomeFragment;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** J01–J07, N02, N09, N10: from the launcher through the version gate, login and catalogue to the main screen. */
@RunWith(ServerTestRunner.class)
public class StartJobsTest {

    /**
     * This is the same instance the runner started before the app was created. Editing its config
     * changes what the app is served, and the requests it has received can be queried here.
     */
    private final StubServer server = ServerTestRunner.server();
    /**
     * The application context, used for the database lookups by block hash and id and for the
     * NotificationManager.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test so that app state kept in statics does not leak into the next
        // test. The upgrade test, for example, expects no access token before its splash runs.
        TestUtil.resetStatics();
    }

    /** J01 (version ok), J02, J03, J04, N10: the splash runs the app's RetrofitService and DataLoader to MainActivity. */
    @Test
    public void splashChecksVersionLogsInStoresCatalogueAndOpensMain() throws Exception {
        // setup() runs the lifecycle through resume, but the version check, login and catalogue
        // load finish later, so the next line waits up to 30 s for the MainActivity start.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), TestUtil.started(splash, MainActivity.class, 30000).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The token left by the splash's login is anonymous because nobody signed in. The next
        // line expects the server to know exactly one entry for that identity.
        Token2 token = UserManager2.getAccessToken2();
        assertEquals("anonymous", token.getIdentityType());
        assertEquals(List.of(token.getIdentity()), server.identities(token.getIdentity()));

        // The server's block list serves as the reference. Each block has a hash and a size, and
        // the app must hold exactly size rows stamped with that hash. For example, a hotels block
        // of size 120 means 120 hotel rows carrying its hash.
        JsonObject blocks = get("v2/blockhashes");
        assertEquals(size(blocks, "hotels"), CategoryItem.getCountForHash(context, hash(blocks, "hotels")));
        assertEquals(size(blocks, "shows"), CategoryItem.getCountForHash(context, hash(blocks, "shows")));
        assertEquals(size(blocks, "coupons"), Coupon.getCountForHash(context, hash(blocks, "coupons")));
        assertEquals(size(blocks, "vouchers"), Voucher.getCountForHash(context, hash(blocks, "vouchers")));

        // The launch report is sent in the background, so the test polls for up to 10 s until a
        // me/applaunch body carries this identity.
        assertTrue(idleUntil(() -> server.received("me/applaunch").stream()
                .anyMatch(e -> token.getIdentity().equals(e.get("identity").getAsString())), 10000));
        assertEquals(server.config().get("downloadUrl").getAsString(), ParameterManager.getInstance().getDownloadUrl());
        // The cast to int makes both arguments of assertEquals ints, so the comparison is between
        // values of the same type.
        assertEquals(server.config().getAsJsonObject("rateUs").get("minLaunches").getAsInt(), (int) AppRater.Config.getMinLaunches());
    }

    /** J01 branches: a newer minVersion asks to upgrade (and logs nobody in); maintenance mode closes into its screen. */
    @Test
    public void newerMinVersionAsksToUpgradeAndMaintenanceModeOpensMaintenance() {
        // Keeps the original values before editing the shared config. The finally block puts them
        // back, because every later test in the JVM reads the same config.
        JsonObject config = server.config(), params = config.getAsJsonObject("remoteParams");
        String minVersion = config.get("minVersion").getAsString();
        boolean maintenance = params.get("maintenanceMode").getAsBoolean();
        try {
            // A minimum above any installed version makes the version gate fail.
            config.addProperty("minVersion", "99.0.0");
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The dialog only appears after the version answer arrives, so the test polls for it.
            assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(TestUtil.withText(dialog.getWindow().getDecorView(), "Please Upgrade") != null);
            // Pressing the button should open the download URL in a browser and finish the splash.
            TestUtil.withText(dialog.getWindow().getDecorView(), "Upgrade").performClick();
            Intent browser = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(config.get("downloadUrl").getAsString(), browser.getDataString());
            assertTrue(splash.isFinishing());
            // No token means the gate stopped the start before any login.
            assertNull(UserManager2.getAccessToken2());

            config.addProperty("minVersion", minVersion);
            // With the version accepted again, only maintenance mode now blocks the start.
            params.addProperty("maintenanceMode", true);
            SplashActivity closed = Robolectric.buildActivity(SplashActivity.class).setup().get();
            TestUtil.started(closed, MaintenanceActivity.class, 30000);
            assertTrue(closed.isFinishing());
            assertNull(UserManager2.getAccessToken2());
        } finally {
            // Restores the saved values even if an assertion above failed.
            config.addProperty("minVersion", minVersion);
            params.addProperty("maintenanceMode", maintenance);
        }
    }

    /** J05: the side menu switches the shown section and opens the screens that have no other starter. */
    @Test
    public void sideMenuSwitchesSectionsAndOpensScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_act_menu_btn).performClick();
        main.findViewById(R.id.hotels_btn).performClick();
        // Runs the queued fragment transaction and title change before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hotels", ((TextView) main.findViewById(R.id.main_act_title)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_act_fragment_container) instanceof CategoryListFragment);
        // the hotels list has loaded (its answer would otherwise come after Back)
        assertTrue(idleUntil(() -> main.findViewById(R.id.main_act_email_bubble).getVisibility() == View.VISIBLE, 15000));

        // Empties the queue of started activities, so the peek below sees only the start that the
        // search button makes.
        while (shadowOf(main).getNextStartedActivity() != null) { }   // the location pre-prompt of the start
        main.findViewById(R.id.search_btn).performClick();
        // peek leaves the entry queued, so the following get returns the same start and its
        // request code.
        assertEquals(SearchActivity.class.getName(), shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(21093, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // Back from a section returns to the home section rather than leaving the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", ((TextView) main.findViewById(R.id.main_act_title)).getText().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_act_fragment_container) instanceof HomeFragment);
    }

    /** J06: the home tiles show the server's offer counts (dining under "restaurants"); a tile opens its section. */
    @Test
    public void homeShowsOfferCountsFromTheServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView hotels = main.findViewById(R.id.hotels_home_btn).findViewById(R.id.offers_counter);
        TextView dining = main.findViewById(R.id.dining_home_btn).findViewById(R.id.offers_counter);
        // The counts come from a server call, so the test waits until the hotels tile has any text
        // at all.
        assertTrue(idleUntil(() -> hotels.getText().length() > 0, 10000));
        JsonObject counts = get("v2/offers/count");
        assertEquals("Found " + counts.get("hotels").getAsInt() + " Offers", hotels.getText().toString());
        assertEquals("Found " + counts.get("restaurants").getAsInt() + " Offers", dining.getText().toString());

        // A home tile switches the section the same way the side menu does.
        main.findViewById(R.id.shows_home_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shows", ((TextView) main.findViewById(R.id.main_act_title)).getText().toString());
    }

    /** J06 gate: the coins tile shows with coinsEnabled, or with a held easter egg whose mission has not expired. */
    @Test
    public void coinsTileFollowsCoinsEnabledOrAnUnexpiredEasterEgg() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_act_fragment_container);
        View coins = main.findViewById(R.id.coins_home_btn);
        // Coins are off and the only easter egg term is "jackpot", but the user holds none, so the
        // tile must be hidden.
        ParameterManager.getInstance().setCoinsEnabled(false);
        ParameterManager.getInstance().setEasterEggs(JsonParser.parseString("[{\"term\":\"jackpot\"}]").getAsJsonArray());
        home.hideOrShowCoinMap();
        assertEquals(View.GONE, coins.getVisibility());

        UserManager2.addEasterEggTermToSet("jackpot");
        // The expiry is 60 s ahead, so the held egg's mission is still open and the tile shows.
        UserManager2.setEasterEggsMissionTermAndExpiration("jackpot", new java.util.Date(System.currentTimeMillis() + 60000));
        home.hideOrShowCoinMap();
        assertEquals(View.VISIBLE, coins.getVisibility());

        // An expiry 1 ms in the past hides the tile again, which shows that the expiry is compared
        // with the current time.
        UserManager2.setEasterEggsMissionTermAndExpiration("jackpot", new java.util.Date(System.currentTimeMillis() - 1));
        home.hideOrShowCoinMap();
        assertEquals(View.GONE, coins.getVisibility());
    }

    /** J07: a push message shows a notification; tapping it opens its deep link (any case) and reports the click. */
    @Test
    public void tappedPushNotificationOpensItsDeepLink() {
        // The controller is kept so the notification's intent can later be delivered to this
        // running activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestUtil.login();
        // The nanoTime suffix makes the id unique, so a click recorded by an earlier test on the
        // shared server cannot match.
        String notificationId = "n-" + System.nanoTime();
        // The action is upper case here, while the fresh-process test uses "open-category-item" in
        // lower case.
        RemoteMessage message = new RemoteMessage.Builder("app@gcm.googleapis.com").addData("notificationId", notificationId)
                .addData("message", "A free upgrade for you").addData("action", "OPEN-VOUCHER").addData("target", "Home")
                .addData("voucherId", "v-free-show").build();
        // The message is handed straight to the service's handler rather than through Firebase
        // delivery.
        Robolectric.buildService(SmartervegasFirebaseMessagingService.class).create().get().onMessageReceived(message);

        // The shadow NotificationManager records every posted notification, and exactly one is
        // expected for this one message.
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("A free upgrade for you", shadowOf(shown.get(0)).getContentText().toString());
        // The PendingIntent's saved intent is delivered as a new intent, as a tap on the
        // notification does for a running app.
        controller.newIntent(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        Intent voucher = TestUtil.started(controller.get(), VoucherActivity.class, 30000);
        assertEquals("v-free-show", voucher.getStringExtra("voucherId"));
        assertTrue(idleUntil(() -> server.received("notification-click").stream()
                .anyMatch(e -> notificationId.equals(e.get("notificationId").getAsString())), 10000));
    }

    /** J07 rule: a tap in a fresh process goes through the splash (login, catalogue) before the link opens. */
    @Test
    public void notificationTapInAFreshProcessGoesThroughSplash() throws Exception {
        // isSessionStarted is a static field, so it is set on a null target. Setting it to false
        // makes MainActivity behave as in a newly started process.
        java.lang.reflect.Field started = MainActivity.class.getDeclaredField("isSessionStarted");
        started.setAccessible(true);
        started.setBoolean(null, false);
        Intent tap = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("notificationAction", "open-category-item").putExtra("notificationCategoryId", 101);

        // Only create() is run, because the activity finishes itself there and forwards the tap to
        // the splash.
        MainActivity first = Robolectric.buildActivity(MainActivity.class, tap).create().get();   // finished in onCreate
        assertTrue(first.isFinishing());
        Intent splash = shadowOf(first).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The splash is built with the forwarded intent, so the notification extras travel through
        // login and catalogue loading.
        SplashActivity splashActivity = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        Intent main = TestUtil.started(splashActivity, MainActivity.class, 30000);
        // The extras survive the splash, and MainActivity then opens item 101.
        assertEquals(101, main.getIntExtra("notificationCategoryId", 0));
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(101, TestUtil.started(mainActivity, CategoryItemActivity.class, 30000).getIntExtra("categoryId", 0));
    }

    /** N02: a token the server no longer knows is answered 401, recreated and the call repeated; an unknown anonymous
     *  token is answered 303, dropped, and login registers a new anonymous user. */
    @Test
    public void rejectedTokenIsRecreatedAndUnknownAnonymousTokenReplaced() {
        TestUtil.login();
        Token2 before = UserManager2.getAccessToken2();
        // After this the server answers 401 for the current token, so the next call must recreate
        // the token and be repeated.
        server.invalidateTokens();
        boolean[] launched = {false};
        // The first argument sets the flag only when the call finally succeeds. Success after the
        // 401 proves the retry happened.
        Api.getService().appLaunch(() -> launched[0] = true, null);
        assertTrue(idleUntil(() -> launched[0], 10000));
        // The token value is new, but the identity is kept.
        assertNotEquals(before.getValue(), UserManager2.getAccessToken2().getValue());
        assertEquals(before.getIdentity(), UserManager2.getAccessToken2().getIdentity());

        // The server does not know "unknown", so with no access token left, login must try it and
        // then register a new anonymous user.
        UserManager2.setAnonymousToken("unknown");
        UserManager2.removeAccessToken2();
        TestUtil.login();
        assertNotEquals(before.getIdentity(), UserManager2.getAccessToken2().getIdentity());
        assertNotEquals("unknown", UserManager2.getAnonymousToken());
    }

    /** N09 / J03 rule: rows stamped with an old block hash are dropped and the current block is loaded. */
    @Test
    public void rowsWithAnOldBlockHashAreReplaced() throws Exception {
        // Stores hotel 199 stamped with the block hash "old", which the server never serves.
        com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper.getInstance(context).insertCategoryItemRow(
                new com.norrador.smartervegas_android.framework.parsers.CategoryItemParser().parseToSingle(JsonParser.parseString(
                        "{\"id\":199,\"name\":\"Gone Hotel\",\"blockHash\":\"old\"}").getAsJsonObject()),
                com.norrador.smartervegas_android.common.utils.AppConstants.kCategoryType.HOTEL);
        boolean[] done = {false};
        // Loads only the hotel block, and the callback sets done when loading finishes.
        com.norrador.smartervegas_android.framework.serverapi.DataLoader.getInstance().loadPartials(
                List.of(com.norrador.smartervegas_android.common.utils.AppConstants.kModelType.HOTEL), n -> done[0] = true);
        assertTrue(idleUntil(() -> done[0], 10000));
        // The stale row is gone, and the next lines check that the current block was stored in
        // full.
        assertNull(CategoryItem.getForId(context, 199));
        JsonObject blocks = get("v2/blockhashes");
        assertEquals(size(blocks, "hotels"), CategoryItem.getCountForHash(context, hash(blocks, "hotels")));
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject get(String path) throws Exception {
        // Fetches the same answer the app gets, straight over HTTP from the server.
        // Try-with-resources closes the stream.
        try (InputStreamReader in = new InputStreamReader(new URL(server.getBaseUrl() + "/" + path).openStream())) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static String hash(JsonObject blocks, String name) {
        return blocks.getAsJsonObject(name).get("hash").getAsString();
    }

    private static long size(JsonObject blocks, String name) {
        return blocks.getAsJsonObject(name).get("size").getAsLong();
    }
}
