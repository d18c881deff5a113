package ru.dalretra.android.support;

import android.view.View;

import ru.dalretra.android.widget.Spinner;

/**
 * Keeps two spinners over the same list from showing the same item: when this spinner takes the
 * other one's item, the other one gets the item this spinner had before (or the next one).
 */
public class SpinnerCollisionController<T> implements Spinner.EventListener<T> {
    private final Spinner<T> mOtherSpinner;
    private final Spinner.EventListener<T> mDelegate;
    private int mPreviousPosition = -1;

    public SpinnerCollisionController(Spinner<T> otherSpinner, Spinner.EventListener<T> delegate) {
        mOtherSpinner = otherSpinner;
        mDelegate = delegate;
    }

    @Override
    public void onItemSelected(Spinner<T> spinner, int position) {
        int previousPosition = mPreviousPosition;
        mPreviousPosition = position;
        if (mDelegate != null)
            mDelegate.onItemSelected(spinner, position);

        if (mOtherSpinner.getSelectedItemPosition() == position && mOtherSpinner.getAdapter() != null) {
            int count = mOtherSpinner.getAdapter().getCount();
            if (count > 1) {
                int otherPosition = previousPosition >= 0 && previousPosition < count && previousPosition != position ?
                        previousPosition : (position + 1) % count;
                mOtherSpinner.setSelection(otherPosition);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (mDelegate != null)
            mDelegate.onClick(view);
    }
}
