package com.norrador.smartervegas_android.ui.fontable_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.norrador.smartervegas_android.R;

/**
 * TextView in the app's font, Open Sans: regular, or bold when the layout asks for
 * android:textStyle="bold". setFontNormal / setFontBold switch between the two.
 */
public class FontableTextView extends TextView {

    public FontableTextView(Context context) {
        super(context);
        setFontNormal();
    }

    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TextView constructor has already applied the layout's textStyle, so the bold flag of
        // the resulting typeface picks which font to load.
        if (getTypeface() != null && getTypeface().isBold()) {
            setFontBold();
        } else {
            setFontNormal();
        }
    }

    public void setFontNormal() {
        setFont(R.font.open_sans);
    }

    public void setFontBold() {
        setFont(R.font.open_sans_bold);
    }

    private void setFont(int fontId) {
        Typeface typeface = ResourcesCompat.getFont(getContext(), fontId);
        // NORMAL keeps the loaded face as it is, so the bold font gets no fake bold or skew on
        // top.
        setTypeface(typeface, Typeface.NORMAL);
    }
}
