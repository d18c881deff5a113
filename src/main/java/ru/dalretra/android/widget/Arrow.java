/*
 * Draws a stroked chevron pointing up inside the view's padded area, using a nested Drawable that
 * holds the Paint and orientation. Every constructor calls init, which builds the Drawable from
 * the orientation, stroke color and stroke width attributes when attrs are given, or from fixed
 * defaults when they are not. onLayout sets the Drawable's bounds to the content rectangle and
 * onDraw hands the canvas to it. When a color state list was supplied, drawableStateChanged
 * recolors the stroke for each new view state and redraws.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.View;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;

public class Arrow extends View {
	public static final int ORIENTATION_UP      = 0;
	public static final int ORIENTATION_LEFT    = 1;
	public static final int ORIENTATION_DOWN    = 2;
	public static final int ORIENTATION_RIGHT   = 3;

	private ColorStateList mColors;
	/**
	 * Created in init, so it is non-null before the first layout or draw.
	 */
	private Drawable mArrow;

	/**
	 * Strokes its lines from getBounds(), so setBounds must run before draw; Arrow does this in
	 * onLayout.
	 */
	public static class Drawable extends android.graphics.drawable.Drawable {
		private Paint mPaint;
		private int mOrientation;

		public Drawable(int orientation) {
			mOrientation = orientation;
			mPaint = new Paint();
			// STROKE style makes drawLine use the width given to setStrokeWidth.
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
		}

		public void setStrokeWidth(int width) {
			mPaint.setStrokeWidth(width);
		}

		public void setStrokeColor(int color) {
			mPaint.setColor(color);
		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}

		@Override
		public void draw(Canvas canvas) {
			// Only the upward arrow is drawn
			switch (mOrientation) {
				case ORIENTATION_UP:
					// Example: with bounds (0,0,20,10), the first line runs from (0,10) to the
					// apex (10,0) and the next from (20,10) to (10,0), giving a ^ shape; the apex
					// x uses integer division, so for bounds left 0 and right 21 it is 10.
					canvas.drawLine(getBounds().left, getBounds().bottom, (getBounds().left+getBounds().right)/2, getBounds().top, mPaint);
					canvas.drawLine(getBounds().right, getBounds().bottom, (getBounds().left+getBounds().right)/2, getBounds().top, mPaint);
					break;
			}
		}
	}

	public Arrow(Context context) {
		super(context);
		init(null, 0);
	}

	public Arrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public Arrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	protected void init(AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Arrow, 0, 0);
			// attribute indices: 0 - orientation, 1 - stroke color, 2 - stroke width
			mArrow = new Drawable(a.getInt(0, 0));
			// Index 2 is read as a pixel size; without it the width falls back to
			// ZenUtils.adjustSize(ZenUtils.applyDimension(1)).
			mArrow.setStrokeWidth(a.getDimensionPixelSize(2, ZenUtils.adjustSize(ZenUtils.applyDimension(1))));
			// Kept for drawableStateChanged; null means a fixed color and no per-state recoloring.
			mColors = a.getColorStateList(1);
			if (mColors != null)
				mArrow.setStrokeColor(mColors.getDefaultColor());
			else
				mArrow.setStrokeColor(ZenUtils.getColor(R.color.gray));
			// Recycled only after every attribute has been read.
			a.recycle();
		} else {
			// Without attrs the view is an upward gray arrow, and mColors stays null, so state
			// changes never recolor it.
			mArrow = new Drawable(ORIENTATION_UP);
			mArrow.setStrokeWidth(ZenUtils.adjustSize(ZenUtils.applyDimension(1)));
			mArrow.setStrokeColor(ZenUtils.getColor(R.color.gray));
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		if (mColors != null) {
			// Uses the color for the current state, or the default color when no state matches;
			// invalidate makes onDraw repaint with it.
			mArrow.setStrokeColor(mColors.getColorForState(getDrawableState(), mColors.getDefaultColor()));
			invalidate();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The bounds are in view-local coordinates, so right-left is the view width; example: a
		// 40x20 view with padding 4 on each side gets bounds (4,4,36,16).
		mArrow.setBounds(
				getPaddingLeft(),
				getPaddingTop(),
				right-left-getPaddingRight(),
				bottom-top-getPaddingBottom()
		);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mArrow.draw(canvas);
	}
}
