/*
 * Shows tour coupons in one list view split into three tabs, each fed by the coupons of tours that
 * have one of three fixed category ids. The base class calls onLoaded once on first start, which
 * shows a placeholder list and asks DataLoader for tour and coupon data. Its callback runs
 * initListView, which loads coupons for every tour category and then groups and sorts them on a
 * background executor. The tab UI is built by setUILoaded only after the data is ready and any
 * entry animation has ended, so whichever of the two finishes last triggers it. Tab clicks swap a
 * fresh adapter into the shared list view.
 */
package com.norrador.smartervegas_android.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.LoginCallbackActivity;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Coupon;
import com.norrador.smartervegas_android.framework.models.Tour;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.adapters.AttractionCouponsAdapter;
import com.norrador.smartervegas_android.ui.adapters.PlaceholderAdapter;
import com.norrador.smartervegas_android.ui.fragments.abs.BaseSmarterVGFragment;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ToursFragment extends BaseSmarterVGFragment implements View.OnClickListener {

    /**
     * isDataLoaded is set once coupons are grouped and sorted, and is read by onResume and
     * setUILoaded. isUILoaded keeps the tab setup to at most one run.
     */
    private boolean isDataLoaded = false;
    private boolean isUILoaded = false;

    private ListView listView;
    private List<Tour> tours;
    /**
     * Coupon lists for each tab, rebuilt by initListView and then replaced by sorted copies. They
     * stay null until that finishes, and the tab listeners are only wired up after they are
     * filled.
     */
    private List<Coupon> helicopterTours;
    private List<Coupon> airPlaneTours;
    private List<Coupon> busTours;
    /**
     * Adapter of the tab shown now. The login-finished callback notifies whichever adapter this
     * field holds when it runs.
     */
    AttractionCouponsAdapter couponsAdapter;

    /**
     * Category ids compared with Tour.getCategoryId() to choose the tab for a tour's coupons. A
     * tour matching none of them is left out of every tab.
     */
    private int CATEGORY_ID_HELICOPTER = 624;
    private int CATEGORY_ID_AIRPLANE = 625;
    private int CATEGORY_ID_BUS = 626;

    private int reviewCounterHelicopter = 0;
    private int reviewCounterBus = 0;
    private int reviewCounterAirplane = 0;

    public static ToursFragment newInstance() {
        ToursFragment frag = new ToursFragment();
        return frag;
    }

    public ToursFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs a view event named Tours every time the view is created. The layout is inflated
        // without attaching it because the fragment manager attaches it itself.
        JsonObject map = new JsonObject();
        map.addProperty("name", "Tours");
        Logger.defaultInstance().logEvent("view", map, true);

        return inflater.inflate(R.layout.fragment_tours, container, false);
    }

    /**
     * Called once by the base class on first start. The list is found through the activity rather
     * than getView(), and the placeholder adapter fills it until a tab adapter replaces it.
     */
    protected void onLoaded() {
        super.onLoaded();

        listView = getActivity().findViewById(R.id.tours_frag_list_view);
        listView.setAdapter(new PlaceholderAdapter(getContext()));

        // Tour and coupon partials are requested together. The callback's Integer argument is not
        // read; it only signals completion.
        List<AppConstants.kModelType> partials = new ArrayList<>();
            partials.add(AppConstants.kModelType.TOUR);
            partials.add(AppConstants.kModelType.COUPON);

            DataLoader.getInstance().loadPartials(partials, new TAction<Integer>() {
                @Override
                public void execute(Integer leftValue) {
                    initListView();
                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().findViewById(R.id.main_act_filter_btn).setVisibility(View.GONE);
        getActivity().findViewById(R.id.main_act_email_btn).setVisibility(View.GONE);


        // Resuming hides the spinner and shows the list only once data is loaded. Before that,
        // their visibility is left as it is.
        if (isDataLoaded) {
            getView().findViewById(R.id.spinner).setVisibility(View.GONE);
            getView().findViewById(R.id.tours_frag_list_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads all stored tours, then asks DataLoader for the coupons of each tour's category.
     * Category ids are passed as collected, one per tour, duplicates included.
     */
    private void initListView() {
        tours = CategoryItem.<Tour>getAllWithType(getActivity(), Tour.class);

        List<Integer> ids = new ArrayList<>();

        for (Tour tour : tours) {
            ids.add(tour.getCategoryId());
        }

        DataLoader.getInstance().loadCouponsForCategories(ids, new TAction<Integer>() {
            @Override
            public void execute(Integer value) {
                // new Handler() binds to the looper of the thread running this callback, so the
                // post below runs the UI step back on that thread, not on the executor.
                final Handler handler = new Handler();

                // Group the coupons off the main thread, then update the UI via the handler
                Executor executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Fresh lists on each run, so grouping always starts empty. Each coupon is
                        // linked to its tour through setCategoryItem before being added, and a
                        // tour whose getCoupons returns null adds nothing.
                        helicopterTours = new ArrayList<>();
                        airPlaneTours = new ArrayList<>();
                        busTours = new ArrayList<>();

                        for (Tour tour : tours) {
                            if (tour.getCategoryId() == CATEGORY_ID_HELICOPTER) {
                                List<Coupon> coupons = tour.getCoupons(getActivity());
                                if (coupons != null) {
                                    for (Coupon coupon : coupons) {
                                        coupon.setCategoryItem(tour);
                                        helicopterTours.add(coupon);
                                    }
                                }
                            }
                            if (tour.getCategoryId() == CATEGORY_ID_AIRPLANE) {
                                List<Coupon> coupons = tour.getCoupons(getActivity());
                                if (coupons != null) {
                                    for (Coupon coupon : coupons) {
                                        coupon.setCategoryItem(tour);
                                        airPlaneTours.add(coupon);
                                    }
                                }
                            }
                            if (tour.getCategoryId() == CATEGORY_ID_BUS) {
                                List<Coupon> coupons = tour.getCoupons(getActivity());
                                if (coupons != null) {
                                    for (Coupon coupon : coupons) {
                                        coupon.setCategoryItem(tour);
                                        busTours.add(coupon);
                                    }
                                }
                            }
                        }

                        // Each list is replaced by a sorted copy.
                        helicopterTours = sortedCouponsFromCoupons(helicopterTours);
                        airPlaneTours = sortedCouponsFromCoupons(airPlaneTours);
                        busTours = sortedCouponsFromCoupons(busTours);

                        // Set before posting, so setUILoaded sees the data as ready whether it is
                        // reached from this post or from onAnimationEnded.
                        isDataLoaded = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // While an entry animation runs, this step is skipped here and
                                // done by onAnimationEnded instead. Without an animation,
                                // isAnimating stays false and this post does it.
                                if (!isAnimating()) {
                                    setUILoaded();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Runs the tab setup once, and only when data is ready. It is called from both the data path
     * and the animation-end path, so whichever finishes last does the work.
     */
    private void setUILoaded() {
        if (!isDataLoaded) return;
        if (isUILoaded) return;

        // The flag is set before the view check, so later calls return early even when this call
        // found no view.
        isUILoaded = true;
        if (getView() == null) return;

        getView().findViewById(R.id.tours_frag_buttons).setVisibility(View.VISIBLE);

        // Must precede initHelicopterTab, which reads these callbacks back from the activity for
        // the first adapter.
        setLoginCallbacksOnActiviy();

        initTabClickListeners();

        initHelicopterTab();
    }

    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();
        setUILoaded();
    }

    /**
     * The login-started action hides the list behind the spinner. The login-finished action hides
     * the spinner, refreshes the current adapter and shows the list again.
     */
    private void setLoginCallbacksOnActiviy() {
        LoginCallbackActivity activity = ((LoginCallbackActivity) getActivity());

        activity.setLoginCallbacks(new Action() {
            @Override
            public void execute() {
                getView().findViewById(R.id.spinner).setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }
        }, new Action() {
            @Override
            public void execute() {
                getView().findViewById(R.id.spinner).setVisibility(View.GONE);
                // The field is read when this runs, so it refreshes the adapter of whichever tab
                // is open at that moment.
                couponsAdapter.notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initTabClickListeners() {

        TextView helicopterTab = getView().findViewById(R.id.tours_frag_helicopter_tab);
        TextView airplaneTab = getView().findViewById(R.id.tours_frag_airplane_tab);
        TextView busTab = getView().findViewById(R.id.tours_frag_bus_tab);

        helicopterTab.setOnClickListener(this);
        airplaneTab.setOnClickListener(this);
        busTab.setOnClickListener(this);
    }

    private void setTabsDefaultUi() {
        TextView helicopterTab = getView().findViewById(R.id.tours_frag_helicopter_tab);
        TextView airplaneTab = getView().findViewById(R.id.tours_frag_airplane_tab);
        TextView busTab = getView().findViewById(R.id.tours_frag_bus_tab);

        deselectTab(helicopterTab);
        deselectTab(airplaneTab);
        deselectTab(busTab);
    }

    /**
     * Resets all three tabs to the unselected style, then styles only the given tab as selected.
     */
    private void setChosenTabUi(TextView tab) {
        setTabsDefaultUi();
        selectTab(tab);
    }

    private void selectTab(TextView tab) {
        tab.setBackgroundResource(R.drawable.shape_rect_white);
        tab.setTextColor(ContextCompat.getColor(getContext(), R.color.main_dark));
    }

    private void deselectTab(TextView tab) {
        tab.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
        tab.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    /**
     * Shows the helicopter coupons by restyling the tabs, building a new adapter over the sorted
     * list and handing it the activity's login callbacks. This is also the default tab chosen by
     * setUILoaded.
     */
    public void initHelicopterTab() {
        setTabsDefaultUi();
        TextView tab = getView().findViewById(R.id.tours_frag_helicopter_tab);

        setChosenTabUi(tab);

        couponsAdapter = new AttractionCouponsAdapter(getActivity(), helicopterTours);
        LoginCallbackActivity activity = ((LoginCallbackActivity) getActivity());
        couponsAdapter.setLoginCompletions(activity.getLoginStartedCallback(), activity.getLoginFinishedCallback());
        listView.setAdapter(couponsAdapter);
    }

    /**
     * Same steps as initHelicopterTab, applied to the airplane list.
     */
    public void initAirplaneTab() {
        setTabsDefaultUi();
        TextView tab = getView().findViewById(R.id.tours_frag_airplane_tab);

        setChosenTabUi(tab);

        couponsAdapter = new AttractionCouponsAdapter(getActivity(), airPlaneTours);
        LoginCallbackActivity activity = ((LoginCallbackActivity) getActivity());
        couponsAdapter.setLoginCompletions(activity.getLoginStartedCallback(), activity.getLoginFinishedCallback());
        listView.setAdapter(couponsAdapter);
    }


    /**
     * Same steps as initHelicopterTab, applied to the bus list.
     */
    public void initBusTab() {
        setTabsDefaultUi();
        TextView tab = getView().findViewById(R.id.tours_frag_bus_tab);

        setChosenTabUi(tab);

        couponsAdapter = new AttractionCouponsAdapter(getActivity(), busTours);
        LoginCallbackActivity activity = ((LoginCallbackActivity) getActivity());
        couponsAdapter.setLoginCompletions(activity.getLoginStartedCallback(), activity.getLoginFinishedCallback());

        listView.setAdapter(couponsAdapter);
    }

    /**
     * Routes clicks on the three tab views to their init method. Any other id does nothing.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.tours_frag_airplane_tab:
                initAirplaneTab();
                break;
            case R.id.tours_frag_bus_tab:
                initBusTab();
                break;
            case R.id.tours_frag_helicopter_tab:
                initHelicopterTab();
                break;
        }
    }

    /**
     * Sorts a copy, so the list passed in stays unchanged, and returns that copy.
     */
    private List<Coupon> sortedCouponsFromCoupons(List<Coupon> unsortedList) {
        List<Coupon> sortedCoupons = new ArrayList<>(unsortedList);


        // Cheapest first (zero price last), then higher priority, then higher coupon id
        Collections.sort(sortedCoupons, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon left, Coupon right) {
                Integer leftMinPrice = left.getMinPrice();
                Integer rightMinPrice = right.getMinPrice();

                // A zero min price is treated as unknown and sorts after every priced coupon. For
                // prices 20, 0, 10 the order is 10, 20, 0. When both are zero the coupons are
                // ordered by priority and id below.
                if (rightMinPrice == 0 && leftMinPrice != 0)
                    return -1;
                if (leftMinPrice == 0 && rightMinPrice != 0)
                    return 1;
                // Differing prices here are both non-zero: ascending price.
                if (!leftMinPrice.equals(rightMinPrice))
                    return leftMinPrice.compareTo(rightMinPrice);

                // When prices are equal, including both zero, the coupon with higher priority
                // comes first: priorities 5 and 3 give 5 then 3. equals compares the boxed values,
                // whereas == could compare references.
                Integer priorityLeft = left.getPriority();
                Integer priorityRight = right.getPriority();
                if (!priorityLeft.equals(priorityRight))
                    return priorityRight.compareTo(priorityLeft);

                // The last tie-break puts the larger coupon id first: ids 12 and 10 give 12 then
                // 10.
                Integer leftId = left.getCouponId();
                Integer rightId = right.getCouponId();

                return rightId.compareTo(leftId);
            }
        });

        return sortedCoupons;
    }
}
