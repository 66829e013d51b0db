/*
 * Presents newly unlocked vouchers in a list, adding them one at a time with a short random pause
 * between rows. Vouchers arrive from the launching intent's id list and later from local
 * broadcasts. Both paths go through addVouchers, which fills vouchersQueue and starts
 * animateVouchersFromQueue, a self-rescheduling chain on the main thread that moves one voucher
 * per step into the adapter's list. The View button returns RESULT_OK and the Later button does
 * not, and both, like back, fade the screen out before finishing.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.framework.managers.GeoRegionsForegroundManager;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.ui.adapters.VouchersAdapter;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class VoucherUnlockedNotificationActivity extends BaseSVGActivity {


    VouchersAdapter adapter;
    /**
     * Backing list of the adapter. It only grows and holds at most one entry per voucher id.
     */
    ArrayList<Voucher> vouchers = new ArrayList<>();
    /**
     * Vouchers waiting to be shown. They are taken from the end, so the last one added appears
     * first.
     */
    ArrayList<Voucher> vouchersQueue = new ArrayList<>();
    ListView listView;
    /**
     * Set when an animation step runs and cleared when a step finds the queue empty. addVouchers
     * starts a new chain only while this is false.
     */
    boolean isAnimatingVouchers = false;


    public static final int REQUEST_CODE = 18122;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

        setContentView(R.layout.activity_voucher_unlocked_notification);

        adapter = new VouchersAdapter(this, vouchers);
        adapter.isVoucherUnlockNotificationMode = true;

        listView = (ListView)findViewById(R.id.voucher_unlocked_activity_activity_list_view);
        listView.setAdapter(adapter);

        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<String> voucherIdsUnlocked = intent.getStringArrayListExtra("unlockedVoucherIds");
            if (voucherIdsUnlocked != null && voucherIdsUnlocked.size() > 0) {
                List<Voucher> vouchers = Voucher.getAllForIds(this, voucherIdsUnlocked);
                this.addVouchers(new ArrayList(vouchers));
            }
        }

        JsonObject eventPayload = new JsonObject();
        eventPayload.addProperty("name", "Login");

        Logger.defaultInstance().logEvent("view", eventPayload);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup)VoucherUnlockedNotificationActivity.this.findViewById(R.id.voucher_unlocked_activity_activity_container)).setVisibility(View.VISIBLE);
            }
        }, 100);

        findViewById(R.id.voucher_unlocked_activity_btn_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoucherUnlockedNotificationActivity.this.viewButtonClicked();
            }
        });

        findViewById(R.id.voucher_unlocked_activity_btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoucherUnlockedNotificationActivity.this.laterButtonClicked();
            }
        });

        // The receiver is registered here and unregistered in onDestroy, so broadcasts reach it
        // only while this activity exists.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mVoucherUnlockMessageReceiver,
                        new IntentFilter("LOCAL_BROADCAST_INTENT_FILTER_VOUCHER_UNLOCK_IDS_ADDED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back goes through the fade-out in dismiss instead of finishing
        // at once.
        dismiss();
    }

    public void addVouchers(ArrayList<Voucher> _vouchers) {
        vouchersQueue.addAll(_vouchers);

        // The first step waits 700 ms. Vouchers added while a chain runs are picked up by that
        // chain's next step.
        if (!this.isAnimatingVouchers) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VoucherUnlockedNotificationActivity.this.animateVouchersFromQueue();
                }
            }, 700);
        }
    }

    protected void animateVouchersFromQueue () {
        this.isAnimatingVouchers = true;
        if (vouchersQueue.size() == 0) {
            this.isAnimatingVouchers = false;
            return;
        }

        // Takes the last queued voucher, so a queue of A, B, C is shown as C, then B, then A.
        int index = vouchersQueue.size() - 1;
        Voucher v = vouchersQueue.remove(index);

        //check if already exists
        for (Voucher voucher : this.vouchers) {
            // A duplicate is dropped and the next queued voucher is tried at once, without the
            // random pause.
            if (voucher.getVoucherId().equals(v.getVoucherId())) { //already exists. no need to add
                this.animateVouchersFromQueue();
                return;
            }
        }

        vouchers.add(v);

        adapter.notifyDataSetChanged();
        // Posted so the scroll happens after the list has laid out the new row.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Scroll the last row into view
                listView.smoothScrollToPosition(adapter.getCount()-1);
            }
        });


        // Math.random() is in [0, 1), so rand is below 501 and its int part is 0 to 500. The pause
        // before the next step is therefore 200 to 700 ms.
        double rand = Math.random() * 501;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VoucherUnlockedNotificationActivity.this.animateVouchersFromQueue();
            }
        }, ((int)rand) + 200);
    }

    protected void viewButtonClicked () {
        setResult(Activity.RESULT_OK);
        dismiss();
    }

    protected void laterButtonClicked () {
        dismiss();
    }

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

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVoucherUnlockMessageReceiver);
        super.onDestroy();
    }

    protected void dismiss () {
        final ViewGroup root = ((ViewGroup)findViewById(R.id.voucher_unlocked_activity_activity_root_container));
        final ViewGroup container = (ViewGroup)findViewById(R.id.voucher_unlocked_activity_activity_container);

        // The fade runs alongside the layout transition below. Finishing waits on the transition,
        // not on the fade.
        root.animate().alpha(0).setDuration(250);

        // Relies on the root layout having a LayoutTransition, since getLayoutTransition is used
        // without a null check. Each call to dismiss adds another listener.
        root.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                int viewId = view.getId();
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // Hiding the container makes root run its CHANGE_DISAPPEARING animation. When that
                // ends, the activity finishes with a no-motion exit transition.
                if (view == root && transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                    VoucherUnlockedNotificationActivity.this.finish();
                    overridePendingTransition(R.anim.anim_stay, R.anim.anim_stay);
                }
            }
        });

        // This triggers the layout transition whose end finishes the activity.
        container.setVisibility(View.GONE);
    }

    private BroadcastReceiver mVoucherUnlockMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ids come from the shared manager rather than from the broadcast's extras. The
            // broadcast only signals that new ones are waiting.
            ArrayList<String> ids = GeoRegionsForegroundManager.getInstance().popVoucherUnlockedIdsFromHashSet();

            if (ids != null && ids.size() > 0) {
                List<Voucher> vouchersList = Voucher.getAllForIds(VoucherUnlockedNotificationActivity.this, ids);
                VoucherUnlockedNotificationActivity.this.addVouchers(new ArrayList<>(vouchersList));
            }
        }
    };
}
