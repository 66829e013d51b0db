/*
 * Shows the user's vouchers in two sections: a filtered list of available vouchers, and the user's
 * own voucher instances split into unused, used and expired buckets. onCreate wires the buttons
 * and calls load, which fetches vouchers from the server. sync then upserts them into the local
 * database and fetches and stores the instances, and loadData rebuilds the in-memory lists from
 * the database. Button taps go through performClickForTag, which updates the two selection fields,
 * restyles the buttons, slides the bucket bar in or out and reloads the visible list. Server
 * failures re-run load every 2000 ms while the activity lives.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.adapters.VoucherInstanceAdapter;
import com.norrador.smartervegas_android.ui.adapters.VouchersAdapter;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Implements View.OnClickListener so the five section and bucket buttons share one onClick, which
 * dispatches on each view's Integer tag.
 */
public class MyVouchersActivity2 extends BaseSVGActivity implements View.OnClickListener {

    /**
     * Its measured height sets how far the bottom bar's top margin travels in expand and collapse.
     */
    View topButtonsContainer;

    TextView btnSectionAllVouchers;
    TextView btnSectionVoucherInstances;
    TextView btnUnused;
    TextView btnUsed;
    TextView btnExpired;
    /**
     * The bar holding the unused, used and expired buttons; its top margin is what expand and
     * collapse animate.
     */
    View bottomButtonsContainer;
    View buttonsContainer;

    private ListView listViewVouchers;
    private ListView listViewVoucherInstances;

    private View noVouchersContainer;
    private View noVoucherInstancesContainer;

    private TextView noVoucherInstancesTextView;

    private ProgressBar spinner;

    /**
     * Set to the target state before each animation starts, so it shows where the bar is heading
     * rather than the margin currently on screen.
     */
    boolean bottomButtonsExpanded = false;

    /**
     * Largest height measured for topButtonsContainer. It stays 0 until the first layout pass
     * reports a height, so an animation started before then moves the margin by 0.
     */
    private int bottomButtonsContainerHeight = 0;

    private VouchersAdapter vouchersAdapter;
    private VoucherInstanceAdapter voucherInstanceAdapter;

    /**
     * Tags are compared with == against these same Integer objects, so each view's tag must be set
     * from these fields.
     */
    Integer BUTTON_TAG_ALL_VOUCHERS = 1;
    Integer BUTTON_TAG_VOUCHER_INSTANCES = 2;
    Integer BUTTON_TAG_UNUSED = 3;
    Integer BUTTON_TAG_USED = 4;
    Integer BUTTON_TAG_EXPIRED = 5;

    /**
     * Holds either ALL_VOUCHERS or VOUCHER_INSTANCES.
     */
    Integer selectedSectionButton = BUTTON_TAG_ALL_VOUCHERS;
    /**
     * Kept while the all-vouchers section is shown, so switching back to instances restores the
     * last bucket.
     */
    Integer selectedVoucherInstancesButton = BUTTON_TAG_UNUSED;

    /**
     * Null until loadData first runs; reloadTableViewForCurrentState treats that null as not
     * loaded yet.
     */
    private List<Voucher> allVouchers;

    private List<VoucherInstance> voucherInstances;

    /**
     * Rebuilt from scratch on each loadData call.
     */
    private List<VoucherInstance> usedVoucherInstances;
    private List<VoucherInstance> unusedVoucherInstances;
    private List<VoucherInstance> expiredVoucherInstances;

    /**
     * Maps each instance id to its stored Voucher, or to null when no voucher row exists for it;
     * handed to every VoucherInstanceAdapter.
     */
    private Map<String, Voucher> voucherForInstanceIdMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with dismiss, which plays the slide-out-to-bottom transition when the screen
        // closes.
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);
        setContentView(R.layout.activity_my_vouchers2);


        // Log this screen view.
        JsonObject properties = new JsonObject();

        properties.addProperty("name", "My Vouchers");
        Logger.defaultInstance().logEvent("view", properties);

        // Check if any of the user's vouchers are sold out.
        Api.getService().updateSoldOutVouchers(null, null);

        // Containers.
        buttonsContainer = findViewById(R.id.buttons_container);
        bottomButtonsContainer = findViewById(R.id.bottom_buttons_container);
        topButtonsContainer = findViewById(R.id.top_buttons_container);

        // Buttons.
        btnSectionAllVouchers = (TextView) findViewById(R.id.btn_section_all_vouchers);
        btnSectionVoucherInstances = (TextView) findViewById(R.id.btn_section_voucher_instances);
        btnUnused = (TextView) findViewById(R.id.btn_unused);
        btnUsed = (TextView) findViewById(R.id.btn_used);
        btnExpired = (TextView) findViewById(R.id.btn_expired);

        // Set the tags. These are used by the onClick.
        btnSectionAllVouchers.setTag(BUTTON_TAG_ALL_VOUCHERS);
        btnSectionVoucherInstances.setTag(BUTTON_TAG_VOUCHER_INSTANCES);
        btnUnused.setTag(BUTTON_TAG_UNUSED);
        btnUsed.setTag(BUTTON_TAG_USED);
        btnExpired.setTag(BUTTON_TAG_EXPIRED);

        btnSectionAllVouchers.setOnClickListener(this);
        btnSectionVoucherInstances.setOnClickListener(this);
        btnUnused.setOnClickListener(this);
        btnUsed.setOnClickListener(this);
        btnExpired.setOnClickListener(this);

        // Default this to selected.
        setTextViewSelected(btnSectionAllVouchers);

        // List Views.
        listViewVoucherInstances = (ListView) findViewById(R.id.my_vouchers2_list_view_voucher_instances);
        listViewVouchers = (ListView) findViewById(R.id.my_vouchers2_list_view_vouchers);

        // No Vouchers Container
        noVouchersContainer = findViewById(R.id.no_vouchers_container);
        noVoucherInstancesContainer = findViewById(R.id.no_voucher_instances_container);

        // No Voucher Instance Text
        noVoucherInstancesTextView = (TextView) findViewById(R.id.no_voucher_instances_text);

        // Loading spinner
        spinner = (ProgressBar) findViewById(R.id.spinner);

        // Browse For Vouchers
        findViewById(R.id.browse_vouchers_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through performClickForTag, so it switches to the all-vouchers section and
                // collapses the bucket bar, and does nothing if that section is already selected.
                performClickForTag(BUTTON_TAG_ALL_VOUCHERS);
            }
        });

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Runs before load, so a notification opens VoucherActivity on top while this screen's
        // data loads underneath.
        handleNotificationIntent(getIntent());
        load();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Records the top bar's height on every layout pass; Math.max keeps the largest value, so
        // a later smaller measurement never shortens the animation distance.
        topButtonsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = topButtonsContainer.getHeight();
                bottomButtonsContainerHeight = Math.max(bottomButtonsContainerHeight, height);
            }
        });
    }

    /**
     * Animates the bottom bar's top margin from bottomButtonsContainerHeight down to 0 over 250
     * ms, then runs onAnimationEnd. If the bar is already collapsed it runs the callback at once
     * without animating. Example with a height of 120: at interpolatedTime 0.25 the margin is 120
     * * 0.75 = 90.
     */
    private void collapse(final Action onAnimationEnd) {

        if (!bottomButtonsExpanded) {
            if (onAnimationEnd != null) {
                onAnimationEnd.execute();
            }
            return;
        }

        // Flipped before the animation starts, so a second call during the 250 ms sees the new
        // state and returns at once.
        bottomButtonsExpanded = false;

        // Set up animation.
        int viewHeight = bottomButtonsContainerHeight;

        // Cache this memory reference.
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomButtonsContainer.getLayoutParams();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame sets the exact end margin instead of the float product and fires
                // the callback from inside applyTransformation.
                if (interpolatedTime == 1) {
                    params.topMargin = 0;
                    if (onAnimationEnd != null) {
                        onAnimationEnd.execute();
                    }
                }
                else {
                    params.topMargin = (int) (viewHeight * (1 - interpolatedTime));
                }
                // A margin change takes effect only after a layout pass, so every frame requests
                // one.
                bottomButtonsContainer.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }
        };

        animation.setDuration(250);
        bottomButtonsContainer.startAnimation(animation);
    }

    /**
     * Mirrors collapse, moving the margin from 0 up to bottomButtonsContainerHeight. Example with
     * a height of 120: at 0.25 the margin is 30, and the last frame sets exactly 120.
     */
    private void expand(final Action onAnimationEnd) {

        if (bottomButtonsExpanded) {
            if (onAnimationEnd != null) {
                onAnimationEnd.execute();
            }
            return;
        }

        bottomButtonsExpanded = true;

        // Set up animation.
        int viewHeight = bottomButtonsContainerHeight;

        // Cache this memory reference.
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomButtonsContainer.getLayoutParams();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    params.topMargin = viewHeight;
                    if (onAnimationEnd != null) {
                        onAnimationEnd.execute();
                    }
                }
                else {
                    params.topMargin = (int) (viewHeight * interpolatedTime);
                }
                bottomButtonsContainer.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return false;
            }
        };

        animation.setDuration(250);
        bottomButtonsContainer.startAnimation(animation);
    }

    private void setTextViewSelected(TextView textView) {
        textView.setBackgroundResource(R.drawable.shape_rect_white);
        textView.setTextColor(ContextCompat.getColor(this, R.color.main_dark));
    }

    private void setTextViewDeselected(TextView textView) {
        textView.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
        textView.setTextColor(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * Resets all five buttons to the deselected style, then selects one section button and one
     * bucket button. The bucket button therefore stays highlighted even while the all-vouchers
     * section is shown.
     */
    private void setButtonStates()
    {
        setTextViewDeselected(btnSectionAllVouchers);
        setTextViewDeselected(btnSectionVoucherInstances);
        setTextViewDeselected(btnUnused);
        setTextViewDeselected(btnUsed);
        setTextViewDeselected(btnExpired);

        if (selectedSectionButton == BUTTON_TAG_ALL_VOUCHERS) {
            setTextViewSelected(btnSectionAllVouchers);
        }

        if (selectedSectionButton == BUTTON_TAG_VOUCHER_INSTANCES) {
            setTextViewSelected(btnSectionVoucherInstances);
        }

        if (selectedVoucherInstancesButton == BUTTON_TAG_UNUSED) {
            setTextViewSelected(btnUnused);
        }

        if (selectedVoucherInstancesButton == BUTTON_TAG_USED) {
            setTextViewSelected(btnUsed);
        }

        if (selectedVoucherInstancesButton == BUTTON_TAG_EXPIRED) {
            setTextViewSelected(btnExpired);
        }
    }

    @Override
    public void onClick(View view) {
        // The cast assumes the clicked view carries one of the BUTTON_TAG Integer objects set in
        // onCreate.
        Integer tag = (Integer) view.getTag();
        performClickForTag(tag);
    }

    /**
     * Returns early when the tag is already the selected section, or is a bucket button equal to
     * the current bucket. Example: with section VOUCHER_INSTANCES and bucket USED, tapping USED
     * returns. Tapping EXPIRED sets the bucket, keeps the section, restyles, calls expand (which
     * only runs a null callback when already expanded) and reloads.
     */
    private void performClickForTag(Integer tag)
    {
        // Guard against same button selected.

        if ((tag != BUTTON_TAG_ALL_VOUCHERS &&
                tag != BUTTON_TAG_VOUCHER_INSTANCES &&
                tag == selectedVoucherInstancesButton) ||
                tag == selectedSectionButton) {
            return;
        }

        // Update Selected States
        if (tag == BUTTON_TAG_UNUSED ||
                tag == BUTTON_TAG_USED ||
                tag == BUTTON_TAG_EXPIRED) {
            // Any bucket tap also switches to the instances section, so tapping EXPIRED from the
            // all-vouchers view jumps straight to the expired instances.
            selectedVoucherInstancesButton = tag;
            selectedSectionButton = BUTTON_TAG_VOUCHER_INSTANCES;
        }
        else {
            selectedSectionButton = tag;
        }

        // Set Button State.
        setButtonStates();

        // Show or hide Bottom Buttons.

        if (selectedSectionButton == BUTTON_TAG_ALL_VOUCHERS) {
            collapse(null);
        }
        else if (selectedSectionButton == BUTTON_TAG_VOUCHER_INSTANCES) {
            expand(null);
        }

        // Reload Table View.
        reloadTableViewForCurrentState();
    }

    /**
     * Shows the spinner and requests vouchers; success goes to sync and failure to retryAction.
     * The same retryAction is passed to sync's instance request, so a failure at either step
     * restarts from the voucher fetch.
     */
    protected void load() {
        // Start Show Loading.
        spinner.setVisibility(View.VISIBLE);

        // Create Retry Action
        final Handler handler = new Handler();
        // The Handler is bound to the looper of the thread that calls load, so the delayed load()
        // runs on that thread; from onCreate that is the main thread.
        final Action retryAction = new Action() {
            @Override
            public void execute() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retries end with the screen.
                        if (!isDestroyed()) {
                            load();
                        }
                    }
                }, 2000);
            }
        };

        Api.getService().getVouchers(new TAction<List<Voucher>>() {
            @Override
            public void execute(List<Voucher> vouchers) {
                sync(vouchers, retryAction);
            }
        }, retryAction);
    }

    /**
     * Reconciles the local voucher table with serverVouchers, then fetches instances. blockHash
     * tracks the first hash not equal to "1111", and any later hash that is neither "1111" nor
     * that first one sets multipleBlocksExist. Example: hashes a, 1111, b give blockHash a and set
     * the flag at b, so UserManager2.removeModelBlocks runs after the deletion.
     */
    private void sync(List<Voucher> serverVouchers, final Action retryAction) {
        final SmarterVegasDbHelper dbHelper = SmarterVegasDbHelper.getInstance(this);

        // Sync the server's vouchers into the database.
        List<String> voucherIds = new ArrayList<>();
        String blockHash = null;
        boolean multipleBlocksExist = false;
        // Read once before the loop writes anything, so every comparison is against the stored
        // state from before this sync.
        HashMap<String, Voucher> hashMap = Voucher.getAllHashMap(this);

        // Walks the server's vouchers, writes each new or changed one to the database, and collects
        // their ids, so rows for vouchers the server no longer lists can be deleted afterwards.
        for (Voucher voucher : serverVouchers) {
            voucherIds.add(voucher.getVoucherId());

            if (blockHash == null) {
                if (!voucher.getBlockHash().equals("1111")) {
                    blockHash = voucher.getBlockHash();
                }
            }
            else {
                if (!voucher.getBlockHash().equals("1111") && !voucher.getBlockHash().equals(blockHash)) {
                    multipleBlocksExist = true;
                }
            }

            // An existing row is rewritten only when its block hash differs or it goes from partial
            // to complete.
            if (hashMap.get(voucher.getVoucherId()) != null) {
                Voucher existingVoucher = hashMap.get(voucher.getVoucherId());
                if (!existingVoucher.getBlockHash().equals(voucher.getBlockHash()) ||
                        (existingVoucher.isPartial() && !voucher.isPartial())) {
                    // Existence is checked again in the database before choosing update or insert,
                    // rather than relying on the snapshot.
                    if (dbHelper.existsVoucherWithId(voucher.getVoucherId())) {
                        dbHelper.updateVoucherRow(voucher);
                    }
                    else {
                        dbHelper.insertVoucherRow(voucher);
                    }
                }
            }
            else {
                // A voucher missing from the snapshot is always written, by update or insert.
                if (dbHelper.existsVoucherWithId(voucher.getVoucherId())) {
                    dbHelper.updateVoucherRow(voucher);
                }
                else {
                    dbHelper.insertVoucherRow(voucher);
                }
            }
        }

        // Runs after the loop so that every id the server listed is in the keep list; an empty
        // list deletes nothing.
        dbHelper.deleteVouchersWithIdsNotIn(voucherIds);
        if (multipleBlocksExist) {
            UserManager2.removeModelBlocks();
        }

        // On success the server list replaces the instance table. Rows are upserted, ids missing
        // from the response are deleted, and the screen is rebuilt from the database. On failure
        // retryAction calls load() again after 2000 ms, until the screen is destroyed.
        Api.getService().getVoucherInstances(new TAction<List<VoucherInstance>>() {

            @Override
            public void execute(List<VoucherInstance> voucherInstances) {
                // Collects every id in the response as the keep list for the deletion below.
                List<String> voucherInstanceIds = new ArrayList<>();

                for (VoucherInstance instance : voucherInstances) {
                    voucherInstanceIds.add(instance.getId());

                    if (dbHelper.existsVoucherInstanceWithId(instance.getId())) {
                        dbHelper.updateVoucherInstanceRow(instance);
                    }
                    else {
                        dbHelper.insertVoucherInstanceRow(instance);
                    }
                }

                dbHelper.deleteVoucherInstancesWithIdsNotIn(voucherInstanceIds);

                // Runs only after both the voucher and the instance tables have been written.
                loadData();
            }
        }, retryAction);
    }

    /**
     * Rebuilds all in-memory lists from the database alone, with no server call, so it can also
     * run by itself as onActivityResult does. A null result from VoucherInstance.getAll is treated
     * as an empty list.
     */
    private void loadData() {
        // Load data.

        voucherInstances = VoucherInstance.getAll(this);

        Map<String, VoucherInstance> voucherIdInstanceMap = new HashMap<>();
        Map<String, Voucher> vouchersForIdMap = new HashMap<>();
        Set<String> voucherIdSet = new HashSet<>();

        if (voucherInstances == null) {
            voucherInstances = new ArrayList<>();
        }

        for (VoucherInstance instance : voucherInstances) {
            voucherIdInstanceMap.put(instance.getVoucherId(), instance);
            voucherIdSet.add(instance.getVoucherId());
        }

        List<Voucher> vouchers = null;
        // getAllForIds is skipped when there are no instances, leaving vouchers empty.
        if (voucherIdSet.size() > 0) {
            vouchers = Voucher.getAllForIds(this, new ArrayList<String>(voucherIdSet));
        }

        if (vouchers == null) {
            vouchers = new ArrayList<>();
        }

        for (Voucher voucher : vouchers) {
            vouchersForIdMap.put(voucher.getVoucherId(), voucher);
        }

        this.voucherForInstanceIdMap = new HashMap<>();

        // An instance whose voucher id has no stored voucher maps to null here.
        for (VoucherInstance instance : voucherInstances) {
            Voucher v = vouchersForIdMap.get(instance.getVoucherId());
            this.voucherForInstanceIdMap.put(instance.getId(), v);
        }

        // Create the voucher instance buckets.
        usedVoucherInstances = new ArrayList<>();
        unusedVoucherInstances = new ArrayList<>();
        expiredVoucherInstances = new ArrayList<>();

        // Buckets by status: claimed instances split by their voucher's expiration, redeemed ones
        // go to used, and any other status is left out. Example: a claimed instance whose voucher
        // expired yesterday lands in expired, and one expiring tomorrow lands in unused.
        for (VoucherInstance instance : voucherInstances) {
            if (instance.getStatus().equals("claimed")) {
                Voucher claimedVoucher = voucherForInstanceIdMap.get(instance.getId());
                // An instance without a stored voucher is left out of every bucket.
                if (claimedVoucher == null) {
                    continue;
                }
                // Check expiration.
                if (claimedVoucher.getExpiration().getTime() < (new Date()).getTime()) {
                    expiredVoucherInstances.add(instance);
                }
                else {
                    unusedVoucherInstances.add(instance);
                }
            }
            else if (instance.getStatus().equals("redeemed")) {
                usedVoucherInstances.add(instance);
            }
        }

        // Load and sort all valid non-mission vouchers.
        List<Voucher> validVouchers = Voucher.getAllValidAndActive(this);

        validVouchers = Voucher.sortVoucherByPriority(validVouchers);

        // Filter the list.
        CollectionUtils.filter(validVouchers, new Predicate() {
            @Override
            public boolean evaluate(Object o) {
                Voucher voucher = (Voucher) o;
                // Keeps a voucher only if it is not region hidden or has been region unlocked, has
                // no mission id, and is scheduled now. filter removes the rest in place through
                // the list's iterator.
                return (!voucher.isRegionHidden() || voucher.hasBeenRegionUnlocked()) && voucher.getMissionId() == null && voucher.isScheduledNow();
            }
        });

        // Assigned after the buckets and the map are built, so a non-null allVouchers means every
        // list reloadTableViewForCurrentState reads is ready.
        this.allVouchers = validVouchers;

        // Stop Show Loading.
        spinner.setVisibility(View.GONE);

        reloadTableViewForCurrentState();
    }

    /**
     * Builds a fresh adapter for the current state on each call. It then shows exactly one of the
     * two lists, or one of the two empty-state containers.
     */
    private void reloadTableViewForCurrentState() {

        // The lists are built by loadData, which reloads for the state chosen by then.
        if (allVouchers == null) {
            return;
        }

        // Set Adapter.
        int itemCount = 0;

        // The section is checked first; the bucket selection matters only when the section is not
        // ALL_VOUCHERS.
        if (selectedSectionButton == BUTTON_TAG_ALL_VOUCHERS) {
            // Init and set the adapter.
            vouchersAdapter = new VouchersAdapter(this, allVouchers);
            listViewVouchers.setAdapter(vouchersAdapter);
            itemCount = allVouchers.size();
        }
        else if (selectedVoucherInstancesButton == BUTTON_TAG_USED) {
            voucherInstanceAdapter = new VoucherInstanceAdapter(this, usedVoucherInstances, voucherForInstanceIdMap, "used");
            listViewVoucherInstances.setAdapter(voucherInstanceAdapter);
            // The empty-state text is set along with the adapter, so it always matches the current
            // bucket.
            noVoucherInstancesTextView.setText("You haven't used any vouchers yet");
            itemCount = usedVoucherInstances.size();
        }
        else if (selectedVoucherInstancesButton == BUTTON_TAG_UNUSED) {
            voucherInstanceAdapter = new VoucherInstanceAdapter(this, unusedVoucherInstances, voucherForInstanceIdMap, "unused");
            listViewVoucherInstances.setAdapter(voucherInstanceAdapter);
            noVoucherInstancesTextView.setText("You haven’t added any vouchers yet");
            itemCount = unusedVoucherInstances.size();
        }
        else if (selectedVoucherInstancesButton == BUTTON_TAG_EXPIRED) {
            voucherInstanceAdapter = new VoucherInstanceAdapter(this, expiredVoucherInstances, voucherForInstanceIdMap, "expired");
            listViewVoucherInstances.setAdapter(voucherInstanceAdapter);
            noVoucherInstancesTextView.setText("You don’t have any expired vouchers");
            itemCount = expiredVoucherInstances.size();
        }

        // Example: instances section with bucket EXPIRED and no expired instances gives itemCount
        // 0. Both lists are hidden and noVoucherInstancesContainer shows the expired message.
        if (itemCount != 0) {
            if (selectedSectionButton == BUTTON_TAG_ALL_VOUCHERS) {
                listViewVoucherInstances.setVisibility(View.GONE);
                listViewVouchers.setVisibility(View.VISIBLE);
            }
            else {
                listViewVoucherInstances.setVisibility(View.VISIBLE);
                listViewVouchers.setVisibility(View.GONE);
            }

            noVoucherInstancesContainer.setVisibility(View.GONE);
            noVouchersContainer.setVisibility(View.GONE);
        }
        else {
            listViewVoucherInstances.setVisibility(View.GONE);
            listViewVouchers.setVisibility(View.GONE);

            if (selectedSectionButton == BUTTON_TAG_ALL_VOUCHERS) {
                noVoucherInstancesContainer.setVisibility(View.GONE);
                noVouchersContainer.setVisibility(View.VISIBLE);
            }
            else {
                noVoucherInstancesContainer.setVisibility(View.VISIBLE);
                noVouchersContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens VoucherActivity for the given voucher only when the action extra equals "open-voucher"
     * and a voucher id extra is present. Any other intent, or a null one, is ignored.
     */
    protected void handleNotificationIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getStringExtra("notificationAction");
            if (action != null && action.equals("open-voucher")) {
                String voucherId = intent.getStringExtra("notificationVoucherId");
                if (voucherId != null) {
                    Intent voucherActivityIntent = new Intent(this, VoucherActivity.class);
                    voucherActivityIntent.putExtra("voucherId", voucherId);
                    startActivity(voucherActivityIntent);
                    overridePendingTransition(R.anim.null_animation, R.anim.null_animation);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK for request code 36541 triggers a rebuild, and loadData rereads the
        // database without calling the server.
        if (requestCode == 36541) {
            if (resultCode == RESULT_OK) {
                loadData();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass handling so the slide-out-to-bottom transition is set when the
        // screen closes.
        dismiss();
    }

    private void dismiss() {

        finish();
        // overridePendingTransition must directly follow finish to apply to this close.
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }
}
