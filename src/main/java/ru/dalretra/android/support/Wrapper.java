package ru.dalretra.android.support;

/**
 * Holds a value that an inner class sets and its enclosing method reads afterwards.
 */
public class Wrapper<T> {
    public T object;
}
