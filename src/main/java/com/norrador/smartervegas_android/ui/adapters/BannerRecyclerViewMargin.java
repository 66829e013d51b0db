/*
 * Item decoration that gives every banner the same top and bottom margin and a left margin. The
 * first item's left margin and the right margin of the item at position columns - 1 each get an
 * extra 2.5 dp. Every other item gets no right margin.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norrador.smartervegas_android.common.Utils;

public class BannerRecyclerViewMargin extends RecyclerView.ItemDecoration {
    private int marginTopBottom;
    private int marginLeftRight;
    private final int columns;

    public BannerRecyclerViewMargin(int marginTopBottom, int marginLeftRight, int columns) {
        this.marginTopBottom = marginTopBottom;
        this.marginLeftRight = marginLeftRight;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        outRect.top = marginTopBottom;
        outRect.bottom = marginTopBottom;

        // For example, a left/right margin of 8 px at a density where 2.5 dp is 5 px gives 13 px
        // on the left of item 0 and 8 px on the others.
        outRect.left = position == 0 ? marginLeftRight + (int) Utils.DpUtils.getPixelsFromDP(2.5f) : marginLeftRight;
        outRect.right = position == columns - 1 ?
                marginLeftRight + (int) Utils.DpUtils.getPixelsFromDP(2.5f) : 0;
    }
}
