/*
 * LinearLayout filled from a BaseAdapter, working like a non-scrolling list. reloadData asks the
 * adapter for one view per position and offers old children, or views from a spare pool, as
 * convert views. setAdapter registers a DataSetObserver so that data changes call reloadData, and
 * each reload sets per-position click handlers when an item click listener is present.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class LinearLayout extends android.widget.LinearLayout {

    protected BaseAdapter mAdapter;
    protected DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reloadData();
        }
    };
    /**
     * Views dropped by earlier reloads when the count shrank, kept to be offered as convert views
     * later.
     */
    protected ArrayList<View> mScrapViews = new ArrayList<>();

    public interface OnItemClickListener {
        void onItemClick(BaseAdapter adapter, int position, View view);
    }

    protected OnItemClickListener mOnItemCLickListener;

    public LinearLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

    }

    public void reloadData() {
        final int count = mAdapter != null ? mAdapter.getCount() : 0;
        // No adapter, or an empty one, removes all children without adding them to the pool.
        if (count == 0) {
            removeAllViews();
        } else {
            SparseArray<View> scrapViews = new SparseArray<>();
            // Every child is detached and keyed by its index, so the old child at position i is
            // offered as the convert view for position i.
            for (int i = getChildCount() - 1; i >= 0; --i) {
                View view = getChildAt(i);
                detachViewFromParent(i);
                scrapViews.put(i, view);
            }
            for (int i = 0; i < count; i++) {
                View scrapView = scrapViews.get(i);
                View convertView = scrapView;
                if (convertView == null) {
                    // Where no old child exists at this position, the most recently pooled view is
                    // offered instead.
                    convertView = mScrapViews.size() > 0 ? mScrapViews.get(mScrapViews.size() - 1) : null;
                }
                View view = mAdapter.getView(i, convertView, this);
                // The adapter reused the old child, so it is reattached at its slot and dropped
                // from the detached set.
                if (view == scrapView) {
                    attachViewToParent(view, i, view.getLayoutParams());
                    scrapViews.remove(i);
                } else {
                    // A pooled view the adapter reused leaves the pool. Any other new view is
                    // removed from its current parent before it is added here.
                    if (view == convertView) {
                        mScrapViews.remove(mScrapViews.size() - 1);
                    }
                    if (view.getParent() != null)
                        ((ViewGroup) view.getParent()).removeView(view);
                    addView(view, i);
                }
                if (mOnItemCLickListener != null) {
                    // index fixes the position for this handler. The null check inside also covers
                    // a listener cleared later, since clearing it does not remove handlers already
                    // set.
                    final int index = i;
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnItemCLickListener != null)
                                mOnItemCLickListener.onItemClick(mAdapter, index, v);
                        }
                    });
                }
            }
            // Old children the adapter did not reuse, such as those beyond the new count, are
            // fully removed and added to the pool.
            for (int i = 0; i < scrapViews.size(); i++) {
                View view = scrapViews.valueAt(i);
                removeDetachedView(view, false);
                mScrapViews.add(view);
            }
            requestLayout();
            invalidate();
        }
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        // Observer registration changes only when the adapter actually changes, but the data is
        // reloaded in every case.
        if (mAdapter != adapter) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }
            mAdapter = adapter;
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(mObserver);
            }
        }
        reloadData();
    }

    public void setOnItemClickListener(OnItemClickListener onItemCLickListener) {
        if (mOnItemCLickListener != onItemCLickListener) {
            mOnItemCLickListener = onItemCLickListener;
            // Reloads so that click handlers are attached for the new listener.
            reloadData();
        }
    }
}
