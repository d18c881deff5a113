package ru.dalretra.android.support;

/**
 * Answer of a yes/no confirmation dialog.
 */
public interface ConfirmListener {
    void onYes();

    void onNo();
}
