/*
 * Shows a single claimed voucher with its QR code and manual code, and keeps the screen in step
 * with the server's record of that voucher. onCreate loads the instance and its voucher from local
 * storage, logs a view event, binds the layout, picks the redeemed, expired or unredeemed layout,
 * and then starts a poll every two seconds. Each poll result is posted back to the main thread and
 * passed to updateVoucherInstanceStatus, which stores a changed status locally and switches to the
 * redeemed layout. The isStatusChecking flag is shared by the poll thread and the main thread and
 * keeps at most one status request outstanding. setRedeemed, setExpired and onDestroy cancel the
 * poll once it is running.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VoucherInstanceActivity extends BaseSVGActivity {
    /**
     * The scheduler has a single thread, so scheduled poll runs execute one after another and
     * never overlap.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the periodic poll, set by startMonitoringStatus and null until then.
     */
    private Future<?> future;
    private VoucherInstance voucherInstance;
    /**
     * True while a status request is outstanding. It is written by the poll thread and by the main
     * thread, and the poll reads it to skip a tick.
     */
    private boolean isStatusChecking = false;
    public static final int REQUEST_CODE = 21695;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
        setContentView(R.layout.activity_voucher_instance);

        // The id comes from the launching intent and both lookups read local storage. The header
        // code below needs both the instance and its voucher to be present.
        String instanceId = getIntent().getStringExtra("voucherInstanceId");
        this.voucherInstance = VoucherInstance.getForId(this, instanceId);

        Voucher v = Voucher.getForId(VoucherInstanceActivity.this, this.voucherInstance.getVoucherId());

        // The voucher and category fields are added only when they exist, so a missing voucher
        // still logs a named view.
        JsonObject eventPayload = new JsonObject();

        eventPayload.addProperty("name", "Voucher Instance");
        if (v != null) {
            eventPayload.addProperty("voucherId", v.getVoucherId());
            eventPayload.addProperty("voucherTitle", v.getTitle());
            eventPayload.addProperty("merchantName", v.getMerchantName());

            CategoryItem categoryItem = v.getCategoryItem();
            if (categoryItem != null) {
                eventPayload.addProperty("categoryType", categoryItem.getCategoryItemTypeString());
                eventPayload.addProperty("categoryName", categoryItem.getName());
                eventPayload.addProperty("categoryId", categoryItem.getCategoryId());
            }
        }

        Logger.defaultInstance().logEvent("view", eventPayload);

        TextView headerTitle = (TextView) findViewById(R.id.activity_voucher_instance_header_title);
        TextView title = (TextView) findViewById(R.id.activity_voucher_instance_title);
        ImageView qrCodeImage = (ImageView) findViewById(R.id.activity_voucher_instance_qr_code);
        TextView voucherId = (TextView) findViewById(R.id.activity_voucher_instance_voucher_id);
        TextView voucherAddedLbl = (TextView) findViewById(R.id.activity_voucher_instance_voucher_added_lbl);
        TextView laterBtn = (TextView) findViewById(R.id.activity_voucher_instance_redeem_later_btn);
        TextView manualRedeemBtn = (TextView) findViewById(R.id.activity_voucher_instance_manual_redeem_btn);
        TextView doneBtn = (TextView) findViewById(R.id.activity_voucher_instance_done_btn);


        headerTitle.setText(v.getMerchantName() + " Voucher");
        title.setText(v.getTitle());
        // The manual code is shown upper-cased, so a stored code ab12 displays as AB12.
        voucherId.setText(this.voucherInstance.getManualCode().toUpperCase());
        voucherAddedLbl.setText(Html.fromHtml("Voucher added to <strong>\"My Vouchers\"</strong> for later use"));

        // The QR image is fetched from the server for this instance id rather than drawn on the
        // device.
        String qrCodeImageUrl = Api.getService().getBaseUrl() + "/v1/users/vouchers/" + this.voucherInstance.getId() + "/qrcode";
        ImageLoaderUtils.loadPicture(qrCodeImageUrl, qrCodeImage);

        manualRedeemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showManualRedeemDialog();
            }
        });

        laterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        // Redeemed is checked before expired, so a redeemed voucher past its end still shows its
        // redemption time. Claimed and unclaimed instances get the same unredeemed layout.
        if (this.voucherInstance.isRedeemed()) {
            this.setRedeemed();
        } else if (v.isExpired()){
            this.setExpired();
        } else if (this.voucherInstance.isClaimed()) {
            this.setUnredeemed();
        } else {
            this.setUnredeemed();
        }

        // Polling starts last, after the views it updates have been bound.
        this.startMonitoringStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a poll run in progress, and shutdown releases the scheduler
        // thread so it does not outlive the activity. future is set in onCreate, so it is non-null
        // here whenever onCreate completed.
        this.future.cancel(true);
        this.scheduler.shutdown();
    }

    protected void startMonitoringStatus () {
        // This Handler is created on the main thread, so runnables posted to it run there, where
        // views may be touched.
        final Handler handler = new Handler();

        // The first run starts at once and later runs follow every two seconds. A tick that finds
        // a request outstanding returns without sending another, so a slow response delays the
        // next request instead of stacking requests.
        this.future = this.scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (VoucherInstanceActivity.this.isStatusChecking())
                    return;

                VoucherInstanceActivity.this.setIsStatusChecking(true);

                try {
                    // On success the result is posted to the main thread, where
                    // updateVoucherInstanceStatus clears the flag. On failure the failure action
                    // clears the flag directly, so the next tick can try again.
                    Api.getService().getVoucherInstance(VoucherInstanceActivity.this.voucherInstance.getId(), new TAction<VoucherInstance>() {
                        @Override
                        public void execute(final VoucherInstance instance) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        VoucherInstanceActivity.this.updateVoucherInstanceStatus(instance);
                                    } catch (Exception e){

                                    }


                                }
                            });
                        }
                    }, new Action() {
                        @Override
                        public void execute() {
                            VoucherInstanceActivity.this.setIsStatusChecking(false);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    protected void showManualRedeemDialog () {
        // The id is captured in a final local so the anonymous listeners can use it.
        final String hashId = this.voucherInstance.getId();

        new CustomDialog(this)
                .setTitle("Redeem Voucher")
                .setMessage("Enter Code")
                .setLeftButton("Cancel", null)
                .setRightButton("OK", new CustomDialog.OnClickListener() {
                    @Override
                    public void onClick(View v, String text) {
                        // Blank input is ignored and no request is made.
                        if (text.isEmpty())
                            return;

                        // There are three outcomes. Success leaves it to the next poll to notice
                        // the redemption, the second action shows the wrong-code dialog, and the
                        // third shows the general error dialog.
                        Api.getService().manualRedeemVoucherInstance(hashId, text, new Action() {
                            @Override
                            public void execute() {
                                //nothing, the status change is picked up by status monitoring
                            }
                        }, new Action() {
                            @Override
                            public void execute() {
                                showWrongCodeDialog();
                            }
                        }, new Action() {
                            @Override
                            public void execute() {
                                showErrorDialog();
                            }
                        });
                    }
                })
                .setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                .showOneTimePassword()
                .openKeyboard()
                .show();
    }

    protected void showErrorDialog () {
        new CustomDialog(this)
                .setTitle("Error")
                .setMessage("Something went wrong. Please try again in a few moments")
                .setLeftButton("OK", null)
                .show();
    }

    protected void showWrongCodeDialog () {
        new CustomDialog(this)
                .setTitle("Error Redeeming Voucher")
                .setMessage("Please check that the code you entered is correct and retry.")
                .setLeftButton("OK", null)
                .show();
    }

    protected void setIsStatusChecking (boolean isStatusChecking) {
        this.isStatusChecking = isStatusChecking;
    }

    protected boolean isStatusChecking () {
        return this.isStatusChecking;
    }

    /**
     * Uses the same transition pair as onCreate and onBackPressed, so opening and closing animate
     * alike.
     */
    protected void dismiss () {
        finish();
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
    }

    protected void updateVoucherInstanceStatus (VoucherInstance instance) {
        // Responses for another id and unchanged statuses are ignored. Every return path clears
        // isStatusChecking so the poll can send its next request.
        if (!instance.getId().equals(this.voucherInstance.getId())) {
            this.setIsStatusChecking(false);
            return;
        }

        if (instance.getStatus().equals(this.voucherInstance.getStatus())) { //no change
            this.setIsStatusChecking(false);
            return;
        }

        // Only a row that is already stored gets updated. An instance missing from the local table
        // is not inserted here.
        SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(this);

        if (dbHelper.existsVoucherInstanceWithId(instance.getId())) {
            dbHelper.updateVoucherInstanceRow(instance);
        }

        // The field is replaced before setRedeemed runs, because setRedeemed reads the redeemed
        // time from it.
        this.voucherInstance = instance;

        // Only a change to redeemed alters the screen. Any other new status is recorded, but the
        // layout stays as it is.
        if (instance.getStatus().equals("redeemed")) {
            Voucher v = Voucher.getForId(VoucherInstanceActivity.this, instance.getVoucherId());

            JsonObject eventPayload = new JsonObject();

            eventPayload.addProperty("type", "Redeem");
            if (v != null) {
                eventPayload.addProperty("voucherId", v.getVoucherId());
                eventPayload.addProperty("voucherTitle", v.getTitle());
                eventPayload.addProperty("merchantName", v.getMerchantName());

                CategoryItem categoryItem = v.getCategoryItem();
                if (categoryItem != null) {
                    eventPayload.addProperty("categoryType", categoryItem.getCategoryItemTypeString());
                    eventPayload.addProperty("categoryName", categoryItem.getName());
                    eventPayload.addProperty("categoryId", categoryItem.getCategoryId());
                }
            }
            Logger.defaultInstance().logEvent("voucher action", eventPayload);
            this.setRedeemed();
            // Tells a caller that started this screen for a result that the voucher was redeemed.
            setResult(RESULT_OK);
        }

        this.setIsStatusChecking(false);
    }

    protected void setRedeemed () {
        //stop monitoring
        if (this.future != null && this.scheduler != null) {
            this.future.cancel(true);
            this.scheduler.shutdown();
        }

        TextView redeemedAt = (TextView) findViewById(R.id.activity_voucher_instance_redeemed_at);
        // A null redeemed time yields only the label prefix.
        redeemedAt.setText("Redeemed at: " + getTimeFromDateObj(this.voucherInstance.getRedeemedAt()));
        findViewById(R.id.activity_voucher_instance_bottom_container).setVisibility(View.GONE);
        findViewById(R.id.activity_voucher_instance_manual_code_container).setVisibility(View.GONE);
        findViewById(R.id.activity_voucher_instance_redeemed_container).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_voucher_instance_redeemed_qr_container).setVisibility(View.VISIBLE);

    }

    protected void setUnredeemed () {
        findViewById(R.id.activity_voucher_instance_redeemed_container).setVisibility(View.GONE);
        findViewById(R.id.activity_voucher_instance_redeemed_qr_container).setVisibility(View.GONE);
        findViewById(R.id.activity_voucher_instance_bottom_container).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_voucher_instance_manual_code_container).setVisibility(View.VISIBLE);
    }

    protected void setExpired () {
        //stop monitoring
        if (this.future != null && this.scheduler != null) {
            this.future.cancel(true);
            this.scheduler.shutdown();
        }

        TextView redeemLaterBtn = (TextView) findViewById(R.id.activity_voucher_instance_redeem_later_btn);
        redeemLaterBtn.setText("CLOSE");

        findViewById(R.id.activity_voucher_instance_manual_redeem_btn).setVisibility(View.GONE);
        findViewById(R.id.activity_voucher_instance_voucher_added_lbl).setVisibility(View.GONE);

        findViewById(R.id.activity_voucher_instance_redeemed_container).setVisibility(View.GONE);
        findViewById(R.id.activity_voucher_instance_redeemed_qr_container).setVisibility(View.GONE);

        findViewById(R.id.activity_voucher_instance_bottom_container).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_voucher_instance_manual_code_container).setVisibility(View.VISIBLE);

        // The QR code stays in place but is dimmed to 10% opacity.
        findViewById(R.id.activity_voucher_instance_qr_code).setAlpha(0.1f);
    }

    private String getTimeFromDateObj(Date date) {
        if (date == null) {
            return "";
        }
        // The time is formatted in the America/Los_Angeles zone whatever the device's zone, with a
        // fixed English locale. The result has the shape yyyy-MM-dd HH:mm followed by the literal
        // suffix.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

        return df.format(date) + " (PST)";
    }
}
