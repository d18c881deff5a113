// Replacement for LiquidPlayer's org.liquidplayer.webkit.javascriptcore.JSException (not served by
// any registry): an unchecked exception carrying the thrown JavaScript error object.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;

public class JSException extends RuntimeException {
    private final JSObject mError;

    public JSException(JSObject error) {
        super(error.toString());
        mError = error;
    }

    public JSException(JSContext context, String message) {
        this(newError(context, message));
    }

    private static JSObject newError(JSContext context, String message) {
        Context cx = JSContext.enter();
        try {
            return new JSObject(context, cx.newObject(context.scope(), "Error", new Object[]{message}));
        } finally {
            Context.exit();
        }
    }

    public JSObject getError() {
        return mError;
    }
}
