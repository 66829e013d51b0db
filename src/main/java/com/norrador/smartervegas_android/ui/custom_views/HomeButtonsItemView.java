/*
 * Inflates a home-screen button holding a background image, a header text and an offers counter;
 * the image and text come from styled XML attributes when the view is built.
 */
package com.norrador.smartervegas_android.ui.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;

public class HomeButtonsItemView extends LinearLayout {

    Context context;

    public HomeButtonsItemView(Context context) {
        this(context, null);
    }

    public HomeButtonsItemView(Context context, AttributeSet attrs) {
        // Falls back to the HomeButtonsItemViewStyle theme attribute for default styling.
        this(context, attrs, R.attr.HomeButtonsItemViewStyle);
    }

    public HomeButtonsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout must be inflated before the attributes are applied, because setText and
        // setImage look up its children.
        init(context);
        TypedArray attribute = context.obtainStyledAttributes(attrs, R.styleable.HomeButtonsItemView, defStyle, 0);
        // Index 1 of the styleable holds the header text and index 0 the image resource, with 0
        // used when no image is given.
        setText(attribute.getString(1));
        setImage(attribute.getResourceId(0, 0));
    }

    public void setImage(int resource) {
        ((ImageView)findViewById(R.id.bg_image)).setImageResource(resource);
        ((ImageView)findViewById(R.id.bg_image)).setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    protected void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_home_buttons_item, this);
        }
    }

    /**
     * Zero hides the counter; any other value shows it with the plural when offers is not 1, e.g.
     * 1 gives "Found 1 Offer" and 3 gives "Found 3 Offers".
     */
    public void setOffersNumber(long offers) {
        TextView offersCounterTextView = (TextView)findViewById(R.id.offers_counter);
        if (offers == 0) {
            offersCounterTextView.setText("");
            offersCounterTextView.setVisibility(GONE);
        } else {
            Typeface mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirNextLTProBold.otf");
            String offersNumberText = "Found " + offers + " Offer" + (offers != 1 ? "s" : "");
            offersCounterTextView.setTypeface(mediumTypeface);
            offersCounterTextView.setText(offersNumberText);
            offersCounterTextView.setVisibility(VISIBLE);
        }
    }

    public void setText(String text) {
        ((TextView)findViewById(R.id.header_text)).setText(text);
    }
}
