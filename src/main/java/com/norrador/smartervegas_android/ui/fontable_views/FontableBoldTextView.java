package com.norrador.smartervegas_android.ui.fontable_views;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.norrador.smartervegas_android.R;

/**
 * TextView in the app's bold font, Open Sans Bold.
 */
public class FontableBoldTextView extends TextView {

    public FontableBoldTextView(Context context) {
        super(context);
        // The font resource decides the weight; no textStyle is read here.
        setTypeface(ResourcesCompat.getFont(context, R.font.open_sans_bold));
    }
}
