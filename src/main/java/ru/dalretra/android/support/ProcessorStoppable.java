package ru.dalretra.android.support;

/**
 * Like Processor, but the answer tells the caller whether the value was consumed, so that the
 * caller stops there.
 */
public interface ProcessorStoppable<T> {
    boolean onNext(T value);
}
