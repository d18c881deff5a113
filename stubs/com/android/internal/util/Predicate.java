// Replacement for com.android.internal.util.Predicate, a hidden platform interface that the
// android-all jar used for the build does not contain.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
