/*
 * Lists the claimed instances of either every valid voucher in one category or one given voucher,
 * chosen by the intent's type extra. It gathers the instances of each voucher, records which
 * voucher each instance id belongs to, and hands both to the adapter. The screen slides in from
 * the bottom, draws under a transparent status bar, and closes itself when a child screen reports
 * success.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.ui.adapters.VoucherInstanceAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoucherInstancesActivity extends BaseSVGActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);

        // API 19–20 can only make the status bar translucent. From 21 that flag is cleared again
        // and the bar is made fully transparent instead. The layout flags set from 19 on let
        // content extend under the status bar.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        if (Build.VERSION.SDK_INT >= 21) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_voucher_instances);


        Intent intent = getIntent();

        List<Voucher> listOfVouchers = new ArrayList<>();

        String title;
        String type = intent.getStringExtra("type");
        if (type != null && type.equals("category")) {
            // -1 is used when the extra is missing.
            int categoryId = intent.getIntExtra("categoryId", -1);
            List<Voucher> vouchersList = Voucher.getAllValidForCategoryId(this, categoryId);


            // The title uses only the first voucher's merchant name. An empty or null result falls
            // back to plain Vouchers.
            if (vouchersList != null && vouchersList.size() > 0) {
                Voucher firstVoucher = vouchersList.get(0);
                title = firstVoucher.getMerchantName() + " Vouchers";
            } else {
                title = "Vouchers";
            }


            listOfVouchers.addAll(vouchersList);

        } else {
            String voucherId = intent.getStringExtra("voucherId");
            Voucher v = Voucher.getForId(this, voucherId);

            title = v.getTitle() + " Vouchers";

            listOfVouchers.add(v);
        }


        List<VoucherInstance> listOfVoucherInstances  = new ArrayList<>();
        // Maps each instance id to its voucher so the adapter can show voucher details per row. A
        // voucher with no claimed instances adds nothing to either collection.
        Map<String, Voucher> dictVoucherForInstances = new HashMap<>();

        for (Voucher voucher : listOfVouchers) {
            List<VoucherInstance> allVoucherInstanceClaimed = voucher.getAllInstancesClaimed(this);

            if (allVoucherInstanceClaimed != null) {
                for (VoucherInstance vi : allVoucherInstanceClaimed) {
                    dictVoucherForInstances.put(vi.getId(), voucher);
                }
                listOfVoucherInstances.addAll(allVoucherInstanceClaimed);
            }
        }


        VoucherInstanceAdapter listViewAdapter = new VoucherInstanceAdapter(this,
                listOfVoucherInstances,
                dictVoucherForInstances,
                "unused");
        ListView listView = (ListView) findViewById(R.id.activity_voucher_instances_list_view);
        listView.setAdapter(listViewAdapter);

        TextView titleLabel = (TextView) findViewById(R.id.activity_voucher_instances_title);
        titleLabel.setText(title);


        findViewById(R.id.activity_voucher_instances_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoucherInstancesActivity.this.dismiss();
            }
        });


        // The container becomes visible 100 ms after this posts, not when the layout is inflated.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup)VoucherInstancesActivity.this.findViewById(R.id.activity_voucher_instances_container)).setVisibility(View.VISIBLE);
            }
        }, 100);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When a child started with request code 36541 returns RESULT_OK, this list closes as
        // well.
        if (requestCode == 36541 && resultCode == Activity.RESULT_OK) {
            VoucherInstancesActivity.this.dismiss();
        }
    }


    private void dismiss () {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

    /**
     * Sets or clears the given bits in the window flags and reapplies them. For example, flags 0x1
     * with bits 0x4 become 0x5 when on, and 0x5 goes back to 0x1 when off.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
}
