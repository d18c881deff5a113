/*
 * Receives values one at a time through onNext.
 */
package ru.dalretra.android.support;

public interface Processor<T> {
    void onNext(T value);
}
