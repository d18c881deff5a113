/*
 * Draws a circular outline with a filled pie wedge that starts at the top and sweeps clockwise in
 * proportion to a 0 to 100 fill percent. The percent comes from the layout attributes at
 * construction or from setFillPercent, which also triggers a redraw. onMeasure works out a size
 * from the measure specs and stores the center, the diameter and the arc bounds. onDraw then uses
 * those stored values, so it depends on a measure pass having run first.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import ru.dalretra.android.R;

public class SingleCircleChart extends View {
    /**
     * Used only when both measure specs are UNSPECIFIED; it is a raw pixel count with no density
     * scaling.
     */
    private static final int MIN_SIZE = 20;
    /**
     * Pixel width for both paints; onMeasure subtracts it on both sides of the diameter so the
     * stroked outline fits inside the measured box.
     */
    private final int STROKE_WIDTH = 2;

    private int mXCenter;
    private int mYCenter;
    private Paint mCirclePaint;
    private Paint mArcPaint;
    private int mDiameter;
    private RectF mArcBounds = new RectF();
    /**
     * Can hold any int until onDraw clamps it to 0..100 and writes the clamped value back.
     */
    private int mFillPercent = 0;

    public SingleCircleChart(Context context) {
        super(context);
        init(context, null);
    }

    public SingleCircleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SingleCircleChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SingleCircleChart, 0, 0);
            try {
                // Reads index 0 of the SingleCircleChart styleable; the default 0 draws the empty
                // gray circle.
                mFillPercent = a.getInt(0, 0);
            } finally {
                a.recycle();
            }
        }

        // Both paints start red; onDraw later recolors mCirclePaint for the empty state, while
        // mArcPaint keeps red and fills the wedge.
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(ContextCompat.getColor(getContext(), R.color.red));
        mCirclePaint.setStrokeWidth(STROKE_WIDTH);
        mCirclePaint.setStyle(Paint.Style.STROKE);

        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setColor(ContextCompat.getColor(getContext(), R.color.red));
        mArcPaint.setStrokeWidth(STROKE_WIDTH);
        mArcPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidth;
        int mHeight;

        // Get height and width depending on the paddings
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Padding is removed here so that every branch below works on content size;
        // setMeasuredDimension adds it back.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - this.getPaddingRight() - this.getPaddingLeft();

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - this.getPaddingTop() - this.getPaddingBottom();

        // Determine mWidth (from the passed MeasureSpec)
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;

            if (heightMode == MeasureSpec.EXACTLY) {
                mHeight = heightSize;
            } else if (heightMode == MeasureSpec.AT_MOST) {
                // Exact width with a bounded height takes the smaller of the two for the height,
                // e.g. width 200 with a limit of 150 gives 200 by 150.
                mHeight = Math.min(widthSize, heightSize);
            } else {
                mHeight = widthSize;
            }
        } else if (widthMode == MeasureSpec.AT_MOST) {
            if (heightMode == MeasureSpec.EXACTLY) {
                mHeight = heightSize;
                // The height is fixed, so the width is capped at that height to stay close to
                // square when space allows.
                mWidth = Math.min(widthSize, mHeight);
            } else if (heightMode == MeasureSpec.AT_MOST) {
                mHeight = Math.min(widthSize, heightSize);
                mWidth = mHeight;
            } else {
                mHeight = widthSize;
                mWidth = widthSize;
            }
        } else {
            if (heightMode == MeasureSpec.EXACTLY) {
                mHeight = heightSize;
                mWidth = heightSize;
            } else if (heightMode == MeasureSpec.AT_MOST) {
                // With an unspecified width and a bounded height, the full height limit is used
                // for both sides.
                mHeight = heightSize;
                mWidth = heightSize;
            } else {
                mHeight = MIN_SIZE;
                mWidth = mHeight;
            }
        }

        // The circle fits the shorter side; e.g. 100 by 80 content with stroke 2 gives a diameter
        // of 80 - 4 = 76.
        mDiameter = Math.min(mWidth, mHeight) - STROKE_WIDTH * 2;
        // Center of the content box in view coordinates, e.g. paddingLeft 10 and width 100 give x
        // 60.
        mXCenter = this.getPaddingLeft() + mWidth / 2;
        mYCenter = this.getPaddingTop() + mHeight / 2;
        // Integer halves make a square of side mDiameter around the center when the diameter is
        // even (one pixel less when it is odd), which drawArc uses as the oval for the wedge.
        mArcBounds.set(
                mXCenter - mDiameter / 2,
                mYCenter - mDiameter / 2,
                mXCenter + mDiameter / 2,
                mYCenter + mDiameter / 2);

        // Reports the sizes computed above with the padding added back.
        setMeasuredDimension(mWidth + this.getPaddingLeft() + this.getPaddingRight(),
                mHeight + this.getPaddingTop() + this.getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clamping here, rather than in the setter, also covers values from attributes and the
        // setter.
        if (mFillPercent < 0) {
            mFillPercent = 0;
        }
        if (mFillPercent > 100) {
            mFillPercent = 100;
        }
        // Zero draws only a gray outline and skips the wedge.
        if (mFillPercent == 0) {
            mCirclePaint.setColor(ContextCompat.getColor(getContext(), R.color.gray_92));
            canvas.drawCircle(mXCenter, mYCenter, mDiameter / 2, mCirclePaint);
        } else {
            mCirclePaint.setColor(ContextCompat.getColor(getContext(), R.color.red));
            canvas.drawCircle(mXCenter, mYCenter, mDiameter / 2, mCirclePaint);

            // Integer math truncates, e.g. 25 gives 90 degrees and 33 gives 11880 / 100 = 118.
            int angle = 360 * mFillPercent / 100;
            // A start of -90 puts the wedge's edge at 12 o'clock, the positive sweep runs
            // clockwise, and useCenter true closes it to the center as a pie slice.
            canvas.drawArc(mArcBounds, -90, angle, true, mArcPaint);
        }
    }

    /**
     * The value is stored unclamped; onDraw clamps it during the redraw that invalidate schedules.
     */
    public void setFillPercent(int fillPercent) {
        this.mFillPercent = fillPercent;
        invalidate();
    }

}
