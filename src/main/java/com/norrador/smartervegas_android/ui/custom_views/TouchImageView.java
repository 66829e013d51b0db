/*
 * Lets a picture be zoomed by pinching and dragged with one finger, all through one Matrix that is
 * set as the image matrix. setImageBitmap and onSizeChanged reset the matrix to the fitting scale.
 * The scale listener and onTouchEvent post scale steps or moves onto it. Each change then goes
 * through applyMatrix, which adds a correcting shift before setImageMatrix. zoom always equals the
 * matrix scale divided by fitScale, and applyMatrix relies on this to size the content.
 */
package com.norrador.smartervegas_android.ui.custom_views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture can be zoomed with two fingers (from fitting the view up to 4 times
 * that) and dragged with one. The picture is kept centred where it is smaller than the view.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final PointF lastTouch = new PointF();
    private float fitScale = 1f;
    private float zoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so zoom stays between 1 and MAX_ZOOM. At zoom 3, a pinch factor
                // of 2 becomes min(2, 4/3) ≈ 1.33, which lands exactly on 4.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // If the finger at index 0 lifts, pointer 1 is the one still down, so the drag carries
            // on from it instead of jumping.
            int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            lastTouch.set(event.getX(index), event.getY(index));
        } else if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
            matrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
            lastTouch.set(event.getX(), event.getY());
            applyMatrix();
        }
        // Returning true keeps the later MOVE and UP events of the gesture coming to this view.
        return true;
    }

    /**
     * Shows the whole picture, centred, at the largest scale that fits the view.
     */
    private void fitToView() {
        Drawable drawable = getDrawable();
        // Before layout the size is 0, so nothing is set yet; onSizeChanged calls this again once
        // the size is known.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
        fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        zoom = 1f;
        matrix.setScale(fitScale, fitScale);
        applyMatrix();
    }

    /**
     * Keeps the picture over the view: centred along an axis where it is smaller, otherwise with
     * no empty margin at either edge.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            float[] values = new float[9];
            matrix.getValues(values);
            // The content size comes from fitScale*zoom rather than the matrix values, since both
            // change together in fitToView and onScale.
            float width = drawable.getIntrinsicWidth() * fitScale * zoom;
            float height = drawable.getIntrinsicHeight() * fitScale * zoom;
            matrix.postTranslate(correction(values[Matrix.MTRANS_X], width, getWidth()),
                    correction(values[Matrix.MTRANS_Y], height, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float correction(float position, float content, float view) {
        // For example, a 1000 px view with 600 px content at position 0 returns 200, which centres
        // the picture. For larger content, the next checks close a gap at the start edge and then
        // at the end edge.
        if (content <= view) return (view - content) / 2 - position;
        if (position > 0) return -position;
        if (position + content < view) return view - content - position;
        return 0;
    }
}
