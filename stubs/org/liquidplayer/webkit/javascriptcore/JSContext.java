// Replacement for LiquidPlayer's org.liquidplayer.webkit.javascriptcore.JSContext (not served by any
// registry): a global scope of Mozilla Rhino, run interpreted. The object is the global object.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

public class JSContext extends JSObject {
    // Interpreted mode: no bytecode generation, so it also runs on Android.
    private static final ContextFactory sFactory = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            // Scripts run in Rhino's interpreter with the ES6 language flag, which covers only
            // part of the modern syntax that the library's JavaScriptCore engine accepts, so a
            // script that runs with the library can fail here with a SyntaxError.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            return cx;
        }
    };

    private IJSExceptionHandler mExceptionHandler;

    public interface IJSExceptionHandler {
        void handle(JSException exception);
    }

    public JSContext() {
        super(null, newScope());
        setContext(this);
    }

    // Rhino keeps one Context per thread; every entry is paired with Context.exit().
    static Context enter() {
        return sFactory.enterContext();
    }

    private static Scriptable newScope() {
        Context cx = enter();
        try {
            // No LiveConnect: scripts get no access to Java classes.
            return cx.initSafeStandardObjects();
        } finally {
            Context.exit();
        }
    }

    Scriptable scope() {
        return scriptable();
    }

    public void setExceptionHandler(IJSExceptionHandler handler) {
        mExceptionHandler = handler;
    }

    // An uncaught throw goes to the exception handler; without one it is thrown as JSException.
    public JSValue evaluateScript(String script) {
        Context cx = enter();
        try {
            return wrap(this, cx.evaluateString(scope(), script, "script", 1, null));
        } catch (RhinoException e) {
            JSException exception = new JSException(getErrorObject(cx, e));
            if (mExceptionHandler == null)
                throw exception;
            mExceptionHandler.handle(exception);
            return wrap(this, Undefined.instance);
        } finally {
            Context.exit();
        }
    }

    private JSObject getErrorObject(Context cx, RhinoException e) {
        if (e instanceof JavaScriptException) {
            Object value = ((JavaScriptException) e).getValue();
            if (value instanceof Scriptable)
                return new JSObject(this, (Scriptable) value);
            return newError(cx, "Error", Context.toString(value), e);
        }
        if (e instanceof WrappedException && ((WrappedException) e).getWrappedException() instanceof JSException)
            return ((JSException) ((WrappedException) e).getWrappedException()).getError();
        if (e instanceof EcmaError)
            return newError(cx, ((EcmaError) e).getName(), ((EcmaError) e).getErrorMessage(), e);
        if (e instanceof EvaluatorException)
            return newError(cx, "SyntaxError", e.details(), e);
        return newError(cx, "Error", e.details(), e);
    }

    private JSObject newError(Context cx, String name, String message, RhinoException e) {
        Scriptable error = cx.newObject(scope(), "Error", new Object[]{message});
        ScriptableObject.putProperty(error, "name", name);
        String stack = e.getScriptStackTrace();
        if (stack != null && stack.length() > 0)
            ScriptableObject.putProperty(error, "stack", stack);
        return new JSObject(this, error);
    }
}
