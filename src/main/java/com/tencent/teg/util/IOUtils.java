package com.tencent.teg.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IOUtils {
    /**
     * Static helpers only; no instances.
     */
    private IOUtils() {
    }

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            // Only IOException is swallowed; unchecked exceptions from close still propagate.
            c.close();
        } catch (IOException ignored) {
        }
    }
}
