/*
 * Drives the cash-voucher payment screens in Robolectric against the stub server, seeding each
 * account's cards and charge outcome on the server before any screen opens. Every wait goes
 * through idleUntil, which runs the main looper until an asynchronous server answer shows up in a
 * view or on the server. An activity one screen starts is not launched for the test:
 * TestUtil.started captures its intent, the test builds it from that intent, and results are
 * handed back with receiveResult.
 */
package com.norrador.smartervegas_android.jobs;

import static com.norrador.smartervegas_android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.TestUtil;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.ui.activities.PaymentActivity;
import com.norrador.smartervegas_android.ui.activities.PaymentMethodsActivity;
import com.norrador.smartervegas_android.ui.activities.VoucherActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** J32: a cash-priced voucher is paid on the default card (price + 10% tax + $1 fee) before it is claimed. */
@RunWith(ServerTestRunner.class)
public class PaymentJobsTest {

    private final StubServer server = ServerTestRunner.server();

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so the login each test performs does not carry
        // static state into the next one.
        TestUtil.resetStatics();
    }

    /** J32: the voucher screen opens the payment screen with the computed total; a charge the test lets pass claims it. */
    @Test
    public void paidVoucherIsPaidOnTheDefaultCardThenClaimed() {
        TestUtil.login();
        String identity = TestUtil.signInByPhone(server, "+15550001001");
        assertTrue(UserManager2.getAccessToken2().hasPhonePermission());
        // The card and the approved charge are seeded before the voucher screen opens, so the
        // payment screen finds a default card and the next charge for this identity passes.
        server.addCard(identity, "4242");
        server.approveCharge(identity);

        VoucherActivity voucher = Robolectric.buildActivity(VoucherActivity.class,
                new Intent().putExtra("voucherId", "v-paid-attraction")).setup().get();
        View buy = voucher.findViewById(R.id.activity_voucher_purchase_btn);
        // The purchase button gets its click listener only once the voucher has loaded; a click
        // before that would do nothing.
        assertTrue(idleUntil(() -> buy.hasOnClickListeners(), 10000));
        buy.performClick();
        // Waits up to 15 s for the voucher screen to ask for PaymentActivity and returns that
        // intent, which the next step uses to build the screen.
        Intent pay = TestUtil.started(voucher, PaymentActivity.class, 15000);
        assertEquals("v-paid-attraction", pay.getStringExtra("voucherId"));

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        TextView total = payment.findViewById(R.id.activity_payment_total);
        assertTrue(idleUntil(() -> total.getText().length() > 0, 10000));
        assertEquals("Skyline Wheel", text(payment, R.id.activity_payment_category_name));
        assertEquals("Skyline Wheel ride", text(payment, R.id.activity_payment_voucher_title));
        assertEquals("$25.00", text(payment, R.id.activity_payment_subtotal));
        assertEquals("$2.50", text(payment, R.id.activity_payment_tax));
        // The total is the $25.00 subtotal plus $2.50 tax (10%) plus the $1.00 fee, so $28.50.
        assertEquals("$28.50", total.getText().toString());
        assertEquals("••••  4242", text(payment, R.id.activity_payment_last_four));

        payment.findViewById(R.id.activity_payment_purchase_button).performClick();
        assertTrue(idleUntil(payment::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The voucher screen does not receive the payment screen's result on its own; delivering
        // RESULT_OK here is what starts the claim the server is then polled for.
        shadowOf(voucher).receiveResult(pay, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> server.voucherInstances(identity).stream()
                .anyMatch(vi -> "v-paid-attraction".equals(vi.get("voucherId").getAsString())), 10000));
    }

    /** J32 branches: with no card the payment screen sends the user to payment methods; a declined charge shows
     *  "Purchase failed" and the screen stays; the methods list makes a tapped card the default. */
    @Test
    public void noCardOpensMethodsChosenCardBecomesDefaultAndDeclinedChargeFails() {
        TestUtil.login();
        String identity = TestUtil.signInByPhone(server, "+15550001002");
        assertTrue(UserManager2.getAccessToken2().hasPhonePermission());
        // No card is seeded yet, so the payment screen opens payment methods and keeps its own
        // content invisible.
        Intent pay = new Intent().putExtra("voucherId", "v-paid-attraction");
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        TestUtil.started(payment, PaymentMethodsActivity.class, 15000);
        assertEquals(View.INVISIBLE, payment.findViewById(R.id.activity_payment_main).getVisibility());

        // The cards are added only after the payment screen gave up, so only the methods list,
        // built next, sees them.
        server.addCard(identity, "1111");
        server.addCard(identity, "2222");
        PaymentMethodsActivity methods = Robolectric.buildActivity(PaymentMethodsActivity.class).setup().get();
        ListView list = methods.findViewById(R.id.activity_payment_methods_list_view);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3, 10000));   // two cards and the footer
        // getView binds a fresh row for position 1, the second card; clicking its layout makes
        // that card the default and finishes with RESULT_OK.
        View second = list.getAdapter().getView(1, null, list);
        second.findViewById(R.id.main_layout).performClick();
        assertTrue(idleUntil(() -> shadowOf(methods).getResultCode() == Activity.RESULT_OK, 10000));
        // Handing the result back makes the payment screen reload its card, which must now show
        // the one chosen.
        shadowOf(payment).receiveResult(new Intent(payment, PaymentMethodsActivity.class), Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> "••••  2222".equals(text(payment, R.id.activity_payment_last_four)), 10000));

        // No charge was approved for this identity, so the purchase is declined: a dialog appears,
        // the screen stays open and no voucher instance is created.
        payment.findViewById(R.id.activity_payment_purchase_button).performClick();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        assertTrue(TestUtil.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Purchase failed") != null);
        assertTrue(!payment.isFinishing());
        assertTrue(server.voucherInstances(identity).isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
