/*
 * Shows the home screen of category buttons, sets offer counts on them, and sends an incoming
 * notification intent to the screen it names. onLoaded caches the button views and sets the coin
 * button's visibility. onResume starts voucher-unlock monitoring, acts on any pending
 * notificationIntent, marks data as loaded and wires the buttons once the entry animation is over.
 * Offer counts come from UserManager2's cache or, when it is empty, from the server, retried every
 * 2000 ms after each failure. Button clicks are forwarded to the matching buttons in MainActivity.
 */
package com.norrador.smartervegas_android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.framework.managers.ParameterManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.activities.MyVouchersActivity2;
import com.norrador.smartervegas_android.ui.activities.VoucherActivity;
import com.norrador.smartervegas_android.ui.custom_views.HomeButtonsItemView;
import com.norrador.smartervegas_android.ui.fragments.abs.BaseSmarterVGFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class HomeFragment extends BaseSmarterVGFragment{

    /**
     * Pending notification intent assigned by other code; handleNotificationIntent copies it and
     * sets this back to null, so each intent is acted on once.
     */
    public Intent notificationIntent;

    private String url;

    private HomeButtonsItemView showsButton;
    private HomeButtonsItemView hotelsButton;
    private HomeButtonsItemView toursButton;
    private HomeButtonsItemView diningButton;
    private HomeButtonsItemView attractionsButton;
    private HomeButtonsItemView museumsButton;
    private HomeButtonsItemView nightlifeButton;

    /**
     * Together with isUILoaded this gates setUILoaded: buttons are wired only after isDataLoaded
     * turns true in onResume and while isUILoaded is false.
     */
    private boolean isDataLoaded=false;
    private boolean isUILoaded=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        JsonObject info = new JsonObject();
        info.addProperty("name","Home");
        Logger.defaultInstance().logEvent("view", info, true); // log view home!

        return rootView;
    }

    @Override
    protected void onLoaded() {
        super.onLoaded();

        showsButton=((HomeButtonsItemView)getView().findViewById(R.id.shows_home_btn));
        hotelsButton=((HomeButtonsItemView)getView().findViewById(R.id.hotels_home_btn));
        toursButton=((HomeButtonsItemView)getView().findViewById(R.id.tours_home_btn));
        diningButton=((HomeButtonsItemView)getView().findViewById(R.id.dining_home_btn));
        attractionsButton=((HomeButtonsItemView)getView().findViewById(R.id.attractions_home_btn));
        museumsButton=((HomeButtonsItemView)getView().findViewById(R.id.museums_home_btn));
        nightlifeButton=((HomeButtonsItemView)getView().findViewById(R.id.nightlife_home_btn));

        // Sets the initial coin button state; onResume calls it again so later changes to
        // parameters or user easter eggs are reflected.
        hideOrShowCoinMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).startMonitoringForVoucherUnlocks(); // start checking if vouchers are unlocked

        // The email button belongs to MainActivity, so it is hidden each time home comes to the
        // front.
        getActivity().findViewById(R.id.main_act_email_btn).setVisibility(View.GONE);

        // Runs on every resume, but it does nothing unless notificationIntent was set since the
        // last call.
        handleNotificationIntent();

        isDataLoaded=true;

        // Posting defers the check to a later turn of the main thread's message queue; if the
        // entry animation is still running then, onAnimationEnded makes the call instead, so the
        // buttons get wired whichever finishes last.
        Handler handler=new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAnimating()){
                    setUILoaded();
                }
            }
        });

        hideOrShowCoinMap();

        // Counts are loaded on every resume, so they are refreshed from the cache each time the
        // screen is shown.
        loadOfferCount();
    }

    @Override
    public void onPause() {
        // Pairs with the start call in onResume so unlock checks run only while this screen is in
        // the foreground.
        super.onPause();
        ((MainActivity)getActivity()).stopMonitoringForVoucherUnlocks(); // stop checking if vouchers are unlocked
    }

    /**
     * Uses UserManager2's cached counts when the map is non-null and non-empty. Otherwise it calls
     * the server. On success it posts back to the main thread, tries setUILoaded if no animation
     * is running, and reads the counts from UserManager2 rather than from the callback. On failure
     * it schedules this method again after 2000 ms, and that retry checks the cache first.
     */
    private void loadOfferCount(){
        if (UserManager2.getOfferCount() != null && UserManager2.getOfferCount().size() > 0){
            setOfferCount();
            return;
        }

        // Created on the main thread during onResume, so the server callbacks, on whatever thread
        // they arrive, post their UI work back to it.
        final Handler handler=new Handler();

        Api.getService().getOffersCount(new Action() {
            @Override
            public void execute() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAnimating()) setUILoaded();

                        setOfferCount();
                    }
                });
            }
        }, new Action() {
            @Override
            public void execute() {
                // retry after a delay on failure
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadOfferCount();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Reached from onResume's posted check, the offer-count success path and onAnimationEnded; it
     * returns early unless data is marked loaded and the UI flag is still false.
     */
    private void setUILoaded(){
        if (!isDataLoaded || isUILoaded){
            return;
        }

        initButtons();
    }

    /**
     * Maps server keys to buttons; note that the "restaurants" count drives the dining button. A
     * key absent from the map passes null to setOffersNumber.
     */
    private void setOfferCount(){
        Map<String, Integer> offerCount=UserManager2.getOfferCount();

        attractionsButton.setOffersNumber(offerCount.get("attractions"));
        hotelsButton.setOffersNumber(offerCount.get("hotels"));
        museumsButton.setOffersNumber(offerCount.get("museums"));
        nightlifeButton.setOffersNumber(offerCount.get("nightlife"));
        diningButton.setOffersNumber(offerCount.get("restaurants"));
        showsButton.setOffersNumber(offerCount.get("shows"));
        toursButton.setOffersNumber(offerCount.get("tours"));
    }

    /**
     * Public so other code can refresh the coin button; it does nothing before the view exists or
     * after it is destroyed. The spacer is toggled together with the button so no gap is left when
     * the button is hidden.
     */
    public void hideOrShowCoinMap(){
        if (getView()==null){
            return;
        }

        if (isCoinEnabled()){
            getView().findViewById(R.id.coins_home_btn).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.coins_home_btn_spacer).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.coins_home_btn).setVisibility(View.GONE);
            getView().findViewById(R.id.coins_home_btn_spacer).setVisibility(View.GONE);
        }
    }

    /**
     * Static so it can be asked without a fragment instance. It returns true at the first
     * configured easter egg whose "term" the user holds and whose expiry is missing or not yet
     * past. Eggs without a term, or with a past expiry, are skipped. If none match, or either list
     * is null, the result is ParameterManager's isCoinsEnabled flag. Example: the user holds only
     * a term that expired yesterday, so it is skipped and the parameter flag decides.
     */
    public static boolean isCoinEnabled() {
        final JsonArray eastereggs = ParameterManager.getInstance().getEasterEggs();
        final Set<String> userEasterEggs = UserManager2.getEasterEggSet();

        if (eastereggs != null && userEasterEggs != null) {
            for (JsonElement element : eastereggs) {
                JsonObject easterEgg = element.getAsJsonObject();

                //Prevents crashes for bad parameters
                if (!easterEgg.has("term")) {
                    continue;
                }

                if (userEasterEggs.contains(easterEgg.get("term").getAsString())) {

                    final String _term = easterEgg.get("term").getAsString();
                    // A term with no recorded expiry counts as active without a time limit.
                    final Date _expiry = UserManager2.getEasterEggsMissionExpirations().get(_term);
                    if (_expiry == null) {
                        return true;
                    }

                    final Date today = new Date();
                    // Strict comparison: an expiry equal to the current millisecond still counts
                    // as active.
                    if (today.getTime() > _expiry.getTime()) {
                        continue;
                    }

                    return true;
                }
            }
        }

        return ParameterManager.getInstance().isCoinsEnabled();
    }

    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();

        setUILoaded();
    }

    /**
     * Each listener checks getActivity() at click time; when the fragment is detached it returns
     * null, the instanceof test is false and the click is ignored. An exception thrown partway
     * through leaves the buttons after that point without listeners.
     */
    private void initButtons(){
        // each home button delegates to the matching button already present in MainActivity
        try {
            // The friends and coins buttons are not cached in onLoaded, so they are looked up
            // here.
            HomeButtonsItemView friendsButton=(HomeButtonsItemView)getView().findViewById(R.id.friends_home_btn);
            friendsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).findViewById(R.id.friends_map_btn).performClick();
                    }
                }
            });

            HomeButtonsItemView coinsButton=(HomeButtonsItemView)getView().findViewById(R.id.coins_home_btn);
            coinsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).findViewById(R.id.coins_map_btn).performClick();
                    }
                }
            });

            showsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).findViewById(R.id.shows_btn).performClick();
                    }
                }
            });
            hotelsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).findViewById(R.id.hotels_btn).performClick();
                    }
                }
            });
            toursButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).findViewById(R.id.tours_btn).performClick();
                    }
                }
            });
            diningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).findViewById(R.id.dining_btn).performClick();
                    }
                }
            });
            attractionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).findViewById(R.id.attractions_btn).performClick();
                    }
                }
            });
            museumsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).findViewById(R.id.museums_btn).performClick();
                    }
                }
            });
            nightlifeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).findViewById(R.id.nightlife_btn).performClick();
                    }
                }
            });
        } catch (Exception e){} // ignore setup failures
    }

    /**
     * Dispatches on the "notificationAction" extra: "open-voucher", "open-category-item" and
     * "friends-map-open-drawer" each route somewhere, and any other value or a missing extra does
     * nothing.
     */
    public void handleNotificationIntent(){
        if (notificationIntent == null) return;

        // The copy is what gets handed on to other screens; clearing the field right after means a
        // repeated onResume won't act on the same notification twice.
        Intent i=new Intent(notificationIntent); // clone
        notificationIntent=null;

        String notificationAction=i.getStringExtra("notificationAction");
        if (notificationAction != null){
            if (notificationAction.equals("open-voucher")){
                String voucherId=i.getStringExtra("notificationVoucherId");
                if (voucherId != null){
                    String notificationTarget=i.getStringExtra("notificationTarget");
                    // A missing target, "default" or "categoryitemvouchers" goes through the
                    // category list below. "myoffers" opens MyVouchersActivity2 with the action
                    // and voucher id, "home" opens VoucherActivity for the voucher, and any other
                    // target does nothing.
                    if (notificationTarget != null && !notificationTarget.equals("default") && !notificationTarget.equals("categoryitemvouchers")){
                        if (notificationTarget.equals("myoffers")){
                            // The action and voucher id are forwarded under the same extra keys,
                            // so the offers screen receives them exactly as this fragment did.
                            Intent offersIntent=new Intent(SmarterVGApplication.getContext(), MyVouchersActivity2.class);
                            offersIntent.putExtra("notificationAction",notificationAction);
                            offersIntent.putExtra("notificationVoucherId",voucherId);
                            startActivity(offersIntent);
                        } else if (notificationTarget.equals("home")){
                            Intent intent=new Intent(getActivity(), VoucherActivity.class);
                            intent.putExtra("voucherId", voucherId);
                            startActivity(intent);
                        }
                    } else {
                        // The voucher's category item type decides the list fragment; only when no
                        // category item is found does the section id decide. Example: a voucher
                        // with categoryId 0 and sectionId 98 yields "attractionsFrag". A section
                        // id outside the five listed leaves categoryKey null, and nothing is
                        // opened.
                        Voucher voucher=Voucher.getForId(getActivity(), voucherId);

                        String categoryKey=null;

                        CategoryItem categoryItem=null;
                        if (voucher.getCategoryId() > 0){
                            categoryItem=CategoryItem.getForId(getActivity(), voucher.getCategoryId());
                        }

                        if (categoryItem != null) {
                            if (categoryItem.isShow()) categoryKey = "showsFrag";
                            else if (categoryItem.isAttraction()) categoryKey = "attractionsFrag";
                            else if (categoryItem.isMuseum()) categoryKey = "museumsFrag";
                            else if (categoryItem.isClub()) categoryKey = "nightlifeFrag";
                            else if (categoryItem.isRestaurant()) categoryKey = "diningFrag";
                        } else if (voucher.getSectionId() > 0) {
                            if (voucher.getSectionId() == 97) categoryKey = "showsFrag";
                            else if (voucher.getSectionId() == 98) categoryKey = "attractionsFrag";
                            else if (voucher.getSectionId() == 577) categoryKey = "museumsFrag";
                            else if (voucher.getSectionId() == 108) categoryKey = "nightlifeFrag";
                            else if (voucher.getSectionId() == 107) categoryKey = "diningFrag";
                        }

                        if (categoryKey != null){
                            // loadMenuFragment gets 280 for "museumsFrag" and 282 for every other
                            // key.
                            int id=280;
                            if (!categoryKey.equals("museumsFrag")) id=282;

                            // The copied intent is handed to the loaded list fragment so it
                            // receives the same notification extras.
                            CategoryListFragment categoryListFragment=(CategoryListFragment)((MainActivity)getActivity()).loadMenuFragment(categoryKey, id, false);
                            categoryListFragment.notificationIntent=i;
                        }
                    }
                }
            } else if (notificationAction.equals("open-category-item")){
                Integer categoryItemId=i.getIntExtra("notificationCategoryId",0); // 0 by default (not present)

                // A missing extra reads as 0 and is rejected here, as is any negative id.
                if (categoryItemId > 0){
                    CategoryItem categoryItem=CategoryItem.getForId(getActivity(), categoryItemId);

                    if (categoryItem != null){
                        String categoryKey=null;
                        // The first matching type wins, so an item matching several predicates is
                        // treated as a hotel before anything else. Unlike the voucher path, hotels
                        // are included here.
                        if (categoryItem.isHotel()) categoryKey="hotelsFrag";
                        else if (categoryItem.isShow()) categoryKey="showsFrag";
                        else if (categoryItem.isAttraction()) categoryKey="attractionsFrag";
                        else if (categoryItem.isMuseum()) categoryKey="museumsFrag";
                        else if (categoryItem.isClub()) categoryKey="nightlifeFrag";
                        else if (categoryItem.isRestaurant()) categoryKey="diningFrag";

                        if (categoryKey != null){
                            int id=280;
                            if (!categoryKey.equals("museumsFrag")) id=282;

                            CategoryListFragment categoryListFragment=(CategoryListFragment)((MainActivity)getActivity()).loadMenuFragment(categoryKey,id, false);
                            categoryListFragment.notificationIntent=i;
                        }
                    }
                }
            } else if (notificationAction.equals("friends-map-open-drawer")){
                // The friends map is loaded with id 281 and, like the list fragments, receives the
                // copied intent.
                int id=281;

                MapFragment mapFragment=(MapFragment)((MainActivity)getActivity()).loadMenuFragment("friendsMapFrag", id, false);
                mapFragment.notificationIntent=i;
            }
        }
    }

}
