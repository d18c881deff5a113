/*
 * Draws a ring or pie chart of nested angular segments, with up to three lines of text in its
 * hole, and turns taps into item clicks. An Adapter supplies the segments and text. reloadData
 * pulls them into mNextItems and mInfo, keeps the drawn set as mPrevItems, and sets progress to -1
 * so the next onDraw starts timing. onDraw advances progress and picks the previous, next or
 * interpolated items. It paints them through the static drawItem, lowers mInfoRadius to the
 * smallest inner radius drawn, then fits the text inside it. Measure and layout set mRadius and
 * mCenter, which drawing and containsPoint both use, and clear the cache when these change.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import java.util.HashSet;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;

public class PieChart extends CachedView implements Chart {
    /**
     * Entries hold RGB only; getColor adds the opaque alpha byte.
     */
    public static final int[] COLORS = {
            0xf8ac68,
            0xa55ac9,
            0xe15fa4,
            0x5168a7,
            0x409097,
            0x51c05e,
            0xc1f367,
            0xf8e169,
            0xf8ca69
    };
    /**
     * Fallback side in pixels when both measure specs are UNSPECIFIED; unlike the sizes below it
     * is not passed through applyDimension.
     */
    public static final int MIN_SIZE = 100;
    private static final int SUM_SIZE = ZenUtils.applyDimension(42);
    private static final int TITLE_SIZE = ZenUtils.applyDimension(16);
    private static final int SELECTION_SIZE = ZenUtils.applyDimension(12);
    private static final int MARGIN = ZenUtils.applyDimension(8);
    /**
     * Default inner radius as a fraction of mRadius, used by the degree-based Item constructor, so
     * those items draw as a ring from 75% to 100% of the radius.
     */
    public static final float INNER_RADIUS = 0.75f;
    /**
     * Half the smaller measured side in pixels; item radii are fractions of it.
     */
    private float mRadius;
    private PointF mCenter = new PointF();
    private RectF mRectF = new RectF();
    private Path mPath = new Path();
    private Paint mPaint;
    private Rect mRect = new Rect();
    /**
     * mPrevItems is what was shown before the last reload, mNextItems is the adapter's latest set,
     * and mCurrItems is what onDraw last drew.
     */
    private Item[] mPrevItems;
    private Item[] mCurrItems;
    private Item[] mNextItems;
    private Info mInfo;
    /**
     * Last drawn animation progress in 0..1, or -1 after reloadData to make onDraw restart the
     * clock.
     */
    private float mProgress;
    private Animation mAnimation;
    private long mStartTime;
    /**
     * Recomputed on each onDraw: it starts at mRadius and drops to the smallest inner radius
     * drawn, bounding the text in drawInfo.
     */
    private float mInfoRadius;
    private Adapter mAdapter;
    private OnItemClickListener mOnItemClickListener;
    private View.OnClickListener mOnClickListener;
    /**
     * Id of the item hit on ACTION_DOWN, kept so that ACTION_UP fires an item click only on the
     * same item.
     */
    private String mTouchedItemId;
    private TextPaint mTitlePaint;
    private TextPaint mSumPaint;
    private TextPaint mSelectionPaint;

    public static int getColor(int index) {
        // Clamps out-of-range indexes to the ends, e.g. -3 gives the first color and 20 the last,
        // then ORs in 0xFF alpha, so 0xf8ca69 becomes 0xFFf8ca69.
        index = Math.min(Math.max(0, index), COLORS.length - 1);
        return COLORS[index] | (0xFF << 24);
    }

    /**
     * Clamps to [0, 2π], e.g. 7.0 becomes about 6.283.
     */
    public static double limitAngle(double angle) {
        return Math.max(0, Math.min(2 * Math.PI, angle));
    }

    /**
     * Paints one segment between two angles in radians, measured clockwise from 12 o'clock. With
     * innerRadius 0 the shape is a wedge from the center, otherwise a ring segment. A null path,
     * paint or rectF gets a fresh object, so callers pass their own to reuse them across draws;
     * paint is restyled on every call.
     */
    public static void drawItem(double startAngle, double endAngle, float innerRadius, float outerRadius, final int color, final Canvas canvas, final PointF center, RectF rectF, Path path, Paint paint) {
        if (path == null) {
            path = new Path();
        }
        if (paint == null) {
            paint = new Paint();
        }
        if (rectF == null) {
            rectF = new RectF();
        }

        // Moves the zero angle from 3 o'clock to 12 o'clock, e.g. 0..π/2 becomes -90°..0°, a
        // quarter sweeping clockwise from the top to the right.
        startAngle -= Math.PI / 2;
        endAngle -= Math.PI / 2;
        // A sweep of a whole turn, or of zero, is nudged by 0.001 rad, e.g. 0..2π becomes a sweep
        // of 359.94°.
        if (Math.abs(startAngle - endAngle) % (Math.PI * 2) < 0.001) {
            endAngle -= 0.001;
        }

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(color);

        path.reset();
        // Starts on the inner circle at startAngle; arcTo then adds a straight edge out to the
        // outer arc.
        path.moveTo(center.x + (float) Math.cos(startAngle) * innerRadius, center.y + (float) Math.sin(startAngle) * innerRadius);
        rectF.left = center.x - outerRadius;
        rectF.top = center.y - outerRadius;
        rectF.right = center.x + outerRadius;
        rectF.bottom = center.y + outerRadius;
        path.arcTo(rectF, (float) Math.toDegrees(startAngle), (float) Math.toDegrees(endAngle - startAngle));
        if (innerRadius > 0) {
            rectF.left = center.x - innerRadius;
            rectF.top = center.y - innerRadius;
            rectF.right = center.x + innerRadius;
            rectF.bottom = center.y + innerRadius;
            // The inner arc runs backwards from endAngle to startAngle, so close() joins it to the
            // start point and the path outlines the segment.
            path.arcTo(rectF, (float) Math.toDegrees(endAngle), (float) Math.toDegrees(startAngle - endAngle));
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Every text paint starts from this; in the layout editor the asset typeface and scaled size
     * are skipped.
     */
    private TextPaint getPaint() {
        final TextPaint paint = new TextPaint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setAntiAlias(true);
        if (!isInEditMode()) {
            paint.setTypeface(ZenUtils.getAssetTypeface("roboto_regular"));
            paint.setTextSize(ZenUtils.applyDimension(16));
        }
        return paint;
    }

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);
        // mPaint serves only as the fill paint for drawItem, which resets its flags and color on
        // each call.
        mPaint = getPaint();
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
        mTitlePaint = getPaint();
        mTitlePaint.setTextSize(TITLE_SIZE);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mSumPaint = getPaint();
        mSumPaint.setTextAlign(Paint.Align.CENTER);
        mSumPaint.setTextSize(SUM_SIZE);
        mSelectionPaint = getPaint();
        mSelectionPaint.setTextSize(SELECTION_SIZE);
        mSelectionPaint.setTextAlign(Paint.Align.CENTER);
        if (!isInEditMode()) {
            final int color = ZenUtils.getColor(R.color.black);
            mSumPaint.setTypeface(ZenUtils.getAssetTypeface("roboto_light"));
            mSumPaint.setColor(color);
            mTitlePaint.setColor(color);
            mSelectionPaint.setColor(color);
        }
    }

    public void setAdapter(Adapter adapter) {
        // Keeps the adapter's chart set in step, so notifyDataSetChanged reaches the charts that
        // use it. Setting the same adapter again changes nothing and does not reload.
        if (mAdapter != adapter) {
            if (mAdapter != null) {
                mAdapter.mCharts.remove(this);
            }
            mAdapter = adapter;
            if (mAdapter != null) {
                mAdapter.mCharts.add(this);
            }
        }
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public void reloadData(final boolean animated) {
        // mInvalidated is only ever set to true, so once notifyDataSetInvalidated runs on the
        // adapter, every later reload from it returns here.
        if (mAdapter != null && mAdapter.mInvalidated) {
            return;
        }
        // Only a drawn set becomes the previous one; two reloads before a draw keep the earlier
        // mPrevItems.
        if (mCurrItems != null) {
            mPrevItems = mCurrItems;
        }
        // Null marks a pending reload. onDraw restarts the animation clock on the -1 progress set below.
        mCurrItems = null;
        if (mAdapter != null) {
            mNextItems = mAdapter.getItems(this);
            mInfo = mAdapter.getInfo(this);
            // An Info whose title, sum and selection all unwrap to null is dropped, so onDraw
            // skips drawInfo.
            if (mInfo != null && ZenUtils.unwrapNull(mInfo.title) == null && ZenUtils.unwrapNull(mInfo.sum) == null && ZenUtils.unwrapNull(mInfo.selection) == null) {
                mInfo = null;
            }
            // An empty array is treated the same as no data.
            if (mNextItems != null && mNextItems.length == 0) {
                mNextItems = null;
            }
        } else {
            mNextItems = null;
            mInfo = null;
        }
        // Animates only when there is a set to move from or to, over 250 ms with
        // accelerate-decelerate timing; without an animation onDraw jumps straight to progress 1.
        mAnimation = animated && (mPrevItems != null || mNextItems != null) ? new Animation(new AccelerateDecelerateInterpolator(), 250) : null;
        mProgress = -1;
        // The cached image holds the old items, so it is cleared before invalidate.
        clearCache();
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed from the specs here and added back in setMeasuredDimension, so the
        // content area is square wherever the specs allow.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int width;
        int height;

        // E.g. width EXACTLY 300 with height AT_MOST 500 gives 300×300, height EXACTLY 200 with
        // width AT_MOST 500 gives 200×200, and an EXACTLY pair is kept even when it is not square.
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
                height = MIN_SIZE;
                width = height;
            }
        }

        // The radius comes from the smaller side, e.g. 300×200 gives 100.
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
        // The center is in view-local coordinates, half the view's own size, matching event.getX
        // and getY in onTouchEvent.
        final float x = Math.abs(left - right) / 2.0f;
        final float y = Math.abs(top - bottom) / 2.0f;
        if (mCenter.x != x || mCenter.y != y) {
            mCenter.x = x;
            mCenter.y = y;
            clearCache();
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Kept separately because onTouchEvent consumes every event and calls this listener
        // itself.
        mOnClickListener = l;
        super.setOnClickListener(l);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP: {
                final float x = event.getX();
                final float y = event.getY();
                // Plain-click path: an UP with no item recorded on DOWN, no data, or a point
                // outside the outer circle. Only an UP fires onClick; a DOWN here just clears the
                // tracked id.
                if (event.getAction() == MotionEvent.ACTION_UP && mTouchedItemId == null ||
                        mNextItems == null ||
                        (x - mCenter.x) * (x - mCenter.x) + (y - mCenter.y) * (y - mCenter.y) > mRadius * mRadius) {
                    mTouchedItemId = null;
                    if (mOnClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                        mOnClickListener.onClick(this);
                    }
                } else {
                    Item item = null;
                    // A null entry ends the array, so arrays may carry a null tail.
                    for (final Item it : mNextItems) {
                        if (it == null) {
                            break;
                        }
                        if (containsPoint(it, x, y)) {
                            item = it;
                            break;
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mTouchedItemId = item != null ? item.id : null;
                    } else {
                        // Fires an item click only when DOWN and UP hit the same id; an UP on
                        // another item or on no item is dropped without onClick.
                        if (mTouchedItemId.equals(item != null ? item.id : null) && mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClicked(this, item);
                        }
                        mTouchedItemId = null;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                mTouchedItemId = null;
            }
            break;
        }
        // Always true, so this view receives the whole gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reset here and lowered by drawItems, so drawInfo sees this frame's smallest inner
        // radius.
        mInfoRadius = mRadius;
        if (mNextItems != null || mPrevItems != null) {
            float progress;
            if (mAnimation != null) {
                final long currentTime = AnimationUtils.currentAnimationTimeMillis();
                // On the first frame after reloadData the clock starts now, so progress begins at
                // 0.
                if (mProgress < 0) {
                    mStartTime = currentTime;
                    mProgress = -1;
                }
                // E.g. 125 ms into the 250 ms animation gives a raw value of 0.5, which is then
                // eased by the interpolator and clamped to 0..1.
                progress = ((float) (currentTime - mStartTime)) / mAnimation.duration;
                if (progress < 1.0f) {
                    progress = Math.min(1.0f, Math.max(0.0f, mAnimation.interpolator.getInterpolation(progress)));
                } else {
                    progress = 1.0f;
                }
                // Progress never goes backwards within one animation.
                if (progress < mProgress) {
                    progress = mProgress;
                }
                if (progress == 1.0f) {
                    mAnimation = null;
                }
            } else {
                progress = 1.0f;
            }
            // Redraws the items when progress moved or drawCache returns false; otherwise the
            // cached frame stands.
            if (progress != mProgress || !drawCache(canvas)) {
                if (progress == 0.0f) {
                    mCurrItems = mPrevItems;
                } else if (progress == 1.0f) {
                    mCurrItems = mNextItems;
                } else if (mCurrItems == null || mProgress != progress) {
                    // Passes mCurrItems as the reusable cache only when it is a separate
                    // interpolated array, not one of the two endpoint arrays.
                    mCurrItems = interpolate(mCurrItems != mPrevItems && mCurrItems != mNextItems ? mCurrItems : null, mPrevItems, mNextItems, progress, progress - mProgress);
                }
                drawItems(mCurrItems, canvas);
                if (mInfo != null) {
                    drawInfo(canvas);
                }
                mProgress = progress;
                // Only the finished frame is cached; intermediate frames are redrawn every time.
                if (progress == 1.0f) {
                    createCache();
                }
            }
            // Keeps frames coming until progress reaches 1 and mAnimation is dropped.
            if (mAnimation != null) {
                invalidate();
            }
        } else if (mInfo != null) {
            drawInfo(canvas);
        }
    }

    /**
     * Hook for subclasses to blend prev into next at the given progress, where ds is the step
     * since the last drawn frame and cache is an array they may reuse; this default shows next at
     * once.
     */
    protected Item[] interpolate(Item[] cache, Item[] prev, Item[] next, float progress, float ds) {
        return next;
    }

    private void drawItems(Item[] items, Canvas canvas) {
        if (items != null) {
            for (Item item : items) {
                if (item == null) {
                    // A null entry ends the list.
                    return;
                }
                drawItem(item, canvas);
            }
        }
    }

    private void drawItem(Item item, Canvas canvas) {
        if (item.items != null) {
            // Children are drawn first, from last to first, so each parent segment paints over
            // them.
            for (int i = item.items.length - 1; i >= 0; i--) {
                final Item it = item.items[i];
                if (it == null) {
                    break;
                }
                drawItem(it, canvas);
            }
        }
        double startAngle = item.startAngle;
        double endAngle = item.endAngle;
        // Segments spanning at least 0.01 rad widen by 0.005 rad on each side, clamped to 0..2π,
        // and their radii grow by 0.5 px, which hides hairline gaps between neighbours.
        if (Math.abs(startAngle - endAngle) % (Math.PI * 2) >= 0.01) {
            startAngle = Math.max(startAngle - 0.005, 0);
            endAngle = Math.min(endAngle + 0.005, 2 * Math.PI);
        }
        // E.g. fractions 0.75..1.0 at an mRadius of 100 give 74.5..100 px, with the outer radius
        // capped at mRadius.
        final float innerRadius = Math.max(item.innerRadius * mRadius - 0.5f, 0.0f);
        final float outerRadius = Math.min(item.outerRadius * mRadius + 0.5f, mRadius);
        drawItem(startAngle, endAngle, innerRadius, outerRadius, item.color, canvas, mCenter, mRectF, mPath, mPaint);
        // Tracks the smallest inner radius so the text fits the hole.
        if (mInfoRadius > innerRadius) {
            mInfoRadius = innerRadius;
        }
    }

    private void drawInfo(Canvas canvas) {
        float sumSize = SUM_SIZE;
        // Shrinks the sum font 1 px at a time until its bounds fit: width and font size, taken as
        // a rectangle's diagonal, must fit within 2·mInfoRadius, and the width within the diameter
        // less MARGIN on each side. E.g. an mInfoRadius of 100 needs width²+size² of at most
        // 40000.
        if (mInfo.sum != null) {
            do {
                mSumPaint.setTextSize(sumSize);
                mSumPaint.getTextBounds(mInfo.sum, 0, mInfo.sum.length(), mRect);
                if (Math.pow(mRect.width(), 2) + Math.pow(sumSize, 2) <= Math.pow(2 * mInfoRadius, 2) &&
                        mRect.width() <= 2 * (mInfoRadius - MARGIN)) {
                    break;
                }
                sumSize-=1;
            } while (sumSize >= 0);
            // The baseline is lowered by half the text height to center the sum vertically.
            canvas.drawText(mInfo.sum, mCenter.x, mCenter.y + mRect.height() / 2, mSumPaint);
        }
        // Title and selection positions use the full SUM_SIZE even when the sum was shrunk.
        sumSize = SUM_SIZE;
        String title;
        // The width is the hole's chord at the title's top edge, sumSize/2+MARGIN+TITLE_SIZE from
        // the center. E.g. a radius of 100 and an offset of 45 give 2·√(10000−2025) ≈ 178.6 px,
        // the width the title is ellipsized to.
        float width = 2 * (float) Math.sqrt(Math.pow(mInfoRadius, 2) - Math.pow(sumSize / 2 + MARGIN + TITLE_SIZE, 2));
        if (mInfo.title != null) {
            title = String.valueOf(TextUtils.ellipsize(mInfo.title, mTitlePaint, width, TextUtils.TruncateAt.END));
            canvas.drawText(title, mCenter.x, mCenter.y - sumSize / 2 - MARGIN, mTitlePaint);
        }
        if (mInfo.selection != null) {
            width = 2 * (float) Math.sqrt(Math.pow(mInfoRadius, 2) - Math.pow(sumSize / 2 + MARGIN + SELECTION_SIZE, 2));
            title = String.valueOf(TextUtils.ellipsize(mInfo.selection, mSelectionPaint, width, TextUtils.TruncateAt.END));
            mSelectionPaint.getTextBounds(title, 0, title.length(), mRect);
            // The selection sits below the sum band; its baseline moves down by the text height,
            // less half the difference between that height and SELECTION_SIZE.
            canvas.drawText(title, mCenter.x, mCenter.y + sumSize / 2 + MARGIN + mRect.height() - (mRect.height() - SELECTION_SIZE) / 2, mSelectionPaint);
        }
    }

    private boolean containsPoint(Item item, float x, float y) {
        // Distance from the center as a fraction of mRadius, so it compares directly with item
        // radii.
        float r = (float) Math.sqrt((x - mCenter.x) * (x - mCenter.x) + (y - mCenter.y) * (y - mCenter.y)) / mRadius;
        if (r >= item.innerRadius && r <= item.outerRadius) {
            double a = Math.atan2(y - mCenter.y, x - mCenter.x);
            // Converts atan2's angle, which is 0 at 3 o'clock, to drawItem's convention of 0 at 12
            // o'clock running clockwise. Straight up gives -π/2+2.5π = 2π, which wraps to 0;
            // straight right gives π/2.
            a = (a + Math.PI * 2.5) % (Math.PI * 2);
            // Works with start and end in either order.
            if (a >= Math.min(item.startAngle, item.endAngle) && a <= Math.max(item.startAngle, item.endAngle)) {
                return true;
            }
        }
        // A miss on the parent still counts as a hit if any child contains the point.
        if (item.items != null) {
            for (Item it : item.items) {
                if (it == null) {
                    break;
                }
                if (containsPoint(it, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Angles are in radians clockwise from 12 o'clock and radii are fractions of the chart radius.
     * items holds children that are drawn beneath this item and hit-tested after it; a null ends
     * that array.
     */
    public static class Item {
        public String id;
        public double startAngle;
        public double endAngle;
        public float innerRadius;
        public float outerRadius;
        public int color;
        public Item[] items;

        public Item() {
        }

        /**
         * Angles are in degrees, e.g. (0, 90, c) covers the top-right quarter as a 0.75..1.0 ring
         * with no children.
         */
        public Item(int startAngle, int endAngle, int color) {
            this(Math.toRadians(startAngle), Math.toRadians(endAngle), INNER_RADIUS, 1.0f, color, null);
        }

        public Item(final double startAngle, final double endAngle, final float innerRadius, final float outerRadius, final int color, final Item[] items) {
            this.startAngle = startAngle;
            this.endAngle = endAngle;
            this.innerRadius = innerRadius;
            this.outerRadius = outerRadius;
            this.color = color;
            this.items = items;
        }
    }

    public static class Animation {
        private final Interpolator interpolator;
        private final long duration;

        public Animation(final Interpolator interpolator, final long duration) {
            this.interpolator = interpolator;
            this.duration = duration;
        }
    }

    public abstract static class Adapter {
        /**
         * Charts currently using this adapter, kept up to date by setAdapter.
         */
        private HashSet<PieChart> mCharts = new HashSet<>();
        private boolean mInvalidated = false;

        public abstract Item[] getItems(PieChart chart);

        public abstract Info getInfo(PieChart chart);

        public void notifyDataSetInvalidated() {
            mInvalidated = true;
        }

        /**
         * Reloads each registered chart without animation.
         */
        public void notifyDataSetChanged() {
            for (final PieChart chart : mCharts) {
                chart.reloadData(false);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(PieChart pieChart, Item item);
    }

    /**
     * Text for the hole: the title above the sum, the sum in the middle and the selection below;
     * null fields are skipped.
     */
    public static class Info {
        public String title;
        public String sum;
        public String selection;
    }
}
