package ru.dalretra.android.support;

/**
 * Long work asks this between steps and stops once it answers true.
 */
public interface Cancellable {
    boolean isCancelled();
}
