/*
 * Exception for plugin failures that carries retry and fatal flags; the one-argument constructor
 * leaves both flags false.
 */
package ru.dalretra.android.zenplugin;

public class ZPException extends Exception {

    public ZenPlugin.Info info;
    public boolean fatal, allowRetry;

    public ZPException(String details) {
        super(details);
    }

    public ZPException(String details, boolean allowRetry) {

        this(details, allowRetry, false);

    }

    public ZPException(String details, boolean allowRetry, boolean fatal) {
        super(details);
        this.allowRetry = allowRetry;
        this.fatal = fatal;
    }

}
