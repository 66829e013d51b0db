/*
 * Inflates one side-menu entry with a text label and a selected look, a different background plus
 * a visible indicator, that follows setSelected.
 */
package com.norrador.smartervegas_android.ui.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;

public class SideMenuItemView extends LinearLayout {

    Context context;

    private boolean selected;
    EditText inputEditText;

    public SideMenuItemView(Context context) {
        this(context, null);
    }

    public SideMenuItemView(Context context, AttributeSet attrs) {
        // Falls back to the SideMenuItemViewStyle theme attribute for default styling.
        this(context, attrs, R.attr.SideMenuItemViewStyle);
    }

    public SideMenuItemView(Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        TypedArray attribute = context.obtainStyledAttributes(attrs, R.styleable.SideMenuItemView, defStyle, 0);
        // Index 0 of the SideMenuItemView styleable holds the label text; the layout is inflated
        // first so the text view exists.
        setText(attribute.getString(0));
    }

    protected void init(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.view_side_menu_item, this);
        }
    }

    /**
     * Does not call the superclass, so selection is kept only in this field and shown through
     * loadState.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        loadState();
    }

    private void loadState() {
        if (selected) {
            findViewById(R.id.main_layout).setBackgroundResource(R.color.left_menu_background_selected);
            findViewById(R.id.selected_indicator).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.main_layout).setBackgroundResource(R.color.left_menu_background);
            // INVISIBLE keeps the indicator's space, so the row layout does not shift between
            // states.
            findViewById(R.id.selected_indicator).setVisibility(INVISIBLE);
        }
    }

    public void setText(String text) {
        ((TextView)findViewById(R.id.text)).setText(text);
    }

}
