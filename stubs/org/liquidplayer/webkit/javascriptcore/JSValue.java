// Replacement for LiquidPlayer's org.liquidplayer.webkit.javascriptcore.JSValue (not served by any
// registry): a JavaScript value held by a Mozilla Rhino scope.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSValue {
    private JSContext mJsContext;
    private Object mJsValue;

    JSValue(JSContext context, Object value) {
        mJsContext = context;
        mJsValue = value;
    }

    // Objects (functions and arrays included) come back as JSObject, everything else as JSValue.
    static JSValue wrap(JSContext context, Object value) {
        if (value instanceof Scriptable)
            return new JSObject(context, (Scriptable) value);
        return new JSValue(context, value == Scriptable.NOT_FOUND ? Undefined.instance : value);
    }

    JSContext context() {
        return mJsContext;
    }

    void setContext(JSContext context) {
        mJsContext = context;
    }

    Object value() {
        return mJsValue;
    }

    void setValue(Object value) {
        mJsValue = value;
    }

    public boolean isNull() {
        return mJsValue == null;
    }

    public boolean isUndefined() {
        return Undefined.isUndefined(mJsValue);
    }

    public boolean isString() {
        return mJsValue instanceof CharSequence;
    }

    public boolean isNumber() {
        return mJsValue instanceof Number;
    }

    public boolean isBoolean() {
        return mJsValue instanceof Boolean;
    }

    public boolean isObject() {
        return mJsValue instanceof Scriptable && !Undefined.isUndefined(mJsValue);
    }

    public boolean isArray() {
        return mJsValue instanceof NativeArray;
    }

    public boolean isDate() {
        return isObject() && "Date".equals(((Scriptable) mJsValue).getClassName());
    }

    public Boolean toBoolean() {
        return Context.toBoolean(mJsValue);
    }

    // A Date converts to its epoch milliseconds.
    public Double toNumber() {
        JSContext.enter();
        try {
            return Context.toNumber(mJsValue);
        } finally {
            Context.exit();
        }
    }

    @Override
    public String toString() {
        JSContext.enter();
        try {
            return Context.toString(mJsValue);
        } finally {
            Context.exit();
        }
    }

    public JSObject toObject() {
        if (this instanceof JSObject)
            return (JSObject) this;
        if (isNull() || isUndefined())
            throw new JSException(mJsContext, "Cannot convert " + toString() + " to object");
        JSContext.enter();
        try {
            return new JSObject(mJsContext, Context.toObject(mJsValue, mJsContext.scope()));
        } finally {
            Context.exit();
        }
    }

    // JSON.stringify of the value; null when it has no JSON form (undefined, functions).
    public String toJSON() {
        Context cx = JSContext.enter();
        try {
            Object json = NativeJSON.stringify(cx, mJsContext.scope(), mJsValue, null, null);
            return json instanceof CharSequence ? json.toString() : null;
        } finally {
            Context.exit();
        }
    }

    public JSBaseArray<JSValue> toJSArray() {
        if (!isArray())
            throw new JSException(mJsContext, toString() + " is not an array");
        return new JSBaseArray<>(mJsContext, (NativeArray) mJsValue);
    }
}
