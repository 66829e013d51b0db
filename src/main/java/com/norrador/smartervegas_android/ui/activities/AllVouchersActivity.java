/*
 * Shows a scrolling list of vouchers that are valid, active, sorted by priority and available now.
 * The screen slides in from the bottom and slides out again on close. onCreate builds the list in
 * one pass: it loads the vouchers, filters them in place, optionally narrows them to
 * standard-credit vouchers, binds them to the adapter, and then chooses between the list and the
 * coming-soon view. A result from a screen opened from here can close this one and pass RESULT_OK
 * back to its caller.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.adapters.VouchersAdapter;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class AllVouchersActivity extends BaseSVGActivity {
    /**
     * Request code for callers that open this screen for a result.
     */
    public static final int REQUEST_CODE = 11415;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        setContentView(R.layout.activity_all_vouchers);

        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", "All Vouchers");
        Logger.defaultInstance().logEvent("view", metadata);

        Intent intent = getIntent();
        // Defaults to false when the caller sets no extra, so the full filtered list is shown.
        final Boolean creditVouchersOnly = intent.getBooleanExtra("creditVouchersOnly", false);

        //dismiss button
        View backArrow = findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllVouchersActivity.this.dismiss();
            }
        });


        //list view
        ListView listView = (ListView) findViewById(R.id.all_vouchers_list_view);
        View comingSoon = findViewById(R.id.all_vouchers_coming_soon);
        //get the list of vouchers
        List<Voucher> vouchers = Voucher.sortVoucherByPriority(Voucher.getAllValidAndActive(this));


        // CollectionUtils.filter removes, in place, each voucher for which evaluate returns false.
        // A voucher stays only if it is not region-hidden (or has been region-unlocked), has no
        // mission id, and is scheduled for now.
        CollectionUtils.filter(vouchers, new Predicate() {
            @Override
            public boolean evaluate(Object arg0) {
                Voucher v = ((Voucher)arg0);
                if(v.isRegionHidden() && !v.hasBeenRegionUnlocked())
                    return false;

                if (v.getMissionId() != null)
                    return false;

                return v.isScheduledNow();
            }
        });
        //check if filter by credits
        if (creditVouchersOnly){
            List<Voucher> creditVoucherList = new ArrayList<>();
            for (Voucher voucher : vouchers){
                if (voucher.getPriceCreditType() == null) continue;
                if (!voucher.getPriceCreditType().equals("standard")) continue;
                if (voucher.getPriceCredit() > 0)
                    creditVoucherList.add(voucher);
            }
            vouchers = creditVoucherList;
        }
        listView.setAdapter(new VouchersAdapter(this, vouchers));
        // Called after the adapter is bound; nothing here waits on it or rebinds the list
        // afterwards.
        Api.getService().updateSoldOutVouchers(null,null);


        // An empty list after both filters hides the list view and shows the coming-soon view
        // instead.
        if(vouchers.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            comingSoon.setVisibility(View.GONE);
        }
        else {
            listView.setVisibility(View.GONE);
            comingSoon.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the screen launched with request code 36541 returns RESULT_OK or result 22241, this
        // screen reports RESULT_OK and closes as well. That passes the outcome on to the activity
        // that opened this one.
        if(requestCode == 36541 && (resultCode == Activity.RESULT_OK || resultCode == 22241)) {
            setResult(Activity.RESULT_OK);
            dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, dismiss calls finish again and sets the slide-down exit
        // animation.
        dismiss();
    }

    /**
     * Closes with the slide-down exit animation, mirroring the slide-up entry set in onCreate.
     */
    private void dismiss() {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

}
