package com.norrador.smartervegas_android.ui.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Utils;

/**
 * A ImageView that crops an image into a circle, you can also add
 * a border around the circle, and a shadow beneath the image
 */
public class CircularImageView extends ImageView {

	private boolean shouldPerformCircle = true;
	/**
	 * When set, the view draws as a plain ImageView and ignores shouldPerformCircle.
	 */
	private boolean circularizationDisabled = false;
	private Paint paint;
	private Paint paintBorder;
	private Bitmap image;
	private int borderWidth;
	private int canvasSize;

	public CircularImageView(Context context)
	{
		this(context, null);
	}

	public CircularImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		paint = new Paint(); 
		paint.setAntiAlias(true);

		paintBorder = new Paint();
		paintBorder.setAntiAlias(true);

		// Border is on by default with a fixed width of 2 px; only its colour comes from the
		// attribute, defaulting to white.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, defStyle, 0);

		if (a.getBoolean(R.styleable.CircularImageView_border, true))
		{
			setBorderWidth(2);
			setBorderColor(a.getColor(R.styleable.CircularImageView_border_color, Color.WHITE));
		}

		if (a.getBoolean(R.styleable.CircularImageView_shadow, false))
			addShadow();

		a.recycle();
	}

	public void setShouldPerformCircle(boolean shouldPerform) {
		shouldPerformCircle = shouldPerform;
	}

	/**
	 * Sets the width of the circle's border
	 *
	 * @param borderWidth the width in pixels
	 */
	public void setBorderWidth(int borderWidth)
	{
		this.borderWidth = borderWidth;
		this.requestLayout();
		this.invalidate();
	}

	/**
	 * Sets the color of the circle's border 
	 *
	 * @param borderColor the color as an ARGB integer
	 */
	public void setBorderColor(int borderColor)
	{
		if (paintBorder != null)
			paintBorder.setColor(borderColor);

		invalidate();
	}

	/**
	 * Adds a shadow beneath the bitmap, for this to work, it the view must
	 * have a height and width set (does not inherit from parent).
	 */
	public void addShadow()
	{          
		// Shadow layers need software rendering, so the layer type is switched before the shadow
		// is set on the border paint.
		setLayerType(View.LAYER_TYPE_SOFTWARE, paintBorder);

		if (!isInEditMode())
			paintBorder.setShadowLayer(4f, 0.0f, 2f, 0x80000000);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (circularizationDisabled) {
			super.onDraw(canvas);
		} else {
			if (isInEditMode())
			{
				canvas.drawCircle(0, 0, canvas.getHeight(), paintBorder);
			}
			else
			{
				// Any failure, such as a drawable that is not a BitmapDrawable, falls back to the
				// normal ImageView drawing.
				try {
					BitmapDrawable drawable = (BitmapDrawable)getDrawable();
					if (drawable != null) {
						// A null drawable leaves the previous bitmap in place, so the last image
						// keeps being drawn as a circle.
						image = drawable.getBitmap();
					}

					if(shouldPerformCircle && image != null)
					{
						// Use the smaller of the canvas width and height
						canvasSize = canvas.getWidth();
						if(canvas.getHeight() < canvasSize)
						{
							canvasSize = canvas.getHeight();
						}

						Bitmap roundBitmap = Utils.BitmapUtils.getResizedBitmapNoRecycleToSqaure(image, canvasSize, canvasSize);
						BitmapShader ras = new BitmapShader(roundBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						paint.setShader(ras);

						// This drawn circle is the border
						int circleCenter = (canvasSize - (borderWidth * 2)) / 2;
						canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, ((canvasSize - (borderWidth * 2)) / 2) + borderWidth - 4.0f, paintBorder);

						// This drawn circle is the bitmap image
						canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, ((canvasSize - (borderWidth * 2)) / 2) - 4.0f, paint);
					}
					else{
						super.onDraw(canvas);
					}
				} catch (Exception e) {
					super.onDraw(canvas);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY ||
						specMode == MeasureSpec.AT_MOST) {
			// We were told how big to be
			result = specSize;
		} else {
			// With an unspecified spec the size falls back to the last drawn canvas size, which is
			// 0 before the first draw.
			result = canvasSize;
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY ||
						specMode == MeasureSpec.AT_MOST) {
			// We were told how big to be
			result = specSize;
		} else {
			result = canvasSize;
		}

		// Two extra pixels of height are always added on top of the measured size.
		result += 2;
		return result;
	}

	public boolean isCircularizationDisabled() {
		return circularizationDisabled;
	}

	public void setCircularizationDisabled(boolean circularizationDisabled) {
		this.circularizationDisabled = circularizationDisabled;
	}
}
