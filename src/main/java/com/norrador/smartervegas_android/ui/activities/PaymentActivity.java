/*
 * Shows the price breakdown for one voucher charged to the user's default saved card, and runs the
 * purchase. onCreate reads the "voucherId" extra and has DataLoader fetch the full voucher, then
 * reads it from local storage. loadData then fetches the saved cards and picks the default one,
 * and load fills in the figures and shows the main container. If there is no default card, or the
 * card fetch fails, PaymentMethodsActivity opens for a result, and a RESULT_OK from it runs
 * loadData again. The purchase button charges the computed total and, on success, finishes with
 * RESULT_OK.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PaymentActivity extends BaseSVGActivity {

    double subtotal;
    /**
     * Fixed 10% rate applied to the subtotal in load().
     */
    double taxRate = 0.10;

    double tax; // = subtotal * taxRate, rounded to cents
    /**
     * Flat fee added to every total and shown as $1.00.
     */
    double fee = 1;
    double total; // = subtotal + tax + fee

    ViewGroup mainContainer;

    TextView categoryNameView;
    TextView voucherTitleView;

    TextView subtotalView;
    TextView taxView;
    TextView feeView;
    TextView totalView;

    TextView lastFourView;
    ImageView thumbnailView;

    Voucher voucher;
    JsonObject creditCard;

    public static final int REQUEST_CODE = 27778;

    /**
     * Guards against a second charge from repeated taps. It is set on tap and cleared only in the
     * failure callback, because success closes the screen.
     */
    Boolean isPurchasing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left_partial);

        mainContainer = (ViewGroup) findViewById(R.id.activity_payment_main);

        categoryNameView = (TextView) findViewById(R.id.activity_payment_category_name);
        voucherTitleView = (TextView) findViewById(R.id.activity_payment_voucher_title);

        subtotalView = (TextView) findViewById(R.id.activity_payment_subtotal);
        taxView = (TextView) findViewById(R.id.activity_payment_tax);
        feeView = (TextView) findViewById(R.id.activity_payment_fee);
        totalView = (TextView) findViewById(R.id.activity_payment_total);

        lastFourView = (TextView) findViewById(R.id.activity_payment_last_four);
        thumbnailView = (ImageView) findViewById(R.id.activity_payment_thumbnail);

        findViewById(R.id.activity_payment_purchase_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (isPurchasing) {
                    return;
                }
                isPurchasing = true;

                // Dims the button while the request runs; the failure path restores full opacity.
                v.setAlpha(0.5f);

                // Charges whatever total load() last computed. BigDecimal.valueOf keeps its short
                // decimal form, so 14.59 is sent as 14.59 rather than as a long binary expansion.
                Api.getService().createBraintreeDefaultTransaction(BigDecimal.valueOf(total), new TAction<JsonObject>() {
                    @Override
                    public void execute(JsonObject response) {
                        // setResult runs before finish so the caller receives RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                        isPurchasing = false;
                        v.setAlpha(1.0f);
                        CustomDialog dialog = new CustomDialog(PaymentActivity.this);
                        dialog.setTitle("Purchase failed");
                        dialog.setMessage("Something went wrong. Please try again later");
                        dialog.setLeftButton("OK", null);
                        dialog.show();
                    }
                });

            }
        });

        findViewById(R.id.activity_payment_change_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPaymentMethodsActivity();
            }
        });

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.activity_payment_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        final String voucherId = intent.getStringExtra("voucherId");

        // The status code passed back is ignored. The voucher is read from local storage by id
        // either way, so loadData runs after every load attempt.
        DataLoader.getInstance().loadFullVoucher(voucherId, new TAction<Integer>() {
            @Override
            public void execute(Integer statusCode) {
                Voucher voucher = Voucher.getForId(PaymentActivity.this, voucherId);
                PaymentActivity.this.voucher = voucher;

                loadData();
            }
        });

    }

    public void loadData() {

        Api.getService().getBraintreePaymentMethods(new TAction<JsonObject>() {
            @Override
            public void execute(JsonObject response) {

                // Expects a "creditCards" array whose entries each hold a boolean "isDefault". The
                // first default entry wins and the loop stops there. creditCard is not cleared
                // first, so if no entry is default it keeps the card from an earlier call, or
                // stays null on the first call.
                JsonArray creditCards = response.get("creditCards").getAsJsonArray();

                for (JsonElement jsonElement : creditCards) {
                    Boolean isDefault = jsonElement.getAsJsonObject().get("isDefault").getAsBoolean();
                    if (isDefault) {
                        PaymentActivity.this.creditCard = jsonElement.getAsJsonObject();
                        break;
                    }
                }

                load();
            }
        }, new Action() {
            @Override
            public void execute() {
                // A failed card fetch sends the user straight to the card picker instead of
                // showing an error.
                loadPaymentMethodsActivity();
            }
        });

    }

    public void load() {

        // Without a default card no figures are shown. The picker opens instead, and its RESULT_OK
        // brings control back through loadData.
        if (creditCard == null) {
            loadPaymentMethodsActivity();
            return;
        }

        categoryNameView.setText(voucher.getMerchantName());
        voucherTitleView.setText(voucher.getTitle());

        subtotal = voucher.getPrice();
        // Worked example: a 12.35 subtotal gives 12.35 × 0.1 = 1.235, which HALF_UP rounds to
        // 1.24, and the total is 12.35 + 1.24 + 1 = 14.59. BigDecimal.valueOf works on the decimal
        // string forms of the doubles, so the product and sum are computed on those decimal
        // values.
        tax = BigDecimal.valueOf(subtotal).multiply(BigDecimal.valueOf(taxRate)).setScale(2, RoundingMode.HALF_UP).doubleValue();
        total = BigDecimal.valueOf(subtotal).add(BigDecimal.valueOf(tax)).add(BigDecimal.valueOf(fee)).setScale(2, RoundingMode.HALF_UP).doubleValue();

        subtotalView.setText("$" + String.format("%.2f", subtotal));
        taxView.setText("$" + String.format("%.2f", tax));
        feeView.setText("$" + String.format("%.2f", fee));
        totalView.setText("$" + String.format("%.2f", total));

        // The card object must carry "lastFour" and "imageUrl" strings. The digits are shown after
        // masking dots, and the image is loaded into the thumbnail.
        String lastFour = creditCard.get("lastFour").getAsString();
        lastFourView.setText("••••  " + lastFour);
        ImageLoaderUtils.loadPicture(creditCard.get("imageUrl").getAsString(), thumbnailView);

        // The container becomes visible only here, after every field above has been filled.
        mainContainer.setVisibility(View.VISIBLE);
    }

    public void loadPaymentMethodsActivity() {
        Intent intent = new Intent(this, PaymentMethodsActivity.class);
        // Uses the picker's own REQUEST_CODE so onActivityResult can tell its result apart.
        startActivityForResult(intent, PaymentMethodsActivity.REQUEST_CODE);
    }

    /**
     * Every exit path goes through here, including back, cancel and a successful purchase, and
     * each plays the reverse of the slide set in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_right_partial, R.anim.anim_slide_out_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK triggers a reload, and PaymentMethodsActivity sets it after a card is
        // chosen successfully. Backing out of the picker without a change leaves this screen as it
        // was.
        if (requestCode == PaymentMethodsActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            loadData(); // Reload data after CC info change
        }
    }

}
