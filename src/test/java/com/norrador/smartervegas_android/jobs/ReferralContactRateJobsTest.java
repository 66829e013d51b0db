/*
 * Robolectric tests of the referral code and redeem screens, the contact form, the rating prompt
 * in both its forms, and the web page screen, each checked against the stub server. Most screens
 * are reached through fromMenu(), which taps a MainActivity menu entry, finds the matching
 * started-for-result intent, stores it in lastStart and builds that screen. lastStart is what lets
 * assertLoginRequested and the rating test hand a screen's result back to the main screen, so
 * those calls must follow fromMenu. dialogAfter() waits for a new showing dialog and returns its
 * message. find() polls the server's received requests for a matching one. switchTo() drops both
 * tokens and signs in a different user.
 */
package com.norrador.smartervegas_android.jobs;

import static com.norrador.smartervegas_android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.TestUtil;
import com.norrador.smartervegas_android.common.AppRater;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.activities.ContactUsActivity;
import com.norrador.smartervegas_android.ui.activities.LoginActivity;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.activities.RateUs2Activity;
import com.norrador.smartervegas_android.ui.activities.ReferralActivity;
import com.norrador.smartervegas_android.ui.activities.ReferralRedeemActivity;
import com.norrador.smartervegas_android.ui.activities.SplashActivity;
import com.norrador.smartervegas_android.ui.activities.WebPageActivity;
import java.util.Date;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** J31 referral code and credits, J33 contact form, J34 rating prompt, J35 web page viewer. */
@RunWith(ServerTestRunner.class)
public class ReferralContactRateJobsTest {

    private final StubServer server = ServerTestRunner.server();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the intent and request code of the screen fromMenu last built; it is null until
     * fromMenu finds a match.
     */
    private ShadowActivity.IntentForResult lastStart;

    @After
    public void tearDown() {
        // Static state is reset after each test, so sign-ins and rate-us settings do not carry
        // over.
        TestUtil.resetStatics();
    }

    /** J31: a signed-in user sees the server's code and credits and shares the code; another user redeems it (any
     *  case), both are credited, the app shows the new count, and a second redemption is refused. */
    @Test
    public void referralCodeIsSharedRedeemedOnceByAnotherUserAndCreditsShow() {
        // A nanoTime address gives a new account on every run, so credit totals start from what
        // this test adds.
        String ann = TestUtil.signInByEmail("ann-" + System.nanoTime() + "@example.com");
        server.addCredits(ann, 2.5);
        ReferralActivity referral = fromMenu(main(), R.id.invite_btn, ReferralActivity.class);
        TextView codeView = referral.findViewById(R.id.activity_referral_code_code);
        // Waits up to 10 s for both the code and the server's 2.5 credits to be shown.
        assertTrue(idleUntil(() -> codeView.getText().length() > 0 && credits(referral).contains("You have 2.5 credits"), 10000));
        String code = codeView.getText().toString();
        referral.findViewById(R.id.activity_referral_code).performClick();
        Intent share = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The trailing space checks that the whole code appears in the share text, not just a
        // prefix of it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Use code " + code + " "));

        String bob = switchTo("bob-" + System.nanoTime() + "@example.com");
        // Redeeming in lower case still succeeds. Bob ends with 5 credits and Ann with 2.5 + 5 =
        // 7.5.
        assertEquals("You just received new credits!", redeem(redeemScreen(), code.toLowerCase()));
        assertEquals(5, server.credits(bob), 0);
        assertEquals(7.5, server.credits(ann), 0);
        ReferralActivity bobs = fromMenu(main(), R.id.invite_btn, ReferralActivity.class);
        assertTrue(idleUntil(() -> credits(bobs).contains("You have 5 credits in your account"), 10000));
        // The same user redeeming the code again is refused.
        assertTrue(redeem(redeemScreen(), code).startsWith("You can only redeem one"));
    }

    /** J31 rules: signed out, both screens hand back loginRequested and the menu opens sign-in; an unknown code and a
     *  code another user has used are refused with their own messages. */
    @Test
    public void signedOutUsersAreSentToSignInAndUnknownOrUsedCodesAreRefused() {
        // TestUtil.login alone, without signInByEmail, gives the state these screens treat as
        // signed out.
        TestUtil.login();
        MainActivity main = main();
        ReferralActivity referral = fromMenu(main, R.id.invite_btn, ReferralActivity.class);
        referral.findViewById(R.id.activity_referral_code).performClick();
        assertLoginRequested(main, referral);
        ReferralRedeemActivity redeem = fromMenu(main, R.id.redeem_code_btn, ReferralRedeemActivity.class);
        assertEquals("You need to sign-in to redeem a code", redeem(redeem, "ABC123"));
        // The refusal dialog's OK button is what finishes the redeem screen with loginRequested.
        TestUtil.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        assertLoginRequested(main, redeem);

        TestUtil.signInByEmail("owner-" + System.nanoTime() + "@example.com");
        String[] code = {null};
        // Reads the owner's code straight from the Api, so later users can redeem it without going
        // through the referral screen.
        Api.getService().getReferralCode(t -> code[0] = t.get("referralCode").getAsString(), null);
        assertTrue(idleUntil(() -> code[0] != null, 10000));
        switchTo("first-" + System.nanoTime() + "@example.com");
        assertEquals("The code you've entered is not valid", redeem(redeemScreen(), "NOSUCH"));
        ReferralRedeemActivity left = redeemScreen();   // left with the back arrow before the answer: no dialog on it
        type(left, R.id.activity_referral_redeem_input, "NOSUCH");
        // The latest dialog is captured before the submit, so any dialog raised afterwards would
        // differ from it.
        Dialog shown = ShadowDialog.getLatestDialog();
        left.findViewById(R.id.activity_referral_redeem_submit).performClick();
        left.findViewById(R.id.back_arrow).performClick();
        // Waits for pending calls, so the answer has arrived while the screen is already leaving.
        TestUtil.awaitCalls();
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals("You just received new credits!", redeem(redeemScreen(), code[0]));
        switchTo("late-" + System.nanoTime() + "@example.com");
        // A third user is told the code is used, which is a different message from the
        // unknown-code one.
        assertEquals("This referral code has already been used", redeem(redeemScreen(), code[0]));
    }

    /** J33: "Contact Us" sends the message and the e-mail to the server and thanks the user. */
    @Test
    public void contactFormSendsFeedbackToTheServer() {
        TestUtil.login();
        ContactUsActivity contact = fromMenu(main(), R.id.contact_us_btn, ContactUsActivity.class);
        type(contact, R.id.email, "ann@example.com");
        String message = "The map is great " + System.nanoTime();
        type(contact, R.id.message, message);
        assertEquals("Thank you", dialogAfter(() -> contact.findViewById(R.id.send).performClick()));
        // The nanoTime suffix makes the message unique, so find() matches this request and not an
        // earlier one.
        JsonObject sent = find("feedback2", e -> message.equals(e.get("message").getAsString()));
        assertEquals("ann@example.com", sent.get("email").getAsString());
        // The request carries the identity of the current access token.
        assertEquals(UserManager2.getAccessToken2().getIdentity(), sent.get("identity").getAsString());
    }

    /** J33 rules: an empty message and a malformed e-mail are refused without a request. */
    @Test
    public void contactFormRefusesAnEmptyMessageOrABadEmail() {
        TestUtil.login();
        ContactUsActivity contact = fromMenu(main(), R.id.contact_us_btn, ContactUsActivity.class);
        int before = server.received("feedback2").size();
        contact.findViewById(R.id.send).performClick();
        // The message is empty here, so the toast names the message, not the still-empty e-mail.
        assertEquals("Please enter your message", ShadowToast.getTextOfLatestToast());
        type(contact, R.id.email, "not-an-email");
        type(contact, R.id.message, "Hello " + System.nanoTime());
        contact.findViewById(R.id.send).performClick();
        assertEquals("The email you've entered is invalid", ShadowToast.getTextOfLatestToast());
        // A fixed 500 ms wait gives any stray request time to reach the server before the count is
        // compared.
        idleUntil(() -> false, 500);
        assertEquals(before, server.received("feedback2").size());
    }

    /** J34: with the server's thresholds the star prompt shows on the third launch; a low rating reaches the server
     *  and offers feedback (ContactUsActivity). */
    @Test
    public void ratingPromptShowsAfterTheConfiguredLaunchesAndTheRatingReachesTheServer() {
        JsonObject config = server.config();
        JsonElement rateUs = config.get("rateUs");
        try {
            // Three launches with no day limits. The last launch must be under 14 days old, which
            // a launch in this run always is.
            config.add("rateUs", JsonParser.parseString("{\"useNewRateUs\":false,\"minLaunches\":3,\"minDaysSinceInstall\":0,"
                    + "\"minDaysSinceLastLaunch\":0,\"maxDaysSinceLastLaunch\":14}"));
            UserManager2.setPermissionLocationActivityShownTimestamp(new Date());   // the location pre-prompt was answered
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Waits up to 30 s for the splash to start MainActivity; that intent is reused for
            // each launch below.
            Intent launch = TestUtil.started(splash, MainActivity.class, 30000);
            MainActivity main = null;
            // Each build counts as one launch; a new dialog must appear on the third build only.
            for (int n = 1; n <= 3; n++) {
                Dialog before = ShadowDialog.getLatestDialog();
                main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
                assertEquals("prompt at launch " + n, n == 3, ShadowDialog.getLatestDialog() != before);
            }
            Dialog prompt = ShadowDialog.getLatestDialog();
            // The second star sends rating 2, and find() waits until the server has that request
            // from this user.
            prompt.findViewById(R.id.star2).performClick();
            find("rateus", e -> e.get("rating").getAsInt() == 2
                    && UserManager2.getAccessToken2().getIdentity().equals(e.get("identity").getAsString()));
            TextView feedback = prompt.findViewById(R.id.button1);
            // After a low rating, the button's text changes to "Send Feedback", which leads to
            // ContactUsActivity.
            assertTrue(idleUntil(() -> "Send Feedback".equals(feedback.getText().toString()), 5000));
            feedback.performClick();
            assertEquals(ContactUsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            config.add("rateUs", rateUs);
        }
    }

    /** J34 with useNewRateUs: RateUs2Activity (28802) takes feedback on "Not Now"; "Rate Us" comes back to the main
     *  screen, whose store prompt posts the rating -1 and opens the rating link built from the package name. */
    @Test
    public void newRateUsScreenTakesFeedbackOrLeadsToTheStoreRating() {
        TestUtil.login();
        String identity = UserManager2.getAccessToken2().getIdentity();
        UserManager2.setPermissionLocationActivityShownTimestamp(new Date());
        // Switches the rate-app menu entry to RateUs2Activity.
        AppRater.Config.setUseNewRateUs(true);
        MainActivity main = main();
        RateUs2Activity first = fromMenu(main, R.id.rate_app_btn, RateUs2Activity.class);
        // The request code fromMenu stored must be 28802.
        assertEquals(28802, lastStart.requestCode);
        first.findViewById(R.id.rate_us_button_not_now).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.activity_rate_us_feedback_container).getVisibility());
        type(first, R.id.activity_rate_us_feedback_edit_text, "More shows please");
        first.findViewById(R.id.activity_rate_us_feedback_submit_button).performClick();
        find("rateus-feedback", e -> "More shows please".equals(e.get("feedback").getAsString()) && identity.equals(e.get("identity").getAsString()));

        RateUs2Activity second = fromMenu(main, R.id.rate_app_btn, RateUs2Activity.class);
        second.findViewById(R.id.rate_us_button_yes).performClick();
        assertTrue(second.isFinishing());
        Dialog before = ShadowDialog.getLatestDialog();
        // Hands the second screen's result back against its own intent, which brings up the store
        // dialog on the main screen.
        shadowOf(main).receiveResult(lastStart.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        Dialog store = ShadowDialog.getLatestDialog();
        assertTrue(store != before && store.isShowing());
        TestUtil.withText(store.getWindow().getDecorView(), "Rate").performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link is built from the package name, so it matches whatever package the test runs
        // under.
        assertEquals("market://details?id=" + context.getPackageName(), link.getDataString());
        // Choosing the store path posts rating -1 for this user.
        find("rateus", e -> e.get("rating").getAsInt() == -1 && identity.equals(e.get("identity").getAsString()));
    }

    /** J35: a host's intent with a url opens the page in the WebView; the close button ends the screen. */
    @Test
    public void webPageOpensTheUrlItIsGiven() {
        // The page comes only from the "url" extra, and the WebView's last loaded url must equal
        // it.
        Intent intent = new Intent(context, WebPageActivity.class).putExtra("url", "https://example.com/faq");
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        assertEquals("https://example.com/faq", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        page.findViewById(R.id.webpage_x_btn).performClick();
        assertTrue(page.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private static String switchTo(String email) {
        // Both the e-mail token and the access token are removed before signing in, so the next
        // account does not reuse the previous session. The returned value is what the server's
        // credit calls are keyed by.
        UserManager2.removeEmailToken();
        UserManager2.removeAccessToken2();
        return TestUtil.signInByEmail(email);
    }

    private ReferralRedeemActivity redeemScreen() {
        return fromMenu(main(), R.id.redeem_code_btn, ReferralRedeemActivity.class);
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps a side-menu entry and starts the screen it asks for with that intent (others it starts are skipped). */
    private <T extends Activity> T fromMenu(MainActivity main, int menuId, Class<T> screen) {
        // The menu entry is tapped directly, without opening the side menu first.
        main.findViewById(menuId).performClick();
        // Drains started-for-result intents in order, skipping ones for other screens. If none
        // matches, the test fails with the screen's name.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(screen.getName())) {
                lastStart = i;
                return Robolectric.buildActivity(screen, i.intent).setup().get();
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /**
     * Types the code, submits it and returns the message of the dialog the answer raises.
     */
    private static String redeem(ReferralRedeemActivity redeem, String code) {
        type(redeem, R.id.activity_referral_redeem_input, code);
        return dialogAfter(() -> redeem.findViewById(R.id.activity_referral_redeem_submit).performClick());
    }

    /**
     * A dialog counts as the answer only if it is a different instance from the one shown before
     * the action and is showing; the wait lasts up to 10 s.
     */
    private static String dialogAfter(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    private void assertLoginRequested(MainActivity main, Activity screen) {
        assertTrue(screen.isFinishing());
        // The screen must finish with loginRequested set. Its result is then handed back through
        // lastStart's intent, and the main screen must start LoginActivity.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("loginRequested", false));
        shadowOf(main).receiveResult(lastStart.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String credits(ReferralActivity referral) {
        return ((TextView) referral.findViewById(R.id.activity_referral_code_credit_count)).getText().toString();
    }

    /**
     * The one-element array lets the lambda store the match. Requests are polled for up to 10 s,
     * the first match is returned, and the assertion names the request kind if none arrives.
     */
    private JsonObject find(String kind, Predicate<JsonObject> match) {
        JsonObject[] found = {null};
        assertTrue(kind + " not received", idleUntil(() -> (found[0] = server.received(kind).stream().filter(match).findFirst().orElse(null)) != null, 10000));
        return found[0];
    }

}
