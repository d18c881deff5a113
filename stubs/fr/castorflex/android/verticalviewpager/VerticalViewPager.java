// Replacement for fr.castorflex.android.verticalviewpager.VerticalViewPager (not served by any
// registry): a small pager that shows one page of a PagerAdapter at a time and pages vertically by
// drag, fling or setCurrentItem. All pages are instantiated when the adapter is set.
package fr.castorflex.android.verticalviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Unlike the library pager, this stub has no page change listeners, offscreen page limit or page
 * transformer, and all of its paging is the drag, fling and setCurrentItem handling below.
 */
public class VerticalViewPager extends ViewGroup {
    private static final int SCROLL_DURATION = 250;
    private static final int MIN_FLING_VELOCITY_DP = 400;

    private final ArrayList<Object> mItems = new ArrayList<>();
    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private PagerAdapter mAdapter;
    private int mCurItem;
    private VelocityTracker mVelocityTracker;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionY;
    private boolean mIsBeingDragged;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMinFlingVelocity = (int) (MIN_FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.startUpdate(this);
            for (int i = 0; i < mItems.size(); i++) {
                mAdapter.destroyItem(this, i, mItems.get(i));
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
        }
        // No data set observer is registered on the adapter, so notifyDataSetChanged has no effect
        // here, while the library pager reloads its pages; only another setAdapter call picks up
        // changes.
        mAdapter = adapter;
        mCurItem = 0;
        mScroller.abortAnimation();
        scrollTo(0, 0);
        if (mAdapter != null) {
            mAdapter.startUpdate(this);
            // Every page is instantiated at once and none is destroyed until the next setAdapter,
            // whereas the library pager keeps only the pages next to the current one alive.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                mItems.add(mAdapter.instantiateItem(this, i));
            }
            if (mItems.size() > 0)
                mAdapter.setPrimaryItem(this, mCurItem, mItems.get(mCurItem));
            mAdapter.finishUpdate(this);
        }
        requestLayout();
    }

    public void setCurrentItem(int item) {
        if (mItems.size() == 0)
            return;
        item = Math.max(0, Math.min(item, mItems.size() - 1));
        // Before the first layout the page is only remembered; onLayout scrolls to it.
        if (getPageHeight() > 0)
            scrollToItem(item);
        else
            mCurItem = item;
    }

    private void scrollToItem(int item) {
        mCurItem = item;
        mAdapter.setPrimaryItem(this, item, mItems.get(item));
        mScroller.startScroll(0, getScrollY(), 0, item * getPageHeight() - getScrollY(), SCROLL_DURATION);
        postInvalidateOnAnimation();
    }

    private int getPageHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int positionOf(View child) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mAdapter.isViewFromObject(child, mItems.get(i)))
                return i;
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageHeight = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position >= 0) {
                int top = getPaddingTop() + position * pageHeight;
                child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
        if (mScroller.isFinished() && !mIsBeingDragged)
            scrollTo(0, mCurItem * pageHeight);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    // A vertical drag is taken from the children only when the shown page cannot scroll that way.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = ev.getX();
                mInitialMotionY = mLastMotionY = ev.getY();
                mIsBeingDragged = !mScroller.isFinished();
                mScroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mInitialMotionY;
                float dx = ev.getX() - mInitialMotionX;
                if (!mIsBeingDragged && Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx) && !canPageScroll(dy)) {
                    startDrag(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    private boolean canPageScroll(float dy) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (positionOf(child) == mCurItem)
                return child.canScrollVertically(dy > 0 ? -1 : 1);
        }
        return false;
    }

    private void startDrag(float y) {
        mIsBeingDragged = true;
        mLastMotionY = y;
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null)
            mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mItems.size() == 0)
            return false;
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mInitialMotionY = mLastMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && Math.abs(ev.getY() - mInitialMotionY) > mTouchSlop)
                    startDrag(ev.getY());
                if (mIsBeingDragged) {
                    int maxScroll = (mItems.size() - 1) * getPageHeight();
                    int scrollY = (int) (getScrollY() + mLastMotionY - ev.getY());
                    mLastMotionY = ev.getY();
                    scrollTo(0, Math.max(0, Math.min(scrollY, maxScroll)));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getYVelocity();
                    int pageHeight = getPageHeight();
                    int item;
                    // A fling moves to the page it points at, a slow release to the nearest one.
                    if (Math.abs(velocity) > mMinFlingVelocity)
                        item = getScrollY() / pageHeight + (velocity < 0 ? 1 : 0);
                    else
                        item = Math.round((float) getScrollY() / pageHeight);
                    mIsBeingDragged = false;
                    scrollToItem(Math.max(0, Math.min(item, mItems.size() - 1)));
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    scrollToItem(mCurItem);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }
}
