/*
 * Lays out a PopupFragment's two card views from the bottom up, dims the area above them and
 * paints the card area white. onMeasure gives the header first claim on the height and the content
 * what is left. onLayout stacks them and records mCardTop, which onDraw and onTouchEvent use to
 * split the dimmed area from the card.
 */
package ru.dalretra.android.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Root view of a PopupFragment. It fills its container, dims it, and stacks headerView over
 * contentView as a white card at the bottom. Touches never pass through to the views below; a tap
 * above the card runs onOutsideClick.
 */
public class PopupViewGroup extends ViewGroup {
    /**
     * Paint colour for the region above the card.
     */
    private static final int DIM_COLOR = 0x99000000;

    /**
     * Only these two views are measured and laid out. They must also be added with addView,
     * because isCardChild requires this view as their parent.
     */
    public View contentView;
    public View headerView;

    /**
     * Assigned by PopupFragment; it runs on a finished tap above the card.
     */
    Runnable onOutsideClick;

    private final Paint mPaint = new Paint();
    /**
     * Top of the card from the last layout; before the first layout it is 0, so the whole view is
     * drawn as card and no tap counts as outside.
     */
    private int mCardTop;

    public PopupViewGroup(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, and the dim and card colours are painted there.
        setWillNotDraw(false);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Used when a child is added without params: full width and its own height.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The header is measured first, and the content gets what is left.
        int used = 0;
        // The header is measured first. With a height of 1000 and a 200-pixel header, the content
        // gets AT_MOST 800, and never less than 0.
        for (View child : new View[]{headerView, contentView}) {
            if (isCardChild(child)) {
                int childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                        ? heightMeasureSpec
                        : MeasureSpec.makeMeasureSpec(Math.max(0, height - used), MeasureSpec.AT_MOST);
                measureChild(child, widthMeasureSpec, childHeightSpec);
                used += child.getMeasuredHeight();
            }
        }

        // With an unspecified height the view is as tall as its card; otherwise it takes the full
        // given height.
        setMeasuredDimension(width, heightMode == MeasureSpec.UNSPECIFIED ? used : height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Coordinates are local: the content sits on the bottom edge and the header directly above
        // it.
        int bottom = b - t;
        if (isCardChild(contentView)) {
            contentView.layout(0, bottom - contentView.getMeasuredHeight(), contentView.getMeasuredWidth(), bottom);
            bottom -= contentView.getMeasuredHeight();
        }
        if (isCardChild(headerView)) {
            headerView.layout(0, bottom - headerView.getMeasuredHeight(), headerView.getMeasuredWidth(), bottom);
            bottom -= headerView.getMeasuredHeight();
        }
        // Equals the full height when neither card view is laid out, which leaves the whole view
        // dimmed.
        mCardTop = bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(DIM_COLOR);
        canvas.drawRect(0, 0, getWidth(), mCardTop, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(0, mCardTop, getWidth(), getHeight(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finished tap above the card runs the callback. Returning true consumes every
        // touch, including ones on the card that its children do not take.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < mCardTop && onOutsideClick != null) {
            onOutsideClick.run();
        }
        return true;
    }

    private boolean isCardChild(View child) {
        return child != null && child.getParent() == this && child.getVisibility() != GONE;
    }
}
