/*
 * A row of dot views marking which page out of several is selected. setState rebuilds the dots
 * only when the page count changes, then moves the selected state from the old dot to the new one.
 */
package ru.dalretra.android.widget;

import android.content.Context;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

import ru.dalretra.android.R;

public class PagerDots extends LinearLayout {

    /**
     * -1 means no dot is selected, as after a rebuild.
     */
    private int mSelectedItem = -1;
    private final List<TextView> mItems = new ArrayList<>();

    public PagerDots(Context context) {
        super(context);
    }

    public PagerDots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerDots(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @MainThread
    public void setState(int selectedItem, int itemsCount) {
        if (itemsCount != mItems.size()) {
            // Reset so the step below always marks a dot in the new set. For example, setState(2,
            // 5) after three dots builds five dots and selects index 2.
            mSelectedItem = -1;
            removeAllViewsInLayout();
            mItems.clear();
            // A single page gets no dots, and the early return also skips selection.
            if (itemsCount == 1) {
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < itemsCount; i++) {
                final TextView dot = (TextView) inflater.inflate(R.layout.pager_dot, this, false);
                addView(dot);
                mItems.add(dot);
            }
        }

        // selectedItem must index an existing dot here; nothing changes when it is already
        // selected.
        if (mSelectedItem != selectedItem) {
            if (mSelectedItem >= 0) {
                mItems.get(mSelectedItem).setSelected(false);
            }

            mSelectedItem = selectedItem;
            mItems.get(mSelectedItem).setSelected(true);
        }
    }
}
