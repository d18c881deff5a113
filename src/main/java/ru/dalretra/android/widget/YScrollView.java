/*
 * ScrollView without overscroll effects or fading edges that takes touches away from its children
 * only for drags that are mostly vertical. Scrolling can be switched off with setScrollingEnabled.
 * The interception test uses the same 1.2 ratio as YListView, measured from the ACTION_DOWN point
 * stored in mX and mY.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Определяет, стоит ли обрабатывать на вертикальный скрол или нет.
 */
public class YScrollView extends ScrollView {

    private float mX = 0;
    private float mY = 0;
    private boolean mScrollable = true;

    public YScrollView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public YScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public YScrollView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        init(context, attributes, defStyle);
    }

    protected void init(Context context, AttributeSet attributes, int defStyle) {
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFadingEdgeLength(0);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
    }

    public void setScrollingEnabled(boolean scrollable) {
        this.mScrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        // While scrolling is disabled the view never intercepts, so its children get the whole
        // gesture.
        if (!mScrollable) {
            return false;
        }

        float dx = ev.getX() - mX;
        float dy = ev.getY() - mY;

        boolean result = super.onInterceptTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mX = ev.getX();
                mY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                boolean vertical = (Math.abs(dy) - Math.abs(dx) * 1.2) > 0;
                // Same ratio rule: |dy| must exceed 1.2 × |dx|, and the AND can only veto the base
                // class's decision.
                result &= vertical;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        boolean result;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // When scrolling is disabled, returning false on ACTION_DOWN tells the framework
                // this view does not want the rest of the gesture. Other actions go to the base
                // class unchanged.
                result = mScrollable && super.onTouchEvent(ev);
                break;
            default:
                result = super.onTouchEvent(ev);
                break;
        }

        return result;
    }
}
