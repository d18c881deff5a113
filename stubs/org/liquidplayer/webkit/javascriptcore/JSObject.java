// Replacement for LiquidPlayer's org.liquidplayer.webkit.javascriptcore.JSObject (not served by any
// registry): a JavaScript object of a Mozilla Rhino scope. A subclass built with an interface gets
// every method of that interface as a function property that scripts call on the Java object.
package org.liquidplayer.webkit.javascriptcore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Wraps a Rhino Scriptable that is held as the JSValue's value. Each property lookup, read, write
 * and name listing enters a Rhino Context through JSContext.enter and exits it in a finally block.
 * Calls from scripts go through ExportedFunction. It converts each argument to the Java
 * parameter's type with toJava, invokes the method reflectively on the wrapping object, and
 * converts the result back with toJs. In that conversion null becomes undefined, and a JSValue
 * hands over its underlying Rhino value.
 */
public class JSObject extends JSValue {

    public JSObject(JSContext context, Class<?> iface) {
        super(context, null);
        Context cx = JSContext.enter();
        try {
            Scriptable object = cx.newObject(context.scope());
            for (Method method : iface.getMethods()) {
                ScriptableObject.putProperty(object, method.getName(), new ExportedFunction(context, this, method));
            }
            setValue(object);
        } finally {
            Context.exit();
        }
    }

    JSObject(JSContext context, Scriptable object) {
        super(context, object);
    }

    Scriptable scriptable() {
        return (Scriptable) value();
    }

    public boolean hasProperty(String name) {
        JSContext.enter();
        try {
            return ScriptableObject.hasProperty(scriptable(), name);
        } finally {
            Context.exit();
        }
    }

    public JSValue property(String name) {
        JSContext.enter();
        try {
            return wrap(context(), ScriptableObject.getProperty(scriptable(), name));
        } finally {
            Context.exit();
        }
    }

    public void property(String name, Object value) {
        JSContext.enter();
        try {
            ScriptableObject.putProperty(scriptable(), name, toJs(context(), value));
        } finally {
            Context.exit();
        }
    }

    public String[] propertyNames() {
        JSContext.enter();
        try {
            Object[] ids = scriptable().getIds();
            String[] names = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                names[i] = String.valueOf(ids[i]);
            }
            return names;
        } finally {
            Context.exit();
        }
    }

    static Object toJs(JSContext context, Object value) {
        if (value == null)
            return Undefined.instance;
        if (value instanceof JSValue)
            return ((JSValue) value).value();
        return Context.javaToJS(value, context.scope());
    }

    // Missing, null and undefined arguments reach Java as null.
    static Object toJava(JSContext context, Class<?> type, Object value) {
        if (value == null || Undefined.isUndefined(value))
            return null;
        if (type == String.class)
            return Context.toString(value);
        if (type == Boolean.class || type == boolean.class)
            return Context.toBoolean(value);
        if (type == Integer.class || type == int.class)
            return ScriptRuntime.toInt32(value);
        if (type == Double.class || type == double.class)
            return Context.toNumber(value);
        JSValue wrapped = wrap(context, value);
        return type == JSObject.class ? wrapped.toObject() : wrapped;
    }

    private static class ExportedFunction extends BaseFunction {
        private final JSContext mContext;
        private final Object mTarget;
        private final Method mMethod;

        ExportedFunction(JSContext context, Object target, Method method) {
            mContext = context;
            mTarget = target;
            mMethod = method;
            setParentScope(context.scope());
            setPrototype(ScriptableObject.getFunctionPrototype(context.scope()));
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Class<?>[] types = mMethod.getParameterTypes();
            Object[] params = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                params[i] = toJava(mContext, types[i], i < args.length ? args[i] : null);
            }
            Object result;
            try {
                result = mMethod.invoke(mTarget, params);
            } catch (InvocationTargetException e) {
                throw toJsThrow(e.getCause());
            } catch (IllegalAccessException e) {
                throw toJsThrow(e);
            }
            return toJs(mContext, result);
        }

        // A JSException thrown by Java is thrown in js as its error object; any other exception
        // becomes a js Error with the exception's text. Both can be caught by scripts.
        private RuntimeException toJsThrow(Throwable e) {
            if (e instanceof JSException)
                return new JavaScriptException(((JSException) e).getError().value(), null, 0);
            return ScriptRuntime.constructError("Error", e.toString());
        }

        @Override
        public String getFunctionName() {
            return mMethod.getName();
        }

        @Override
        public int getArity() {
            return mMethod.getParameterTypes().length;
        }

        @Override
        public int getLength() {
            return getArity();
        }
    }
}
