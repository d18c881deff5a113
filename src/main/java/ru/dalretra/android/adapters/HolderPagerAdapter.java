package ru.dalretra.android.adapters;

import java.util.ArrayList;

import ru.dalretra.android.holders.ViewHolder;

/**
 * Holds a fixed list of holders; position i is the i-th holder added.
 */
public class HolderPagerAdapter<T extends ViewHolder> extends HolderAdapter<T> {
    private final ArrayList<T> mItems = new ArrayList<>();

    public void add(T item) {
        mItems.add(item);
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }
}
