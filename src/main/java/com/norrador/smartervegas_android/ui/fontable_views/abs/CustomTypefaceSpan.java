package com.norrador.smartervegas_android.ui.fontable_views.abs;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span that sets a given Typeface object (TypefaceSpan itself only takes a family name). Bold or
 * italic that the text already has but the typeface lacks is faked on the paint.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        // The family only goes to the superclass; measuring and drawing use this typeface, which
        // must not be null because apply reads its style.
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring and drawing are changed alike, otherwise text would be measured in one font
        // and drawn in another.
        apply(paint);
    }

    private void apply(Paint paint) {
        int oldStyle = paint.getTypeface() != null ? paint.getTypeface().getStyle() : 0;
        // Old style bold+italic (3) against a regular typeface (0) leaves 3 missing, so both are
        // faked.
        int missing = oldStyle & ~typeface.getStyle();
        if ((missing & Typeface.BOLD) != 0) paint.setFakeBoldText(true);
        if ((missing & Typeface.ITALIC) != 0) paint.setTextSkewX(-0.25f);
        paint.setTypeface(typeface);
    }
}
