/*
 * Draws a single ring segment through PieChart.drawItem. Its outer and inner radii are either
 * fractions of the view's radius or fixed pixels, and the inner one can instead be a thickness
 * taken from the outer. setItem copies a PieChart.Item and clears the cache only when something
 * differs, while measure and layout set mRadius and mCenter and clear it when they change. onDraw
 * redraws only when drawCache returns false, lets a delegate paint into the hole, then caches the
 * result.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

public class PieView extends CachedView {
    /**
     * Half the smaller measured side in pixels; non-fixed radii are scaled by it.
     */
    private float mRadius;
    /**
     * A fraction of mRadius by default, or pixels when mOuterRadiusFixed is set.
     */
    private float mOuterRadius = 1.0f;
    /**
     * Follows the same units rule through mInnerRadiusFixed; with mInnerRadiusDelta it is a
     * thickness rather than a radius.
     */
    private float mInnerRadius = 0.75f;
    private boolean mOuterRadiusFixed;
    private boolean mInnerRadiusFixed;
    private boolean mInnerRadiusDelta;
    /**
     * Radians clockwise from 12 o'clock, as in PieChart.drawItem.
     */
    private double mStartAngle;
    private double mEndAngle;
    private int mColor;
    private PointF mCenter = new PointF();
    private RectF mRect = new RectF();
    private Path mPath = new Path();
    private Paint mPaint;
    private PieViewDrawDelegate mDelegate;

    public PieView(Context context) {
        super(context);
    }

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);
        // A fill-only paint; drawItem resets its flags, style and color on every draw anyway.
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setDrawDelegate(PieViewDrawDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * This setter and the other plain setters only store the value, without clearing the cache or
     * invalidating, so the change shows only when onDraw next finds no cache.
     */
    public void setStartAngle(double startAngle) {
        mStartAngle = startAngle;
    }

    public void setEndAngle(double endAngle) {
        mEndAngle = endAngle;
    }

    public void setOuterRadius(float outerRadius, boolean fixed) {
        mOuterRadius = outerRadius;
        mOuterRadiusFixed = fixed;
    }

    /**
     * delta means the value is a thickness subtracted from the outer radius.
     */
    public void setInnerRadius(float innerRadius, boolean fixed, boolean delta) {
        mInnerRadius = innerRadius;
        mInnerRadiusFixed = fixed;
        mInnerRadiusDelta = delta;
    }

    public void setItem(PieChart.Item item) {
        setItem(item, false, false, false);
    }

    /**
     * The fixed and delta flags are replaced by the arguments, so the one-argument form switches
     * back to fractions of mRadius. The item's id and children are ignored. The cache is cleared
     * and a redraw requested only if some field differs, so setting an equal item does nothing.
     */
    public void setItem(PieChart.Item item, boolean innerRadiusFixed, boolean innerRadiusDelta, boolean outerRadiusFixed) {
        boolean changed = false;
        if (mInnerRadius != item.innerRadius) {
            mInnerRadius = item.innerRadius;
            changed = true;
        }
        if (mOuterRadius != item.outerRadius) {
            mOuterRadius = item.outerRadius;
            changed = true;
        }
        if (mStartAngle != item.startAngle) {
            mStartAngle = item.startAngle;
            changed = true;
        }
        if (mEndAngle != item.endAngle) {
            mEndAngle = item.endAngle;
            changed = true;
        }
        if (mColor != item.color) {
            mColor = item.color;
            changed = true;
        }
        if (mInnerRadiusDelta != innerRadiusDelta) {
            mInnerRadiusDelta = innerRadiusDelta;
            changed = true;
        }
        if (mInnerRadiusFixed != innerRadiusFixed) {
            mInnerRadiusFixed = innerRadiusFixed;
            changed = true;
        }
        if (mOuterRadiusFixed != outerRadiusFixed) {
            mOuterRadiusFixed = outerRadiusFixed;
            changed = true;
        }
        if (changed) {
            clearCache();
            invalidate();
        }
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Same sizing rules as PieChart.onMeasure: square where the specs allow, and
        // PieChart.MIN_SIZE pixels when both specs are UNSPECIFIED.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int width;
        int height;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
            if (heightMode == MeasureSpec.EXACTLY) {
                height = heightSize;
            } else if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(widthSize, heightSize);
            } else {
                height = widthSize;
            }
        } else if (widthMode == MeasureSpec.AT_MOST) {
            if (heightMode == MeasureSpec.EXACTLY) {
                height = heightSize;
                width = Math.min(widthSize, heightSize);
            } else if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(widthSize, heightSize);
                width = height;
            } else {
                height = widthSize;
                width = widthSize;
            }
        } else {
            if (heightMode == MeasureSpec.EXACTLY) {
                height = heightSize;
                width = heightSize;
            } else if (heightMode == MeasureSpec.AT_MOST) {
                height = heightSize;
                width = heightSize;
            } else {
                height = PieChart.MIN_SIZE;
                width = height;
            }
        }

        final float radius = Math.min(height, width) / 2.0f;
        if (mRadius != radius) {
            mRadius = radius;
            clearCache();
        }
        setMeasuredDimension(getPaddingLeft() + width + getPaddingRight(), getPaddingTop() + height + getPaddingBottom());
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The center is view-local, half of the view's own size.
        final float x = Math.abs(left - right) / 2.0f;
        final float y = Math.abs(top - bottom) / 2.0f;
        if (mCenter.x != x || mCenter.y != y) {
            mCenter.x = x;
            mCenter.y = y;
            clearCache();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawCache(canvas)) {
            float outerRadius;
            // E.g. a fixed outer radius of 80 px with a fixed delta inner of 10 gives an
            // innerRadius of 70, while a non-fixed outer of 0.9 at an mRadius of 100 gives 90 px.
            if (mOuterRadiusFixed) {
                outerRadius = mOuterRadius;
            } else {
                outerRadius = mOuterRadius * mRadius;
            }
            float innerRadius;
            if (mInnerRadiusFixed) {
                if (mInnerRadiusDelta) {
                    innerRadius = outerRadius - mInnerRadius;
                } else {
                    innerRadius = mInnerRadius;
                }
            } else {
                if (mInnerRadiusDelta) {
                    // Subtracts the scaled thickness from the resolved outer radius.
                    // Example: outer 1.0 and 0.25 at mRadius 100 gives 75 px.
                    innerRadius = outerRadius - mInnerRadius * mRadius;
                } else {
                    innerRadius = mInnerRadius * mRadius;
                }
            }
            // The color is passed as is, so it needs its own alpha byte; PieChart.getColor adds
            // one for palette colors.
            PieChart.drawItem(mStartAngle, mEndAngle, innerRadius, outerRadius, mColor, canvas, mCenter, mRect, mPath, mPaint);
            if (mDelegate != null) {
                // The delegate gets the inner radius in pixels and runs after the segment, so it
                // paints over it, and its drawing is cached along with it.
                mDelegate.onDrawPieView(canvas, mCenter, innerRadius);
            }
            // The cached frame is reused until setItem, a radius change or a center change calls
            // clearCache.
            createCache();
        }
    }

    public interface PieViewDrawDelegate {
        void onDrawPieView(Canvas canvas, PointF center, float radius);
    }
}
