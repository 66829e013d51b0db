/*
 * Builds a wrapping row of tappable filter labels and reports taps to a listener, in single-select
 * mode (one label highlighted, its text sent) or multi-select mode (a set of label texts kept and
 * sent). init must run first: it inflates the layout, creates one label per string and routes each
 * click through changeTabUi, which updates highlights and the set and then calls sendFiltering. A
 * label's selection state is held only in its text color, with white meaning unselected and
 * main_dark meaning selected, and getCurrentTab reads it back from there.
 */
package com.norrador.smartervegas_android.ui.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.ui.fontable_views.FontableBoldTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

public class FilterTabViewNoTitle extends FrameLayout {

    /**
     * Callbacks for single-select taps, multi-select set changes, and a tap on the "Distance"
     * label while location permission is missing.
     */
    public interface OnFilterTabViewListener {
        public void onTabNoTitleSelect(String tab, FilterTabViewNoTitle sender);
        public void onTabsNoTitleSelect(Set<String> tabs, FilterTabViewNoTitle sender);
        public void onTabSelectedDistanceWithoutPermission(FilterTabViewNoTitle sender);
    }

    Context context;

    OnFilterTabViewListener mListener;

    View view = null;

    /**
     * Multi-select state: the texts of the selected labels, which getCurrentTabs hands out as this
     * same instance.
     */
    Set<String> tabs;
    /**
     * Every label created by init, in list order, so labels can be found by text without walking
     * the layout.
     */
    List<TextView> textViews;

    public FilterTabViewNoTitle(Context context) {
        super(context);
    }
    public FilterTabViewNoTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public FilterTabViewNoTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Resets tabs and textViews, then adds one label per entry of list; a null list adds none. The
     * label equal to initTab is clicked during creation, so the listener fires before init
     * returns.
     */
    public void init(final Context context, List<String> list, final boolean isMultiSelect, OnFilterTabViewListener listener, String initTab, boolean isCentered)
    {
        mListener = listener;
        this.context = context;

        tabs = new HashSet<String>();
        textViews = new ArrayList<>();

        view = getView(context);

        final FlowLayout mainLayout = (FlowLayout) view.findViewById(R.id.filter_tab_no_title_main_tab_layout);
        if (isCentered) {
            mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            mainLayout.setGravity(Gravity.LEFT);
        }
        Typeface mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNextLTProBold.otf");
        final Typeface titleTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNextLTProDemi.otf");

        final float HorVerMargin = 5; // in dp
        final float HorPadding = 8; // in dp
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, with +0.5 rounding to nearest: 5 dp at density 1.5 gives 7.5 +
        // 0.5 = 8 px.
        final int HorVerMarginPx = (int) (HorVerMargin * scale + 0.5f);
        final int HorPaddingPx = (int) (HorPadding * scale + 0.5f);


        if (list != null) {
            for (String tab : list) {
                final FontableBoldTextView textView = new FontableBoldTextView(context);
                final FrameLayout frameLayout = new FrameLayout(context);
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                // This one params object is set on both the label and its wrapping frame, so the
                // margins below apply to both.
                final FrameLayout.LayoutParams floatingParams = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
                // Single-select labels get only a right margin; multi-select labels also get a
                // bottom margin.
                if (!isMultiSelect) {
                    floatingParams.setMargins(0, 0, HorVerMarginPx, 0);
                } else {
                    floatingParams.setMargins(0, 0, HorVerMarginPx, HorVerMarginPx);
                }
                textView.setText(tab);
                textView.setTypeface(titleTypeface);
                textView.setTextSize(11);
                textView.setTextColor(getResources().getColor(R.color.white));
                textView.setLayoutParams(floatingParams);
                textView.setGravity(4);
                textView.setPadding(HorPaddingPx, HorVerMarginPx, HorPaddingPx, HorVerMarginPx);
                textView.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeTabUi((TextView) view, isMultiSelect, mainLayout);
                    }
                });

                // The click runs before this label is added to the layout and to textViews, so in
                // single-select mode only the labels added earlier are reset.
                if (tab.equals(initTab)) {
                    textView.performClick();
                }

                frameLayout.setLayoutParams(floatingParams);
                frameLayout.addView(textView);

                mainLayout.addView(frameLayout);
                textViews.add(textView);
            }
        }

        mainLayout.invalidate();
        mainLayout.requestLayout();
    }

    /**
     * Inflating with this as root attaches the layout to this view and returns it; the result is
     * cached so later calls reuse it.
     */
    private View getView(Context context) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                view = inflater.inflate(R.layout.filter_tab_view_no_title, this);
            }
        }
        return view;
    }

    /**
     * Runs on every label click: applies the selection rules for the current mode, then notifies
     * the listener.
     */
    private void changeTabUi(TextView textView, boolean isMultiSelect, FlowLayout mainLayout) {

        // Without location permission a "Distance" tap changes nothing and only fires the
        // permission callback.
        if (textView.getText().equals("Distance") && !UserManager2.hasLocationPermission()) {
            mListener.onTabSelectedDistanceWithoutPermission(this);
            return;
        }

        // Single-select: every label is reset first, so the white-text check below is always true
        // and the tapped label becomes the only selected one.
        if (!isMultiSelect) {
            setAllTabToDefaultUi(mainLayout);
        }

        if (textView.getCurrentTextColor() == getResources().getColor(R.color.white)) { //set filtering
            if (!isMultiSelect) {
                selectTab(textView);
            } else {
                String tab = textView.getText().toString();
                // Choosing "All" clears the set and every highlight, so "All" ends up alone;
                // choosing anything else drops "All" from the set and from the screen.
                if (tab.equals("All")) {
                    tabs = new HashSet<>();
                    deselectAllTabs();
                } else {
                    tabs.remove("All");
                    deselectTab("All");
                }
                tabs.add(tab);
                selectTab(textView);
            }

        } else { //remove from filtering
            if (!isMultiSelect) {
                deselectTab(textView);
            } else {
                // The last selected label cannot be removed: the set and highlights stay as they
                // are, yet the listener is still notified below.
                if (tabs.size() == 1) {
                    // refuse to remove last element
                } else {
                    String tab = textView.getText().toString();
                    tabs.remove(tab);
                    deselectTab(textView);
                }
            }
        }

        sendFiltering(textView, isMultiSelect);
    }

    private void selectTab(TextView textView) {
        textView.setBackgroundResource(R.drawable.shape_rect_white);
        textView.setTextColor(getResources().getColor(R.color.main_dark));
    }

    private void deselectTab(TextView textView) {
        textView.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
        textView.setTextColor(getResources().getColor(R.color.white));
    }

    private void deselectTab(String tab) {
        for (TextView tv : textViews) {
            if (tv.getText().toString().equals(tab)) {
                deselectTab(tv);
            }
        }
    }

    private void deselectAllTabs() {
        for (TextView tv : textViews) {
            deselectTab(tv);
        }
    }

    private void sendFiltering(TextView textView, boolean isMultiSelect) {
        if (!isMultiSelect) {
            mListener.onTabNoTitleSelect(textView.getText().toString(), this);
        } else {
            mListener.onTabsNoTitleSelect(tabs, this);
        }
    }

    public void clean(Context context) {
        View view = getView(context);
        FlowLayout mainLayout = (FlowLayout) view.findViewById(R.id.filter_tab_no_title_main_tab_layout);
        mainLayout.removeAllViews();
        mainLayout.invalidate();
        mainLayout.requestLayout();
    }

    /**
     * Returns the text of the first label, in layout order, whose text is main_dark, or "" when
     * none is selected.
     */
    public String getCurrentTab() {
        View view = getView(context);
        FlowLayout mainLayout = (FlowLayout) view.findViewById(R.id.filter_tab_no_title_main_tab_layout);
        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            FrameLayout frameLayout = (FrameLayout) mainLayout.getChildAt(i);
            TextView tab = (TextView) frameLayout.getChildAt(0);
            if (tab.getCurrentTextColor() == getResources().getColor(R.color.main_dark)){
                return tab.getText().toString();
            }
        }
        return "";
    }

    public Set<String> getCurrentTabs() {
        return tabs;
    }

    /**
     * Resets every label in the layout to the unselected look, without touching tabs.
     */
    private void setAllTabToDefaultUi(FlowLayout mainLayout) {
        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            FrameLayout frameLayout = (FrameLayout) mainLayout.getChildAt(i);
            TextView tab = (TextView) frameLayout.getChildAt(0);
            tab.setBackgroundResource(R.drawable.shape_rect_green_white_stroke);
            tab.setTextColor(getResources().getColor(R.color.white));
        }
    }
}
