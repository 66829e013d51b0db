/*
 * Builds Android Bitmaps for map markers: arrow-shaped text labels, round photo or text badges set
 * on top of a pin image, a dot for the current position, coin images chosen by a state string, and
 * two frame sequences for animations. Every method draws onto a fresh ARGB_8888 Bitmap through a
 * Canvas, and gets resources and colors from the context that SmarterVGApplication.getContext()
 * returns. getCategoryMarker and getContactMarker reuse the badge builders: a photo goes through
 * the private scale-and-mask path built on roundBitmap, and a missing photo falls back to the text
 * badge. The two frame lists are the only shared state. They are built once, kept in static fields
 * and handed back on later calls, and initializeAnimatedMarkerLists can fill both before they are
 * first needed.
 */
package com.norrador.smartervegas_android.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.ui.fontable_views.FontableTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static; the only state is the two frame caches declared further down.
 */
public class MarkerUtils {


    /**
     * Renders str as a label whose body is filled with color, an ARGB int passed straight to
     * Paint.setColor rather than a resource id. The label ends in a triangular tip on the left
     * when direction equals "left" and on the right for any other value; a null direction throws
     * NullPointerException at equals. It matches getLabelNameMarker step for step except for a
     * text size of 20 instead of 11 and an outline stroke of 6 instead of 1.
     */
    public static Bitmap getLargeLabelNameMarker(String str, String direction, int color) {
        // The view is created only to measure the text with its own font handling; it is never
        // attached to a layout, and its text size also feeds the Paint below.
        FontableTextView fontableTextView = new FontableTextView(SmarterVGApplication.getContext());
        fontableTextView.setText(str);
        fontableTextView.setFontNormal();
        fontableTextView.setTextSize(20);

        // A MeasureSpec of 0 means UNSPECIFIED with size 0, so the view reports the natural width
        // and height of the text without any parent limit, and long text is not wrapped; the
        // bitmap grows with it.
        fontableTextView.measure(0, 0);
        // Padding of getPixelsFromDP(8) in height and getPixelsFromDP(12) in width is added around
        // the measured text to form the label body.
        int bmpHeight = fontableTextView.getMeasuredHeight() + Utils.DpUtils.getPixelsFromDP(8);
        int bmpWidth = fontableTextView.getMeasuredWidth() + Utils.DpUtils.getPixelsFromDP(12);
        // rect1 is a new, empty Rect, so its left and top are 0 and every rect1 term in the path
        // adds nothing; the coordinates below are plain bitmap coordinates.
        Rect rect1 = new Rect();
        // The tip reaches bmpHypo, half the height, beyond the body, which gives a right-angled
        // point whose two edges run at 45 degrees. Example: a body of 120 by 40 gives bmpHypo 20
        // and a 140 by 40 bitmap.
        int bmpHypo = bmpHeight / 2;

        // The width covers body plus tip. A new ARGB_8888 bitmap starts fully transparent, so the
        // corners outside the path stay see-through on the map.
        Bitmap bitmap = Bitmap.createBitmap(bmpWidth + bmpHypo, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path path = new Path();

        // Label body with an arrow tip on the requested side
        if (direction.equals("left")) {
            // Left tip, for the 120 by 40 example: from (140,0) to (20,0), down to the point at
            // (0,20), on to (20,40), along to (140,40) and back up to (140,0).
            path.moveTo(bmpWidth + rect1.left + bmpHypo, rect1.top);
            path.lineTo(rect1.left + bmpHypo, rect1.top);
            path.lineTo(rect1.left, rect1.top + bmpHeight - bmpHypo);
            path.lineTo(rect1.left + 0 + bmpHypo, rect1.top + bmpHeight);
            path.lineTo(rect1.left + bmpWidth + bmpHypo, rect1.top + bmpHeight);
            path.lineTo(rect1.left + bmpWidth + bmpHypo, rect1.top);
            path.close();
        } else {
            // Right tip for the same example: (0,0) down to (0,40), across to (120,40), out to the
            // point at (140,20), back to (120,0) and home to (0,0). The point's height bmpHeight -
            // bmpHypo sits exactly halfway only for even heights; a height of 41 gives bmpHypo 20
            // and puts the point at 21.
            path.moveTo(rect1.left, rect1.top);
            path.lineTo(rect1.left, rect1.top + bmpHeight);
            path.lineTo(rect1.left + bmpWidth, rect1.top + bmpHeight);
            path.lineTo(rect1.left + bmpWidth + bmpHypo, rect1.top + bmpHeight - bmpHypo);
            path.lineTo(rect1.left + bmpWidth, rect1.top);
            path.lineTo(rect1.left, rect1.top);
            path.close();
        }

        // The fill Paint has no anti-aliasing; the anti-aliased outline drawn over it afterwards
        // covers the jagged fill edges.
        Paint paint1 = new Paint();
        paint1.setColor(color);
        canvas.drawPath(path, paint1);

        // A stroke is centered on the path, so along edges that lie on the bitmap border half its
        // width falls outside the bitmap and is clipped; with width 6 about 3 pixels show there,
        // in the darkText color.
        Paint outlinePaint = new Paint();
        outlinePaint.setColor(ContextCompat.getColor(SmarterVGApplication.getContext(), R.color.darkText));
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(6);
        outlinePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, outlinePaint);

        // The text Paint copies the view's text size, which TextView reports in pixels as Paint
        // expects, so the drawn glyphs use the size the bitmap was measured for.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontableTextView.getTextSize());
        // CENTER alignment makes the x passed to drawText the horizontal middle of the text
        // instead of its left edge.
        paint.setTextAlign(Paint.Align.CENTER);

        int x;
        int y;
        // x is moved from the bitmap middle toward the body by a quarter of the tip. Example with
        // a 140-wide bitmap and bmpHypo 20: a left tip gives (140 + 10) / 2 = 75 and a right tip
        // gives (140 - 10) / 2 = 65, while the body middles are 80 and 60.
        if (direction.equals("left")) {
            x = (canvas.getWidth() + bmpHypo / 2) / 2;
        } else {
            x = (canvas.getWidth() - bmpHypo / 2) / 2;
        }
        // drawText takes the baseline. ascent is negative and descent positive, so subtracting
        // their half-sum moves the baseline below the middle and centers the glyphs vertically.
        // Example: height 40, ascent -20 and descent 5 give 20 + 7.5 = 27.5, cut to 27 by the
        // cast.
        y = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        canvas.drawText(str, x, y, paint);

        return bitmap;
    }


    /**
     * Same construction as getLargeLabelNameMarker with text size 11 and a 1-pixel outline. Path,
     * tip geometry and text placement are computed identically, so a shape change in one method
     * has to be mirrored in the other to keep both label sizes alike.
     */
    public static Bitmap getLabelNameMarker(String str, String direction, int color) {
        FontableTextView fontableTextView = new FontableTextView(SmarterVGApplication.getContext());
        fontableTextView.setText(str);
        fontableTextView.setFontNormal();
        fontableTextView.setTextSize(11);

        // As in the large label, the UNSPECIFIED measurement never wraps the text, and the bitmap
        // width follows the text length.
        fontableTextView.measure(0, 0);
        int bmpHeight = fontableTextView.getMeasuredHeight() + Utils.DpUtils.getPixelsFromDP(8);
        int bmpWidth = fontableTextView.getMeasuredWidth() + Utils.DpUtils.getPixelsFromDP(12);
        Rect rect1 = new Rect();
        int bmpHypo = bmpHeight / 2;

        Bitmap bitmap = Bitmap.createBitmap(bmpWidth + bmpHypo, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path path = new Path();

        // Label body with an arrow tip on the requested side
        if (direction.equals("left")) {
            path.moveTo(bmpWidth + rect1.left + bmpHypo, rect1.top);
            path.lineTo(rect1.left + bmpHypo, rect1.top);
            path.lineTo(rect1.left, rect1.top + bmpHeight - bmpHypo);
            path.lineTo(rect1.left + 0 + bmpHypo, rect1.top + bmpHeight);
            path.lineTo(rect1.left + bmpWidth + bmpHypo, rect1.top + bmpHeight);
            path.lineTo(rect1.left + bmpWidth + bmpHypo, rect1.top);
            path.close();
        } else {
            path.moveTo(rect1.left, rect1.top);
            path.lineTo(rect1.left, rect1.top + bmpHeight);
            path.lineTo(rect1.left + bmpWidth, rect1.top + bmpHeight);
            path.lineTo(rect1.left + bmpWidth + bmpHypo, rect1.top + bmpHeight - bmpHypo);
            path.lineTo(rect1.left + bmpWidth, rect1.top);
            path.lineTo(rect1.left, rect1.top);
            path.close();
        }

        Paint paint1 = new Paint();
        paint1.setColor(color);
        canvas.drawPath(path, paint1);

        Paint outlinePaint = new Paint();
        outlinePaint.setColor(ContextCompat.getColor(SmarterVGApplication.getContext(), R.color.darkText));
        outlinePaint.setAntiAlias(true);
        // A 1-pixel stroke straddling the path leaves only about half a pixel visible along the
        // bitmap borders, softened by anti-aliasing.
        outlinePaint.setStrokeWidth(1);
        outlinePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, outlinePaint);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontableTextView.getTextSize());
        paint.setTextAlign(Paint.Align.CENTER);

        int x;
        int y;
        if (direction.equals("left")) {
            // The same quarter-tip shift as in the large label keeps the text over the body rather
            // than centered across the tip.
            x = (canvas.getWidth() + bmpHypo / 2) / 2;
        } else {
            x = (canvas.getWidth() - bmpHypo / 2) / 2;
        }
        // Integer height / 2 then the float half-sum of descent and ascent, cut back to int; the
        // same vertical centering as the large label.
        y = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        canvas.drawText(str, x, y, paint);

        return bitmap;
    }


    /**
     * Returns a new bitmap of the same size in which only a centered circle of the input remains
     * and everything else is transparent; the input is not drawn into. The radius is half the
     * shorter side, so a 100 by 80 input keeps a circle of radius 40 centered at (50,40).
     */
    private static Bitmap roundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int centerY = height / 2;
        int centerX = width / 2;
        int r = Math.min(centerY, centerX);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(output);
        // Clears the target to fully transparent; alpha 0 is what the SRC_IN step reads as outside
        // the circle.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setStyle(Paint.Style.FILL);
        // The paint's default color is opaque, so this circle marks exactly the destination pixels
        // that will keep the source.
        canvas.drawCircle(centerX, centerY, r, paint);
        // SRC_IN keeps source pixels only where the destination already has alpha, scaled by that
        // alpha, so the bitmap drawn next shows only inside the anti-aliased circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }


    /**
     * Builds a square whose side is radius, so the parameter is the full width and not half of it,
     * holding a disc in R.color.round_image_bg with the photo, scaled and cut round, centered on
     * it. circleWidth is how much smaller the photo is than the disc, so radius must exceed
     * circleWidth for the photo to get a positive size.
     */
    private static Bitmap getRoundUserMarker(Bitmap bitmap, int radius, int circleWidth) {
        if (bitmap == null) {
            // A null photo yields a blank 10 by 10 transparent bitmap instead of a badge. Within
            // this class both callers test for null first and send that case to the text badge.
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

        int circleColor = ContextCompat.getColor(SmarterVGApplication.getContext(), R.color.round_image_bg);
        int bitmapScaledSize = (radius - circleWidth);
        // Scaling to a square ignores the photo's aspect ratio, so a non-square photo is
        // stretched, with bilinear filtering because filter is true. Example: radius 110 and
        // circleWidth 11 give a 99 by 99 photo.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmapScaledSize, bitmapScaledSize, true);
        Bitmap roundBitmap = roundBitmap(scaledBitmap);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(circleColor);
        p.setStyle(Paint.Style.FILL);

        Bitmap result = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // radius / 2 is integer division before the float conversion, so an odd radius such as 111
        // puts the center at 55.0 rather than 55.5.
        float center = radius / 2;
        // The disc fills the whole square; in the 110 example it has radius 55, which leaves a
        // colored ring about 5.5 pixels wide around the 99-pixel photo.
        canvas.drawCircle(center, center, center, p);

        if (roundBitmap != null) {
            // The photo's top-left corner sits half its size before the center: 55 - 49 = 6 for
            // the 99-pixel photo, since 99 / 2 is 49 in integer division.
            canvas.drawBitmap(roundBitmap, center - roundBitmap.getWidth()/2, center - roundBitmap.getHeight()/2, p);
        }

        return result;
    }


    /**
     * Text badge with the default background color R.color.round_image_bg; radius and circleWidth
     * mean the same as in the four-argument form.
     */
    public static Bitmap getRoundUserMarker(String userName, int radius, int circleWidth) {
        return getRoundUserMarker(userName, radius, circleWidth, R.color.round_image_bg);
    }

    /**
     * Draws a square of side radius holding two concentric discs with the user name across their
     * middle. The full-size outer disc takes the color of circleColorId, a resource id resolved
     * here, and the inner disc of diameter radius - circleWidth takes R.color.lightGray. The name
     * is shortened and the font size lowered until the text fits inside.
     */
    public static Bitmap getRoundUserMarker(String userName, int radius, int circleWidth, int circleColorId) {
        // circleStrokeColor goes to Paint p, which fills the inner disc, and circleColor goes to
        // strokePaint, which fills the outer disc; both Paints use FILL, so no stroke is drawn.
        int circleStrokeColor = ContextCompat.getColor(SmarterVGApplication.getContext(), R.color.lightGray);
        int circleColor = ContextCompat.getColor(SmarterVGApplication.getContext(), circleColorId);

        int bitmapScaledSize = radius - circleWidth;

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(circleStrokeColor);
        p.setStyle(Paint.Style.FILL);

        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(circleColor);
        strokePaint.setStyle(Paint.Style.FILL);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        // This size is replaced inside the loop below before any text is measured or drawn; the
        // color, alignment and typeface set around it are what carry through.
        textPaint.setTextSize(Utils.DpUtils.getPixelsFromDP(12));
        textPaint.setColor(ContextCompat.getColor(SmarterVGApplication.getContext(), R.color.white));
        textPaint.setTextAlign(Paint.Align.CENTER);

        Typeface bondiFont = Typeface.DEFAULT;
        // Typeface.create with BOLD derives the bold style of the default family.
        textPaint.setTypeface(Typeface.create(bondiFont, Typeface.BOLD));

        // Names longer than seven characters keep their first seven and gain "...", so
        // "Restaurants" becomes "Restaur...", ten characters; names of seven or fewer are drawn
        // whole.
        if(userName.length() > 7) {
            userName = userName.substring(0, 7) + "...";
        }

        // Shrink the text until it fits inside the circle
        int fontSize = 13;
        boolean isFontSet = false;
        // fontSize is decremented before each use, so the first size tried is getPixelsFromDP(12),
        // then 11, 10 and so on. The loop ends at the first size whose text bounds are narrower
        // than radius - 2 * circleWidth; for radius 110 and circleWidth 11 the text has to be
        // under 88 pixels wide.
        while (isFontSet == false) {
            textPaint.setTextSize(Utils.DpUtils.getPixelsFromDP(--fontSize));
            Rect fontRect = new Rect();
            textPaint.getTextBounds(userName, 0, userName.length(), fontRect);
            // The comparison is strict, so text exactly as wide as the limit drops one more size.
            // The limit is smaller than the inner disc's diameter radius - circleWidth, leaving
            // circleWidth / 2 on each side: 5.5 pixels in the 110 example.
            if ((fontRect.width()) < (radius - (circleWidth * 2))) {
                isFontSet = true;
            }
        }

        Rect txtRect = new Rect();
        // Bounds of a lowercase "a" at the chosen size give a height without ascenders or
        // descenders, which is used to center lowercase letters on the disc's middle.
        textPaint.getTextBounds("a", 0, 1, txtRect);

        Bitmap result = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // Integer division again: an odd radius puts the center half a pixel up and left of the
        // true middle.
        float center = radius / 2;
        canvas.drawCircle(center, center, center, strokePaint);
        // The inner radius bitmapScaledSize / 2 is integer division; 99 gives 49, leaving an outer
        // ring of 55 - 49 = 6 pixels in circleColor.
        canvas.drawCircle(center, center, (bitmapScaledSize / 2), p);

        if (userName != null) {
            // The y is the baseline; adding half the height of "a" lowers it so the small letters
            // straddle center, while CENTER alignment centers the text across.
            canvas.drawText(userName, center, center + (txtRect.height() / 2), textPaint);
        }

        // Logs the side length under the tag MARKER on every call.
        Log.d("MARKER", "Circle Radius : " + radius);
        return result;
    }


    /**
     * Places a round badge on top of the pin6 drawable: the category image cut into a circle when
     * one is given, otherwise the category name as a text badge. The result has exactly the pin's
     * size, so if the pin is narrower than the badge its sides are clipped.
     */
    public static Bitmap getCategoryMarker(Bitmap categoryMarkerBitmap, String categoryName) {
        // The pin is decoded on every call, and all badge sizes below are derived from its decoded
        // pixel size.
        Bitmap pinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.pin6);

        int pinIconWidth = pinBitmap.getWidth();
        int pinIconHeight = pinBitmap.getHeight();

        // The badge side is the pin height times 0.733333, rounded to nearest by adding 0.5 before
        // the int cast. Example: a 150-pixel pin gives 109.99995 + 0.5, cut to 110, and a top
        // margin of 110 / 10 = 11.
        int userImageWidth = (int) (pinIconHeight * 0.733333 + 0.5);
        int userImageMarginTop = userImageWidth / 10;
        Bitmap circleBitmap;
        if(categoryMarkerBitmap!=null) {
            // The top margin also serves as circleWidth, so in the 110 example the photo becomes
            // 99 pixels and a text badge's text limit 88.
            circleBitmap = getRoundUserMarker(categoryMarkerBitmap, userImageWidth, userImageMarginTop);
        } else {
            circleBitmap = getRoundUserMarker(categoryName, userImageWidth, userImageMarginTop);
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

        Bitmap result = Bitmap.createBitmap(pinIconWidth, pinIconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int centerX = pinIconWidth / 2;
        // The pin is drawn first so the badge lands on top of it.
        canvas.drawBitmap(pinBitmap, 0, 0, p);
        // The badge is centered across the pin and sits userImageMarginTop below its top edge; for
        // a pin 120 wide, x = 60 - 55 = 5 and y = 11.
        canvas.drawBitmap(circleBitmap, (centerX - userImageWidth / 2), userImageMarginTop, p);


        return result;
    }


    /**
     * Same pin and badge layout as getCategoryMarker, using the profile photo when present and the
     * user name otherwise; the text badge cuts names longer than seven characters and appends
     * "...".
     */
    public static Bitmap getContactMarker(Bitmap profilePhotoBitmap, String userName) {
        Bitmap pinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.pin6);

        int pinIconWidth = pinBitmap.getWidth();
        int pinIconHeight = pinBitmap.getHeight();

        int userImageWidth = (int) (pinIconHeight * 0.733333 + 0.5);
        int userImageMarginTop = userImageWidth / 10;
        Bitmap circleBitmap;
        if(profilePhotoBitmap!=null) {
            circleBitmap = getRoundUserMarker(profilePhotoBitmap, userImageWidth, userImageMarginTop);
        } else {
            circleBitmap = getRoundUserMarker(userName, userImageWidth, userImageMarginTop);
        }

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

        Bitmap result = Bitmap.createBitmap(pinIconWidth, pinIconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int centerX = pinIconWidth / 2;
        canvas.drawBitmap(pinBitmap, 0, 0, p);
        canvas.drawBitmap(circleBitmap, (centerX - userImageWidth / 2), userImageMarginTop, p);


        return result;
    }


    public static Bitmap getMyMarker() {
        // circleWidth is the diameter of the white disc, shadowWidth the blur radius of its
        // shadow, and circleStrokeWidth the total amount by which the inner disc's diameter is
        // smaller.
        int circleWidth = Utils.DpUtils.getPixelsFromDP(24);
        int shadowWidth = Utils.DpUtils.getPixelsFromDP(6);
        int circleStrokeWidth = Utils.DpUtils.getPixelsFromDP(8);

        Paint circleInnerPaint = new Paint();
        circleInnerPaint.setAntiAlias(true);
        circleInnerPaint.setColor(ContextCompat.getColor(SmarterVGApplication.getContext(), R.color.marker_me));
        circleInnerPaint.setStyle(Paint.Style.FILL);

        Paint circleOuterPaint = new Paint();
        circleOuterPaint.setAntiAlias(true);
        circleOuterPaint.setColor(ContextCompat.getColor(SmarterVGApplication.getContext(), R.color.white));
        circleOuterPaint.setStyle(Paint.Style.FILL);
        // With zero offsets the shadow spreads evenly around the white disc. A Canvas backed by a
        // Bitmap draws in software, where shadow layers on shapes are rendered.
        circleOuterPaint.setShadowLayer(shadowWidth, 0.0f, 0.0f, ContextCompat.getColor(SmarterVGApplication.getContext(), R.color.black_20_alpha));

        // The bitmap side adds three shadow widths to the diameter, so 1.5 shadow widths of room
        // lie on each side for the blur. Example: if getPixelsFromDP returns 48, 12 and 16, the
        // side is 48 + 36 = 84, the center 42 and the outer radius 24, which leaves 18 pixels to
        // each edge.
        int bitmapWidth = circleWidth + (shadowWidth * 3);
        Bitmap result = Bitmap.createBitmap(bitmapWidth, bitmapWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int center = bitmapWidth / 2;
        canvas.drawCircle(center, center, (circleWidth / 2), circleOuterPaint);
        // The inner radius is (48 - 16) / 2 = 16 in that example, leaving a white ring 8 pixels
        // wide around the marker_me disc; the inner Paint has no shadow layer, so only the outer
        // disc casts one.
        canvas.drawCircle(center, center, ((circleWidth - circleStrokeWidth) / 2), circleInnerPaint);

        return result;
    }

    /**
     * Maps a state string to one of the coin drawables and returns it scaled to a
     * getPixelsFromDP(35) square. Matching is exact and case-sensitive. AVAILABLE, NONE,
     * PROCESSING and any unrecognised string all give coin2, and a null markerState throws
     * NullPointerException, as every switch on a null String does.
     */
    public static Bitmap getCoinMarker(String markerState) {
        int coinImage;
        switch (markerState) {
            case "COIN_MARKER_STATE_AVAILABLE":
                coinImage = R.drawable.coin2;
                break;

            case "COIN_MARKER_STATE_PICKED_UP":
                coinImage = R.drawable.coin2_green;
                break;

            case "COIN_MARKER_STATE_PICKED_UP_WITH_PRIZE":
                coinImage = R.drawable.coin2_green_crown;
                break;

            case "COIN_MARKER_STATE_PICKED_UP_BY_OTHER":
                coinImage = R.drawable.coin2_black;
                break;

            case "COIN_MARKER_STATE_PICKED_UP_BY_OTHER_WITH_PRIZE":
                coinImage = R.drawable.coin2_black_crown;
                break;

            case "COIN_MARKER_STATE_SELECTED":
                coinImage = R.drawable.coin2_selected;
                break;

            case "COIN_MARKER_STATE_NONE":
                coinImage = R.drawable.coin2;
                break;

            case "COIN_MARKER_STATE_PROCESSING":
                coinImage = R.drawable.coin2;
                break;

            default:
                coinImage = R.drawable.coin2;
                break;
        }

        // The drawable is decoded on every call and then scaled with filtering to a square, so a
        // non-square source image is stretched to fit.
        Bitmap coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), coinImage);
        int newWidth = Utils.DpUtils.getPixelsFromDP(35);
        int newHeight = Utils.DpUtils.getPixelsFromDP(35);

        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        return coinBitmap;
    }



    /**
     * Frame caches, null until first built; once set they are returned as is, and nothing in this
     * class rebuilds or clears them.
     */
    private static List<Bitmap> animatedMarkerBitmapsCloudPoof = null;
    private static List<Bitmap> animatedMarkerBitmapsCometCircle = null;



    /**
     * Fills both frame caches ahead of use, so the decoding cost is not paid when an animation
     * first starts; once both are set, a repeat call changes nothing.
     */
    public static void initializeAnimatedMarkerLists() {
        if(animatedMarkerBitmapsCloudPoof==null) {
            animatedMarkerBitmapsCloudPoof = getAnimatedMarkerBitmapsCloudPoof();
        }

        if(animatedMarkerBitmapsCometCircle==null) {
            animatedMarkerBitmapsCometCircle = getAnimatedMarkerBitmapsCometCircle();
        }
    }


    /**
     * Returns the 28 cloud-poof frames, cloud_poof_anim1_0 through cloud_poof_anim1_27 in that
     * order, each scaled to a getPixelsFromDP(45) square. The first call decodes and caches them;
     * later calls return the same list object, so a caller that changes the list changes it for
     * every other caller.
     */
    public static List<Bitmap> getAnimatedMarkerBitmapsCloudPoof() {
        if (animatedMarkerBitmapsCloudPoof != null){
            return animatedMarkerBitmapsCloudPoof;
        }

        int newWidth = Utils.DpUtils.getPixelsFromDP(45);
        int newHeight = Utils.DpUtils.getPixelsFromDP(45);

        List<Bitmap> list = new ArrayList<>();
        Bitmap coinBitmap;
        // Each frame follows the same decode, scale, add steps, so a frame's list index equals the
        // number in its drawable name, and adding a frame takes one more such block.
        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_0);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_1);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_2);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_3);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_4);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_5);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_6);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_7);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_8);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_9);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_10);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_11);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        // Frames continue in name order; only the scaled copies stay in the list, and each decoded
        // full-size bitmap is no longer referenced once the next frame replaces coinBitmap.
        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_12);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_13);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_14);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_15);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_16);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_17);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_18);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_19);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_20);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_21);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_22);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_23);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_24);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_25);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_26);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        // Last frame, index 27, which brings the list to 28 bitmaps.
        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.cloud_poof_anim1_27);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        // The field is assigned only after every frame has loaded, so an exception part way
        // through leaves the cache null and the next call starts again from frame 0.
        animatedMarkerBitmapsCloudPoof = new ArrayList<>(list);
        return animatedMarkerBitmapsCloudPoof;
    }


    /**
     * Returns the 62 comet-circle frames, comet_circle_anim1_0 through comet_circle_anim1_61 in
     * that order, each scaled to a getPixelsFromDP(55) square, built once and cached the same way
     * as the cloud-poof frames.
     */
    public static List<Bitmap> getAnimatedMarkerBitmapsCometCircle() {
        if (animatedMarkerBitmapsCometCircle != null){
            return animatedMarkerBitmapsCometCircle;
        }

        int newWidth = Utils.DpUtils.getPixelsFromDP(55);
        int newHeight = Utils.DpUtils.getPixelsFromDP(55);

        List<Bitmap> list = new ArrayList<>();
        Bitmap coinBitmap;


        // First frame, index 0; as with the cloud frames, list position follows the number in the
        // drawable name.
        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_0);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_1);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_2);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_3);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_4);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_5);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_6);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_7);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_8);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_9);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_10);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_11);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_12);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_13);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_14);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_15);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_16);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_17);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_18);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_19);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_20);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_21);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_22);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_23);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_24);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_25);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_26);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_27);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_28);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_29);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_30);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_31);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_32);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_33);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_34);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        // The middle frames repeat the same decode, scale and add steps; keeping them in numeric
        // order is what keeps the animation's frame order.
        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_35);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_36);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_37);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_38);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_39);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_40);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_41);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_42);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_43);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_44);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_45);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_46);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_47);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_48);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_49);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_50);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_51);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_52);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_53);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_54);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_55);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_56);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_57);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_58);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_59);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_60);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        // Last frame, index 61, which brings the list to 62 bitmaps.
        coinBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), R.drawable.comet_circle_anim1_61);
        coinBitmap = Bitmap.createScaledBitmap(coinBitmap, newWidth, newHeight, true);
        list.add(coinBitmap);

        // Assigned only after all 62 frames have loaded, so a failure part way leaves the cache
        // null and a later call retries from the first frame.
        animatedMarkerBitmapsCometCircle = new ArrayList<>(list);
        return animatedMarkerBitmapsCometCircle;
    }
}
