/*
 * Checked exception holding a message, category, detail and argument array in public fields. The
 * message string is not passed to super, so getMessage reports the cause's toString.
 */
package com.tencent.teg.util;

public final class UtilException extends Exception {
    public final String message;
    public final String category;
    public final String detail;
    public final Object[] args;

    public UtilException(String message, String category, String detail, Object[] args, Throwable cause) {
        super(cause);
        this.message = message;
        this.category = category;
        this.detail = detail;
        this.args = args;
    }

    public UtilException(String message, Throwable cause) {
        this(message, "", "", null, cause);
    }
}
