/*
 * Robolectric tests of the sign-in chooser and of the e-mail and phone registration screens, run
 * against the stub server. Screens are chained with next, which takes the intent the previous
 * activity started for a result, checks its class and request code, and builds the target from it.
 * finishInto hands a child's result back to its parent. signedIn checks that both the registration
 * screen and the chooser close with OK and that the token carries the expected identity. Taps go
 * through click, which idles the main looper. tapDialog polls for a showing dialog with a given
 * title before pressing one of its buttons. Verification codes and temporary passwords come from
 * StubServer.lastCode, standing in for the mail or SMS a user would read.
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.TestUtil;
import com.norrador.smartervegas_android.framework.managers.GoogleManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.ui.activities.CountryCodePickerActivity;
import com.norrador.smartervegas_android.ui.activities.EmailRegActivity;
import com.norrador.smartervegas_android.ui.activities.LoginActivity;
import com.norrador.smartervegas_android.ui.activities.PhoneRegActivity;
import com.norrador.smartervegas_android.ui.activities.SettingsActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** J26–J28: the sign-in chooser, e-mail register / sign-in / forgot / renew, phone register and verify. */
@RunWith(ServerTestRunner.class)
public class SignInJobsTest {

    /**
     * The stub server this runner uses; tests read codes and logged requests from it.
     */
    private final StubServer server = ServerTestRunner.server();
    /**
     * Used to build the explicit intents that start screens directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // @After clears static app state even after a failed test, so tokens never carry over
        // between tests.
        TestUtil.resetStatics();
    }

    /** J26: the chooser shows why, starts Google and Facebook sign-in (which cannot complete here), phone and e-mail. */
    @Test
    public void chooserStartsEachWayToSignIn() {
        // Passed as the "subtitle" extra and expected back as the chooser's subtitle text.
        String why = "You must be signed-in to access this offer";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context, LoginActivity.class).putExtra("subtitle", why)).setup().get();
        assertEquals(why, text(login, R.id.login_act_subtitle));

        // Google sign-in starts for a result with RC_SIGN_IN, so a canceled result can be fed
        // straight back.
        login.findViewById(R.id.login_act_google_btn).performClick();
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GoogleManager.RC_SIGN_IN, google.requestCode);
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, null);   // no account: the chooser stays
        assertFalse(login.isFinishing());

        // Only the class name's ending is checked for the Facebook screen.
        login.findViewById(R.id.login_act_facebook_btn).performClick();
        assertTrue(shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName().endsWith("FacebookActivity"));
        login.findViewById(R.id.login_act_phone_btn).performClick();
        // next also builds the phone screen; only its check of class and request code matters
        // here.
        next(login, PhoneRegActivity.class, PhoneRegActivity.VERIFY_PHONE_REQUEST);
        login.findViewById(R.id.login_act_email_btn).performClick();
        next(login, EmailRegActivity.class, LoginActivity.EMAIL_REG_REQUEST_CODE);

        // Closing the chooser without signing in answers RESULT_CANCELED.
        login.findViewById(R.id.login_act_close_btn).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    /** J27: a new e-mail account registers, signs out from My Account, is refused a wrong password and signs back in. */
    @Test
    public void emailAccountRegistersSignsOutAndSignsBackIn() {
        // Logs the app in first, so a token already exists before registering.
        TestUtil.login();
        // nanoTime keeps the address unused on the shared server.
        String email = "ann" + System.nanoTime() + "@example.com";
        LoginActivity login = chooser(R.id.login_act_email_btn);
        EmailRegActivity reg = next(login, EmailRegActivity.class, LoginActivity.EMAIL_REG_REQUEST_CODE);
        // Switches the e-mail screen from its sign-in form to its register form.
        click(reg, R.id.frag_email_reg_signin_register_button);
        type(reg, R.id.frag_email_reg_register_email, email);
        type(reg, R.id.frag_email_reg_register_password, "secret1");
        type(reg, R.id.frag_email_reg_register_password_confirm, "secret1");
        click(reg, R.id.frag_email_reg_register_register_button);
        // Registration shows "Confirmation E-Mail Sent"; the screen finishes only after OK is
        // pressed.
        tapDialog("Confirmation E-Mail Sent", "OK");
        signedIn(reg, login, "email::" + email);
        SettingsActivity settings = myAccount();
        assertEquals(email, text(settings, R.id.activity_settings_email_title));

        TestUtil.awaitCalls();   // the sign-in's login has ended, as on a screen the user has read
        // Removing the e-mail should leave an anonymous token and clear the e-mail token; up to 15
        // s is allowed for the server round trip.
        click(settings, R.id.activity_settings_email_logout_btn);
        tapDialog("Remove E-Mail", "Yes");
        assertTrue(idleUntil(() -> UserManager2.getAccessToken2() != null
                && "anonymous".equals(UserManager2.getAccessToken2().getIdentityType()), 15000));
        assertNull(UserManager2.getEmailToken());

        // A fresh chooser and e-mail screen, now on the sign-in form.
        login = chooser(R.id.login_act_email_btn);
        reg = next(login, EmailRegActivity.class, LoginActivity.EMAIL_REG_REQUEST_CODE);
        type(reg, R.id.frag_email_reg_signin_email, email);
        type(reg, R.id.frag_email_reg_signin_password, "wrong-password");
        click(reg, R.id.frag_email_reg_signin_signin_button);
        // A wrong password brings a generic error dialog and keeps the screen open for another
        // try.
        tapDialog("Something went wrong", "OK");
        assertFalse(reg.isFinishing());
        type(reg, R.id.frag_email_reg_signin_password, "secret1");
        click(reg, R.id.frag_email_reg_signin_signin_button);
        signedIn(reg, login, "email::" + email);
        assertEquals(email, text(myAccount(), R.id.activity_settings_email_title));
    }

    /** J27 rules: register checks address, length (>= 5) and match before asking; a forgotten password comes as a short
     *  temporary one, which signs in only through renewing it (again >= 5). */
    @Test
    public void registerRulesAndForgottenPasswordIsRenewed() {
        TestUtil.login();
        String email = "bob" + System.nanoTime() + "@example.com";
        // The "Fragment" extra opens the register form directly, skipping the chooser.
        EmailRegActivity reg = Robolectric.buildActivity(EmailRegActivity.class, new Intent(context, EmailRegActivity.class)
                .putExtra("Fragment", EmailRegActivity.FRAGMENT_TAG_REGISTER)).setup().get();
        // Each row holds an address, a password, its confirmation and the dialog title expected.
        // The first three rows each break one rule ("abc" has 3 characters, below the minimum of
        // 5), and the last row is valid.
        String[][] refused = {{"not-an-email", "secret1", "secret1", "Invalid Email"}, {email, "abc", "abc", "Password Too Short"},
                {email, "secret1", "secret2", "Passwords Don't Match"}, {email, "secret1", "secret1", "Confirmation E-Mail Sent"}};
        for (String[] r : refused) {
            type(reg, R.id.frag_email_reg_register_email, r[0]);
            type(reg, R.id.frag_email_reg_register_password, r[1]);
            type(reg, R.id.frag_email_reg_register_password_confirm, r[2]);
            click(reg, R.id.frag_email_reg_register_register_button);
            tapDialog(r[3], "OK");
            // Rows run in order, so the invalid rows must leave no code on the server; the valid
            // last row is the first to produce one.
            assertEquals(r[3].startsWith("Confirmation"), server.lastCode(email) != null);   // nothing asked before
        }

        // Without the "Fragment" extra the e-mail screen opens on its sign-in form.
        EmailRegActivity signIn = Robolectric.buildActivity(EmailRegActivity.class, new Intent(context, EmailRegActivity.class)).setup().get();
        // The reset button swaps in the forgot-password form.
        click(signIn, R.id.frag_email_reg_signin_reset_button);
        type(signIn, R.id.frag_email_reg_forgot_password_email, email);
        click(signIn, R.id.frag_email_reg_forgot_password_register_button);
        tapDialog("E-Mail Sent", "OK");
        // The temporary password is what the server recorded as the last code, and it is shorter
        // than the 5-character minimum.
        String temporary = server.lastCode(email);
        assertTrue(temporary.length() < 5);

        type(signIn, R.id.frag_email_reg_signin_email, email);
        type(signIn, R.id.frag_email_reg_signin_password, "abc");   // short and wrong
        click(signIn, R.id.frag_email_reg_signin_signin_button);
        tapDialog("Something went wrong", "OK");
        // The temporary password opens the renew form instead of finishing the sign-in.
        type(signIn, R.id.frag_email_reg_signin_password, temporary);
        click(signIn, R.id.frag_email_reg_signin_signin_button);
        // The renew form's views do not exist until it is shown, so this waits for one to appear.
        assertTrue(idleUntil(() -> signIn.findViewById(R.id.frag_email_reg_renew_password_email) != null, 10000));
        assertEquals(email, text(signIn, R.id.frag_email_reg_renew_password_email));
        // Renewing keeps the 5-character minimum, so "abc" is refused.
        type(signIn, R.id.frag_email_reg_renew_password_password, "abc");
        type(signIn, R.id.frag_email_reg_renew_password_password_confirm, "abc");
        click(signIn, R.id.frag_email_reg_renew_password_button);
        tapDialog("Password Too Short", "OK");
        // "newpass1" has 8 characters, so it passes the minimum.
        type(signIn, R.id.frag_email_reg_renew_password_password, "newpass1");
        type(signIn, R.id.frag_email_reg_renew_password_password_confirm, "newpass1");
        click(signIn, R.id.frag_email_reg_renew_password_button);
        tapDialog("Password Changed", "OK");
        // After the password is changed the screen answers OK, and an e-mail token is stored.
        assertTrue(idleUntil(signIn::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertNotNull(UserManager2.getEmailToken());
    }

    /** J28: a phone number with a picked country code registers; a wrong code is refused, the server's code signs in. */
    @Test
    public void phoneRegistersWithPickedCountryAndServerCode() {
        TestUtil.login();
        // For a non-negative nanoTime the digits are 7,000,000,000 plus a remainder below
        // 999,999,999, giving 10 digits starting with 7. For example, a remainder of 123456789
        // gives "7123456789" and the number "+447123456789".
        String digits = String.valueOf(7000000000L + System.nanoTime() % 999999999L), number = "+44" + digits;
        LoginActivity login = chooser(R.id.login_act_phone_btn);
        PhoneRegActivity phone = next(login, PhoneRegActivity.class, PhoneRegActivity.VERIFY_PHONE_REQUEST);
        // The country-code row starts the picker for a result.
        click(phone, R.id.frag_phone_reg_register_country_code_container);
        CountryCodePickerActivity picker = next(phone, CountryCodePickerActivity.class, CountryCodePickerActivity.REQUEST_CODE);
        // Filters the list, then the first filtered row is clicked.
        type(picker, R.id.activity_country_code_picker_search, "united kingdom");
        ListView list = picker.findViewById(R.id.activity_country_code_picker_list_view);
        // The row view comes from the adapter's getView, since the list may have no laid-out
        // children in this test; clicking it should pick the country and close the picker.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Hands the picker's result back, so the phone screen shows "+44".
        finishInto(picker, phone);
        assertEquals("+44", text(phone, R.id.frag_phone_reg_register_country_code));

        type(phone, R.id.frag_phone_reg_register_phone_number, digits);
        click(phone, R.id.frag_phone_reg_register_send_verification_sms_button);
        assertTrue(idleUntil(() -> phone.findViewById(R.id.frag_phone_reg_verify_phone_number_text_view) != null, 10000));
        // The verify form shows the country code and the digits joined by a hyphen.
        assertEquals("+44-" + digits, text(phone, R.id.frag_phone_reg_verify_phone_number_text_view));
        String code = server.lastCode(number);
        // Typing into the code field alone starts verification, with no button press. "111111" is
        // used when the real code happens to be "000000", so the typed code always differs from
        // the real one.
        type(phone, R.id.edit_text, code.equals("000000") ? "111111" : "000000");
        tapDialog("Wrong Verification Code", "OK");
        type(phone, R.id.edit_text, code);
        // The correct code signs in as the phone identity, with the number in E.164 form.
        signedIn(phone, login, "phone::" + number);
        assertEquals(number, text(myAccount(), R.id.activity_settings_phone_title));
    }

    /** J28 rules: an empty number is refused; Change Number goes back to enter another; the voice call repeats the code. */
    @Test
    public void emptyNumberRefusedChangeNumberAndVoiceCall() {
        TestUtil.login();
        // first is 7,020,000,000 plus a remainder below 9,999,999, and second is 7,030,000,000
        // plus one, so the ranges cannot overlap and the numbers always differ. For example, a
        // remainder of 1234567 gives "+17021234567" for first.
        String first = "+1" + (7020000000L + System.nanoTime() % 9999999L), second = "+1" + (7030000000L + System.nanoTime() % 9999999L);
        PhoneRegActivity phone = Robolectric.buildActivity(PhoneRegActivity.class, new Intent(context, PhoneRegActivity.class)).setup().get();
        // Sending with an empty number gives "Invalid Number", and no phone is stored.
        click(phone, R.id.frag_phone_reg_register_send_verification_sms_button);
        tapDialog("Invalid Number", "OK");
        assertNull(UserManager2.getPhone());

        // The typed digits leave out "+1"; the check below that the stored phone equals second
        // shows the screen's default country code supplies it.
        type(phone, R.id.frag_phone_reg_register_phone_number, first.substring(2));
        click(phone, R.id.frag_phone_reg_register_send_verification_sms_button);
        assertTrue(idleUntil(() -> phone.findViewById(R.id.frag_phone_reg_verify_change_number_button) != null, 10000));
        // "Change Number" goes back to the register form for another number.
        click(phone, R.id.frag_phone_reg_verify_change_number_button);
        type(phone, R.id.frag_phone_reg_register_phone_number, second.substring(2));
        click(phone, R.id.frag_phone_reg_register_send_verification_sms_button);
        assertTrue(idleUntil(() -> phone.findViewById(R.id.frag_phone_reg_verify_resend_verification_voice_button) != null, 10000));
        // Taken before the voice request, so the check below shows the call repeats the existing
        // code rather than issuing a new one.
        String code = server.lastCode(second);
        click(phone, R.id.frag_phone_reg_verify_resend_verification_voice_button);
        assertTrue(idleUntil(() -> server.received("register/phone/voice").stream()
                .anyMatch(e -> second.equals(e.get("phone").getAsString())), 10000));
        assertEquals(code, server.lastCode(second));
        assertEquals(second, UserManager2.getPhone());

        // The right code alone finishes the screen with OK and stores a phone token.
        type(phone, R.id.edit_text, code);
        assertTrue(idleUntil(phone::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
        assertNotNull(UserManager2.getPhoneToken());
    }

    // ---------------------------------------------------------------- helpers

    private LoginActivity chooser(int button) {
        // Built without extras, then the given button is clicked; callers use next to pick up the
        // intent it started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)).setup().get();
        login.findViewById(button).performClick();
        return login;
    }

    private SettingsActivity myAccount() {
        // The "isMyAccountView" extra opens SettingsActivity as My Account.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(context, SettingsActivity.class)
                .putExtra("isMyAccountView", true)).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen, int requestCode) {
        // Takes the oldest pending started-for-result intent, so calls must follow the order in
        // which screens were started.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    private static void finishInto(Activity child, Activity parent) {
        // Waits for the child to finish, then delivers its result code and data. receiveResult is
        // given the intent the parent used to start the child.
        assertTrue(idleUntil(child::isFinishing, 10000));
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs the parent's posted work, so the effects of its result handling are visible to the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The registration screen answers OK; the chooser logs the new identity in and answers OK. */
    private static void signedIn(Activity reg, LoginActivity login, String identity) {
        // The registration screen must close with OK before its result goes to the chooser. The
        // chooser gets up to 15 s, since it logs in after receiving that result.
        assertTrue(idleUntil(reg::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        finishInto(reg, login);
        assertTrue(idleUntil(login::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(identity, UserManager2.getAccessToken2().getIdentity());
    }

    private static void click(Activity a, int id) {
        // Idling afterwards lets posted work and dialogs appear before the next step looks for
        // them.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tapDialog(String title, String button) {
        // A one-element array lets the polling lambda hand back the dialog's root view.
        View[] root = {null};
        assertTrue("no dialog " + title, idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog that is still showing counts, so an already dismissed dialog with the
            // same title is not matched.
            root[0] = d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
            return root[0] != null && TestUtil.withText(root[0], title) != null;
        }, 10000));
        // The button is looked up in the same dialog whose title matched.
        TestUtil.withText(root[0], button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

}
