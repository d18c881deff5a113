/*
 * A frame that shows one holder's view at a time, taken from a HolderAdapter by position.
 * setAdapter must be called before setCurrentItem, which makes that view the frame's only child
 * and records its position.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.adapters.HolderAdapter;
import ru.dalretra.android.holders.ViewHolder;

public class Pager<T extends ViewHolder> extends FrameLayout {
    /**
     * Stays -1 until the first setCurrentItem call that completes.
     */
    protected int mCurrentItem = -1;

    protected HolderAdapter<T> mAdapter;

    public Pager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Pager(Context context) {
        this(context, null);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        final View view = mAdapter.getItem(item).getView();
        try {
            // A view can have only one parent, so it is first detached from any other container;
            // if it already sits in this pager, removeAllViews detaches it.
            if (view.getParent() != null && view.getParent() != this) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            removeAllViews();
            addView(view);
            invalidate();
            mCurrentItem = item;
        } catch (Exception e) {
            // On failure the error is reported and mCurrentItem keeps its previous value.
            DalreTra.reportException(e);
        }
    }

    public void setAdapter(HolderAdapter<T> adapter) {
        mAdapter = adapter;
    }

    public HolderAdapter<T> getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }
}
