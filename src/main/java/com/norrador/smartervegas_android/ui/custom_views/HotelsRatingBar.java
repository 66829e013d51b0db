/*
 * Shows a hotel rating as up to five star images: whole stars for the integer part, one half star
 * when a fraction remains, and the rest hidden. setStartNumber stores the rating and rebuilds the
 * view from it.
 */
package com.norrador.smartervegas_android.ui.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norrador.smartervegas_android.R;

import java.util.ArrayList;

public class HotelsRatingBar extends LinearLayout {
    Context context;

    public float startNumber;

    public HotelsRatingBar(Context context) {
        super(context);
    }
    public HotelsRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public HotelsRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The value is stored before init() because init draws the stars from startNumber.
     */
    public void setStartNumber(float start, Context c) {
        startNumber = start;
        init(c);
    }

    /**
     * Clears any earlier children before inflating again, so repeated calls do not stack copies of
     * the star layout.
     */
    protected void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        removeAllViews();
        if (inflater != null) {
            view = inflater.inflate(R.layout.hotels_rating_bar, this);
        }

        ImageView star1 = (ImageView) view.findViewById(R.id.star1);
        ImageView star2 = (ImageView) view.findViewById(R.id.star2);
        ImageView star3 = (ImageView) view.findViewById(R.id.star3);
        ImageView star4 = (ImageView) view.findViewById(R.id.star4);
        ImageView star5 = (ImageView) view.findViewById(R.id.star5);

        ArrayList<ImageView> stars = new ArrayList<>();
        stars.add(star1);
        stars.add(star2);
        stars.add(star3);
        stars.add(star4);
        stars.add(star5);

        turnOnStars(stars, startNumber);
    }

    /**
     * Each of the five slots gets a code: 1 for a full star, 2 for a half star, 0 for hidden. For
     * 3.5, floor gives 3, so slots 0 to 2 are full, slot 3 is half and slot 4 is hidden; 5.0 fills
     * all five, and values above 5 still show five.
     */
    public void turnOnStars(ArrayList<ImageView> arrayToTurnOn, float startNumber) {
        int countToTurnOn = (int) Math.floor(startNumber);
        int onOff;

        for (int i = 0; i < 5; i++) {

            if (i < countToTurnOn) {
                onOff = 1;
            } else {
                onOff = 0;
            }

            // A half star appears only in the slot right after the full ones, and only when the
            // rating has a fractional part.
            if (i == countToTurnOn && countToTurnOn < startNumber) {
                onOff = 2;
            }

            turnOnStar(arrayToTurnOn, i, onOff);
        }
    }

    public void turnOnStar(ArrayList<ImageView> arrayToTurnOn, int index, int onOff) {
        // Codes outside 0 to 2 leave the star as it is.
        switch (onOff) {
            case 0:
                //off star
                arrayToTurnOn.get(index).setVisibility(GONE);
                break;
            case 1:
                arrayToTurnOn.get(index).setVisibility(VISIBLE);
                arrayToTurnOn.get(index).setImageResource(R.drawable.star);
                break;
            case 2:
                arrayToTurnOn.get(index).setVisibility(VISIBLE);
                arrayToTurnOn.get(index).setImageResource(R.drawable.half_star);
                break;
        }
    }

    /**
     * Only makes the star visible; its image is not changed.
     */
    public void setStar(ImageView star) {
        star.setVisibility(VISIBLE);
    }

    public void setHalfStar(ImageView star) {
        star.setImageResource(R.drawable.half_star);
    }
}
