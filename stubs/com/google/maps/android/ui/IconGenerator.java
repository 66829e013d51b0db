// Stand-in for com.google.maps.android.ui.IconGenerator (com.google.maps.android:android-maps-utils):
// the library is built on the Google Maps SDK, which is itself a stand-in here. It draws its own icon:
// the text (in the given text appearance and padding, turned by the content rotation) on a rounded
// bubble with a pointer at the bottom centre, the whole turned by the rotation; rotations are whole
// quarter turns, and the anchor is the pointer's tip.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

public class IconGenerator {
    public static final int STYLE_WHITE = 2;
    private static final int STYLE_DEFAULT = 1;

    private final Context context;
    private final TextView text;
    private int style = STYLE_DEFAULT;
    private int rotation;
    private int contentRotation;

    public IconGenerator(Context context) {
        this.context = context;
        text = new TextView(context);
        text.setLayoutParams(new android.view.ViewGroup.LayoutParams(-2, -2));   // a second setText relayouts
    }

    public void setTextAppearance(int resid) {
        text.setTextAppearance(context, resid);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        text.setPadding(left, top, right, bottom);
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setRotation(int degrees) {
        rotation = quarterTurns(degrees);
    }

    public void setContentRotation(int degrees) {
        contentRotation = quarterTurns(degrees);
    }

    public float getAnchorU() {
        return rotation == 1 ? 0f : rotation == 3 ? 1f : 0.5f;
    }

    public float getAnchorV() {
        return rotation == 0 ? 1f : rotation == 2 ? 0f : 0.5f;
    }

    public Bitmap makeIcon(CharSequence label) {
        text.setText(label);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        text.measure(unspecified, unspecified);
        int textWidth = Math.max(1, text.getMeasuredWidth()), textHeight = Math.max(1, text.getMeasuredHeight());
        text.layout(0, 0, textWidth, textHeight);

        float density = context.getResources().getDisplayMetrics().density;
        int pointer = Math.max(1, Math.round(6 * density));
        boolean sidewaysText = contentRotation % 2 == 1;
        int bubbleWidth = sidewaysText ? textHeight : textWidth, bubbleHeight = sidewaysText ? textWidth : textHeight;
        int width = bubbleWidth, height = bubbleHeight + pointer;

        boolean sideways = rotation % 2 == 1;
        Bitmap icon = Bitmap.createBitmap(sideways ? height : width, sideways ? width : height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.translate(rotation == 1 ? height : rotation == 2 ? width : 0, rotation == 2 ? height : rotation == 3 ? width : 0);
        canvas.rotate(90 * rotation);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(style == STYLE_WHITE ? Color.WHITE : 0xFFE0E0E0);
        canvas.drawRoundRect(new RectF(0, 0, bubbleWidth, bubbleHeight), 3 * density, 3 * density, paint);
        Path tip = new Path();
        tip.moveTo(bubbleWidth / 2f - pointer, bubbleHeight);
        tip.lineTo(bubbleWidth / 2f + pointer, bubbleHeight);
        tip.lineTo(bubbleWidth / 2f, height);
        tip.close();
        canvas.drawPath(tip, paint);

        canvas.translate(bubbleWidth / 2f, bubbleHeight / 2f);
        canvas.rotate(90 * contentRotation);
        canvas.translate(-textWidth / 2f, -textHeight / 2f);
        text.draw(canvas);
        return icon;
    }

    private static int quarterTurns(int degrees) {
        return (degrees % 360 + 360) % 360 / 90;
    }
}
