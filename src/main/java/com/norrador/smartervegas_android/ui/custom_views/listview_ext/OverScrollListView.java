package com.norrador.smartervegas_android.ui.custom_views.listview_ext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that may be pulled past its ends by a set distance (setOverScrollOffsetY, in dp), so a
 * stretchy header can follow the pull.
 */
public class OverScrollListView extends ListView {

    private int maxOverScrollY = 0;

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverScrollOffsetY(int dp) {
        // Converts to pixels: 50 dp at density 3.0 gives 150 px.
        maxOverScrollY = Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // The limit passed in is replaced by this view's own one, which is 0 until
        // setOverScrollOffsetY is called.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, this.maxOverScrollY, isTouchEvent);
    }
}
