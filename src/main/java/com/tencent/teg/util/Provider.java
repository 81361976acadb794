package com.tencent.teg.util;

/**
 * Creates a value on the first get and returns the same value afterwards (a null result is
 * created again on the next get).
 */
public abstract class Provider<T, C> {
    /**
     * volatile is needed for the double-checked lock below, so other threads see a fully built
     * value.
     */
    private volatile T value;

    public final T get(C context) {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    // create runs under the lock, so only one runs at a time; the context of later
                    // gets is ignored.
                    value = create(context);
                }
            }
        }
        return value;
    }

    protected abstract T create(C context);
}
