/*
 * Builds a set of filter tabs from a list of titles and reports taps to an
 * OnFilterTabViewListener, in single-select or multi-select mode. init must run first: it inflates
 * the layout into this view, adds one text view per title, each wrapped in a FrameLayout inside a
 * FlowLayout, and keeps the text views in textViews. A tab's selected state lives only in its text
 * color, white for unselected and main_dark for selected, and changeTabUi, getCurrentTab and the
 * reset helpers all read or write that color. In multi-select mode the tabs set holds the selected
 * titles and goes to the listener after each tap.
 */
package com.norrador.smartervegas_android.ui.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.ui.fontable_views.FontableBoldTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

public class FilterTabView extends FrameLayout {

    View rootView = null;
    /**
     * Tab text views in the order of the titles given to init; null until init runs.
     */
    List<TextView> textViews;
    OnFilterTabViewListener mListener;
    /**
     * Selected titles in multi-select mode; the single-select path never adds to it.
     */
    Set<String> tabs;
    Context context;

    public interface OnFilterTabViewListener {
        void onTabSelect(String tab, FilterTabView tabView);

        void onTabsSelect(Set<String> tabs, FilterTabView tabView);

        void onTabSelectedDistanceWithoutPermission(FilterTabView tabView);
    }

    public FilterTabView(Context context) {
        super(context);
    }

    public FilterTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts new tab and text view lists, then adds one tab per title; a null title list leaves
     * just the heading. The listener is stored first because a tab whose title equals
     * selectedTabTitle is clicked while being built, which runs changeTabUi and notifies the
     * listener before init returns.
     */
    public void init(final Context context, String filterTitle, final List<String> tabsText, final boolean multiSelect, OnFilterTabViewListener listener, String selectedTabTitle) {
        mListener = listener;
        this.context = context;
        this.tabs = new HashSet<>();
        this.textViews = new ArrayList<>();

        rootView = getView(context);
        final FlowLayout mainLayout = (FlowLayout) rootView.findViewById(R.id.filter_tab_main_tab_layout);
        Typeface fontBold = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNextLTProBold.otf");
        Typeface fontMedium = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNextLTProDemi.otf");
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 2.0, 5 dp gives 10 px and 8 dp gives 16
        // px.
        int buttonSeparation = (int) (5 * scale + 0.5f);
        int buttonHorizontalPadding = (int) (8 * scale + 0.5f);

        //Set filter title
        TextView titleView = (TextView) rootView.findViewById(R.id.filter_tab_title);
        titleView.setText(filterTitle);
        titleView.setTypeface(fontBold);
        titleView.setTextSize(11);
        LinearLayout.LayoutParams originalParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        originalParams.setMargins(0, buttonSeparation, 0, 0);

        if (tabsText != null) {
            for (String tabText : tabsText) {

                FontableBoldTextView tabButton = new FontableBoldTextView(context);

                FrameLayout frame = new FrameLayout(context);
                frame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) frame.getLayoutParams();
                if (!multiSelect) {
                    frameParams.setMargins(0, 0, buttonSeparation, 0);
                } else {
                    frameParams.setMargins(0, 0, buttonSeparation, buttonSeparation);
                }
                tabButton.setText(tabText);
                tabButton.setTypeface(fontMedium);
                tabButton.setTextSize(11);
                // White text marks the tab as unselected; changeTabUi reads this color to decide
                // whether a tap selects or deselects.
                tabButton.setTextColor(getResources().getColor(R.color.white));
                tabButton.setLayoutParams(frameParams);
                tabButton.setGravity(4);
                tabButton.setPadding(buttonHorizontalPadding, buttonSeparation, buttonHorizontalPadding, buttonSeparation);
                tabButton.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
                tabButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeTabUi((TextView) v, multiSelect, mainLayout);
                    }
                });

                // The click runs before this tab joins the layout and textViews, so the reset and
                // deselect helpers only reach earlier tabs; this tab already starts unselected.
                if (tabText.equals(selectedTabTitle)) {
                    tabButton.performClick();
                }

                frame.setLayoutParams(frameParams);
                frame.addView(tabButton);
                mainLayout.addView(frame);
                this.textViews.add(tabButton);
            }
        }
        mainLayout.invalidate();
        mainLayout.requestLayout();
    }

    /**
     * Inflates once with this view as parent, so the layout is attached here and later calls
     * return the same root, which clean and getCurrentTab rely on.
     */
    private View getView(Context context) {
        if (rootView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                rootView = inflater.inflate(R.layout.filter_tab_view, this);
            }
        }
        return rootView;
    }

    /**
     * A Distance tap without location permission only reports through
     * onTabSelectedDistanceWithoutPermission and changes nothing. In single-select mode every tab
     * is reset to white first, so the tapped tab always ends up selected and onTabSelect fires
     * again even if it was already chosen. In multi-select mode the color decides between adding
     * and removing the title, and the listener gets the whole set after each tap.
     */
    private void changeTabUi(TextView tabView, boolean multiSelect, FlowLayout mainLayout) {
        //Sorting by distance needs the location permission
        if (tabView.getText().equals("Distance") && !UserManager2.hasLocationPermission()) {
            mListener.onTabSelectedDistanceWithoutPermission(this);
            return;
        }
        if (!multiSelect) {
            setAllTabToDefaultUi(mainLayout);
        }

        if (tabView.getCurrentTextColor() == getResources().getColor(R.color.white)) {
            if (!multiSelect) {
                selectTab(tabView);
            } else {
                // Selecting All clears every other choice, and selecting anything else drops All,
                // so these taps never leave All in the set beside another title.
                String title = tabView.getText().toString();
                if (title.equals("All")) {
                    //Here we remove all the selected options and select All
                    this.tabs = new HashSet<>();
                    deselectAllTabs();
                } else {
                    //Here we remove All from the selected options
                    this.tabs.remove("All");
                    deselectTab("All");
                }
                //Here we add the selected option to the set
                this.tabs.add(title);
                selectTab(tabView);
            }
        } else {
            if (!multiSelect) {
                deselectTab(tabView);
            } else {
                // The last selected tab cannot be removed: with only Shows selected, tapping Shows
                // leaves it selected, though the listener still receives the set.
                int tabSize = this.tabs.size();
                if (tabSize != 1) {
                    String title = tabView.getText().toString();
                    tabs.remove(title);
                    deselectTab(tabView);
                }
            }
        }
        sendFiltering(tabView, multiSelect);
    }

    private void selectTab(TextView tabView) {
        tabView.setBackgroundResource(R.drawable.shape_rect_white);
        tabView.setTextColor(getResources().getColor(R.color.main_dark));
    }

    private void deselectTab(TextView tabView) {
        tabView.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
        tabView.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Deselects every tab whose text equals the title, so duplicate titles are all reset.
     */
    private void deselectTab(String aCategory) {
        for (TextView btn : this.textViews) {
            String title = btn.getText().toString();
            if (title.equals(aCategory)) {
                deselectTab(btn);
            }
        }
    }

    private void deselectAllTabs() {
        for (TextView btn : this.textViews) {
            deselectTab(btn);
        }
    }

    /**
     * Single-select reports just the tapped title; multi-select passes the tabs set itself, which
     * later taps keep changing.
     */
    private void sendFiltering(TextView tabView, boolean multiSelect) {
        //Call the listener to filter the info
        if (!multiSelect) {
            mListener.onTabSelect(tabView.getText().toString(), this);
        } else {
            mListener.onTabsSelect(tabs, this);
        }
    }

    /**
     * Removes the tab frames from the layout but leaves textViews and tabs unchanged until init
     * replaces them.
     */
    public void clean(Context context) {
        View view = getView(context);
        FlowLayout mainLayout = (FlowLayout) view.findViewById(R.id.filter_tab_main_tab_layout);
        mainLayout.removeAllViews();
        mainLayout.invalidate();
        mainLayout.requestLayout();
    }

    /**
     * Returns the first tab drawn as selected, or an empty string when none is; it walks the
     * layout's frames, so each frame must hold its tab as first child.
     */
    public String getCurrentTab() {
        View view = getView(context);
        FlowLayout mainLayout = (FlowLayout) view.findViewById(R.id.filter_tab_main_tab_layout);
        int childNumber = mainLayout.getChildCount();

        for (int i = 0; i < childNumber; i++) {
            FrameLayout frame = (FrameLayout) mainLayout.getChildAt(i);
            TextView tabView = (TextView) frame.getChildAt(0);
            if (tabView.getCurrentTextColor() == getResources().getColor(R.color.main_dark)) {
                return tabView.getText().toString();
            }
        }
        return "";
    }

    private void setAllTabToDefaultUi(FlowLayout mainLayout) {
        int childNumber = mainLayout.getChildCount();

        for (int i = 0; i < childNumber; i++) {
            FrameLayout frame = (FrameLayout) mainLayout.getChildAt(i);
            TextView tabView = (TextView) frame.getChildAt(0);
            tabView.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
            tabView.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Positions at or past the end, or a call before init, are ignored; the click goes through
     * changeTabUi just like a user tap.
     */
    public void performClickOnButton(int aPosition) {
        if (this.textViews != null && this.textViews.size() > aPosition) {
            TextView buttonToClick = this.textViews.get(aPosition);
            buttonToClick.performClick();
        }
    }

    /**
     * Clicks every tab with this title, so tabs sharing a title are each clicked.
     */
    public void performClickOnButton(String aTitle) {
        for (TextView btn : this.textViews) {
            if (btn.getText().equals(aTitle)) {
                btn.performClick();
            }
        }
    }

}
