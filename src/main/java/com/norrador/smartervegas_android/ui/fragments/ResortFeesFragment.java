/*
 * Lists hotel resort fees in three tabs: Strip, Off-Strip and Downtown. onLoaded hides the tab
 * bar, shows a placeholder list and asks DataLoader for full hotel items. When that finishes,
 * initListView reads all hotels on a background thread, keeps those with a known fee, splits them
 * by location id, sorts each group by name and marks the data loaded. setUILoaded then runs once,
 * after both the data and the entry animation are done, whichever finishes last. It wires the tab
 * clicks, shows the tab bar and opens Strip. loadSection swaps in the adapter and tab styling for
 * the chosen group.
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
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.AppConstants;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.ui.adapters.PlaceholderAdapter;
import com.norrador.smartervegas_android.ui.adapters.ResortFeesAdapter;
import com.norrador.smartervegas_android.ui.fragments.abs.BaseSmarterVGFragment;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResortFeesFragment extends BaseSmarterVGFragment {
    private List<Hotel> items; // all hotels, including incomplete ones
    /**
     * These three lists are filled on the background thread and only read on the main thread after
     * isDataLoaded is set and setUILoaded runs.
     */
    private List<Hotel> stripItems;
    private List<Hotel> offstripItems;
    private List<Hotel> downtownItems;

    private List<Hotel> filteredItems;

    /**
     * Name of the tab currently shown; loadSection skips a request for the same tab. It is reset
     * in onCreateView so a new view loads Strip again.
     */
    private String currentSection;

    /**
     * Both flags gate setUILoaded; isUILoaded becomes true the first time it passes, so the tabs
     * are wired once per view.
     */
    private boolean isDataLoaded=false;
    private boolean isUILoaded=false;

    @Override
    protected void onLoaded() {
        super.onLoaded();

        // The filter and email buttons belong to MainActivity, so they are hidden while this
        // screen is shown.
        getActivity().findViewById(R.id.main_act_filter_btn).setVisibility(View.GONE);
        getActivity().findViewById(R.id.main_act_email_btn).setVisibility(View.GONE);

        // The tab bar stays hidden until setUILoaded shows it, so no tab can be clicked before the
        // lists exist.
        getView().findViewById(R.id.fragment_resort_fees_buttons_container).setVisibility(View.GONE);

        ListView listView=(ListView)getView().findViewById(R.id.resort_fees_list_view);
        listView.setVisibility(View.VISIBLE);
        // The placeholder adapter fills the list until the first section's real adapter replaces
        // it.
        listView.setAdapter(new PlaceholderAdapter(getContext()));

        // The callback's Integer argument is ignored; each completion rebuilds the lists through
        // initListView.
        DataLoader.getInstance().loadFullCategoryItems(AppConstants.kModelType.HOTEL, new TAction<Integer>() {
            @Override
            public void execute(Integer run) {
                initListView();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resort_fees, container, false);
        // A recreated view needs its tabs wired again, so the UI flag is cleared; isDataLoaded is
        // left as it was.
        isUILoaded=false;
        currentSection=null;

        JsonObject info = new JsonObject();
        info.addProperty("name", "Resort Fees");
        Logger.defaultInstance().logEvent("view", info); // log event resort fees!

        return rootView;
    }


    private void initListView(){
        // The handler is created on the thread that runs initListView, so the background result is
        // posted back to that thread's looper.
        final Handler handler=new Handler();
        ExecutorService executorService= Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Casting through List<?> lets the generic result be used as a List<Hotel>; the
                // cast is unchecked.
                items=(List<Hotel>)(List<?>)CategoryItem.getAllWithType(getActivity(), Hotel.class);

                stripItems=new ArrayList<Hotel>();
                offstripItems=new ArrayList<Hotel>();
                downtownItems=new ArrayList<Hotel>();

                // keep only complete hotels with a known fee, grouped by location
                for(Hotel item: items){
                    // Partial items and negative fees are dropped, but a fee of exactly 0.0 is
                    // kept. Example: a complete hotel with fee -1 is left out, while one with fee
                    // 0.0 and location 682 goes into stripItems. Hotels with any other location id
                    // are in none of the three lists.
                    if (!item.isPartial() && (item.getFee() >= 0.0d)){
                        if (item.getLocationId() == 682){
                            stripItems.add(item);
                        }
                        if (item.getLocationId() == 667){
                            offstripItems.add(item);
                        }
                        if (item.getLocationId() == 668){
                            downtownItems.add(item);
                        }
                    }
                }

                // Each group is sorted separately by name, ignoring case, so "aria" and "Bellagio"
                // order as A before B.
                Collections.sort(stripItems, new Comparator<Hotel>() {
                    @Override
                    public int compare(Hotel hotel, Hotel t1) {
                        return hotel.getName().compareToIgnoreCase(t1.getName());
                    }
                });
                Collections.sort(offstripItems, new Comparator<Hotel>() {
                    @Override
                    public int compare(Hotel hotel, Hotel t1) {
                        return hotel.getName().compareToIgnoreCase(t1.getName());
                    }
                });
                Collections.sort(downtownItems, new Comparator<Hotel>() {
                    @Override
                    public int compare(Hotel hotel, Hotel t1) {
                        return hotel.getName().compareToIgnoreCase(t1.getName());
                    }
                });

                // Set before posting, so setUILoaded on the main thread sees the finished lists.
                isDataLoaded=true;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // While the animation runs this is skipped; onAnimationEnded makes the
                        // call later.
                        if (!isAnimating()){
                            setUILoaded();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();
        setUILoaded();
    }

    private void setUILoaded(){
        if (!isDataLoaded || isUILoaded){
            return;
        }
        // Covers a load that finishes after the view has been destroyed.
        if (getView() == null) {
            return;
        }

        // Set before wiring so that any later call returns at the guard above.
        isUILoaded=true;

        View stripTab=getView().findViewById(R.id.fragment_resort_fees_btn_strip);
        View offstripTab=getView().findViewById(R.id.fragment_resort_fees_btn_offstrip);
        View downtownTab=getView().findViewById(R.id.fragment_resort_fees_btn_downtown);
        stripTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSection("Strip");
            }
        });
        offstripTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSection("Off-Strip");
            }
        });
        downtownTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadSection("Downtown");
            }
        });

        getView().findViewById(R.id.fragment_resort_fees_buttons_container).setVisibility(View.VISIBLE);

        // Strip is the default tab; because currentSection is null after onCreateView, this call
        // is not skipped.
        loadSection("Strip");
    }

    /**
     * Returns early for the tab already shown. Every call first resets all tab styles, so an
     * unknown section name leaves all tabs deselected and the list unchanged.
     */
    private void loadSection(String sectionId){
        if (sectionId.equals(currentSection)){
            return; // already loaded
        }

        ListView listView=(ListView)getView().findViewById(R.id.resort_fees_list_view);
        listView.setVisibility(View.VISIBLE);

        final TextView stripTab=(TextView)getView().findViewById(R.id.fragment_resort_fees_btn_strip);
        final TextView offstripTab=(TextView)getView().findViewById(R.id.fragment_resort_fees_btn_offstrip);
        final TextView downTownTab=(TextView)getView().findViewById(R.id.fragment_resort_fees_btn_downtown);

        setTabsDefaultUi();

        switch (sectionId){
            case "Strip":
                currentSection=sectionId;
                setChosenTabUi(stripTab);

                // A new adapter is built on each switch and is given the list view it is attached
                // to.
                ResortFeesAdapter stripAdapter=new ResortFeesAdapter(getActivity(), stripItems);
                stripAdapter.setListView(listView);
                listView.setAdapter(stripAdapter);
                break;
            case "Off-Strip":
                currentSection=sectionId;
                setChosenTabUi(offstripTab);

                ResortFeesAdapter offstripAdapter=new ResortFeesAdapter(getActivity(), offstripItems);
                offstripAdapter.setListView(listView);
                listView.setAdapter(offstripAdapter);
                break;
            case "Downtown":
                currentSection=sectionId;
                setChosenTabUi(downTownTab);

                ResortFeesAdapter downTowntAdapter=new ResortFeesAdapter(getActivity(), downtownItems);
                downTowntAdapter.setListView(listView);
                listView.setAdapter(downTowntAdapter);
                break;
        }
    }

    private void setTabsDefaultUi(){
        TextView stripTab=(TextView)getView().findViewById(R.id.fragment_resort_fees_btn_strip);
        TextView offstripTab=(TextView)getView().findViewById(R.id.fragment_resort_fees_btn_offstrip);
        TextView downtownTab=(TextView)getView().findViewById(R.id.fragment_resort_fees_btn_downtown);

        deselectTab(stripTab);
        deselectTab(offstripTab);
        deselectTab(downtownTab);
    }

    /**
     * Restyles all tabs first, so exactly one tab looks selected afterwards.
     */
    private void setChosenTabUi(TextView selectedTab){
        setTabsDefaultUi();

        selectTab(selectedTab);
    }

    /**
     * A selected tab gets the white background with dark text, the reverse of deselectTab's white
     * text on a stroked shape.
     */
    private void selectTab(TextView tab){
        tab.setBackgroundResource(R.drawable.shape_rect_white);
        tab.setTextColor(ContextCompat.getColor(getContext(), R.color.main_dark));
    }

    private void deselectTab(TextView tab){
        tab.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
        tab.setTextColor(ContextCompat.getColor(getContext(),R.color.white));
    }
}
