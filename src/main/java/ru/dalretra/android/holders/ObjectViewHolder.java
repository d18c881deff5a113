/*
 * Stores a bound object without changing any views.
 */
package ru.dalretra.android.holders;

public abstract class ObjectViewHolder<X> extends ViewHolder {
    public X object;

    public void setObject(X object) {
        this.object = object;
    }
}
