/*
 * Exercises background behaviour end to end against the stub server supplied by ServerTestRunner:
 * the location job and its fixes, geofence and in-app region events, boot handling, notification
 * hub tags, batched event logging, voucher-instance sync, the rating prompt, sharing and the
 * contact cache. Most tests start with loginWithLocation, which grants the location permissions,
 * logs in and returns the identity. They then drive the app through Robolectric shadows of the job
 * scheduler, the location manager and the activity manager. Each test polls with idleUntil until
 * the server's received records for an endpoint match, and posts filters those records to the
 * current identity. Statics are reset after each test.
 */
package com.norrador.smartervegas_android.jobs;

import static com.norrador.smartervegas_android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.windowsazure.messaging.notificationhubs.NotificationHub;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.TestUtil;
import com.norrador.smartervegas_android.common.AppRater;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.ContactManager;
import com.norrador.smartervegas_android.framework.managers.GeofenceManager;
import com.norrador.smartervegas_android.framework.managers.GeoRegionsForegroundManager;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.parsers.CategoryItemParser;
import com.norrador.smartervegas_android.framework.receiver.BootBroadcastReceiver;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.receiver.GeofenceBroadcastReceiver;
import com.norrador.smartervegas_android.framework.services.LocationJobService;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.activities.ShareActivity;
import com.norrador.smartervegas_android.ui.activities.VoucherUnlockedNotificationActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** N01, N03–N08, N11–N13: location, geofences, boot, notification hub, analytics, local database, rating, sharing, contacts. */
@RunWith(ServerTestRunner.class)
public class BackgroundJobsTest {

    /**
     * JUnit creates a new instance for each test, so these fields are looked up again for every
     * test.
     */
    private final StubServer server = ServerTestRunner.server();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestUtil.resetStatics();
    }

    /** N01: the start schedules the location job; the first fix is stored and posted; the accepted post stops the updates. */
    @Test
    public void firstLocationFixIsPostedThenUpdatesStop() {
        String me = loginWithLocation();
        // getPendingJob returns null when no job with this id is pending, so the next line also
        // shows that the login scheduled the location job.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(4711);
        assertEquals(LocationJobService.class.getName(), job.getService().getClassName());
        SmarterVGApplication.startUpdatingLocation();
        fix(36.1, -115.2);
        // idleUntil waits up to the given number of milliseconds for the condition and returns
        // whether it held, which is why its result is asserted.
        assertTrue(idleUntil(() -> posts("location", me).size() == 1, 10000));
        JsonObject post = posts("location", me).get(0);
        // The coordinates are compared through JsonElement.toString, which prints the posted
        // numbers as 36.1 and -115.2.
        assertEquals("36.1 -115.2", post.get("lat") + " " + post.get("lng"));
        fix(36.2, -115.3);
        // A condition that never holds turns idleUntil into a plain 1500 ms wait, which gives a
        // second post time to appear before the count is checked.
        idleUntil(() -> false, 1500);
        assertEquals(1, posts("location", me).size());
    }

    /** N05: BOOT_COMPLETED schedules the location job; the job's run posts the next fix. */
    @Test
    public void bootSchedulesTheLocationJobWhichPostsAFix() {
        String me = loginWithLocation();
        ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();   // a reboot drops the jobs
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After cancelAll, the only pending job should be the one the boot receiver scheduled, so
        // the first entry is taken.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(LocationJobService.class.getName(), job.getService().getClassName());
        // onStartJob is called directly with null parameters, which runs the job's work without
        // waiting for the system scheduler.
        Robolectric.buildService(LocationJobService.class).create().get().onStartJob(null);
        fix(36.17, -115.14);
        assertTrue(idleUntil(() -> posts("location", me).size() == 1, 10000));
    }

    /** N03: MainActivity monitors the server's regions; a background enter is posted and its unlock reaches the app. */
    @Test
    public void geofenceEnterInBackgroundIsPostedAndUnlocksItsVoucher() {
        String me = loginWithLocation();
        // Removing both region ids first means that the registrations checked below must come from
        // MainActivity's own start.
        LocationServices.getGeofencingClient(app).removeGeofences(List.of("r-strip", "r-fremont"));
        // The activity goes through its whole lifecycle, so the geofences must stay registered
        // after it is destroyed.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertTrue(idleUntil(() -> registeredGeofences().containsKey("r-strip"), 10000));
        assertTrue(registeredGeofences().containsKey("r-fremont"));
        // Marking the app's process as cached makes it count as in the background, so the posted
        // event must carry isInForeground false.
        background();
        // The extras mimic a geofencing event: an enter transition and the request ids that
        // triggered it.
        Intent event = new Intent(app, GeofenceBroadcastReceiver.class)
                .putExtra("geofence_transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra("geofence_request_ids", new ArrayList<>(List.of("r-fremont")));
        new GeofenceBroadcastReceiver().onReceive(app, event);
        assertTrue(idleUntil(() -> GeoRegionsForegroundManager.getInstance().hasUnlockedVoucherIds(), 10000));
        JsonObject post = posts("location/region", me).get(0);
        assertEquals("r-fremont", post.get("regionId").getAsString());
        assertEquals("enter", post.get("type").getAsString());
        assertFalse(post.get("isInForeground").getAsBoolean());
        // popVoucherUnlockedIdsFromHashSet takes the unlocked ids out of the manager, so this
        // check also consumes them.
        assertEquals(List.of("v-region-nightlife"), GeoRegionsForegroundManager.getInstance().popVoucherUnlockedIdsFromHashSet());
        // After the enter, the region's tag is recorded in the user's geo-region events map.
        assertTrue(UserManager2.getGeoRegionEventsHashMap().containsKey("tag-fremont"));

        new GeofenceBroadcastReceiver().onReceive(app, event);   // the same region again within 10 s is ignored
        idleUntil(() -> false, 1000);
        assertEquals(1, posts("location/region", me).size());

        String hash = UserManager2.getGeoRegionsHash();   // an answer with another regions hash drops the stored one,
        UserManager2.setGeoRegionsHash("old");            // and the next start of geofencing fetches the regions again
        // The manager's post-login state is reset before a direct location check, so the check
        // runs through the region-trigger path again.
        GeoRegionsForegroundManager.getInstance().resetPostLogin();
        GeoRegionsForegroundManager.getInstance().checkRegionTriggersAndPostForLocation(36.1126, -115.1767);
        assertTrue(idleUntil(() -> UserManager2.getGeoRegionsHash().isEmpty(), 10000));
        // initGeofencing is called with a null argument, and the only thing checked afterwards is
        // the refetched regions hash.
        GeofenceManager.getInstance().initGeofencing(null);
        // The hash saved at the start comes back only after a fresh fetch, which shows that the
        // emptied hash forced the fetch.
        assertTrue(idleUntil(() -> hash.equals(UserManager2.getGeoRegionsHash()), 10000));
    }

    /** N04: in the foreground a fix inside a region posts "enter" and the main screen shows the unlocked voucher;
     *  leaving posts "exit". */
    @Test
    public void foregroundFixInsideARegionPostsEnterAndShowsTheUnlock() {
        String me = loginWithLocation();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The wait lasts until the regions fetched on the main screen's start have arrived, shown
        // by a non-empty hash, before any fix is fed in.
        assertTrue(idleUntil(() -> UserManager2.getGeoRegionsHash().length() > 0, 10000));
        // The fix is handed straight to a new LocManager2 and falls inside the Fremont region, so
        // an enter event is expected.
        new LocManager2().onLocationChanged(TestUtil.gpsFix(36.1707, -115.1440));
        // TestUtil.started waits up to 15000 ms for main to start the unlocked-voucher activity
        // and returns the intent it started.
        Intent unlocked = TestUtil.started(main.get(), VoucherUnlockedNotificationActivity.class, 15000);
        assertEquals(List.of("v-region-nightlife"), unlocked.getStringArrayListExtra("unlockedVoucherIds"));
        // This fix is outside the region, so it should produce the matching exit post.
        new LocManager2().onLocationChanged(TestUtil.gpsFix(36.0, -115.0));
        assertTrue(idleUntil(() -> posts("location/region", me).size() == 2, 10000));
        List<String> posted = posts("location/region", me).stream().map(e -> e.get("regionId").getAsString() + " "
                + e.get("type").getAsString() + " " + e.get("isInForeground").getAsBoolean()).collect(Collectors.toList());
        // Both posts are for the same region and were sent in the foreground, in enter-then-exit
        // order.
        assertEquals(List.of("r-fremont enter true", "r-fremont exit true"), posted);
        main.pause().stop().destroy();
    }

    /** N06: every login sets the hub tags to "android" and the identity without "+"; the last identity's tag goes. */
    @Test
    public void loginsSetTheNotificationHubTagsToTheCurrentIdentity() {
        String anonymous = loginWithLocation();
        // Tags are compared as an ordered list, so the order must match as well as the content.
        assertEquals(List.of("android", anonymous), tags());
        String phone = TestUtil.signInByPhone(server, newPhone());
        assertEquals("phone", UserManager2.getAccessToken2().getIdentityType());
        // The expected tag is the phone identity with every "+" removed, and because the whole
        // list is compared, the anonymous identity's tag must be gone.
        assertEquals(List.of("android", phone.replace("+", "")), tags());
    }

    /** N07: events of an identified user reach the server on the 11th event or at once when high-priority, each once;
     *  anonymous-token events wait, events logged before any token go to the anonymous endpoint. */
    @Test
    public void loggedEventsReachTheServerOnce() {
        // The nanoTime suffix makes the name unique, so a record left from an earlier test cannot
        // satisfy the check.
        String before = "pre-" + System.nanoTime();
        // This event is flagged true and logged before any login, so it is expected at the
        // anonymous events endpoint.
        Logger.defaultInstance().logEvent("view", name(before), true);
        assertTrue(idleUntil(() -> eventNames("eventsanonymous").contains(before), 10000));

        loginWithLocation();
        // This event is logged while only the anonymous token is held, and the test expects it to
        // arrive under "events" once the phone sign-in has happened.
        Logger.defaultInstance().logEvent("view", name("anon-token"), true);
        TestUtil.signInByPhone(server, newPhone());
        assertEquals("phone", UserManager2.getAccessToken2().getIdentityType());
        // Ten events without the flag stay queued, so after the 1000 ms wait the first of them
        // must still be absent.
        for (int i = 1; i <= 10; i++) Logger.defaultInstance().logEvent("view", name("n" + i));
        idleUntil(() -> false, 1000);
        assertFalse(eventNames("events").contains("n1"));
        // The eleventh unflagged event releases the queued batch, and the flagged event that
        // follows goes out at once.
        Logger.defaultInstance().logEvent("view", name("n11"));
        Logger.defaultInstance().logEvent("rate us", name("high"), true);
        assertTrue(idleUntil(() -> eventNames("events").containsAll(List.of("anon-token", "n1", "n11", "high")), 10000));
        // After a 3000 ms pause, a single flagged event must still get through by itself.
        idleUntil(() -> false, 3000);
        Logger.defaultInstance().logEvent("view", name("later"), true);
        assertTrue(idleUntil(() -> eventNames("events").contains("later"), 10000));
        List<String> ids = server.received("events").stream().map(e -> e.get("eventId").getAsString()).collect(Collectors.toList());
        // Every eventId received across all the sends must be distinct, which shows that no event
        // was sent twice.
        assertEquals(ids.size(), ids.stream().distinct().count());
    }

    /** N08: login stores the server's voucher instances in the local database and drops those the server lacks. */
    @Test
    public void loginSyncsVoucherInstancesIntoTheLocalDatabase() {
        loginWithLocation();
        boolean[] done = {false};
        // The failure callback is empty, so a failed call shows up only as the wait for done
        // timing out.
        Api.getService().createClaimedVoucherInstance("v-free-show", vi -> done[0] = true, reasons -> { }, null);
        assertTrue(idleUntil(() -> done[0], 10000));
        // The server's hash for the new instance is saved here and later compared with the local
        // row's id.
        String hash = server.voucherInstances(UserManager2.getAccessToken2().getIdentity()).get(0).get("hash").getAsString();
        SmarterVegasDbHelper db = SmarterVegasDbHelper.getInstance(app);
        // The local table is emptied and a row with id "gone", unknown to the server, is inserted,
        // so the second login must both add the server's row and delete this one.
        db.deleteVoucherInstances();
        VoucherInstance stale = new VoucherInstance();
        stale.setId("gone");
        db.insertVoucherInstanceRow(stale);
        loginWithLocation();
        List<VoucherInstance> local = VoucherInstance.getAll(app);
        assertEquals(1, local.size());
        // The local row's id must equal the server's hash, and the voucher id and the claimed
        // status must come through unchanged.
        assertEquals(hash + " v-free-show true", local.get(0).getId() + " " + local.get(0).getVoucherId() + " " + local.get(0).isClaimed());
    }

    /** N11: each main-screen start counts a launch; the rating prompt waits for the thresholds and stops after a rating. */
    @Test
    public void launchesAreCountedAndThePromptFollowsTheThresholds() {
        loginWithLocation();
        // The thresholds are lowered so that the second main-screen start reaches two launches and
        // can prompt without any wait in days.
        AppRater.Config.setMinLaunches(2);
        AppRater.Config.setMinDaysSinceInstall(0);
        AppRater.Config.setMinDaysSinceLastLaunch(0);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // One start counts a single launch, one below the minimum, so no dialog has been shown
        // yet.
        assertEquals(1, (int) AppRater.getNumberOfLaunchesSincePrompt());
        assertEquals(null, ShadowDialog.getLatestDialog());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The second start reaches the minimum of two launches, so the rating dialog must be
        // showing.
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.reset();
        // Recording a rating date is expected to stop any further prompt even though launches are
        // still counted.
        AppRater.setDateOfRating(new java.util.Date());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    /** N12: the share screen sends the item's link by e-mail, and to Twitter's web page when the app is missing. */
    @Test
    public void shareScreenSendsTheLinkByEmailAndTweet() throws Exception {
        // The item is written straight into the local database with a shareUrl, so ShareActivity
        // can load it by categoryId 191 without the server.
        SmarterVegasDbHelper.getInstance(app).insertCategoryItemRow(new CategoryItemParser().parseToSingle(JsonParser.parseString(
                "{\"id\":191,\"name\":\"Share Hotel\",\"shareUrl\":\"https://example.com/s/191\"}").getAsJsonObject()),
                AppConstants.kCategoryType.HOTEL);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("categoryId", 191)).setup().get();
        share.findViewById(R.id.share_activity_btn_email).performClick();
        // getNextStartedActivity returns the started intents one at a time in order, so each
        // click's intent is read right after the click.
        Intent mail = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:", mail.getAction() + " " + mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/s/191"));
        share.findViewById(R.id.share_activity_btn_twitter).performClick();
        Intent tweet = shadowOf(share).getNextStartedActivity();
        // With no tweet app handling the share, the expected intent opens the tweet web page, and
        // the share text is URL-encoded as UTF-8.
        assertEquals("https://twitter.com/intent/tweet?text=" + java.net.URLEncoder.encode(
                "SmarterVegas discounts for Share Hotel: https://example.com/s/191", "UTF-8"), tweet.getDataString());
        // After sharing, the screen is expected to be finishing.
        assertTrue(share.isFinishing());
    }

    /** N13: the contact cache follows the latest friend list: absent friends go, listed ones are replaced. */
    @Test
    public void contactCacheFollowsTheLatestFriendList() {
        ContactManager contacts = ContactManager.getInstance();
        contacts.updateContactsMetaWithUsers(List.of(user("facebook::1", "Ann"), user("facebook::2", "Bob")));
        // The second list leaves out "facebook::1", renames "facebook::2" and adds "facebook::3",
        // so only the last two keys should remain, with the new name.
        contacts.updateContactsMetaWithUsers(List.of(user("facebook::2", "Bobby"), user("facebook::3", "Cy")));
        assertEquals(java.util.Set.of("facebook::2", "facebook::3"), contacts.getContactsMeta().keySet());
        assertEquals("Bobby", contacts.getContactsMeta().get("facebook::2").getName());
    }

    private static SVUser user(String identity, String name) {
        SVUser u = new SVUser();
        u.setIdentity(identity);
        u.setName(name);
        return u;
    }

    // ---------------------------------------------------------------- helpers

    private static String newPhone() {
        // nanoTime / 1000 % 8999999 gives a value from 0 to 8999998, and adding 1000000 keeps it
        // at seven digits, so a remainder of 234567 gives "+15551234567".
        return "+1555" + (1000000 + (System.nanoTime() / 1000) % 8999999);
    }

    private static JsonObject name(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        return o;
    }

    private List<String> eventNames(String kind) {
        // Only records whose data is a JSON object with a name are kept; any other record is
        // skipped rather than failing the mapping.
        return server.received(kind).stream().filter(e -> e.get("data").isJsonObject() && e.getAsJsonObject("data").has("name"))
                .map(e -> e.getAsJsonObject("data").get("name").getAsString()).collect(Collectors.toList());
    }

    private static List<String> tags() {
        // getTags returns an Iterable, which is streamed sequentially so that the tag order is
        // kept for the comparisons.
        return java.util.stream.StreamSupport.stream(NotificationHub.getTags().spliterator(), false).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static java.util.Map<String, Object> registeredGeofences() {   // the geofencing stand-in's registry
        try {
            // The field "registered" is read with a null target, so it must be static; a
            // reflection failure is rethrown unchecked so the test fails at once.
            java.lang.reflect.Field f = com.google.android.gms.location.GeofencingClient.class.getDeclaredField("registered");
            f.setAccessible(true);
            return (java.util.Map<String, Object>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String loginWithLocation() {
        // The permissions are granted before login, because the tests expect the login to schedule
        // the location job.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean[] done = {false};
        // A one-element array lets the completion lambda set a flag that the wait can read.
        UserManager2.login2(() -> done[0] = true);
        assertTrue(idleUntil(() -> done[0], 15000));
        return UserManager2.getAccessToken2().getIdentity();
    }

    private List<JsonObject> posts(String kind, String identity) {
        // Only records posted by the given identity are returned, so records from other logins are
        // not counted.
        return server.received(kind).stream().filter(e -> identity.equals(e.get("identity").getAsString())).collect(Collectors.toList());
    }

    private void fix(double lat, double lng) {
        // The shadow LocationManager hands the simulated GPS fix to the listeners that are
        // registered with it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(TestUtil.gpsFix(lat, lng));
    }

    private void background() {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // IMPORTANCE_CACHED ranks the app's only listed process below foreground, so the app
        // counts as being in the background.
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(p));
    }

}
