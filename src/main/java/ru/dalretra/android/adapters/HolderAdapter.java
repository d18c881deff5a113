package ru.dalretra.android.adapters;

import ru.dalretra.android.holders.ViewHolder;

/**
 * Source of view holders for a Pager, by position.
 */
public abstract class HolderAdapter<T extends ViewHolder> {

    public abstract T getItem(int position);
}
