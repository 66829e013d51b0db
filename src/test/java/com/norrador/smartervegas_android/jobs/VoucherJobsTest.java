/*
 * Drives the app's voucher screens under Robolectric against the stub server that the test runner
 * provides. Each test logs in, builds activities, taps views and confirms dialogs, then uses
 * idleUntil to wait for the asynchronous work to land. It then checks the UI, the local tables and
 * the server's record of instances for the current identity. The helpers at the bottom share two
 * things: the server field, and the latest-dialog state kept by ShadowDialog. Static app state is
 * cleared after every test.
 */
package com.norrador.smartervegas_android.jobs;

import static com.norrador.smartervegas_android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.TestUtil;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.managers.GeoRegionsForegroundManager;
import com.norrador.smartervegas_android.framework.managers.GeofenceManager;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.activities.*;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** J19–J25, J29: voucher detail and claim with its gates, the claimed voucher, the voucher lists, regions and transfer. */
@RunWith(ServerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoucherJobsTest {

    /**
     * The stub server is both driven (credits, voucher fields, stop and restart) and read back
     * through held and identity, so every check follows the identity of the current token.
     */
    private final StubServer server = ServerTestRunner.server();
    /**
     * The Robolectric application context, used to build intents and to look up locally stored
     * instances.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears static state after every test, so a token, credit count or stored regions from
        // one test are not seen by the next.
        TestUtil.resetStatics();
    }

    /** J19, J20: a free voucher is claimed, shown with its QR image, refused with a wrong staff code, redeemed with the right one. */
    @Test
    public void freeVoucherIsClaimedShownWithItsQrAndRedeemedWithTheStaffCode() {
        // The login comes first because identity() and held() read the stored token; without it
        // there is no identity to look up on the server.
        TestUtil.login();
        // claim returns the intent the claim started; its voucherInstanceId extra must equal the
        // server's hash for the only instance held.
        Intent shown = claim(voucher("v-free-show"));
        String hash = held(0, "hash");
        assertEquals(hash, shown.getStringExtra("voucherInstanceId"));

        // The instance screen is built from the very intent the claim produced, so it loads the
        // instance by the server's hash.
        VoucherInstanceActivity screen = Robolectric.buildActivity(VoucherInstanceActivity.class, shown).setup().get();
        assertEquals(held(0, "manualCode"), textOf(screen, R.id.activity_voucher_instance_voucher_id));
        ImageView qr = screen.findViewById(R.id.activity_voucher_instance_qr_code);
        // The QR drawable is set asynchronously; the test polls for up to 10 s rather than
        // checking once.
        assertTrue("QR image shown", idleUntil(() -> qr.getDrawable() != null, 10000));

        // A wrong staff code must bring up the error dialog and leave the server status at
        // claimed.
        redeemManually(screen, "1111");
        assertTrue(idleUntil(() -> dialogText("Error Redeeming Voucher") != null, 10000));
        assertEquals("claimed", held(0, "status"));
        // The right code must show the redeemed container and set the status to redeemed on the
        // server and in the local model, and the screen must finish with RESULT_OK.
        redeemManually(screen, "4321");
        assertTrue(idleUntil(() -> screen.findViewById(R.id.activity_voucher_instance_redeemed_container).getVisibility() == View.VISIBLE, 15000));
        assertEquals("redeemed", held(0, "status"));
        assertEquals("redeemed", VoucherInstance.getForId(context, hash).getStatus());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** J19 gates: sold out (E-40) is told without a request; server refusals (403) are listed; credit vouchers spend credits. */
    @Test
    public void soldOutRefusedAndCreditVouchersFollowTheServer() {
        TestUtil.login();
        boolean[] soldOut = {false};
        // The callback only flips a flag; the wait makes sure the sold-out list is stored before
        // the voucher screen reads it to label its button.
        Api.getService().updateSoldOutVouchers(b -> soldOut[0] = true, null);
        assertTrue(idleUntil(() -> soldOut[0], 10000));
        VoucherActivity sold = voucher("v-soldout-show");
        assertEquals("SOLD OUT", textOf(sold, R.id.activity_voucher_purchase_btn));
        click(sold, R.id.activity_voucher_purchase_btn);
        assertNotNull(dialogText("This voucher is sold out."));

        // The region-locked voucher reaches the server once the prompt is confirmed, and the
        // refusal comes back as a bullet line in a dialog.
        VoucherActivity locked = voucher("v-region-nightlife");
        click(locked, R.id.activity_voucher_purchase_btn);
        dialogText("Yes").performClick();
        assertTrue(idleUntil(() -> dialogText("\u2022 Visit the area on the map to unlock this voucher.") != null, 10000));

        VoucherActivity credit = voucher("v-credit-dining");
        click(credit, R.id.activity_voucher_purchase_btn);
        dialogText("Yes").performClick();
        assertTrue(idleUntil(() -> dialogText("\u2022 You do not have enough credits for this voucher.") != null, 10000));
        // The same voucher is refused first and then granted 15 credits; the claim leaves 5, so it
        // costs 15 - 5 = 10 credits.
        server.addCredits(identity(), 15);
        claim(credit);
        assertEquals(5, server.credits(identity()), 0.001);
        // The local credit count catches up after the claim, so it is polled and compared as the
        // float 5f.
        assertTrue(idleUntil(() -> UserManager2.getCurrentStandardCreditCount() == 5f, 10000));
    }

    /** J21: the claimed-instances bar opens this voucher's unused instances; a row opens the voucher in instance mode;
     *  the item's banner opens the item's instances. */
    @Test
    public void claimedInstancesOfAVoucherOpenInInstanceMode() {
        TestUtil.login();
        // Loads the item and voucher blocks so that the later item screen and the instances list
        // have local data to read.
        loadVouchers();
        VoucherActivity voucher = voucher("v-shopping");
        claim(voucher);
        click(voucher, R.id.activity_voucher_voucher_instances_view_btn);
        // The bar's button must start VoucherInstancesActivity, filtered by this voucher's id.
        Intent list = TestUtil.started(voucher, VoucherInstancesActivity.class, 15000);
        assertEquals("v-shopping", list.getStringExtra("voucherId"));

        VoucherInstancesActivity instances = Robolectric.buildActivity(VoucherInstancesActivity.class, list).setup().get();
        ListView rows = instances.findViewById(R.id.activity_voucher_instances_list_view);
        // Exactly one row, because this test made one claim.
        assertEquals(1, rows.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a new row that can be inspected
        // directly.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("UNUSED", ((TextView) row.findViewById(R.id.voucher_instance_list_item_status)).getText().toString());
        row.findViewById(R.id.voucher_instance_list_item_container).performClick();
        // Tapping the row must reopen VoucherActivity with the instance hash, which switches the
        // purchase button to "Redeem Voucher".
        Intent instanceMode = TestUtil.started(instances, VoucherActivity.class, 15000);
        assertEquals(held(0, "hash"), instanceMode.getStringExtra("voucherInstanceId"));
        VoucherActivity redeem = Robolectric.buildActivity(VoucherActivity.class, instanceMode).setup().get();
        assertTrue(idleUntil(() -> "Redeem Voucher".equals(textOf(redeem, R.id.activity_voucher_purchase_btn)), 10000));

        Activity item = Robolectric.buildActivity(CategoryItemActivity.class,   // the item's banner: its claimed instances
                new Intent(context, CategoryItemActivity.class).putExtra("categoryId", 3401)).setup().get();
        assertEquals(View.VISIBLE, item.findViewById(R.id.attraction_act_voucher_instances_banner_container).getVisibility());
        assertEquals("You have 1 claimed voucher", textOf(item, R.id.attraction_act_voucher_instances_banner_text));
        // a partial item wires its buttons once its full load has come
        assertTrue(idleUntil(() -> item.findViewById(R.id.attraction_act_voucher_instances_banner_view_btn).hasOnClickListeners(), 10000));
        click(item, R.id.attraction_act_voucher_instances_banner_view_btn);
        Intent byItem = TestUtil.started(item, VoucherInstancesActivity.class, 15000);
        // The banner's list is filtered by type "category" and by the item's id instead of by a
        // voucher id.
        assertEquals("category", byItem.getStringExtra("type"));
        assertEquals(3401, byItem.getIntExtra("categoryId", 0));
    }

    /** J22: My Vouchers syncs the vouchers (E-34) and the account's instances (E-35) and sorts them into unused, used and expired. */
    @Test
    public void myVouchersListsUnusedUsedAndExpiredInstances() throws Exception {
        TestUtil.login();
        loadVouchers();
        // Claims three vouchers one after another, each awaited, so the server keeps them at
        // indexes 0, 1 and 2 and index 1 is v-shopping.
        for (String id : new String[]{"v-free-show", "v-shopping", "v-weekday-bowling"}) {
            boolean[] done = {false};
            Api.getService().createClaimedVoucherInstance(id, vi -> done[0] = true, null, null);
            assertTrue(idleUntil(() -> done[0], 10000));
        }
        String shopping = held(1, "hash");
        boolean[] redeemed = {false};
        // Redeeming v-shopping with this code moves it to the used list.
        Api.getService().manualRedeemVoucherInstance(shopping, "1010", () -> redeemed[0] = true, null, null);
        assertTrue(idleUntil(() -> redeemed[0], 10000));
        // The finally block puts the expiry back so later tests see v-weekday-bowling as valid,
        // even if an assertion fails.
        try {
            server.setVoucherField("v-weekday-bowling", "expires", "2020-01-01T00:00:00Z");   // expired since it was claimed
            MyVouchersActivity2 my = Robolectric.buildActivity(MyVouchersActivity2.class).setup().get();
            click(my, R.id.btn_section_voucher_instances);   // tapped before the lists have loaded: shown once they have
            // The spinner is gone once the lists have loaded, and only then does the deferred tab
            // show.
            assertTrue(idleUntil(() -> my.findViewById(R.id.spinner).getVisibility() == View.GONE, 10000));
            // Each tab must show exactly one title: the unused free show, the used gift card and
            // the expired bowling voucher.
            assertEquals(List.of("Free upgrade at Aqua Dreams"), instanceTitles(my));
            click(my, R.id.btn_used);
            assertEquals(List.of("$10 gift card"), instanceTitles(my));
            click(my, R.id.btn_expired);
            assertEquals(List.of("Free shoe rental"), instanceTitles(my));
            // a claimed instance whose voucher a sync has since taken from the table is left out, and the screen stays
            SmarterVegasDbHelper.getInstance(my).deleteVouchersWithIdsNotIn(List.of("v-shopping", "v-weekday-bowling"));
            // Calls the result handler directly with RESULT_OK so the screen rebuilds its lists
            // from the table just changed.
            my.onActivityResult(36541, Activity.RESULT_OK, null);
            click(my, R.id.btn_unused);
            // The unused list now comes out empty, and this holds whether the list is hidden or
            // empty, because instanceTitles treats a hidden list as empty.
            assertEquals(List.of(), instanceTitles(my));
            click(my, R.id.btn_expired);
            assertEquals(List.of("Free shoe rental"), instanceTitles(my));
        } finally {
            server.setVoucherField("v-weekday-bowling", "expires", "2099-12-31T00:00:00Z");
        }
        int port = server.getPort();   // opened and left while the server can't be reached: its retries end with it
        // With the server down, the new screen's requests fail and are retried.
        server.stop();
        ActivityController<MyVouchersActivity2> left = Robolectric.buildActivity(MyVouchersActivity2.class).setup();
        try {
            // A condition that is never true makes idleUntil run the full 1 s, giving the requests
            // time to start failing.
            idleUntil(() -> false, 1000);
            left.pause().stop().destroy();
            // Waits for outstanding calls after the teardown so none is left running when the
            // server comes back.
            TestUtil.awaitCalls();
        } finally {
            // Restarts on the same port so later tests reach the address the app already uses.
            server.start(port);
        }
        idleUntil(() -> false, 3000);
        // Even 3 s after the server is back, the destroyed screen's spinner is still visible:
        // nothing reloaded it.
        assertEquals(View.VISIBLE, left.get().findViewById(R.id.spinner).getVisibility());
    }

    /** J23: all vouchers hide mission and off-schedule ones; credit-only and one item's lists narrow them down. */
    @Test
    public void voucherListsShowOnlyTheVouchersTheyAreFor() {
        TestUtil.login();
        loadVouchers();
        AllVouchersActivity all = Robolectric.buildActivity(AllVouchersActivity.class).setup().get();
        List<String> ids = voucherIds(all.findViewById(R.id.all_vouchers_list_view));
        // All vouchers lists the ordinary ones but none of the mission or scheduled ones, and
        // v-free-show comes first.
        assertTrue(ids.containsAll(List.of("v-free-show", "v-credit-dining", "v-region-nightlife", "v-weekday-bowling")));
        assertTrue(!ids.contains("v-mission-prize") && !ids.contains("v-scheduled-museum"));
        assertEquals("v-free-show", ids.get(0));

        Intent creditOnly = new Intent(context, AllVouchersActivity.class).putExtra("creditVouchersOnly", true);
        // The creditVouchersOnly extra narrows the same screen to v-credit-dining.
        AllVouchersActivity credit = Robolectric.buildActivity(AllVouchersActivity.class, creditOnly).setup().get();
        assertEquals(List.of("v-credit-dining"), voucherIds(credit.findViewById(R.id.all_vouchers_list_view)));

        Intent item = new Intent(context, CategoryVouchersActivity.class).putExtra("categoryId", 201);
        // The category screen for id 201 lists only that item's voucher.
        CategoryVouchersActivity one = Robolectric.buildActivity(CategoryVouchersActivity.class, item).setup().get();
        assertEquals(List.of("v-free-show"), voucherIds(one.findViewById(R.id.activity_category_vouchers_list_view)));
    }

    /** J24: the regions map draws the unlocking region's polygon (E-41 with the E-60 regions) and asks an anonymous user to sign in. */
    @Test
    public void regionsMapDrawsTheUnlockingRegionsAndAsksToSignIn() throws Exception {
        TestUtil.login();
        Intent intent = new Intent(context, VoucherRegionsActivity.class).putExtra("voucherId", "v-region-nightlife");
        // Built before any regions are stored, so the map must have no polygon.
        VoucherRegionsActivity early = Robolectric.buildActivity(VoucherRegionsActivity.class, intent).setup().get();
        TestUtil.awaitCalls();   // no regions saved yet: none drawn
        // Reads the private map field and then its shapes list by reflection, since the screen
        // exposes neither.
        assertTrue(((List<?>) TestUtil.field(TestUtil.field(early, "mMap"), "shapes")).stream().noneMatch(s -> s instanceof com.google.android.gms.maps.model.Polygon));
        // Fetches the regions; a non-empty geo-regions hash shows they have been stored.
        GeofenceManager.getInstance().initGeofencing(null);
        assertTrue(idleUntil(() -> !UserManager2.getGeoRegionsHash().isEmpty(), 10000));
        VoucherRegionsActivity map = Robolectric.buildActivity(VoucherRegionsActivity.class, intent).setup().get();
        // The list reference is read once and then polled, since the map adds to this same list as
        // it draws.
        List<?> shapes = (List<?>) TestUtil.field(TestUtil.field(map, "mMap"), "shapes");
        assertTrue(idleUntil(() -> shapes.stream().filter(s -> s instanceof com.google.android.gms.maps.model.Polygon).count() == 1, 10000));
        assertEquals(View.VISIBLE, map.findViewById(R.id.permission_login_container).getVisibility());
        click(map, R.id.permission_login_button);
        // The sign-in button must start the login for a result with this request code.
        assertEquals(26354, shadowOf(map).getNextStartedActivityForResult().requestCode);
    }

    /** J25: a location inside a voucher's region posts it (E-61); the overlay shows the unlocked voucher, which can then be claimed. */
    @Test
    public void locationInAVouchersRegionUnlocksItAndShowsTheOverlay() {
        TestUtil.login();
        loadVouchers();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building MainActivity loads the regions; the wait makes sure they are stored before the
        // location check.
        assertTrue(idleUntil(() -> !UserManager2.getGeoRegionsHash().isEmpty(), 10000));
        GeoRegionsForegroundManager.getInstance().checkRegionTriggersAndPostForLocation(36.1707, -115.144);   // as LocationService does
        Intent overlay = TestUtil.started(main, VoucherUnlockedNotificationActivity.class, 15000);
        // The overlay must list only the region's voucher, and the server must now hold the
        // region's tag for this identity.
        assertEquals(List.of("v-region-nightlife"), overlay.getStringArrayListExtra("unlockedVoucherIds"));
        assertTrue(server.tags(identity()).containsKey("tag-fremont"));

        VoucherUnlockedNotificationActivity shown = Robolectric.buildActivity(VoucherUnlockedNotificationActivity.class, overlay).setup().get();
        ListView list = shown.findViewById(R.id.voucher_unlocked_activity_activity_list_view);
        // The overlay's adapter fills asynchronously, so its single row is polled for.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
        click(shown, R.id.voucher_unlocked_activity_btn_view);
        assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
        // Feeding the overlay's OK result back into MainActivity must open My Vouchers.
        shadowOf(main).receiveResult(overlay, Activity.RESULT_OK, null);
        TestUtil.started(main, MyVouchersActivity2.class, 15000);

        // Once unlocked, the claim succeeds, and the only instance held is for that voucher.
        claim(voucher("v-region-nightlife"));
        assertEquals("v-region-nightlife", held(0, "voucherId"));
    }

    /** J29 and the sign-in gates: a sign-in voucher opens the login; after an e-mail sign-in the anonymous instances move
     *  to the account (E-37); the claim then waits for a confirmed e-mail. */
    @Test
    public void signInMovesAnonymousVouchersAndEmailMustBeConfirmedToClaim() {
        TestUtil.login();
        GeofenceManager.getInstance().initGeofencing(null);   // as MainActivity does; the sign-in result re-checks regions
        assertTrue(idleUntil(() -> !UserManager2.getGeoRegionsHash().isEmpty(), 10000));
        // The anonymous identity is kept so the test can later check that its instances have moved
        // away.
        String anonymous = identity();
        claim(voucher("v-free-show"));
        String hash = server.voucherInstances(anonymous).get(0).get("hash").getAsString();

        VoucherActivity signIn = voucher("v-signin-dining");
        click(signIn, R.id.activity_voucher_purchase_btn);
        dialogText("Yes").performClick();
        // Confirming the sign-in voucher's prompt must start LoginActivity for a result, with a
        // subtitle explaining why.
        Intent login = shadowOf(signIn).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("You must be signed-in to access this offer", login.getStringExtra("subtitle"));

        // A fresh address on every run keeps the registration from colliding with one made
        // earlier.
        String email = "ann" + System.nanoTime() + "@example.com";   // what LoginActivity's e-mail path does
        boolean[] registered = {false};
        Api.getService().registerEmail(email, "secret1", () -> registered[0] = true, null);
        assertTrue(idleUntil(() -> registered[0], 10000));
        // Dropping the token and logging in again picks up the e-mail account; the check below
        // confirms the "email::" identity.
        UserManager2.removeAccessToken2();
        TestUtil.login();
        // Hands the voucher screen the OK result the login would have returned.
        shadowOf(signIn).receiveResult(login, Activity.RESULT_OK, null);
        dialogText("Yes").performClick();   // add existing vouchers to this account
        assertTrue(idleUntil(() -> !UserManager2.getHasAnonymousVoucherInstances(), 10000));   // set once the local table matches
        assertEquals(1, server.voucherInstances(identity()).size());
        assertEquals("email::" + email, identity());
        // The moved instance keeps its hash under the new identity, the anonymous list is left
        // empty, and the local copy remains.
        assertEquals(hash, held(0, "hash"));
        assertTrue(server.voucherInstances(anonymous).isEmpty());
        assertNotNull(VoucherInstance.getForId(context, hash));

        dialogText("Yes").performClick();   // the purchase prompt comes back
        assertNotNull(dialogText("Confirm Your E-Mail"));
        // Confirms the address with the last code the server issued for it; the login that follows
        // refreshes the token's state.
        assertTrue(server.confirmEmail(server.lastCode(email)));
        TestUtil.login();
        claim(signIn);
        // The account now holds two instances: the moved one and the new claim.
        assertEquals(2, server.voucherInstances(identity()).size());
    }

    // ---------------------------------------------------------------- helpers

    private static String identity() {
        // The identity comes from the stored token, so it changes whenever a test logs in again.
        return UserManager2.getAccessToken2().getIdentity();
    }

    private static void loadVouchers() {
        boolean[] done = {false};
        // values() is in declaration order; subList(1, 16) takes the 15 entries at indexes 1 to
        // 15, and VOUCHER is added after them.
        List<AppConstants.kModelType> blocks = new ArrayList<>(List.of(AppConstants.kModelType.values()).subList(1, 16));   // the items
        blocks.add(AppConstants.kModelType.VOUCHER);
        // The callback only flips a flag, so the wait is needed before any screen reads the loaded
        // data.
        DataLoader.getInstance().loadPartials(blocks, n -> done[0] = true);
        assertTrue(idleUntil(() -> done[0], 10000));
    }

    private VoucherActivity voucher(String id) {
        VoucherActivity a = Robolectric.buildActivity(VoucherActivity.class, new Intent(context, VoucherActivity.class)
                .putExtra("voucherId", id)).setup().get();
        // A non-empty title shows that the voucher has loaded; tests that tap its button before
        // this would act on an empty screen.
        assertTrue(idleUntil(() -> textOf(a, R.id.activity_voucher_title).length() > 0, 10000));
        return a;
    }

    /** Taps "Get Voucher", confirms, returns the instance screen the claim opens. */
    private static Intent claim(VoucherActivity a) {
        // Clears recorded dialogs so dialogText finds this claim's prompt and not a stale one from
        // an earlier step.
        ShadowDialog.reset();
        click(a, R.id.activity_voucher_purchase_btn);
        View yes = dialogText("Yes");
        // If no confirmation prompt is showing, the tap alone must start the claim; either way the
        // helper waits up to 15 s for the instance screen.
        if (yes != null) yes.performClick();
        return TestUtil.started(a, VoucherInstanceActivity.class, 15000);
    }

    private static void redeemManually(VoucherInstanceActivity screen, String code) {
        click(screen, R.id.activity_voucher_instance_manual_redeem_btn);
        // The manual-redeem dialog is the latest one shown; its code field is filled and its OK
        // button tapped.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.otp_edit_text)).setText(code);
        TestUtil.withText(d.getWindow().getDecorView(), "OK").performClick();
    }

    private static List<String> instanceTitles(MyVouchersActivity2 my) {
        ListView list = my.findViewById(R.id.my_vouchers2_list_view_voucher_instances);
        List<String> titles = new ArrayList<>();
        // A hidden list counts as empty, so an empty result also covers a tab that shows no list.
        if (list.getVisibility() != View.VISIBLE) return titles;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.voucher_instance_list_item_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> voucherIds(ListView list) {
        List<String> ids = new ArrayList<>();
        // Each adapter item is cast to Voucher to read its id, in row order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Voucher) list.getAdapter().getItem(i)).getVoucherId());
        return ids;
    }

    private String held(int i, String key) {
        // Looks up the instance at index i in the server's list for the current identity; the
        // index must exist.
        return server.voucherInstances(identity()).get(i).get(key).getAsString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String textOf(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View dialogText(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or it has been dismissed, so the idleUntil
        // conditions keep polling instead of failing.
        return d == null || !d.isShowing() ? null : TestUtil.withText(d.getWindow().getDecorView(), text);
    }

}
