/*
 * Holds a table object. setObject stores it and refreshes only when objectEqual finds it different
 * from the previous one, calling getView and then update. Subclasses implement update and save.
 */
package ru.dalretra.android.holders;

import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.ObjectTable;

public abstract class ObjectTableViewHolder<T extends ObjectTable> extends ViewHolder {
    public T object = null;

    public void setObject(T object) {
        T oldObject = this.object;
        this.object = object;
        // Re-setting an equal object skips the refresh.
        if (!ZenUtils.objectEqual(oldObject, object)) {
            getView();
            update();
        }
    }

    public abstract void update();

    public abstract T save();
}
