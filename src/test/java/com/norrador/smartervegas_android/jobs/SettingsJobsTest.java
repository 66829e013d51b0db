/*
 * Robolectric tests that drive the settings, My Account, account-deletion and permission
 * pre-prompt screens against the stub server that ServerTestRunner provides. Each test signs in
 * through TestUtil, builds activities with Robolectric and clicks views by id. It then polls with
 * idleUntil until the server's state agrees with the text on screen; that state is read over plain
 * HTTP through me(), or through the server's identities and received logs. Screens opened from the
 * side menu are reached through fromMenu, which follows the intents MainActivity starts, and
 * permission answers go back through answer. TestUtil.resetStatics runs after every test.
 */
package com.norrador.smartervegas_android.jobs;

import static com.norrador.smartervegas_android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.TestUtil;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.activities.DeleteAccountVouchersActivity;
import com.norrador.smartervegas_android.ui.activities.LoginActivity;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.activities.PermissionLocationActivity;
import com.norrador.smartervegas_android.ui.activities.PermissionNotificationsActivity;
import com.norrador.smartervegas_android.ui.activities.SettingsActivity;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** J30 (settings / My Account, account deletion) and J36 (permission pre-prompts). */
@RunWith(ServerTestRunner.class)
public class SettingsJobsTest {

    /**
     * Both fine and coarse location. Tests grant these to the shadow application before signing
     * in, and answer checks that the pre-prompt requests at least these two.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The stub server this runner uses. Tests read verification codes, identities and logged
     * requests from it directly.
     */
    private final StubServer server = ServerTestRunner.server();
    /**
     * The application whose shadow receives the permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // @After runs even when a test fails, so static app state is cleared before the next test
        // either way.
        TestUtil.resetStatics();
    }

    /** J30: settings open from the menu; units, limited-time/always sharing and incognito change, reach the server and stay. */
    @Test
    public void settingsFromMenuChangeUnitsAndLocationSharingAndTheyStay() throws Exception {
        // Without this grant, as the last test shows, a signed-in user is forced incognito, which
        // would spoil the incognito toggle checked below.
        shadowOf(app).grantPermissions(LOCATION);
        // nanoTime makes the address unique, so repeated runs against the same server never reuse
        // an existing account.
        TestUtil.signInByEmail("units-" + System.nanoTime() + "@example.com");
        // Reached through the side menu rather than built directly, so the intent the menu sends
        // is part of what is tested.
        SettingsActivity settings = fromMenu(R.id.settings_btn);
        assertEquals("Settings", text(settings, R.id.activity_settings_title_label));

        // The unit choice is readable from UserManager2 right away, so no polling is needed here,
        // unlike the server-backed settings below.
        settings.findViewById(R.id.activity_settings_distance_km).performClick();
        assertEquals("kilometers", UserManager2.getDistanceUnits());

        // Opening the limited-time picker and confirming with done should give the server a
        // limitedTimeDate and relabel the button "Change".
        settings.findViewById(R.id.activity_settings_location_limited_time_change_button).performClick();
        settings.findViewById(R.id.activity_settings_location_limited_time_done_button).performClick();
        assertTrue(idleUntil(() -> me().getAsJsonObject("locationSettings").has("limitedTimeDate"), 10000));
        assertTrue(idleUntil(() -> text(settings, R.id.activity_settings_location_limited_time_change_button).equals("Change"), 10000));
        // Choosing always must remove limitedTimeDate on the server, and the button goes back to
        // "Set Time".
        settings.findViewById(R.id.activity_settings_location_always).performClick();
        assertTrue(idleUntil(() -> !me().getAsJsonObject("locationSettings").has("limitedTimeDate"), 10000));
        assertTrue(idleUntil(() -> text(settings, R.id.activity_settings_location_limited_time_change_button).equals("Set Time"), 10000));

        // With permission granted the switch turns incognito on; the server flag and the "OFFLINE"
        // label are both awaited.
        settings.findViewById(R.id.activity_settings_location_incognito_switch).performClick();
        assertTrue(idleUntil(() -> me().get("incognito").getAsBoolean(), 10000));
        assertTrue(idleUntil(() -> text(settings, R.id.activity_settings_location_incognito_text).equals("OFFLINE"), 10000));

        // A second, fresh SettingsActivity shows the choices outlast the first instance: the
        // kilometre check and "OFFLINE" are restored from stored state.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.activity_settings_distance_km_check).getVisibility());
        assertEquals("OFFLINE", text(again, R.id.activity_settings_location_incognito_text));
    }

    /** J30 My Account: credits from the server, the confirm-e-mail request, and a linked phone unlinked on the server. */
    @Test
    public void myAccountShowsCreditsRequestsConfirmEmailAndUnlinksPhone() {
        shadowOf(app).grantPermissions(LOCATION);
        // The phone number is "+1702" followed by nanoTime mod 10,000,000. For example, a
        // remainder of 1234567 gives "+17021234567". The number is not zero-padded, so a small
        // remainder gives a shorter number.
        String email = "acct-" + System.nanoTime() + "@example.com", phone = "+1702" + (System.nanoTime() % 10000000);
        String identity = TestUtil.signInByEmail(email);
        // Registers and verifies the phone on the server, then logs in again, so the account has
        // both an e-mail and a phone identity.
        linkPhone(phone);
        // Credits are added on the server side only, so the "2.5 credits" text can appear only if
        // the screen fetches them.
        server.addCredits(identity, 2.5);
        SettingsActivity account = fromMenu(R.id.my_account_btn);
        assertEquals("My Account", text(account, R.id.activity_settings_title_label));
        assertTrue(idleUntil(() -> text(account, R.id.credits_string).equals("2.5 credits"), 10000));
        assertEquals(phone, text(account, R.id.activity_settings_phone_title));
        assertEquals("unconfirmed", text(account, R.id.activity_settings_email_unconfirmed));

        // Taken before the click, so the wait below can tell that the server issued a new code for
        // this address.
        String code = server.lastCode(email);
        account.findViewById(R.id.activity_settings_email_confirm_btn).performClick();
        // Confirms the request in the dialog the confirm button opens.
        dialogButton("Yes").performClick();
        assertTrue(idleUntil(() -> !code.equals(server.lastCode(email)), 10000));
        assertTrue(idleUntil(() -> dialogText("Confirmation E-Mail Sent"), 10000));
        dialogButton("OK").performClick();

        // Unlinking the phone must drop the phone identity on the server and hide its row. The
        // e-mail identity must stay the token's identity, and its row must stay visible.
        account.findViewById(R.id.activity_settings_phone_logout_btn).performClick();
        dialogButton("Yes").performClick();
        assertTrue(idleUntil(() -> !server.identities(identity).contains("phone::" + phone), 10000));
        assertTrue(idleUntil(() -> account.findViewById(R.id.activity_settings_phone_container).getVisibility() == View.GONE, 10000));
        assertEquals(identity, UserManager2.getAccessToken2().getIdentity());
        assertEquals(View.VISIBLE, account.findViewById(R.id.activity_settings_email_container).getVisibility());
    }

    /** J30 deletion: refused unless "Delete" is typed; then the account is gone on the server and a new anonymous one used. */
    @Test
    public void deleteAccountRefusesAnythingButTheWordThenDeletesOnServer() {
        shadowOf(app).grantPermissions(LOCATION);
        String identity = TestUtil.signInByEmail("gone-" + System.nanoTime() + "@example.com");
        // Built directly, without the menu, since only the delete row matters here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.activity_settings_delete_account_container).performClick();
        // The delete row starts DeleteAccountVouchersActivity for a result, with that activity's
        // own request code.
        ShadowActivity.IntentForResult next = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(DeleteAccountVouchersActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(DeleteAccountVouchersActivity.REQUEST_CODE, next.requestCode);

        // Built from the captured intent, so whatever extras SettingsActivity put on it reach the
        // screen.
        DeleteAccountVouchersActivity delete = Robolectric.buildActivity(DeleteAccountVouchersActivity.class, next.intent).setup().get();
        ((EditText) delete.findViewById(R.id.activity_delete_account_edit_text)).setText("remove");
        // Any text other than the exact word "Delete" is answered by a "Delete Canceled" dialog.
        delete.findViewById(R.id.activity_delete_account_btn_delete).performClick();
        assertTrue(dialogText("Delete Canceled"));
        // The predicate is never true, so this call simply runs the looper for about 500 ms. That
        // gives any wrongly sent delete request time to reach the server before the next check.
        idleUntil(() -> false, 500);
        // The account still exists: the first identity listed is the one that signed in.
        assertEquals(identity, server.identities(identity).get(0));

        ((EditText) delete.findViewById(R.id.activity_delete_account_edit_text)).setText("Delete");
        // With the exact word, deletion goes ahead; up to 15 s is allowed for the screen to
        // finish.
        delete.findViewById(R.id.activity_delete_account_btn_delete).performClick();
        assertTrue(idleUntil(delete::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        // The test expects the stub server to throw IllegalArgumentException for an identity it no
        // longer holds, which proves the deletion.
        assertThrows(IllegalArgumentException.class, () -> server.identities(identity));
        // The app has moved on to a new anonymous token.
        assertTrue(UserManager2.getAccessToken2().getIdentity().startsWith("anonymous::"));
    }

    /** J36: the start asks through the location pre-prompt; a grant is reported to the server, a denial is not. */
    @Test
    public void locationPrePromptAsksForThePermissionAndReportsTheAnswer() {
        // Plain login and no location grant, so starting MainActivity should open the location
        // pre-prompt.
        TestUtil.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first activity MainActivity starts for a result is the location pre-prompt.
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PermissionLocationActivity.class.getName(), prompt.intent.getComponent().getClassName());
        assertEquals(PermissionLocationActivity.PERMISSION_LOCATION_REQUEST_CODE, prompt.requestCode);
        // Captured so the server's request log can be filtered to this user.
        String identity = UserManager2.getAccessToken2().getIdentity();

        // A denial comes first: the prompt returns RESULT_CANCELED but still records the time it
        // was shown.
        PermissionLocationActivity deny = answer(prompt.intent, false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(deny).getResultCode());
        assertNotNull(UserManager2.getPermissionLocationActivityShownTimestamp());
        // The same intent is answered again, this time with a grant.
        PermissionLocationActivity grant = answer(prompt.intent, true);
        assertEquals(Activity.RESULT_OK, shadowOf(grant).getResultCode());
        assertTrue(UserManager2.hasLocationPermission());
        // Exactly one accepted-prompt report for this identity, which shows the earlier denial
        // sent none and the grant sent exactly one.
        assertTrue(idleUntil(() -> server.received("me/locationpromptaccepted").stream()
                .filter(e -> identity.equals(e.get("identity").getAsString())).count() == 1, 10000));

        // Built without an intent; "not now" only has to close the screen.
        PermissionLocationActivity notNow = Robolectric.buildActivity(PermissionLocationActivity.class).setup().get();
        notNow.findViewById(R.id.activity_permission_location_button_not_now).performClick();
        assertTrue(notNow.isFinishing());

        // The notification pre-prompt's yes button returns RESULT_OK.
        PermissionNotificationsActivity yes = Robolectric.buildActivity(PermissionNotificationsActivity.class).setup().get();
        yes.findViewById(R.id.activity_permission_notifications_button_yes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(yes).getResultCode());
    }

    /** J30 rules: without location permission a signed-in user is set incognito and the switch asks for the permission;
     *  an anonymous user's switch opens sign-in and no delete row shows. */
    @Test
    public void incognitoIsForcedWithoutPermissionAndAnonymousUsersAreSentToSignIn() {
        // Plain login gives an anonymous user, and no location permission is granted anywhere in
        // this test.
        TestUtil.login();
        SettingsActivity anonymous = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // For an anonymous user the delete row is hidden and the anonymous block shows.
        assertEquals(View.GONE, anonymous.findViewById(R.id.activity_settings_delete_account_container).getVisibility());
        assertEquals(View.VISIBLE, anonymous.findViewById(R.id.activity_settings_anonymous_container).getVisibility());
        // The incognito switch sends an anonymous user to LoginActivity.
        anonymous.findViewById(R.id.activity_settings_location_incognito_switch).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());

        // Signs in within the same test, still without location permission.
        TestUtil.signInByEmail("forced-" + System.nanoTime() + "@example.com");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Incognito turns on at the server without any click, forced by the missing permission.
        assertTrue(idleUntil(() -> me().get("incognito").getAsBoolean(), 10000));
        assertTrue(idleUntil(() -> text(settings, R.id.activity_settings_location_incognito_text).equals("OFFLINE"), 10000));
        // The switch opens the location pre-prompt instead of changing state: it stays unchecked
        // and the server keeps incognito on.
        settings.findViewById(R.id.activity_settings_location_incognito_switch).performClick();
        assertEquals(PermissionLocationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(((android.widget.CompoundButton) settings.findViewById(R.id.activity_settings_location_incognito_switch)).isChecked());
        assertTrue(me().get("incognito").getAsBoolean());
    }

    // ---------------------------------------------------------------- helpers

    private void linkPhone(String phone) {
        // One-element arrays let the callbacks below set flags, since a lambda can only capture
        // effectively final locals.
        boolean[] sent = {false}, verified = {false};
        // The third argument is passed as null; the test waits only for the second-argument
        // callback to run.
        Api.getService().registerPhone(phone, () -> sent[0] = true, null);
        assertTrue(idleUntil(() -> sent[0], 10000));
        // Uses the code the stub server recorded for this number, as a user would read it from the
        // SMS.
        Api.getService().verifyPhone(phone, server.lastCode(phone), () -> verified[0] = true, null);
        assertTrue(idleUntil(() -> verified[0], 10000));
        // The current token is dropped and TestUtil.login fetches a new one; the calling test
        // still expects the e-mail identity afterwards.
        UserManager2.removeAccessToken2();
        TestUtil.login();
    }

    /** Taps a side-menu entry of MainActivity and starts the settings screen with the intent it sends. */
    private static SettingsActivity fromMenu(int menuId) {
        // A fresh MainActivity whose layout holds the side-menu entries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(menuId).performClick();
        // Drains every intent MainActivity started, in order, since it may start others first,
        // such as the location prompt. The first SettingsActivity intent is used, and
        // AssertionError is thrown if none is found.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(SettingsActivity.class.getName())) {
                // Built with the menu's own intent, so its extras apply; this is how the same
                // activity shows as Settings or as My Account.
                return Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
            }
        }
        throw new AssertionError("SettingsActivity not started");
    }

    private PermissionLocationActivity answer(Intent intent, boolean grant) {
        PermissionLocationActivity prompt = Robolectric.buildActivity(PermissionLocationActivity.class, intent).setup().get();
        // Yes triggers the runtime permission request, which the shadow records instead of showing
        // a system dialog.
        prompt.findViewById(R.id.activity_permission_location_button_yes).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        assertEquals(PermissionLocationActivity.LOCATION_PERMISSION_REQUEST_CODE, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(LOCATION)));
        // The grant goes on the shadow app before the result is delivered, so
        // hasLocationPermission already sees it when the activity handles the answer.
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The result array has two entries, one for each of the two location permissions checked
        // above.
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
        // The prompt closes after either answer.
        assertTrue(prompt.isFinishing());
        return prompt;
    }

    /** The server's /me for the app's current token. */
    private JsonObject me() {
        try {
            // A raw GET to the stub server, outside the app's own API client, so the test sees
            // what the server stored for the app's current token.
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/v2/users/me").openConnection();
            c.setRequestProperty("Authorization", "X-SV-Token2 " + UserManager2.getAccessToken2().getValue());
            return JsonParser.parseReader(new InputStreamReader(c.getInputStream())).getAsJsonObject();
        } catch (java.io.IOException e) {
            // Wrapped unchecked so me() can be called inside idleUntil lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean dialogText(String s) {
        // True only when a dialog has been shown and some view in it carries the text; it is used
        // for titles as well as buttons.
        return ShadowDialog.getLatestDialog() != null && dialogButton(s) != null;
    }

    private static View dialogButton(String s) {
        // Needs a dialog to have been shown already; dialogText checks for one before calling
        // this.
        return TestUtil.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), s);
    }

}
