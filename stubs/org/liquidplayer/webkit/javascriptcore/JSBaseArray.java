// Replacement for LiquidPlayer's org.liquidplayer.webkit.javascriptcore.JSBaseArray (not served by
// any registry): a read-only list view of a Mozilla Rhino array.
package org.liquidplayer.webkit.javascriptcore;

import java.util.AbstractList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;

public class JSBaseArray<T> extends AbstractList<T> {
    private final JSContext mContext;
    private final NativeArray mArray;

    JSBaseArray(JSContext context, NativeArray array) {
        mContext = context;
        mArray = array;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int index) {
        JSContext.enter();
        try {
            return (T) JSValue.wrap(mContext, mArray.get(index, mArray));
        } finally {
            Context.exit();
        }
    }

    @Override
    public int size() {
        return (int) mArray.getLength();
    }
}
