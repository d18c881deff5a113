package ru.dalretra.android.widget;

/**
 * A chart that takes its items from an adapter and redraws them on reload.
 */
public interface Chart {
    void reloadData(boolean animated);
}
